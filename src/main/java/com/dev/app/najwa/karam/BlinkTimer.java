/*
 * Repeats a tick every half second on the looper of the thread that constructed the timer, until
 * stop(); each run ticks and then reposts itself.
 */
package com.dev.app.najwa.karam;

import android.os.Handler;

/** Runs a tick on the main thread at a fixed period until stopped. */
public class BlinkTimer
{
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable loop;

    public BlinkTimer(final Runnable tick)
    {
        loop = new Runnable()
        {
            @Override
            public void run()
            {
                tick.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start()
    {
        // Clearing first means repeated start() calls never run two loops; the first tick comes
        // one full period later.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    public void stop()
    {
        handler.removeCallbacks(loop);
    }
}
