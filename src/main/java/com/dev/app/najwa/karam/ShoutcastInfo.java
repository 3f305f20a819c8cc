/*
 * Holds one parsed status line as immutable fields; parse builds an instance, and empty gives a
 * shared all-zero one for when no status is known.
 */
package com.dev.app.najwa.karam;

import android.text.Html;

/**
 * The status of a SHOUTcast stream, as its server's /7.html page gives it: one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class ShoutcastInfo
{
    /**
     * Six zeros and an empty title, so online is 0 and getSongTitle is not null.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

    public final int currentListeners;
    /** Non-zero while the stream is on the air. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int[] numbers, String songTitle)
    {
        currentListeners = numbers[0];
        online = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no status"; callers compare against it by identity. */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /** Never null; empty when nothing is playing. */
    public String getSongTitle()
    {
        return songTitle;
    }

    /** Parses a 7.html page; null when the page isn't that line. Commas in the song title stay. */
    @SuppressWarnings("deprecation")
    static ShoutcastInfo parse(String page)
    {
        // fromHtml drops the page's tags, and the split limit of 7 leaves the rest of the line in
        // the last field: "3,1,9,100,5,128,Artist, Song" gives bitrate 128 and title "Artist,
        // Song".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < numbers.length; i++)
            {
                // Each number is trimmed, so spaces around commas are allowed; one non-numeric
                // field makes the whole page parse to null.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return new ShoutcastInfo(numbers, fields[6]);
    }
}
