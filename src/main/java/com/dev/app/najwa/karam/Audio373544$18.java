package com.dev.app.najwa.karam;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class Audio373544$18 implements Runnable {
	
	private final Audio373544 audio;
	
	private final AudioItem item;

	Audio373544$18(Audio373544 parent, AudioItem item) {
		this.audio = parent;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		// Prepared before the fields are set here. refreshTrackInfoViews then pushes the new
		// values.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
