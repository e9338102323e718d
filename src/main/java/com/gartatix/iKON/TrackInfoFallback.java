/*
 * Fills the activity's track fields from the item alone, with its title and description and empty
 * tags, as TrackInfoDisplay does for null info, then shows dialog 2 again.
 */
package com.gartatix.iKON;

final class TrackInfoFallback implements Runnable {
    final Audioplayer_1588075721_0d179f29d6 activity;
    final AudioItem item;

    TrackInfoFallback(Audioplayer_1588075721_0d179f29d6 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.endWait();
        // Dialog 2 is removed before the fields change, so the showDialog at the end builds it
        // anew from them.
        activity.removeDialog(2);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.showTrackFields();
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
    }
}
