/*
 * Hands out codes from one shared atomic counter, so callers on different threads get distinct
 * values.
 */
package com.dev.app.najwa.karam;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so that a PendingIntent does not
 * match an earlier one and keep its old extras.
 */
public final class RequestCodes
{
    /**
     * Starting below 2^30 leaves over a billion increments before the int wraps to negative
     * values.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(new Random().nextInt(1 << 30));

    private RequestCodes()
    {
    }

    public static int next()
    {
        return NEXT.incrementAndGet();
    }
}
