/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a LoadStatus in a
 * volatile field and in private shared preferences through updateStatus, so the static getStatus,
 * isLoading, isExpanding and isBusy helpers can read progress from any context without binding.
 * Outcomes go out as local broadcasts that carry the file name, the playlist id or the status
 * name. A loaded or expanded playlist is kept in the static currentPlaylist, which later EXPAND
 * and SAVE requests read, so expanding needs an earlier load or setCurrentPlaylist. Cancel
 * requests are acted on in onStartCommand, outside the worker queue, so they can interrupt a
 * running store or expander.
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

/**
 * Loads, expands and saves playlists in the background and reports the outcome
 * through local broadcasts.
 */
public class Audioplayer_1588075721_0d179f29d6_PlaylistManager extends IntentService {


    /**
     * IntentService uses the name passed to super to name its worker thread.
     */
    public Audioplayer_1588075721_0d179f29d6_PlaylistManager() {
        super(SERVICE_NAME);
    }


    private static final String SERVICE_NAME = "Audioplayer_1588075721_0d179f29d6_PlaylistManager";
    /**
     * ACTION_PREFIX also forms PREFS_NAME, so the preferences file and the action strings share
     * one namespace.
     */
    private static final String ACTION_PREFIX = "com.gartatix.iKON.Audioplayer_1588075721_0d179f29d6.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED  = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED  = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED  = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_ERROR  = ACTION_BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_FILENAME = "com.gartatix.iKON.PlaylistManager.extra.FILENAME";
    /**
     * LOAD defaults to one day when this extra is absent, and a value of zero or less turns the
     * staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.gartatix.iKON.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four ids default to 0 and go straight to Resources.getStringArray, so EXPAND needs all
     * four to name real string-array resources.
     */
    public static final String EXTRA_FILES_RES_ID = "com.gartatix.iKON.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.gartatix.iKON.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gartatix.iKON.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gartatix.iKON.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; a missing name still reaches
     * savePlaylist, which then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gartatix.iKON.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries LoadStatus.name() on the error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.gartatix.iKON.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.gartatix.iKON.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = ACTION_PREFIX + "PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Computed in int arithmetic: 86,400,000 stays below Integer.MAX_VALUE before it is widened to
     * long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000; // 1 day

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; the
     * persisted copy is what the static helpers read.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread and read by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * The latest store and expander are kept so that onStartCommand and onDestroy can stop them
     * from the main thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers through
     * the getter and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 disables the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588075721_0d179f29d6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast string above begins with this value; the extra keys do not.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was stored; a stored name must match a LoadStatus constant,
     * since valueOf throws IllegalArgumentException otherwise.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(PREFS_KEY_STATUS)) {
                result = LoadStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, LoadStatus.UNKNOWN.name()));
            }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, while isBusy counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus s = getStatus(context);
        return (s == LoadStatus.LOADING) || (s == LoadStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {
        LoadStatus s = getStatus(context);
        return (s == LoadStatus.SAVING) || (s == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; a pending or running load is asked to stop through its
        // cancelMode, and the expander is cancelled.
        if((status != LoadStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
            loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
        if((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the name is checked, so isLoading turns true from here.
            updateStatus(LoadStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty name fails at once; broadcastError omits the name when it is null.
            if (fileName == null || "".equals(fileName)) {
                updateStatus(LoadStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist pl = loadPlaylist(fileName, maxAge);
            // Any of the three conditions counts as a cancel even when pl is non-null, so the
            // result is dropped and CANCELLED_LOADING is broadcast.
            if (cancelled || (loader != null && loader.isStopped()) || (expander != null && expander.isStopped())) {
                updateStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if(pl != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is published before the broadcast, so receivers calling
                // getCurrentPlaylist see it; status stays FRESH from loadPlaylist.
                currentPlaylist = pl;
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }else{
                // loadPlaylist has already stored the reason (STALE, NOT_FOUND, ERROR_LOADING, or
                // still LOADING if the store stopped). It is passed in EXTRA_STATUS.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

        } else if (ACTION_EXPAND.equals(action)) {
            // Without a current playlist this ends in ERROR_EXPANDING, broadcast with no playlist
            // id.
            updateStatus(LoadStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            Playlist pl = currentPlaylist;
            if (pl != null) {
                playlistId = pl.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before the expander is built, so a cancel that has already arrived skips
                // resource reading altogether.
                if (cancelled) {
                    updateStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    playlist = null;
                    return;
                } else if (pl != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander is seeded with the current playlist's id, name, root path
                        // and its four lists; expand then gets the resource arrays, and build
                        // yields the new playlist.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        expander.rootPath = pl.rootPath;
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.fileNames = pl.fileNames;
                            expander.descriptions = pl.descriptions;
                            expander.titles = pl.titles;
                            expander.trackTypes = pl.trackTypes;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A stopped expander, cancelled by onStartCommand or onDestroy, is reported as
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isStopped()) {
                    updateStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(playlist != null) {
                    // AudioService is notified before currentPlaylist is replaced and the
                    // broadcast is sent.
                    updateStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread after the broadcast, moving status
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                }else{
                    updateStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

            } else {
                updateStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves currentPlaylist; a null playlist or file name ends in ERROR_SAVING inside
            // savePlaylist.
            updateStatus(LoadStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) { }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, which is why
     * cancelled, loader and expander are volatile. A cancel intent is still passed to super and
     * queued, where onHandleIntent treats it as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(null, flags, startId);
        String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) { // Cancel operations
            cancelled = true;
            if (loader != null)
                loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Validates its input, records SAVING, then writes through a new store; an IOException ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(LoadStatus.SAVING);

        // Replacing loader lets a cancel request reach this writer, while onDestroy skips it
        // because status is SAVING.
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null)
            return;
        try {
            loader.write(this, filename);
            updateStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Returns the built playlist with FRESH, or null with the status set as described below.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistStore();
        if (loader == null)
            return null;

        LoadStatus status;
        try {
            // The time is taken before the read, so time spent reading does not count toward the
            // age.
            final long now = System.currentTimeMillis();
            loader.read(this, fileName);
            // A stopped read returns null without changing the status, a failed one with
            // ERROR_LOADING. The caller then checks isStopped to detect cancellation.
            if (loader.isStopped() || loader.isFailed()) {
                if (loader.isFailed())
                    updateStatus(LoadStatus.ERROR_LOADING);
                return null;
            }
            // With a one-day max of 86,400,000 ms, a file modified two days ago gives an age of
            // 172,800,000 and is STALE; a negative age, from a modification time in the future, is
            // also STALE.
            final long age = now - loader.lastModified;
            if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                updateStatus(LoadStatus.STALE); // No sense in loading old data
                return null;
            }
            Playlist playlist = loader.build(this);
            updateStatus(LoadStatus.FRESH);
            // The listener is called on the worker thread before the playlist is returned to
            // onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            status = LoadStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = LoadStatus.ERROR_LOADING;
        }
        updateStatus(status);
        return null;
    }

    /**
     * The field is set first, since broadcastError reads it; the preference copy serves the static
     * helpers.
     */
    private void updateStatus(LoadStatus status) {
        this.status = status;
        persistStatus(PREFS_KEY_STATUS, status);
    }

    private void persistStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so other contexts see the new status
                // once updateStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so callers update it before calling; null file names and
     * ids are left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
