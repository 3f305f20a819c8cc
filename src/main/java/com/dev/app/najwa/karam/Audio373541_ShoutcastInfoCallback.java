package com.dev.app.najwa.karam;

final class Audio373541_ShoutcastInfoCallback implements MetadataFetchTask.LoadCallback {
	final AudioItem item;
	final Audio373541 activity;
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
		return;
	}
	@Override
	public final void onError(String trackInfo, int error) {
		// Only errors -3 and -1 keep the returned text in lastBadHtml; any other code is dropped.
		if ((error != -3) && (error != -1)) {
			activity.showTrackInfo(item, ShoutcastInfo.empty());
			return;
		}
		activity.lastBadHtml = trackInfo;
		activity.showTrackInfo(item, ShoutcastInfo.empty());
	}
	Audio373541_ShoutcastInfoCallback(Audio373541 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
