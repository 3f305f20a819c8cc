/*
 * Runnable that shows the track info dialog for an item without any tag lookup. It closes the
 * progress dialog, resets the owner's track info and copies only the item's title and description.
 * It then fills the fields and opens the track info dialog.
 */
package com.dev.app.najwa.karam;

final class Audio373514_ItemInfoDisplay implements Runnable {

    private final Audio373514 owner;

    private final AudioItem item;

    Audio373514_ItemInfoDisplay(Audio373514 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio373514.PROGRESS_DIALOG_ID);
        // The reset comes before the fields are set, so it can't wipe the values assigned below.
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio373514.TRACK_INFO_DIALOG_ID);
    }
}
