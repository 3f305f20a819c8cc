/*
 * Runnable for a failed tag lookup. It removes dialog 3 and shows unable_to_get_track_info as a
 * long toast, changing no field.
 */
package com.dev.app.najwa.karam;

import android.widget.Toast;

final class Audio373541_TrackInfoFailure implements Runnable {
	final Audio373541 activity;
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	Audio373541_TrackInfoFailure(Audio373541 activity) {
		this.activity = activity;
	}
}
