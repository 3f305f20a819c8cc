package com.dev.app.najwa.karam;

import android.widget.Toast;

final class Audio373547_TrackInfoFailure implements Runnable {
    final Audio373547 outer;

    Audio373547_TrackInfoFailure(Audio373547 this$0) {
        super();
        this.outer = this$0;
    }

    @Override
    public final void run() {
        // Removes dialog 3, as the success paths do, before showing the failure toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
