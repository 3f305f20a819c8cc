package com.dev.app.najwa.karam;

import android.widget.Toast;

final class Audio373545$19 implements Runnable {
    final Audio373545 outer;

    Audio373545$19(Audio373545 this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Closes dialog 3 and reports the failure; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
