/*
 * Hands a stream metadata result for one item to showTrackInfo. On an error it passes
 * ShoutcastInfo.empty() instead.
 */
package com.dev.app.najwa.karam;

final class Audio373541_ShoutcastInfoCallback implements MetadataFetchTask.LoadCallback {
	final AudioItem item;
	final Audio373541 activity;
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}
	@Override
	public final void onError(String url, int code) {
		// Only HTTP_ERROR and NOT_A_STATUS_PAGE keep the returned text in lastBadHtml; any other code is dropped.
		if ((code != MetadataFetchTask.HTTP_ERROR) && (code != MetadataFetchTask.NOT_A_STATUS_PAGE)) {
			// Other codes still show the track with empty stream info; they only skip the
			// lastBadHtml update.
			activity.showTrackInfo(item, ShoutcastInfo.empty());
			return;
		}
		// Each such error overwrites it, so only the latest url is kept.
		activity.lastBadHtml = url;
		activity.showTrackInfo(item, ShoutcastInfo.empty());
	}
	Audio373541_ShoutcastInfoCallback(Audio373541 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
