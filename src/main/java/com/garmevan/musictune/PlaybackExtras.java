/*
 * Runs a sleep timer on the main looper: set stores a deadline in the shared SleepDeadline and
 * starts a single polling chain. check pauses the shared player once that deadline passes and ends
 * the chain there.
 */
package com.garmevan.musictune;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

// Native sleep timer: polls the deadline on the main thread and pauses
// playback when it is due.
final class PlaybackExtras {
    static final SleepDeadline sleep = new SleepDeadline();

    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Captured in set so that check can reach the player holder.
     */
    private static Application app;
    private static final Runnable check = new Runnable() {
        @Override public void run() {
            long now = SystemClock.elapsedRealtime();
            // Clears the timer before pausing and returns without re-posting, which ends the
            // chain.
            if (sleep.due(now)) {
                sleep.clear();
                PlayerHolder.get(app).pause();
                return;
            }
            if (sleep.active()) {
                // Polls at least once a second, and sooner near the end: with 400 ms left, the
                // next check runs in 400 ms.
                long delay = Math.min(1000L, sleep.remaining(now));
                main.postDelayed(this, delay);
            }
        }
    };

    /**
     * Invalid minutes throw from sleep.set before anything is removed, leaving a running timer as
     * it was. Removing the pending check keeps one chain, and 0 minutes ends it.
     */
    static void set(Context context, int minutes) {
        app = (Application) context.getApplicationContext();
        sleep.set(minutes, SystemClock.elapsedRealtime());
        main.removeCallbacks(check);
        if (sleep.active()) main.post(check);
    }

    /**
     * Drops the pending check and runs one at once on the caller's thread.
     */
    static void checkNow() {
        main.removeCallbacks(check);
        check.run();
    }
}
