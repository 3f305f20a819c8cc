/*
 * Callback for a finished tag lookup of one item. In order, it removes the GETTING_TRACK_INFO
 * dialog, clears the fields, sets them from the item and the tags and applies them. It then
 * refreshes the views and shows the TRACK_INFO dialog.
 */
package com.dev.app.najwa.karam;

/**
 * Closes dialog 3, fills the track info fields from the loaded metadata and the item, and then
 * opens dialog 2.
 */
final class Audio373536_TrackInfoResult implements TrackInfoCallback {
    final Audio373536 activity;
    final AudioItem item;

    Audio373536_TrackInfoResult(Audio373536 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(Audio373536.GETTING_TRACK_INFO);
        activity.clearTrackInfo();
        // The item's title is the default, and the tag title may replace it below. Example: item
        // "Intro" with tag title "Live" gives "Live", and tag title "" keeps "Intro".
        activity.trackInfoTitle = this.item.title;
        // When the metadata is null, artist, album and year are set to empty strings instead of
        // keeping earlier values.
        if(info != null) {
            // A tag title replaces the item title only when non-empty.
            if(info.title != null && info.title.length() > 0)
                activity.trackInfoTitle = info.title;
            // Copied as they are, so null tags stay null.
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The Shoutcast field is blank on every tag-lookup result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        // The views are refreshed after showingTrackInfo is set, just before TRACK_INFO opens.
        activity.updateTrackInfoViews();
        activity.showDialog(Audio373536.TRACK_INFO);
    }
}
