/*
 * Callback for a finished tag lookup. It closes dialog 3, resets the owner's fields, sets them
 * from the item and the tags, refreshes the view and opens dialog 2.
 */
package com.dev.app.najwa.karam;

final class Audio373516_TrackInfoResult implements TrackInfoCallback {

    private final Audio373516 owner;

    private final AudioItem item;

    Audio373516_TrackInfoResult(Audio373516 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed first, and every field is filled before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The title here always stays the item's title, whatever the tags hold.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // Copied as they are, so a tag that is null stays null here.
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
        // The view is refreshed after showingTrackInfo is set and before dialog 2 is shown.
        owner.updateTrackInfoView();
        owner.showDialog(2);
    }

}
