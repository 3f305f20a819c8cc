/*
 * Runnable holding only the activity. run() removes the GETTING_TRACK_INFO dialog before the
 * failure toast and touches none of the track info fields.
 */
package com.dev.app.najwa.karam;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio373536_TrackInfoFailure implements Runnable {
  final Audio373536 activity;

  Audio373536_TrackInfoFailure(Audio373536 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(Audio373536.GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
