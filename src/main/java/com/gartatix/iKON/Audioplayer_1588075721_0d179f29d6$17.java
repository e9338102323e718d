package com.gartatix.iKON;

/**
 * Fills the track fields from the item and an optional TrackInfo, then closes dialog 3 and shows
 * dialog 2.
 */
final class Audioplayer_1588075721_0d179f29d6$17 implements TrackInfoCallback {
    final Audioplayer_1588075721_0d179f29d6 this$0;
    final AudioItem val$item;

    Audioplayer_1588075721_0d179f29d6$17(Audioplayer_1588075721_0d179f29d6 audioplayer, AudioItem audioitem) {
        this.this$0 = audioplayer;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1588075721_0d179f29d6.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // A null trackinfo leaves artist, album and genre as empty strings, never null.
        if (null != trackinfo) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        Audioplayer_1588075721_0d179f29d6.access$5100(this$0);
        // The flag is set only after every field has been filled and access$5100 has run.
        this$0.trackInfoAvailable = true;
        Audioplayer_1588075721_0d179f29d6.access$5500(this$0);
        this$0.showDialog(2);
    }
}
