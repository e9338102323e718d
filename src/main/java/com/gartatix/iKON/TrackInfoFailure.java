/*
 * Removes the activity's dialog 3 and shows the unable_to_get_track_info text as a long toast; the
 * wait is not ended and no track field changes.
 */
package com.gartatix.iKON;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audioplayer_1588075721_0d179f29d6 activity;

    TrackInfoFailure(Audioplayer_1588075721_0d179f29d6 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
