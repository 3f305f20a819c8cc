/*
 * Runnable that opens dialog 2 for one item from its own title and description. It clears the
 * pending lookup and the scroll position first.
 */
package com.dev.app.najwa.karam;

final class Audio373541_ItemInfoDisplay implements Runnable {
	final AudioItem item;
	final Audio373541 activity;
	@Override
	public final void run() {
		// Same outcome as a null TrackInfo in Audio373541_TrackInfoResult: blank fields, title and description from the
		// item, then dialog 2.
		activity.removeDialog(3);
		// Cleared so that no lookup stays recorded as pending once the dialog is built from the
		// item.
		activity.pendingInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The dialog's text starts at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	Audio373541_ItemInfoDisplay(Audio373541 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
