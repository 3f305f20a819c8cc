package com.dev.app.najwa.karam;

import android.widget.Toast;

/**
 * Reports a failed track-info lookup.
 */
final class Audio373544$19 implements Runnable {
	
	private final Audio373544 audio;

	Audio373544$19(Audio373544 parent) {
		this.audio = parent;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
