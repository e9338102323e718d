package com.gartatix.iKON;

/**
 * Listener tied to one AudioItem for a single fetch.
 */
final class TrackFetchListener implements Fetcher.FetchListener {
    final Audioplayer_1588075721_0d179f29d6 activity;
    final AudioItem item;

    TrackFetchListener(Audioplayer_1588075721_0d179f29d6 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 keep their message in fetchErrorMessage. Other codes leave that
        // field unchanged.
        if ((errorCode == -3) || (errorCode == -1)) {
            activity.fetchErrorMessage = errorMessage;
        }
    }

    @Override
    public final void onResult(FetchResult result) {
        // The result is passed to readTrackInfo together with the item this listener was created
        // for.
        activity.readTrackInfo(item, result);
    }
}
