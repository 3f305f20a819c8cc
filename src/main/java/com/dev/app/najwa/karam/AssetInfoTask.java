/*
 * Reads an asset's tags with MediaMetadataRetriever in doInBackground. It then hands the resulting
 * TrackInfo, or null on failure, to the callback in onPostExecute.
 */
package com.dev.app.najwa.karam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset, given as the descriptor from AssetManager.openFd, which it closes. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets)
    {
        // Only the first descriptor is read, and at least one must be passed.
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length are needed because an openFd descriptor points into the packed
            // APK, and the asset is only that slice of it.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // A file the retriever can't read ends as a null result rather than a crash, so the
            // callback must accept null.
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Runs on success and on failure alike, so the retriever is released and the
            // descriptor closed in both cases.
            release(retriever);
            try
            {
                asset.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
