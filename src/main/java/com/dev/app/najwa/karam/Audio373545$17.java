package com.dev.app.najwa.karam;

/**
 * Runs when track info for val$item arrives, replacing dialog 3 with dialog 2.
 */
final class Audio373545$17 implements TrackInfoCallback {
    final Audio373545 outer;
    final AudioItem val$item;

    Audio373545$17(Audio373545 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio373545.access$5300(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        // A null info still opens the dialog, with empty artist, album and year so values from a
        // previous item do not show.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Cleared because this path never has Shoutcast data.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio373545.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio373545.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
