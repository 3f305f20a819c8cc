/*
 * Runnable that holds no item, so every failure shows the same unable_to_get_track_info text.
 */
package com.dev.app.najwa.karam;

import android.widget.Toast;

/**
 * When track info cannot be fetched, closes dialog 3 and shows a long toast.
 */
final class Audio373535_TrackInfoFailure implements Runnable {

  final Audio373535 activity;

  Audio373535_TrackInfoFailure(final Audio373535 callbackActivity) {
    activity = callbackActivity;
  }

  @Override
  public final void run() {
    // Removed before the toast, so the progress dialog isn't left on screen behind it.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
