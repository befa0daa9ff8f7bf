package com.mivorio.dev455392.app967411;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every 500 ms between start() and stop().
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            if (running)
                handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Starting while already running does nothing, so the runnable is never scheduled twice.
     */
    public void start() {
        if (running)
            return;
        running = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
