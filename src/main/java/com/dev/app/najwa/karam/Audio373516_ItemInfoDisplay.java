/*
 * Runnable that opens dialog 2 for an item without tag data. It closes dialog 3, resets the
 * owner's fields, takes the title and description from the item and blanks the rest.
 */
package com.dev.app.najwa.karam;

final class Audio373516_ItemInfoDisplay implements Runnable {

    private final Audio373516 owner;

    private final AudioItem item;

    Audio373516_ItemInfoDisplay(Audio373516 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Called right after the reset, before any field is assigned.
        owner.updateTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
