package com.dev.app.najwa.karam;

/**
 * Callback for one item's Shoutcast info request. It forwards results to the activity.
 */
final class Audio373544$16 implements ShoutcastInfoLoader.LoadCallback {
	
	private final Audio373544 audio;
	
	private final AudioItem item;

	Audio373544$16(Audio373544 parent, AudioItem item) {
		this.audio = parent;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String badHtml, int reason) {
		// Only these two reason codes keep the HTML. All other errors are dropped.
		if (reason == -3 || reason == -1) {
			this.audio.lastBadHtml = badHtml;
		}
	}
}
