/*
 * Keeps a playlist as parallel lists indexed by track and offers two ways to produce one.
 * PlaylistStore reads and writes a playlist as a tab-separated file in the app's files folder.
 * PlaylistExpander appends arrays of tracks to a seed. Each keeps a volatile state that another
 * thread can set to cancelled, and their loops check it between tracks. PlaylistLoader only gives
 * PlaylistStore's methods other names.
 */
package com.gartatix.iKON;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: tracks under one root path, each with its file name, title, description and type
 * in the lists of the same index.
 */
public class Playlist {
    public String id = "";
    public String name = "";
    public String rootPath = "";
    public String mimeType = "";
    public String artist = "";
    public String album = "";
    public int streamType;
    /**
     * The four lists must stay the same length, since index i in each describes track i; write and
     * AudioItem read them by that index.
     */
    public List<String> fileNames = new ArrayList<>();
    public List<String> titles = new ArrayList<>();
    public List<String> descriptions = new ArrayList<>();
    public List<String> trackTypes = new ArrayList<>();

    /**
     * Reads and writes a playlist file in the app's files folder. The file holds a header line
     * (id, name, root path, MIME type, artist, album, stream type) and then one line a track (file
     * name, title, description, type), the fields separated by tabs.
     */
    public static class PlaylistStore {
        public enum State {
            PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        public enum CancelMode {
            NONE, CANCEL
        }

        /**
         * Setting CANCELLED, or cancelMode to CANCEL, stops a running read between two lines.
         */
        public volatile State state = State.PENDING;
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * The file's modification time, set by read.
         */
        public long lastModified;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * CANCELLED is sticky: once it is set, later steps such as DONE or FAILED do not overwrite
         * it.
         */
        private void setState(State next) {
            if (state != State.CANCELLED)
                state = next;
        }

        public void read(Context context, String fileName) throws IOException {
            File file = context.getFileStreamPath(fileName);
            // LOADING is set before the file is opened, so a missing file moves the state from
            // LOADING to FAILED.
            setState(State.LOADING);
            Playlist result = new Playlist();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                // Set only once the file has opened, so a failed open leaves the earlier value.
                lastModified = file.lastModified();
                // The -1 limit keeps trailing empty fields, so a header with an empty album still
                // splits into seven fields. On an empty file readLine returns null, and the
                // resulting NullPointerException ends up in the RuntimeException branch.
                String[] header = in.readLine().split("\t", -1);
                result.id = header[0];
                result.name = header[1];
                result.rootPath = header[2];
                result.mimeType = header[3];
                result.artist = header[4];
                result.album = header[5];
                result.streamType = Integer.parseInt(header[6]);
                String line;
                // A stop ends the loop early; the tracks read so far still become the playlist
                // below.
                while (!isStopped() && (line = in.readLine()) != null) {
                    String[] track = line.split("\t", -1);
                    result.fileNames.add(track[0]);
                    result.titles.add(track[1]);
                    result.descriptions.add(track[2]);
                    result.trackTypes.add(track[3]);
                }
            } catch (RuntimeException e) {
                // Missing fields, a non-numeric stream type or an empty file all surface as
                // RuntimeExceptions and are rethrown as IOException, so callers handle a single
                // exception type.
                setState(State.FAILED);
                throw new IOException("Malformed playlist " + fileName, e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
            // Replaced only after the file was read without error; a failed read keeps the
            // previous playlist.
            playlist = result;
            setState(State.DONE);
        }

        /**
         * The context is not used. Returns null for a store made without a playlist that has had
         * no successful read.
         */
        public Playlist build(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist from the constructor or from a read. Fields must not contain tabs or
         * line breaks, because read splits on them.
         */
        public void write(Context context, String fileName) throws IOException {
            setState(State.SAVING);
            try (Writer out = new OutputStreamWriter(new FileOutputStream(context.getFileStreamPath(fileName)), "UTF-8")) {
                out.write(playlist.id + "\t" + playlist.name + "\t" + playlist.rootPath + "\t" + playlist.mimeType
                        + "\t" + playlist.artist + "\t" + playlist.album + "\t" + playlist.streamType + "\n");
                // The loop runs over fileNames, so each of the other lists must be at least as
                // long.
                for (int i = 0; i < playlist.fileNames.size(); i++)
                    out.write(playlist.fileNames.get(i) + "\t" + playlist.titles.get(i) + "\t"
                            + playlist.descriptions.get(i) + "\t" + playlist.trackTypes.get(i) + "\n");
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
            setState(State.DONE);
        }

        public boolean isRunning() {
            // PENDING, DONE, FAILED and CANCELLED all count as not running.
            return state == State.LOADING || state == State.SAVING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isStopped() {
            // True for either kind of stop: the sticky CANCELLED state, or cancelMode, which
            // nothing here resets once it is set.
            return state == State.CANCELLED || cancelMode == CancelMode.CANCEL;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * The first playlist manager's name for PlaylistStore.
     */
    public static class PlaylistLoader extends PlaylistStore {
        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            super(playlist);
        }

        public void load(Context context, String fileName) throws IOException {
            read(context, fileName);
        }

        public Playlist getPlaylist(Context context) {
            return build(context);
        }

        public void save(Context context, String fileName) throws IOException {
            write(context, fileName);
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            // Also true when cancelMode is CANCEL, not only in the CANCELLED state.
            return isStopped();
        }

        public boolean hasFailed() {
            return isFailed();
        }
    }

    /**
     * Builds a playlist from the tracks it was seeded with and those passed to expand, in that
     * order. The lists it was seeded with are not changed.
     */
    public static class PlaylistExpander extends Playlist {
        private enum State {
            PENDING, EXPANDING, DONE, CANCELLED
        }

        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander moves to EXPANDING. A DONE expander stays DONE, yet a second
            // call still appends its tracks.
            if (state == State.PENDING)
                state = State.EXPANDING;
            // The lists are copied before appending, so lists shared with the seed or with a
            // playlist returned by an earlier build stay unchanged. For example, seeded with 2
            // tracks and expanded with 3, this expander holds 5 while the earlier lists still hold
            // 2.
            fileNames = new ArrayList<>(fileNames);
            this.titles = new ArrayList<>(this.titles);
            this.descriptions = new ArrayList<>(this.descriptions);
            this.trackTypes = new ArrayList<>(this.trackTypes);
            // Stops between tracks once cancel is called. titles, descriptions and trackTypes must
            // each have at least files.length entries.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                fileNames.add(files[i]);
                this.titles.add(titles[i]);
                this.descriptions.add(descriptions[i]);
                this.trackTypes.add(trackTypes[i]);
            }
            // A cancelled expansion stays CANCELLED and keeps the tracks added before the stop.
            if (state == State.EXPANDING)
                state = State.DONE;
            return this;
        }

        /**
         * The result shares this expander's lists instead of copying them; the copy at the start
         * of expand keeps a later expand from changing it.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.rootPath = rootPath;
            playlist.mimeType = mimeType;
            playlist.artist = artist;
            playlist.album = album;
            playlist.streamType = streamType;
            playlist.fileNames = fileNames;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }

        public void cancel() {
            // Can be called from another thread: state is volatile, and the expand loop checks it
            // before each track.
            state = State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }

        public boolean isRunning() {
            return isExpanding();
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isStopped() {
            return isCancelled();
        }
    }
}
