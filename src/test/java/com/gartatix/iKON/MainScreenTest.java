/*
 * Tests the main activity's track grid and the track info dialog, using a local server that sends
 * 1000 zero bytes for any path and a 404 for "/missing" paths. setUp clears the static current
 * playlist, so each activity starts without one left over from another test. startServed writes a
 * saved playlist that points at the server and registers tags for one track's cache path, and tap
 * clicks a row and waits for the dialog or toast that follows. Each test checks the text the user
 * would see.
 */
package com.gartatix.iKON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost host = new ServiceHost();
    HttpServer server;
    Audioplayer_1588075721_0d179f29d6 activity;
    RecyclerView grid;

    @Before
    public void setUp() throws IOException {
        // The current playlist is static, so it is reset here before each new activity is built.
        Audioplayer_1588075721_0d179f29d6_PlaylistManager.setCurrentPlaylist(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = new byte[1000];
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Steps until at least the expected number of rows appear or 500 steps pass, then requires
     * exactly that number.
     */
    void start(int tracks) throws Exception {
        activity = Robolectric.buildActivity(Audioplayer_1588075721_0d179f29d6.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        grid = (RecyclerView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        for (int i = 0; i < 500 && grid.getChildCount() < tracks; i++)
            host.step();
        assertEquals(tracks, grid.getChildCount());
    }

    /** Starts with a saved playlist of tracks on this test's server. */
    void startServed() throws Exception {
        try (FileWriter out = new FileWriter(app.getFileStreamPath("playlist"))) {
            // The header record carries this server's base URL; each track record names a file,
            // then the title and the description shown in the dialog.
            out.write("p\tServed\thttp://127.0.0.1:" + server.getAddress().getPort() + "/\t\t\t\t0\n"
                    + "tagged.mp3\tTagged\tHas tags\tmusic\nplain.mp3\tPlain\tNo tags\tmusic\nmissing.mp3\tGone\tNot served\tmusic\n");
        }
        String tagged = new File(app.getCacheDir(), "tagged.mp3").getPath();
        // Tags are registered for the path tagged.mp3 has in the cache directory, so only a
        // retriever opened on that path reports them; album is left unset, so it shows as empty.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        start(3);
    }

    /** Taps a track and returns the title and message of the track info dialog it brings up. */
    String tap(int position) throws Exception {
        // Remembered so that the wait can tell a newly shown dialog from one left over from an
        // earlier tap.
        Dialog before = ShadowDialog.getLatestDialog();
        grid.getChildAt(position).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Keeps stepping while no new dialog has appeared or the latest is still the progress
        // dialog, unless a toast has been shown.
        for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() == before
                || ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowToast.getLatestToast() == null; i++)
            host.step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so the cast holds; when a toast ended the wait, the
        // progress dialog is still the latest and "" is returned.
        return dialog instanceof ProgressDialog ? "" : shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    @Test
    public void firstStartShowsShippedTracksAndSavesThem() throws Exception {
        // With no saved playlist the activity shows its four shipped tracks and later writes the
        // playlist file, which the loop waits for.
        start(4);
        assertEquals("Sunrise", ((TextView) grid.getChildAt(0)).getText().toString());
        for (int i = 0; i < 500 && !app.getFileStreamPath("playlist").exists(); i++)
            host.step();
        assertTrue(app.getFileStreamPath("playlist").exists());
    }

    @Test
    public void trackInfoShowsTags() throws Exception {
        startServed();
        // The message lists artist, album, genre and comment, then a blank line and the
        // description; the tags come from the metadata registered in startServed.
        assertEquals("Tagged\nArtist: Band\nAlbum: \nGenre: Jazz\nComment: \n\nHas tags", tap(0));
    }

    @Test
    public void trackInfoWithoutTagsShowsTrackJustTapped() throws Exception {
        startServed();
        // Tapping the tagged track first checks that its artist and genre do not carry over into
        // the dialog for the untagged track.
        tap(0);
        assertEquals("Plain\nArtist: \nAlbum: \nGenre: \nComment: \n\nNo tags", tap(1));
    }

    @Test
    public void failedFetchShowsToast() throws Exception {
        startServed();
        // The 404 for missing.mp3 ends in a toast instead of a dialog, so tap returns "", and the
        // activity's stored fetch error mentions the status code.
        assertEquals("", tap(2));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.fetchErrorMessage.contains("404"));
    }
}
