/*
 * Callback for a finished tag lookup of one item. It builds the owner's track info from the item
 * and, when present, from the tags, then opens the track info dialog. The item supplies the
 * fallback title and the description, and the Shoutcast field is always blank here.
 */
package com.dev.app.najwa.karam;

final class Audio373514_TrackInfoResult implements TrackInfoCallback {

    private final Audio373514 owner;

    private final AudioItem item;

    Audio373514_TrackInfoResult(Audio373514 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed first, and every field is filled before dialog 2 is shown.
        owner.removeDialog(Audio373514.PROGRESS_DIALOG_ID);
        owner.resetTrackInfo();
        // Example: item title "Intro" with a tag title of "" keeps "Intro", while a tag title of
        // "Live" gives "Live".
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // A tag title replaces the item title only when non-empty.
            if (trackInfo.title != null && trackInfo.title.length() > 0)
                owner.trackInfoTitle = trackInfo.title;
            // Artist, album and year are copied as they are, so a null tag stays null. Only the
            // title gets the non-empty check.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio373514.TRACK_INFO_DIALOG_ID);
    }
}
