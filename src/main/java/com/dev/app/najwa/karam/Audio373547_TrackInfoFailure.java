/*
 * Runnable holding only the outer activity. run() closes the TRACK_INFO_GETTING dialog and shows
 * unable_to_get_track_info as a long toast. The fields and the pending task are left untouched.
 */
package com.dev.app.najwa.karam;

import android.widget.Toast;

final class Audio373547_TrackInfoFailure implements Runnable {
    final Audio373547 outer;

    Audio373547_TrackInfoFailure(Audio373547 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Removes dialog 3, as the success paths do, before showing the failure toast.
        this.outer.removeDialog(Audio373547.TRACK_INFO_GETTING_DIALOG_ID);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
