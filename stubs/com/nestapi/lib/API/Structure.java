/*
 * Stand-in for the Nest client library's structure (a home with its away state). The real
 * library and the Nest cloud service can't be had here; NestAPI keeps these in memory.
 */
package com.nestapi.lib.API;

public class Structure {
    public enum AwayState { HOME, AWAY, AUTO_AWAY, UNKNOWN }

    private final String structureID;
    private final String name;
    private final AwayState awayState;

    public Structure(String structureID, String name, AwayState awayState) {
        this.structureID = structureID;
        this.name = name;
        this.awayState = awayState;
    }

    public String getStructureID() {
        return structureID;
    }

    public String getName() {
        return name;
    }

    public AwayState getAwayState() {
        return awayState;
    }
}
