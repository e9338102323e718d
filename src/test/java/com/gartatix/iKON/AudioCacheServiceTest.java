/*
 * Tests the audio cache service against a local HTTP server on a free loopback port and records
 * each broadcast that matches the test's filter. The server blocks "/slow" paths on the release
 * latch, answers "/missing" paths with 404, labels ".html" paths as text/html and all others as
 * audio/mpeg, and always sends 100000 zero bytes. Tests drive the service both through start
 * commands and through the CacheControl taken from onBind, then wait on the shared events list and
 * read extras from the last intent of each kind. Each test gets a new server, receiver and
 * service, and tearDown opens the latch before stopping them.
 */
package com.gartatix.iKON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every extra key the tests put into intents or read back from broadcasts.
     */
    private static final String EXTRA = "com.gartatix.iKON.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per received broadcast, in arrival order; tests clear it so that later checks see
     * only what came after.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Most recent intent per short action name; a later broadcast of the same kind replaces the
     * earlier one.
     */
    final Map<String, Intent> last = new HashMap<>();
    final ServiceHost host = new ServiceHost();
    /**
     * Starts closed, so every "/slow" request blocks; one countDown opens it for good, freeing all
     * waiting handlers at once.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    String base;
    AudioCacheService service;
    CacheControl control;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Pointing java.io.tmpdir at the rule's folder places anything created in the default temp
        // directory under a folder JUnit removes after each test.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // Port 0 lets the system pick a free port, and backlog 0 selects the system default queue
        // length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // An interrupted wait just goes on to send the normal response.
                if (path.startsWith("/slow"))
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                    }
                byte[] body = new byte[100000];
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
                // A 404 still sends the full 100000-byte body, so failure is signalled only by the
                // status code. Passing body.length sets a fixed Content-Length, which the PROGRESS
                // 100000 check in the first test relies on.
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter("com.gartatix.iKON.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "DELETED", "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE",
                "ALREADY_IN_CACHE", "SAVED"})
            filter.addAction("com.gartatix.iKON.AudioCache.broadcast." + action);
        // An IntentFilter matches only intents whose categories it lists itself, so DEFAULT is
        // added to accept broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, e.g.
                // "com.gartatix.iKON.AudioCache.broadcast.STATUS_CHANGE" becomes "STATUS_CHANGE".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                last.put(name, intent);
                // PROGRESS entries get the download notification's progress maximum at the time
                // they arrive, e.g. "PROGRESS 100000"; entries with a STATUS extra get that
                // status, e.g. "STATUS_CHANGE QUEUED".
                if (name.equals("PROGRESS"))
                    name += " " + shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification).extras.getInt("android.progressMax");
                else if (intent.hasExtra(EXTRA + "STATUS"))
                    name += " " + intent.getStringExtra(EXTRA + "STATUS");
                events.add(name);
            }
        }, filter);
        // create() runs onCreate; the binder from onBind carries the CacheControl, and the generic
        // cast is unchecked, hence the SuppressWarnings on setUp.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        control = ((ServiceBinder<CacheControl>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // Opens the latch first so that no handler is still blocked on "/slow"; stop(0) then
        // returns without waiting for open exchanges.
        release.countDown();
        server.stop(0);
        service.onDestroy();
    }

    void await(String event) throws Exception {
        // Stops as soon as the event is recorded or after 500 steps; on failure the assertion
        // message lists every event heard.
        for (int i = 0; i < 500 && !events.contains(event); i++)
            host.step();
        assertTrue(events.toString(), events.contains(event));
    }

    void startCommand(String action, String extra, String value) {
        service.onStartCommand(new Intent("com.gartatix.iKON.AudioCache.action." + action).putExtra(EXTRA + extra, value), 0, 1);
    }

    /**
     * Clears events once DOWNLOADED arrives, so the caller starts from an empty list, then returns
     * the cache path recorded for the URL.
     */
    String download(String url) throws Exception {
        startCommand("DOWNLOAD", "FROM_URI", url);
        await("DOWNLOADED");
        events.clear();
        return control.getCachePath(url);
    }

    void writeCacheFile(String file, String key) throws IOException {
        try (FileWriter out = new FileWriter(app.getFileStreamPath(file))) {
            // One tab-separated record in the layout that SAVE_CACHE output also starts with: key,
            // path, a number, a status, then a flag.
            out.write(key + "\t/audio/x.mp3\t7\tDOWNLOADED\ttrue\n");
        }
    }

    @Test
    public void downloadsIntoCacheWithProgressAndAutoplay() throws Exception {
        String url = base + "track.mp3";
        // The autoplay intent should be broadcast when the download completes, which is checked on
        // 364.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent("com.gartatix.iKON.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        await("DOWNLOADED");
        // The service updates the notification before this test's receiver hears the next PROGRESS
        assertTrue(events.contains("PROGRESS 100000"));
        // removeAll drops every copy of the two progress entries, leaving only the status sequence
        // and the final DOWNLOADED in order.
        events.removeAll(Arrays.asList("PROGRESS 0", "PROGRESS 100000"));
        assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED]",
                events.toString());
        String path = last.get("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(100000, new File(path).length());
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Asking again for a URL that is already cached is accepted and answered with
        // ALREADY_IN_CACHE rather than a new download.
        assertTrue(control.startDownload(url, false, false, null));
        await("ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadErrors() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Without an active network the request is refused with false and the foreground state
        // ends; the old network is restored for the loop below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(control.download(base + "track.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Covers two failures: a 200 reply with an HTML content type and a 404 reply with an audio
        // type.
        for (String url : new String[] {base + "page.html", base + "missing.mp3"}) {
            events.clear();
            assertTrue(control.download(url));
            await("STATUS_CHANGE ERROR");
            assertTrue(last.get("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"), events.contains("ERROR"));
            assertEquals(url, last.get("ERROR").getStringExtra(EXTRA + "FILE"));
            assertFalse(control.isCached(url));
        }
        // After the loop the last ERROR comes from missing.mp3, so its message must mention the
        // 404.
        assertTrue(last.get("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        String url = base + "slow.mp3";
        control.download(url);
        await("STATUS_CHANGE DOWNLOADING");
        // The cancel is issued while the server is still holding the response, and only afterwards
        // is the latch opened so the transfer can end.
        control.cancelDownload(url);
        host.deliver();
        release.countDown();
        await("STATUS_CHANGE CANCELLED");
        assertFalse(control.isCached(url));
        // A cancelled download leaves neither a cache entry nor its temporary file.
        assertFalse(new File(control.getTempPath(url)).exists());
    }

    @Test
    public void deletesCachedFileOrReportsFailure() throws Exception {
        String url = base + "track.mp3";
        String path = download(url);
        startCommand("DELETE", "FROM_URI", url);
        await("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(control.isCached(url));
        download(url);
        // A folder with content cannot be deleted as a file
        new File(path).delete();
        new File(path, "child").mkdirs();
        assertTrue(control.deleteCachedFile(url));
        await("ERROR");
        assertEquals("Unable to delete " + path, last.get("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void savesOnlyIfChangedAndReportsMissingFile() throws Exception {
        // Marks the cache as changed, so the first ONLY_IF_CHANGED save writes the file.
        control.setItemStatus("key", CacheItem.CacheStatus.QUEUED);
        service.onStartCommand(new Intent("com.gartatix.iKON.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        await("SAVED");
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("saved").toPath())).startsWith("key\t\t0\tQUEUED"));
        events.clear();
        // The second save follows with no change in between; the load of a missing file then
        // provides an ERROR to wait for, by which time no second SAVED has been heard.
        service.onStartCommand(new Intent("com.gartatix.iKON.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        startCommand("LOAD_CACHE", "FILENAME", "missing");
        await("ERROR");
        assertFalse(events.contains("SAVED"));
    }

    @Test
    public void switchesActiveFileSavingTheOldOne() throws Exception {
        writeCacheFile("first", "known");
        control.setActiveFile("first");
        await("LOADED");
        assertTrue(control.isCached("known"));
        events.clear();
        // The second LOADED wait covers the load started by this command before the cache is
        // changed again.
        startCommand("LOAD_CACHE", "FILENAME", "");
        await("LOADED");
        control.setItemStatus("new", CacheItem.CacheStatus.QUEUED);
        // Switching files saves the cache under the old name "first", now with the new entry, and
        // the entry from "first" is no longer tracked afterwards.
        control.setActiveFile("second");
        await("SAVED");
        assertEquals("first", last.get("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("first").toPath())).contains("new\t"));
        assertFalse(control.isTracked("known"));
    }

    @Test
    public void mergesOtherFileAndDeletesIt() throws Exception {
        control.setItemStatus("active", CacheItem.CacheStatus.QUEUED);
        writeCacheFile("other", "merged");
        control.mergeAndDelete("other");
        await("LOADED");
        assertTrue(control.isCached("merged"));
        assertTrue(control.isTracked("active"));
        // Polls for up to 100 × 10 ms because the merged file may still exist when LOADED is
        // heard.
        for (int i = 0; i < 100 && app.getFileStreamPath("other").exists(); i++)
            Thread.sleep(10);
        assertFalse(app.getFileStreamPath("other").exists());
    }

    @Test
    public void recordsDownloadForInactiveFile() throws Exception {
        control.setActiveFile("before");
        String url = base + "track.mp3";
        control.download(url);
        // The active file changes while the download is running; the finished download is then
        // written to "before" and not added to the new active cache.
        control.setActiveFile("after");
        await("DOWNLOADED");
        assertFalse(control.isTracked(url));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("before").toPath())).contains(url + "\t"));
    }

    @Test
    public void reportsStatusChangesToBoundClient() throws Exception {
        final List<String> heard = new ArrayList<>();
        control.setStatusListener(new CacheControl.StatusListener() {
            public void onStatusChanged(String key, CacheItem.CacheStatus status) {
                heard.add(key + " " + status);
            }
        });
        // Of these four updates to "k", exactly one reaches the listener, yet the size and
        // progress they set are all stored.
        control.updateItem("k", 42, CacheItem.CacheStatus.DOWNLOADING);
        control.setProgress("k", 21);
        control.setItemStatus("k", CacheItem.CacheStatus.DOWNLOADING);
        control.setItemSaved("k", true);
        assertEquals("[k DOWNLOADING]", heard.toString());
        CacheItem item = control.getCacheItem("k");
        assertEquals(42, item.size);
        assertEquals(21, item.progress);
        assertTrue(control.isCached("k"));
        assertFalse(control.isTracked("other"));
        await("STATUS_CHANGE DOWNLOADING");
    }

    @Test
    public void dropsLeastRecentlyUsedEntryAndItsFile() throws Exception {
        String path = download(base + "track.mp3");
        // Adding 1024 entries after the download pushes out the downloaded entry, the least
        // recently used, and deletes its file, while key0, the oldest of the new entries, stays
        // tracked.
        for (int i = 0; i < 1024; i++)
            control.setItemStatus("key" + i, CacheItem.CacheStatus.READY);
        await("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(control.isTracked(base + "track.mp3"));
        assertTrue(control.isTracked("key0"));
    }
}
