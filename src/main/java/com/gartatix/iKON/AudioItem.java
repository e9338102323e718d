package com.gartatix.iKON;

/**
 * One track of a playlist, with its URL under the playlist's root path.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String url;

    public AudioItem(Playlist playlist, int index) {
        title = playlist.titles.get(index);
        description = playlist.descriptions.get(index);
        url = playlist.rootPath + playlist.fileNames.get(index);
    }
}
