package com.ralrotro.app;

/** One line of the inReach log. */
final class InReachLogEntry {
    final long time;
    final String event;
    final String detail;

    InReachLogEntry(long time, String event, String detail) {
        this.time = time;
        this.event = event;
        this.detail = detail;
    }
}
