/*
 * Measures elapsed wall-clock time since construction or the last start call, and checks it
 * against a fixed timeout.
 */
package com.intellij.rml.dfa.utils;

/**
 * Wall-clock timer in milliseconds. A negative timeout means there is none.
 */
public class TimeMeasurer {
    private final long timeoutMs;
    private long startMs;

    public TimeMeasurer(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        this.startMs = System.currentTimeMillis();
    }

    public static TimeMeasurer createAndStartTimer(long timeoutMs) {
        return new TimeMeasurer(timeoutMs);
    }

    public void start() {
        startMs = System.currentTimeMillis();
    }

    public long getTimeSpentMs() {
        return System.currentTimeMillis() - startMs;
    }

    public boolean isTimeout() {
        // The comparison is strict: with a timeout of 100, 100 ms spent is not yet a timeout, but
        // 101 ms is.
        return timeoutMs >= 0 && getTimeSpentMs() > timeoutMs;
    }
}
