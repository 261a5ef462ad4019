/*
 * Tests the audio cache service through the intents it is started with, the screen's bind and
 * context menu, and also tests its map class directly. Each test gets a fresh Host, which clears
 * static state and binds the soundboard and cache services, and a local HTTP server that answers
 * every path with the same 5000-byte sound. A latch can hold that answer back so that a test can
 * catch a download while it runs. Commands go through Host.start and then runPending, which runs
 * loopers, background tasks and started services until nothing is pending, so assertions see the
 * state after every chained step.
 */
package com.mivorio.dev230101.app214374;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The audio cache's jobs, through the service's intents and the screen's binding and menu, and its map's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.mivorio.dev230101.app214374.";
    private static final String EXTRA = P + "extra.";
    /**
     * Zero bytes are enough, since only the length is checked: the cached file's size and the last
     * progress report, 5000/5000.
     */
    private static final byte[] SOUND = new byte[5000];

    private Host host;
    private Broadcasts broadcasts;
    private HttpServer server;
    /** A sound that the local server serves. */
    private String a;
    /**
     * Counts down on the first request that reaches the server, so a test can wait until a
     * download has really begun.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Starts at zero, so the handler's await returns at once. A test that swaps in a latch of one
     * holds every response until it counts down. It is volatile because the server's own thread
     * reads it.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        host = new Host();
        String cache = P + "AudioCache.broadcast.";
        broadcasts = new Broadcasts(host.app, cache + "STATUS_CHANGE", cache + "DOWNLOADED", cache + "ALREADY_IN_CACHE",
                cache + "DELETED", cache + "SAVED", cache + "LOADED");
        // Port 0 lets the system pick a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                // The wait is bounded: after 20 seconds await returns false, and the sound is sent
                // anyway.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.start();
        a = url("a.mp3");
        // Each test begins with storage mounted and Wi-Fi connected, and turns Wi-Fi off itself
        // where it needs to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        wifi(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void wifi(boolean on) {
        // Off sets no active network, which WifiChecker.isWifiConnected reads as not connected
        // because the info is null.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private AudioCacheService service() {
        return host.service(AudioCacheService.class);
    }

    private Intent intent(String action, String url) {
        // The URL is null for SAVE_CACHE and LOAD_CACHE, which name no file.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
    }

    private void command(String action, String url) throws InterruptedException {
        host.start(intent(action, url));
        host.runPending();
    }

    private ActivityController<Audio20769> open() throws InterruptedException {
        // setup takes the screen through create, start and resume. runPending then serves its
        // binds and runs what they start, so the screen is settled on return.
        ActivityController<Audio20769> controller = Robolectric.buildActivity(Audio20769.class).setup();
        host.runPending();
        return controller;
    }

    /** The screen, opened on a playlist file of one downloadable track. */
    private ActivityController<Audio20769> openWithTrack(String url) throws Exception {
        // Writes a one-track playlist to the file the screen reads when it opens.
        Playlist playlist = new Playlist.ExpandTask("Audio20769/remote", "Songs").build();
        playlist.items.add(new AudioItem(url, "Song", "A song", AudioItem.TrackType.REMOTE));
        new Playlist.LoadTask(playlist).save(host.app, "Audio20769_playlist.json");
        return open();
    }

    private static void menu(Audio20769 screen, int group) {
        // Only the group id is set, because that is what the screen's handler reads here. The
        // handler must return true, meaning it took the item.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    private AudioCacheMap stored() throws IOException {
        // Reads the shared file straight from disk, bypassing the service, so a check sees what
        // was saved and not what is held in memory.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.load(host.app.getFileStreamPath("audio_cache.dat"));
        return map;
    }

    private List<String> statuses(String url) {
        // The status broadcasts for one URL, in the order they came, matched on the FILE extra.
        return broadcasts.received.stream().filter(intent -> url.equals(intent.getStringExtra(EXTRA + "FILE")))
                .map(intent -> intent.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList());
    }

    private Notification downloadNotification() {
        // Null once the notification has been removed.
        return shadowOf(host.app.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification);
    }

    @Test
    public void bindingSwitchesToTheSharedFileMergingTheScreensOwnAndKeepsItAcrossRestarts() throws Exception {
        // Writes the screen's own cache file before the screen opens, so the bind has something to
        // merge.
        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setStatus(url("old.mp3"), CacheItem.Status.READY);
        own.save(host.app.getFileStreamPath("Audio20769_cache.dat"));
        open();
        assertEquals("audio_cache.dat", service().currentFile);
        assertTrue(service().contains(url("old.mp3")));
        // The screen's own file is gone after the merge and is marked as not found.
        assertFalse(host.app.getFileStreamPath("Audio20769_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio20769_cache.dat"));

        // shutDown destroys the services, and runPending runs what their destruction queued. After
        // that the entry must be on disk.
        host.shutDown();
        host.runPending();
        assertTrue(stored().contains(url("old.mp3")));
        // A new Host clears the static maps, as a new process would, so the entry can only come
        // back from the file.
        host = new Host();
        open();
        assertEquals(CacheItem.Status.READY, service().getItem(url("old.mp3")).status);
    }

    @Test
    public void downloadOnWifiCachesTheFileShowingItsProgressThenSaves() throws Exception {
        open();
        // The notification as each progress report leaves it.
        final List<String> shown = new ArrayList<>();
        // FileDownloader's progress broadcasts carry the DEFAULT category, so the filter must add
        // it or nothing matches.
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = downloadNotification().extras;
                shown.add(extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter);

        command("DOWNLOAD", a);
        // One broadcast for each step of the job, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(a));
        String path = service().getPath(a);
        assertTrue(service().isCached(a) && new File(path).length() == SOUND.length);
        // Only the last report is checked. It must show the full 5000 bytes out of 5000.
        assertEquals("5000/5000", shown.get(shown.size() - 1));
        assertEquals(path, broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(stored().isCached(a));
        assertNull(downloadNotification());
    }

    @Test
    public void aCachedUrlOrNoWifiStartsNoDownloadAndLeavesLaterDownloadsToSave() throws Exception {
        open();
        command("DOWNLOAD", a);
        // The second download of a cached URL is only started here. It runs in the runPending call
        // below.
        host.start(intent("DOWNLOAD", a));
        wifi(false);
        host.start(intent("DOWNLOAD", url("b.mp3")));
        // Neither request queued another service, so no download was started.
        assertNull("no download starts", shadowOf(host.app).peekNextStartedService());
        assertNull("so none is shown", downloadNotification());
        host.runPending();
        assertEquals(service().getPath(a), broadcasts.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Without Wi-Fi, the URL does not even get an entry.
        assertFalse(service().contains(url("b.mp3")));

        wifi(true);
        // Once Wi-Fi is back, the download finishes and the shared file holds it.
        command("DOWNLOAD", url("b.mp3"));
        assertTrue(stored().isCached(url("b.mp3")));
        assertNull(downloadNotification());
    }

    @Test
    public void aDownloadForAnotherCacheFileEndsInThatFileThroughTheUpdater() throws Exception {
        open();
        host.start(intent("DOWNLOAD", a));
        // The current file changes before the queued download runs, so the result must reach the
        // file the job was started for.
        service().changeCurrentFile("other.dat", false);
        host.runPending();

        AudioCacheMap shared = stored();
        assertTrue(shared.isCached(a) && new File(shared.getPath(a)).length() == SOUND.length);
        // The map the service now holds, other.dat, does not get the entry.
        assertFalse(service().contains(a));
        assertEquals(a, broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        open();
        command("DOWNLOAD", a);
        File file = new File(service().getPath(a));
        command("DELETE", a);
        assertFalse(file.exists());
        assertEquals(file.getPath(), broadcasts.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service().isCached(a));
    }

    @Test
    public void saveWritesTheCurrentFileOnlyIfChangedWhenAskedAndLoadMergesItsFile() throws Exception {
        open();
        File file = host.app.getFileStreamPath("audio_cache.dat");
        command("SAVE_CACHE", null);
        assertTrue(file.exists());
        assertEquals("audio_cache.dat", broadcasts.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        assertTrue(file.delete());
        // The file was just deleted and nothing has changed since the save, so a save that runs
        // only on change must not recreate it.
        Intent onlyIfChanged = intent("SAVE_CACHE", null).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.start(onlyIfChanged);
        host.runPending();
        assertFalse("nothing changed since the save", file.exists());
        long saved = System.currentTimeMillis();
        while (System.currentTimeMillis() == saved) {
            // The change must come at least a millisecond after the save to count as newer.
        }
        // A change that comes after the save makes the same request write the file.
        service().setStatus(a, CacheItem.Status.QUEUED);
        host.start(onlyIfChanged);
        host.runPending();
        assertTrue(stored().contains(a));

        AudioCacheMap other = stored();
        // Changes the file behind the service's back. LOAD_CACHE must merge it, keeping the entry
        // for a and adding the one for b.
        other.setStatus(url("b.mp3"), CacheItem.Status.READY);
        other.save(file);
        command("LOAD_CACHE", null);
        assertEquals("audio_cache.dat", broadcasts.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service().contains(a) && service().contains(url("b.mp3")));
    }

    @Test
    public void menuDownloadsResetsThePositionDeletesAndDownloadsToPlay() throws Exception {
        Audio20769 screen = openWithTrack(a).get();
        // After group 12 the file must be cached, after 18 the stored position must be 0, after 19
        // the file must be gone, and after 11 it must be downloaded again and played.
        menu(screen, 12);
        host.runPending();
        File file = new File(service().getPath(a));
        assertTrue(service().isCached(a) && file.exists());
        // Stores a position of 1234 ms so that the reset has something to clear.
        service().setProgress(a, 1234);
        menu(screen, 18);
        assertEquals(0, service().getItem(a).progress);
        menu(screen, 19);
        host.runPending();
        assertFalse(file.exists() || service().isCached(a));

        menu(screen, 11);
        host.runPending();
        assertTrue(file.exists());
        AudioService player = host.service(AudioService.class);
        assertEquals("played once downloaded again", a, player.getCurrentItem().uri);
        assertTrue("from its file", player.isPlaying() && !player.isStreaming());
    }

    @Test
    public void menuCancelStopsTheRunningDownload() throws Exception {
        Audio20769 screen = openWithTrack(a).get();
        // Holds the server's response so that the download stays in its DOWNLOADING state.
        release = new CountDownLatch(1);
        menu(screen, 12);
        // Starts by hand the service that the menu queued. runPending would block here, because
        // the server is held.
        host.start(shadowOf(host.app).getNextStartedService());
        assertTrue(requested.await(20, TimeUnit.SECONDS));
        // Runs the main looper once, so the status change posted there is applied before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, service().getItem(a).status);

        menu(screen, 13);
        // Delivers the cancel intent while the response is still held, and only then lets the
        // response go.
        host.start(shadowOf(host.app).getNextStartedService());
        release.countDown();
        host.runPending();
        // The job ends as CANCELLED, with no DOWNLOADED broadcast and no file on disk.
        assertEquals(CacheItem.Status.CANCELLED, service().getItem(a).status);
        assertNull(broadcasts.last("DOWNLOADED"));
        assertFalse(service().isCached(a) || new File(service().getPath(a)).exists());
    }

    @Test
    public void syncOnRebindClearsDownloadedWhereTheFileIsGone() throws Exception {
        ActivityController<Audio20769> controller = openWithTrack(a);
        // Points the entry at a file that was never written and marks it available, as if it had
        // been deleted outside the app.
        service().cacheMap.setPath(a, new File(service().getCacheDirectory(), "gone.mp3").getPath());
        service().setAvailable(a, true);
        // Restarting the screen rebinds it. The test expects the sync on rebind to clear the
        // entry.
        controller.pause().stop().restart();
        host.runPending();
        assertFalse(service().isCached(a));
    }

    @Test
    public void pastItsSizeTheMapDropsTheLeastRecentlyUsedEntryAndReportsItsFile() throws Exception {
        final List<String> reports = new ArrayList<>();
        // The listener logs each dropped entry as key, file name and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, fileName, success) -> reports.add(key + " " + fileName + " " + success));
        File a = new File(host.app.getFilesDir(), "a.mp3");
        File b = new File(a.getParent(), "b.mp3");
        File full = new File(a.getParent(), "full");
        // full is a directory with a child, so deleting it fails and the report for it says false.
        assertTrue(a.createNewFile() && b.createNewFile() && new File(full, "x").mkdirs());
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // Touching a makes b the least recently used, so adding c drops b and deletes b's file.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertFalse(b.exists() || map.contains("b"));
        assertTrue(a.exists() && map.contains("a"));
        // In order: d drops a, since a was used before c was added; e drops c, which has no file
        // and so gives no report; f drops d, whose directory cannot be deleted.
        map.setPath("d", full.getPath());
        map.setStatus("e", CacheItem.Status.QUEUED);
        map.setStatus("f", CacheItem.Status.QUEUED);
        assertEquals("c had no file; d's could not be deleted", Arrays.asList("b b.mp3 true", "a a.mp3 true", "d full false"), reports);
    }

    @Test
    public void theFileRoundTripKeepsTheEntriesAndTheirOrderOfUse() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath("a", "/cache/a.mp3");
        map.setAvailable("a", true);
        map.setProgress("a", 1234, CacheItem.Status.DOWNLOADED);
        map.setStatus("b", CacheItem.Status.QUEUED);
        // Using a again leaves b as the least recently used, an order the file must keep.
        map.getItem("a");
        File file = host.app.getFileStreamPath("map.dat");
        map.save(file);

        AudioCacheMap loaded = new AudioCacheMap(2, null);
        // Loading into a map of size 2 keeps both entries, and the next new entry drops b.
        loaded.load(file);
        assertTrue(loaded.contains("b"));
        loaded.setStatus("c", CacheItem.Status.QUEUED);
        assertFalse("b was used least recently", loaded.contains("b"));
        CacheItem a = loaded.getItem("a");
        assertEquals(Arrays.asList("/cache/a.mp3", "a.mp3", "DOWNLOADED", "1234", "true"),
                Arrays.asList(a.path, a.fileName, a.status.name(), "" + a.progress, "" + a.downloaded));
        // Recreates the file as zero bytes. Loading it must throw IOException.
        assertTrue(file.delete() && file.createNewFile());
        try {
            loaded.load(file);
            throw new AssertionError("an empty file is no map");
        } catch (IOException expected) {
            // What the loader answers with ERROR.
        }
    }
}
