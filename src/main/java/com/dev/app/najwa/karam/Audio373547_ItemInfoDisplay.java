/*
 * Runnable bound to one activity and one item. run() closes the TRACK_INFO_GETTING dialog and
 * forgets the pending task and item. It then fills the fields from the item alone, resets the
 * scroll and shows the TRACK_INFO_SHOWING dialog.
 */
package com.dev.app.najwa.karam;

/**
 * Shows the track dialog with only title and description, and blanks every other field so nothing
 * from an earlier item appears.
 */
final class Audio373547_ItemInfoDisplay implements Runnable {
    final Audio373547 outer;
    final AudioItem item;

    Audio373547_ItemInfoDisplay(Audio373547 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio373547.TRACK_INFO_GETTING_DIALOG_ID);
        // Cleared together, so the activity holds neither a task nor an item for a lookup that has
        // ended.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The new text starts scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio373547.TRACK_INFO_SHOWING_DIALOG_ID);
    }
}
