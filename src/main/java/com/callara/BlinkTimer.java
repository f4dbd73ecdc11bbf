package com.callara;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop(); the screens use it to
 * blink the time while paused.
 */
public class BlinkTimer
{
    /**
     * The first tick comes 500 ms after start(), not at once.
     */
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        public void run() {
            // If tick calls stop(), this run still posts itself again. This check makes that next
            // run end the chain.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        // Without this guard a second start() would begin a second chain, and the tick would run
        // twice per interval.
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL_MS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
