/*
 * Callback for a finished tag lookup. It clears the pending task and item, builds the fields from
 * the item and the tags, resets the scroll and opens dialog 2.
 */
package com.dev.app.najwa.karam;

final class Audio373541_TrackInfoResult implements TrackInfoCallback {
	final AudioItem item;
	final Audio373541 activity;
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fields set below.
		activity.removeDialog(3);
		activity.pendingInfoTask = null;
		activity.pendingItem = null;
		// The title here always stays the item's title, whatever the tags hold.
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier lookup aren't
		// shown.
		if (trackInfo != null) {
			// Copied as they are, so null tags stay null.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast data is never set on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	Audio373541_TrackInfoResult(Audio373541 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
