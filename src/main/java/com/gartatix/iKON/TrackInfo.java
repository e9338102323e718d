package com.gartatix.iKON;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The tags of a track that the track info shows; a missing tag is "".
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    /**
     * Keeps the fetched audio in the file and reads its tags. Returns null when the audio has
     * none of them or cannot be read.
     */
    static TrackInfo read(File file, byte[] data) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            out.close();
            retriever.setDataSource(file.getPath());
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            return (info.artist + info.album + info.genre).length() > 0 ? info : null;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
