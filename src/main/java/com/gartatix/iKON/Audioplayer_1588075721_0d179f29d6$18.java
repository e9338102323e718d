package com.gartatix.iKON;

/**
 * Fallback for when no TrackInfo is available: title and description come from the item, and every
 * other field is blanked.
 */
final class Audioplayer_1588075721_0d179f29d6$18 implements Runnable {
    final Audioplayer_1588075721_0d179f29d6 this$0;
    final AudioItem val$item;

    Audioplayer_1588075721_0d179f29d6$18(Audioplayer_1588075721_0d179f29d6 audioplayer, AudioItem audioitem) {
        this.this$0 = audioplayer;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1588075721_0d179f29d6.access$5300(this$0);
        Audioplayer_1588075721_0d179f29d6.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        Audioplayer_1588075721_0d179f29d6.access$5100(this$0);
        // The flag is set before dialog 2 is shown, so that dialog sees the filled fields.
        this$0.trackInfoAvailable = true;
        this$0.showDialog(2);
    }
}
