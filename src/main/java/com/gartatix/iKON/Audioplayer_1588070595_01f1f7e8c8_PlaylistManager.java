/*
 * Runs playlist loading, expanding and saving as queued background work in an Android
 * IntentService, and reports each outcome through LocalBroadcastManager broadcasts. Callers send
 * intents with a LOAD, EXPAND, SAVE or CANCEL action, and onHandleIntent handles them one at a
 * time on the worker thread. CANCEL is acted on at once in onStartCommand, which flags the running
 * loader or expander. Each status change is stored both in a volatile field and in private
 * SharedPreferences, so readStatus and the isLoading, isSaving and isExpanding helpers can query
 * it from outside. A successful load or expansion replaces the static sharedPlaylist, which
 * getCurrentPlaylist returns and which EXPAND and SAVE work on.
 */
package com.gartatix.iKON;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588070595_01f1f7e8c8_PlaylistManager extends IntentService {
    /**
     * Common prefix of the action and broadcast names; getActionPrefix exposes it so receivers can
     * match these broadcasts.
     */
    private static final String PREFIX_PLAYLISTMANAGER = "com.gartatix.iKON.Audioplayer_1588070595_01f1f7e8c8.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX_PLAYLISTMANAGER
            + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX_PLAYLISTMANAGER
            + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX_PLAYLISTMANAGER
            + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX_PLAYLISTMANAGER
            + "action.CANCEL";

    /**
     * Broadcast actions for local receivers, each sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR
     * also carry EXTRA_STATUS holding the PlaylistStatus name at the time of sending.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_PLAYLISTMANAGER
            + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_PLAYLISTMANAGER
            + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX_PLAYLISTMANAGER
            + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED = PREFIX_PLAYLISTMANAGER
            + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = PREFIX_PLAYLISTMANAGER
            + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.gartatix.iKON.PlaylistManager.extra.FILENAME";

    /**
     * Maximum allowed age of the playlist file; a value of 0 or less turns the staleness check
     * off, and a LOAD intent without this extra falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.gartatix.iKON.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.gartatix.iKON.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.gartatix.iKON.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of the string arrays read during EXPAND; each defaults to 0 when the extra is
     * absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.gartatix.iKON.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.gartatix.iKON.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gartatix.iKON.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gartatix.iKON.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Makes EXPAND save the expanded playlist under EXTRA_FILENAME after broadcasting it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gartatix.iKON.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file that holds only the last status, under the PREF_STATUS key.
     */
    private static final String PREFS_NAME = "com.gartatix.iKON.Audioplayer_1588070595_01f1f7e8c8.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before widening to long.
     */
    private static final long DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written by setStatus on the worker thread and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * Set on the worker thread and cancelled from the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so any later LOAD or EXPAND handled by this same instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1588070595_01f1f7e8c8_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1588070595_01f1f7e8c8_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return PREFIX_PLAYLISTMANAGER;
    }

    /**
     * Builds a LOAD intent with a max age of 0, so the file is accepted however old it is; a null
     * or empty filename ends in ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588070595_01f1f7e8c8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN until some status has been persisted by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588070595_01f1f7e8c8_PlaylistManager.sharedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING itself.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reports true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy once it finishes.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while status is SAVING, so a save in progress is not cut off; a
        // pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename check so that broadcastError reports LOADING's
                // outcome, ERROR_LOADING, in its EXTRA_STATUS.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, so a cancel that arrived during loading
                // discards even a loaded playlist, though loadPlaylist may already have set FRESH
                // and notified AudioService; the expander test also sees an expander left by an
                // earlier EXPAND in this instance.
                if (cancelled
                        || ((loader != null) && loader
                        .isCancelled())
                        || ((expander != null) && expander
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On a null result, loadPlaylist has already set STALE, NOT_FOUND or
                // ERROR_LOADING. That status is sent in EXTRA_STATUS.
                if (playlist == null) {

                    // Loading was not successful
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS,
                            status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {

                    // Loading was successful
                    broadcastPlaylistLoaded(filename, playlist);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the shared playlist once into a local, so a concurrent setCurrentPlaylist
                // cannot swap it midway through expanding.
                final Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                final String playlistId = currentPlaylist.id;
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the extra set the save
                // still runs and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so onStartCommand and onDestroy can
                        // cancel it while expand() runs.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.name);
                        if (expander != null) {

                            // Expand playlist
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            // Copy playlist properties to the expander
                            expander.rootPath = currentPlaylist.rootPath;
                            expander.mimeType = currentPlaylist.mimeType;
                            expander.artist = currentPlaylist.artist;
                            expander.album = currentPlaylist.album;
                            expander.streamType = currentPlaylist.streamType;
                            expandedPlaylist = expander.expand(files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel during expand() wins over any result it produced.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast and before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist, filename,
                            saveAfterExpanding);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses whatever playlist is shared at this moment; with none, or with no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Stores the playlist as the shared one before sending, so receivers calling
     * getCurrentPlaylist get the new playlist.
     */
    private void broadcastPlaylistLoaded(String filename,
                                         Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Unlike the loaded broadcast, this one carries no filename; the optional save runs only after
     * the broadcast has been sent.
     */
    private void broadcastPlaylistExpanded(Playlist playlist,
                                           String filename, boolean savePlaylist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
        if (savePlaylist) {
            savePlaylist(playlist, filename);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the current status field, so every caller must call setStatus first for EXTRA_STATUS
     * to describe this failure.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates both the in-memory field and the preferences, keeping readStatus in line with this
     * instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    /**
     * Returns null when loading is cancelled, fails, finds a stale or missing file or hits an I/O
     * error; each of these sets a status except cancellation, which leaves LOADING for
     * onHandleIntent to replace with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (this.loader != null) {
            try {
                // Time is taken before loading so the duration of the load is not counted in the
                // file's age.
                final long beforeFetch = System
                        .currentTimeMillis();

                // Start loading
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

                    // Check age of playlist file
                    final long age = beforeFetch - this.loader.lastModified;
                    // With beforeFetch 1,000,000 and lastModified 900,000, age is 100,000, below a
                    // one-day maximum, so the playlist is fresh; a lastModified after beforeFetch
                    // gives a negative age and counts as stale too.
                    if ((maxAgeMillisecs > 0)
                            && ((age < 0) || (age > maxAgeMillisecs))) {

                        // Playlist file is older than the allowed maximum age
                        setStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    }
                    newPlaylist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return newPlaylist;
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Writes the playlist to filename and reports SAVED or ERROR_SAVING; null playlist, null
     * filename and empty filename are rejected before any file work.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping this playlist; as status is SAVING,
        // onDestroy leaves it running.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, which writes synchronously on the worker thread, so the status is stored before
     * the next step runs.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
