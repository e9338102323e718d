package com.gartatix.iKON;

/**
 * Receives the tags read from a track.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
