/*
 * Repeats a task on the main looper every 500 ms until stopped, by having the posted runnable post
 * itself again after each run.
 */
package com.syratix.SodaisAndShuraim;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Clearing first keeps a second start from scheduling two chains; the first run comes one
        // interval later, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
