package com.gartatix.iKON;

/**
 * Holds the playlist that playback uses. The playlist managers hand it over when they load or
 * expand one; there is no playback engine here.
 */
public class AudioService {
    private static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
