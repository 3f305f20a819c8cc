package com.dev.app.najwa.karam;

final class Audio373514_ItemInfoDisplay implements Runnable {

    private final Audio373514 owner;

    private final AudioItem item;

    Audio373514_ItemInfoDisplay(Audio373514 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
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
