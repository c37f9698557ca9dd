package com.garmevan.musictune;

import android.view.KeyEvent;

// Rewind / fast-forward remote keys mapped to 15-second seeks.
final class SeekKeys {
    static final long STEP_MS = 15000L;

    private SeekKeys() {}

    static boolean isSeek(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND;
    }

    static boolean acts(int keyCode, int startCount) {
        // First press of any key acts; repeats act only for seek keys.
        return startCount == 0 || isSeek(keyCode);
    }

    // Rewind never goes below 0; fast-forward is clamped to the duration
    // when it is known.
    static long target(int keyCode, long currentMs, long durationMs) {
        long current = Math.max(0L, currentMs);
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            return Math.max(0L, current - STEP_MS);
        }
        long next = current + STEP_MS;
        return durationMs > 0
                ? Math.min(durationMs, next)
                : next;
    }
}
