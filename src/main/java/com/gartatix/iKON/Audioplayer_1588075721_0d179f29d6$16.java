package com.gartatix.iKON;

/**
 * Listener tied to one AudioItem for a single fetch.
 */
final class Audioplayer_1588075721_0d179f29d6$16 implements Fetcher.FetchListener {
    final Audioplayer_1588075721_0d179f29d6 this$0;
    final AudioItem val$item;

    Audioplayer_1588075721_0d179f29d6$16(Audioplayer_1588075721_0d179f29d6 audioplayer, AudioItem audioitem) {
        this.this$0 = audioplayer;
        this.val$item = audioitem;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 keep their message in fetchErrorMessage. Other codes leave that
        // field unchanged.
        if ((errorCode == -3) || (errorCode == -1)) {
            this$0.fetchErrorMessage = errorMessage;
        }
    }

    @Override
    public final void onResult(FetchResult fetchresult) {
        // The result is passed to access$3300 together with the item this listener was created
        // for.
        Audioplayer_1588075721_0d179f29d6.access$3300(this$0, val$item, fetchresult);
    }
}
