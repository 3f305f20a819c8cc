package com.dev.app.najwa.karam;

/**
 * Shows the track dialog with only title and description, and blanks every other field so nothing
 * from an earlier item appears.
 */
final class Audio373547$18 implements Runnable {
    final Audio373547 outer;
    final AudioItem item;

    Audio373547$18(Audio373547 this$0, AudioItem audioItem) {
        super();
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio373547.access$5300(this.outer);
        Audio373547.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio373547.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
