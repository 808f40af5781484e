/*
 * Stand-in for the Nest client library's update listener (the real library and the Nest cloud
 * service can't be had here).
 */
package com.nestapi.lib.API;

public class Listener {
    public interface StructureListener {
        void onStructureUpdated(Structure structure);
    }

    private final StructureListener structureListener;

    private Listener(StructureListener structureListener) {
        this.structureListener = structureListener;
    }

    StructureListener getStructureListener() {
        return structureListener;
    }

    public static class Builder {
        private StructureListener structureListener;

        public Builder setStructureListener(StructureListener structureListener) {
            this.structureListener = structureListener;
            return this;
        }

        public Listener build() {
            return new Listener(structureListener);
        }
    }
}
