package com.dev.app.najwa.karam;

final class Audio373514_TrackInfoResult implements TrackInfoCallback {

    private final Audio373514 owner;

    private final AudioItem item;

    Audio373514_TrackInfoResult(Audio373514 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is dismissed first, and every field is filled before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            // A tag title replaces the item title only when non-empty.
            if (trackinfo.title != null && trackinfo.title.length() > 0)
                owner.trackInfoTitle = trackinfo.title;
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
