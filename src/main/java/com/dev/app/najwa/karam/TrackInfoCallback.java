package com.dev.app.najwa.karam;

/** Receives the result of an AssetInfoTask or a StreamInfoTask. */
public interface TrackInfoCallback
{
    /** Called once on the main thread with the tags, or with null when the file can't be read. */
    void onTrackInfo(TrackInfo info);
}
