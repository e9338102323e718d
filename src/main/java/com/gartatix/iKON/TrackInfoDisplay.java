package com.gartatix.iKON;

/**
 * Fills the track fields from the item and an optional TrackInfo, then closes dialog 3 and shows
 * dialog 2.
 */
final class TrackInfoDisplay implements TrackInfoCallback {
    final Audioplayer_1588075721_0d179f29d6 activity;
    final AudioItem item;

    TrackInfoDisplay(Audioplayer_1588075721_0d179f29d6 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.endWait();
        activity.trackTitle = item.title;
        // A null info leaves artist, album and genre as empty strings, never null.
        if (null != info) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackGenre = info.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.showTrackFields();
        // The flag is set only after every field has been filled and showTrackFields has run.
        activity.trackInfoAvailable = true;
        activity.removeDialog(2);
        activity.showDialog(2);
    }
}
