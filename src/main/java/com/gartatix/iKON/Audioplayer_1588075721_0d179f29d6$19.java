package com.gartatix.iKON;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast. The track fields are left untouched.
 */
final class Audioplayer_1588075721_0d179f29d6$19 implements Runnable {
    final Audioplayer_1588075721_0d179f29d6 this$0;

    Audioplayer_1588075721_0d179f29d6$19(Audioplayer_1588075721_0d179f29d6 audioplayer) {
        this.this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
