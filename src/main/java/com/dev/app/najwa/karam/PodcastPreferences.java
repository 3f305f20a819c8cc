package com.dev.app.najwa.karam;

import android.content.Context;

/** The player preferences. */
public final class PodcastPreferences
{
    static final String PREF_NAME = "com.dev.app.najwa.karam.PodcastPreferences";
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        String name = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
