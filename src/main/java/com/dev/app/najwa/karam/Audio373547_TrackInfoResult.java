/*
 * Callback for a finished tag lookup of one item. It closes the TRACK_INFO_GETTING dialog, clears
 * the pending task and item and builds the fields from the item and the tags. It then resets the
 * scroll and shows the TRACK_INFO_SHOWING dialog.
 */
package com.dev.app.najwa.karam;

final class Audio373547_TrackInfoResult implements TrackInfoCallback {
    final Audio373547 outer;
    final AudioItem item;

    Audio373547_TrackInfoResult(Audio373547 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(Audio373547.TRACK_INFO_GETTING_DIALOG_ID);
        // Cleared on every result, null included, before any field is set.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // With null trackInfo the dialog still shows, with artist, album and year blanked so
        // earlier values don't appear.
        if (trackInfo != null) {
            // A tag title replaces the item title only when non-empty.
            if (trackInfo.title != null && trackInfo.title.length() > 0)
                this.outer.trackInfoTitle = trackInfo.title;
            // Copied as they are, so null tags stay null, and only the title gets the non-empty
            // check. Example: tag title "" with item title "Intro" keeps "Intro".
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always cleared here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Every new result starts scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio373547.TRACK_INFO_SHOWING_DIALOG_ID);
    }
}
