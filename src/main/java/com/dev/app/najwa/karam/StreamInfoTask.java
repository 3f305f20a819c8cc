/*
 * doInBackground reads the tags from the first URL, and onPostExecute hands the result, or null on
 * failure, to the callback.
 */
package com.dev.app.najwa.karam;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file, given by its URL. */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only urls[0] is read, with an empty map of request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Released in finally, after the TrackInfo has been built or the read has failed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
