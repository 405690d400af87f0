/*
 * Repeats a callback on the main thread while started, using one runnable that reposts itself
 * every interval as long as the running flag is set. start and stop flip that flag and add or
 * remove the pending post.
 */
package com.elrebex.online13;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread while started, e.g. to blink the current time of a
 * paused track.
 */
public class Blinker {

    static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // A cleared flag keeps a pending post from ticking or posting itself again.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * The first tick comes 500 ms later. Starting a running blinker changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
