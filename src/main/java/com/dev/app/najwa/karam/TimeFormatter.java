/*
 * Turns a millisecond count into a minutes:seconds label for display.
 */
package com.dev.app.najwa.karam;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss. */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int millis)
    {
        // Negative input clamps to 0:00; 61500 ms gives 61 s, which prints as 1:01.
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
