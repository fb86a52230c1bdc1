/*
 * Stand-in for the device's metrics library (outside code that cannot be had here): one event of
 * a program's operation, holding its counters and its timers in milliseconds. Safe to share
 * between threads.
 */
package com.amazon.client.metrics;

import android.os.SystemClock;

import java.util.Map;
import java.util.TreeMap;

public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new TreeMap<>();
    private final Map<String, Double> mTimers = new TreeMap<>();
    private final Map<String, Long> mTimerStarts = new TreeMap<>();

    MetricEvent(final String program, final String source) {
        mProgram = program;
        mSource = source;
    }

    public synchronized void incrementCounter(final String name, final double value) {
        mCounters.merge(name, value, Double::sum);
    }

    public synchronized void addTimer(final String name, final double milliseconds) {
        mTimers.merge(name, milliseconds, Double::sum);
    }

    public synchronized void startTimer(final String name) {
        mTimerStarts.put(name, SystemClock.elapsedRealtime());
    }

    /** A timer that was never started is left out. */
    public synchronized void stopTimer(final String name) {
        final Long start = mTimerStarts.remove(name);
        if (start != null) {
            addTimer(name, SystemClock.elapsedRealtime() - start);
        }
    }

    @Override
    public synchronized String toString() {
        return String.format("program=%s operation=%s counters=%s timers=%s",
                mProgram, mSource, mCounters, mTimers);
    }
}
