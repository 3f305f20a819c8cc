package com.dev.app.najwa.karam;

/**
 * Fills the track-info dialog from the lookup result, falling back to the item's own title and
 * description.
 */
final class Audio373544$17 implements TrackInfoCallback {
	
	private final Audio373544 audio;
	
	private final AudioItem item;

	Audio373544$17(Audio373544 parent, AudioItem item) {
		this.audio = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The activity's dialog 3 is removed first, then dialog 2 is shown once all the fields are
		// set.
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty instead of null.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		// Prepared after the fields are set, so the dialog is built from the new values.
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
