/*
 * Stand-in for the Nest cloud service and its client library, including the Nest sign-in (the
 * real ones can't be had here). It keeps its structures and issued tokens in memory: signIn()
 * issues a token, authenticate() accepts only such tokens, an added listener is handed each
 * structure while online and signed in, and setStructureAway() changes the stored structure.
 */
package com.nestapi.lib.API;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class NestAPI {
    public static final int ERROR_NOT_AUTHORIZED = 401;
    public static final int ERROR_NOT_FOUND = 404;

    /** Lifetime of an issued token, in seconds. */
    private static final long TOKEN_LIFETIME = 10L * 365 * 24 * 60 * 60;

    public interface AuthenticationListener {
        void onAuthenticationSuccess();

        void onAuthenticationFailure(int errorCode);
    }

    public interface CompletionListener {
        void onComplete();

        void onError(int errorCode);
    }

    private static final NestAPI instance = new NestAPI();

    private final Set<String> issuedTokens = new HashSet<>();
    private final Map<String, Structure> structures = new HashMap<>();
    private final Set<Listener> listeners = new HashSet<>();
    private boolean online;
    private boolean authenticated;

    public static NestAPI getInstance() {
        return instance;
    }

    /** The Nest sign-in: issues a fresh token that authenticate() then accepts. */
    public synchronized AccessToken signIn() {
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), TOKEN_LIFETIME);
        issuedTokens.add(token.getToken());
        return token;
    }

    /** Stores a structure of the signed-in user, replacing one with the same id. */
    public synchronized void putStructure(Structure structure) {
        structures.put(structure.getStructureID(), structure);
    }

    public synchronized Structure getStructure(String structureID) {
        return structures.get(structureID);
    }

    public synchronized void goOnline() {
        online = true;
    }

    public synchronized void goOffline() {
        online = false;
        authenticated = false;
    }

    public void authenticate(AccessToken token, AuthenticationListener listener) {
        boolean accepted;
        synchronized (this) {
            accepted = authenticated = online && token != null && issuedTokens.contains(token.getToken());
        }
        if (accepted)
            listener.onAuthenticationSuccess();
        else
            listener.onAuthenticationFailure(ERROR_NOT_AUTHORIZED);
    }

    public void addUpdateListener(Listener listener) {
        ArrayList<Structure> current;
        synchronized (this) {
            listeners.add(listener);
            current = new ArrayList<>(structures.values());
        }
        for (Structure structure : current) {
            if (!isConnected() || !listeners.contains(listener))
                return;
            listener.getStructureListener().onStructureUpdated(structure);
        }
    }

    public synchronized void removeUpdateListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setStructureAway(String structureID, Structure.AwayState awayState, CompletionListener listener) {
        Structure old;
        synchronized (this) {
            old = structures.get(structureID);
            if (old != null)
                structures.put(structureID, new Structure(structureID, old.getName(), awayState));
        }
        if (old != null)
            listener.onComplete();
        else
            listener.onError(ERROR_NOT_FOUND);
    }

    private synchronized boolean isConnected() {
        return online && authenticated;
    }
}
