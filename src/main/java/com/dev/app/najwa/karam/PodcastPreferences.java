/*
 * Holds only static members: the private constructor blocks instances, and the context argument is
 * never read.
 */
package com.dev.app.najwa.karam;

import android.content.Context;

/** The player preferences; nothing sets the player type, so it is always STREAM. */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
