/*
 * Gives the track info tasks a common AsyncTask base and one shared helper that frees a metadata
 * retriever.
 */
package com.dev.app.najwa.karam;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup the screens keep while the progress dialog is open, so that cancelling the
 * dialog can cancel it. Each task calls its callback once, on the main thread, unless cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Releases the retriever and prints the IOException its release declares instead of throwing
     * it, so a task can call this from a finally block without a try.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
