package com.dortevia.sdk.analytics;

/**
 * The app's current session: it knows when it began, and ending it records its length.
 */
public class Session {
    private static final String SESSION_LENGTH_EVENT = "session_length";

    private final EventQueue eventQueue;
    private long startedAt;

    Session(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
        this.startedAt = System.currentTimeMillis();
    }

    /**
     * Records the session's length in milliseconds as one event; the next session begins now.
     */
    public void end() {
        long now = System.currentTimeMillis();
        // Length is wall-clock time, e.g. started at 1000 and ended at 61000 records 60000.
        eventQueue.recordNumber(SESSION_LENGTH_EVENT, now - startedAt, null);
        // Resetting the start means each call reports only the time since the previous end.
        startedAt = now;
    }
}
