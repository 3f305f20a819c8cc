package com.dev.app.najwa.karam;

final class Audio373547$17 implements TrackInfoCallback {
    final Audio373547 outer;
    final AudioItem item;

    Audio373547$17(Audio373547 this$0, AudioItem audioItem) {
        super();
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio373547.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // With null trackInfo the dialog still shows, with artist, album and year blanked so
        // earlier values don't appear.
        if (trackInfo != null) {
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
        Audio373547.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio373547.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
