/*
 * Tests two playlist manager services under Robolectric, running every test once for each manager
 * as chosen by the parameter "first" or "second". Setup creates the chosen service and registers a
 * local broadcast receiver for its five result actions. It also writes a two-line playlist file
 * named "list". Each test passes action intents straight to onHandleIntent through handle, then
 * compares the recorded broadcasts with the manager's status and current playlist. The current
 * playlist is reached through static methods, so setUp clears it to keep tests apart.
 */
package com.gartatix.iKON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs each job through both playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix plus a name such as STATUS or FILENAME, and both managers share
     * it, unlike the action prefix.
     */
    private static final String EXTRA = "com.gartatix.iKON.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each array holds one constructor argument, and "{0}" puts that value in the test run's
        // name.
        return Arrays.asList(new Object[] {"first"}, new Object[] {"second"});
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    final boolean first;
    /**
     * Actions are built as prefix + "action." + name and broadcasts as prefix + "broadcast." +
     * name.
     */
    final String prefix;
    IntentService manager;

    public PlaylistManagerTest(String which) {
        first = which.equals("first");
        prefix = first ? Audioplayer_1588070595_01f1f7e8c8_PlaylistManager.getActionPrefix()
                : Audioplayer_1588075721_0d179f29d6_PlaylistManager.getActionPrefix();
    }

    @Before
    public void setUp() throws IOException {
        manager = first ? Robolectric.buildService(Audioplayer_1588070595_01f1f7e8c8_PlaylistManager.class).create().get()
                : Robolectric.buildService(Audioplayer_1588075721_0d179f29d6_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        // An intent filter must contain every category an intent carries, so this lets broadcasts
        // tagged with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // "broadcast." is 10 characters, so prefix + "broadcast.ERROR" with STATUS
                // ERROR_LOADING is recorded as "ERROR ERROR_LOADING".
                events.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
        try (FileWriter out = new FileWriter(app.getFileStreamPath("list"))) {
            out.write("id1\tMine\thttp://host/\taudio/mpeg\tArtist\tAlbum\t3\nown.mp3\tOwn\tMy own\tmusic\n");
        }
        setCurrent(null);
    }

    /** Does the worker thread's part of handing the intent to the running manager, and returns what it broadcast. */
    String handle(Intent intent) {
        // Clearing first makes the returned text hold only this call's broadcasts.
        events.clear();
        if (first)
            ((Audioplayer_1588070595_01f1f7e8c8_PlaylistManager) manager).onHandleIntent(intent);
        else
            ((Audioplayer_1588075721_0d179f29d6_PlaylistManager) manager).onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so events stays empty until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // List.toString gives the "[A, B]" form the assertions compare against.
        return events.toString();
    }

    Intent intent(String action, String file) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", file);
    }

    String status() {
        return first ? Audioplayer_1588070595_01f1f7e8c8_PlaylistManager.readStatus(app).name()
                : Audioplayer_1588075721_0d179f29d6_PlaylistManager.getStatus(app).name();
    }

    Playlist current() {
        return first ? Audioplayer_1588070595_01f1f7e8c8_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1588075721_0d179f29d6_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrent(Playlist playlist) {
        if (first)
            Audioplayer_1588070595_01f1f7e8c8_PlaylistManager.setCurrentPlaylist(playlist);
        else
            Audioplayer_1588075721_0d179f29d6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    Intent expandIntent(String file) {
        // These extras name the resource arrays of shipped tracks and ask for a save afterwards,
        // so success broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return intent("EXPAND", file).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadsFreshStaleOrMissingFile() {
        assertEquals("[PLAYLIST_LOADED]", handle(first ? Audioplayer_1588070595_01f1f7e8c8_PlaylistManager.createLoadIntent(app, "list")
                : Audioplayer_1588075721_0d179f29d6_PlaylistManager.createLoadIntent(app, "list")));
        assertEquals("FRESH", status());
        assertEquals("http://host/", current().rootPath);
        assertEquals(Arrays.asList("Own"), current().titles);
        // Moving the file's time back two days (172,800,000 ms) makes the same load report STALE
        // instead of loading.
        app.getFileStreamPath("list").setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle(intent("LOAD", "list")));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(intent("LOAD", "none")));
        // An empty file name gives an error rather than NOT_FOUND.
        assertEquals("[ERROR ERROR_LOADING]", handle(intent("LOAD", "")));
    }

    @Test
    public void expandsWithShippedTracksAndSaves() throws ReflectiveOperationException {
        // setUp left no current playlist, so expanding fails here.
        assertEquals("[ERROR ERROR_EXPANDING]", handle(expandIntent("expanded")));
        handle(intent("LOAD", "list"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(expandIntent("expanded")));
        assertEquals("SAVED", status());
        Playlist expanded = current();
        // Reads AudioService's static "playlist" field by reflection to check that it holds the
        // very same expanded object.
        Field played = AudioService.class.getDeclaredField("playlist");
        played.setAccessible(true);
        assertSame(expanded, played.get(null));
        assertEquals("id1 Mine http://host/", expanded.id + " " + expanded.name + " " + expanded.rootPath);
        // The four shipped tracks come last, after the track loaded from "list".
        assertEquals(Arrays.asList("track01.mp3", "track02.mp3", "track03.mp3", "track04.mp3"),
                expanded.fileNames.subList(expanded.fileNames.size() - 4, expanded.fileNames.size()));
        // Reloading the saved file checks that the descriptions survive saving and loading.
        handle(intent("LOAD", "expanded"));
        assertEquals(expanded.descriptions, current().descriptions);
    }

    @Test
    public void savesCurrentPlaylistOrReportsNothingToSave() {
        // With no current playlist there is nothing to save.
        assertEquals("[ERROR ERROR_SAVING]", handle(intent("SAVE", "saved")));
        handle(intent("LOAD", "list"));
        // Saving fails with an empty file name even when a playlist is loaded.
        assertEquals("[ERROR ERROR_SAVING]", handle(intent("SAVE", "")));
        assertEquals("[PLAYLIST_SAVED]", handle(intent("SAVE", "saved")));
        assertTrue(app.getFileStreamPath("saved").exists());
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        handle(intent("LOAD", "list"));
        // CANCEL arrives through onStartCommand, the way a started intent would, instead of
        // through handle. Both of the later jobs then report that they were cancelled.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        assertEquals("[ERROR CANCELLED_LOADING]", handle(intent("LOAD", "list")));
        assertEquals("[ERROR CANCELLED_EXPANDING]", handle(expandIntent("expanded")));
    }
}
