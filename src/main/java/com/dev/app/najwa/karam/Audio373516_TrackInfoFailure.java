/*
 * Runnable for a failed tag lookup. It removes dialog 3 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.dev.app.najwa.karam;

import android.widget.Toast;

final class Audio373516_TrackInfoFailure implements Runnable {

    private final Audio373516 owner;

    Audio373516_TrackInfoFailure(Audio373516 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 goes first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
