/*
 * Runnable for a failed tag lookup. It removes the progress dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.dev.app.najwa.karam;

import android.widget.Toast;

final class Audio373514_TrackInfoFailure implements Runnable {

    private final Audio373514 owner;

    Audio373514_TrackInfoFailure(Audio373514 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio373514.PROGRESS_DIALOG_ID);
        // Dialog 3 goes first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
