package com.dev.app.najwa.karam;

/**
 * Opens the track info dialog with only title and description, clearing every other field so
 * earlier values do not show.
 */
final class Audio373545$18 implements Runnable {
    final Audio373545 outer;
    final AudioItem val$item;

    Audio373545$18(Audio373545 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio373545.access$5300(this.outer);
        Audio373545.access$5500(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio373545.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
