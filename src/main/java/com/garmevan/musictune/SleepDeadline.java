/*
 * Holds one sleep deadline in elapsed-realtime milliseconds, and every query derives from the
 * stored end, with 0 meaning no timer.
 */
package com.garmevan.musictune;

// Sleep timer deadline on the elapsed-realtime clock, 0..90 minutes;
// 0 means no timer.
final class SleepDeadline {
    private long end;
    private int minutes;

    void set(int requested, long now) {
        if (requested < 0 || requested > 90) {
            throw new IllegalArgumentException(
                    "Sleep duration must be 0..90 minutes");
        }
        minutes = requested;
        // 30 minutes at now = 1,000,000 gives end = 2,800,000; the long literal keeps the product
        // in long arithmetic.
        end = requested == 0 ? 0L : now + requested * 60_000L;
    }

    long remaining(long now) {
        // Never negative: past the deadline it returns 0.
        return end == 0L ? 0L : Math.max(0L, end - now);
    }

    boolean due(long now) {
        return end != 0L && now >= end;
    }

    boolean active() {
        return end != 0L;
    }

    int minutes() {
        // The value last passed to set, reset to 0 by clear.
        return minutes;
    }

    void clear() {
        end = 0L;
        minutes = 0;
    }
}
