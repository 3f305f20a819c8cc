/*
 * Holds the four text tags that one MediaMetadataRetriever reports for a track, read once when the
 * object is built and fixed after that.
 */
package com.dev.app.najwa.karam;

import android.media.MediaMetadataRetriever;

/** The tags of a track; a field is null when the file has no such tag. */
public class TrackInfo
{
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Reads from a retriever the caller has already set up; the constructor neither keeps it nor
     * releases it.
     */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
