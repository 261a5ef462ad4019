package com.mivorio.dev230101.app214374;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Downloads through FileDownloader with the intents the cache service and the screen send, from a local server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * EXTRA prefixes the intent extras and PREFIX prefixes the actions and broadcasts; the two
     * prefixes differ, so build names from the right one.
     */
    private static final String EXTRA = "com.mivorio.dev230101.app214374.extra.";
    private static final String PREFIX = "com.mivorio.dev230101.app214374.FileDownloader.";
    /**
     * 100000 bytes is exactly the ten chunks of 10000 that replySlowly writes.
     */
    private static final byte[] SOUND = new byte[100000];

    static {
        // Filling with i * 7 cut to a byte makes the content vary, so a shifted or reordered write
        // fails assertArrayEquals; for example index 37 gives 259, stored as 3.
        for (int i = 0; i < SOUND.length; i++) {
            SOUND[i] = (byte) (i * 7);
        }
    }

    /**
     * A cached pool lets the slow handler block on resume without holding up other requests;
     * tearDown shuts it down.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /**
     * Both semaphores start with no permits: requested is released by the slow handler after its
     * first chunk, and resume by the test when it may go on, so each side's acquire waits for the
     * other.
     */
    private final Semaphore requested = new Semaphore(0);
    private final Semaphore resume = new Semaphore(0);
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private Host host;
    private Broadcasts broadcasts;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/tone.wav", exchange -> {
            // Kept so the first test can check that ACCEPT_HEADER from the intent reaches the
            // server.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/wav", SOUND);
        });
        // An HTML content type on a .wav path, which the downloader must refuse because download()
        // lists text/html as unacceptable.
        server.createContext("/page.wav", exchange -> reply(exchange, "text/html; charset=utf-8", new byte[100]));
        server.createContext("/slow.wav", this::replySlowly);
        server.setExecutor(threads);
        server.start();
        host = new Host();
        // Registered before any download starts, so the first DOWNLOADING broadcast is captured.
        broadcasts = new Broadcasts(host.app, PREFIX + "broadcast.DOWNLOADING", PREFIX + "broadcast.PROGRESS",
                PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.CANCELLED", PREFIX + "broadcast.ERROR");
        dir = host.app.getCacheDir();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once; shutdownNow interrupts a slow handler still waiting, whose
        // InterruptedException is rethrown as IOException.
        server.stop(0);
        threads.shutdownNow();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length above zero makes the reply carry a fixed Content-Length instead of chunked
        // encoding, which the first test expects back as TOTAL_BYTES.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends a first chunk, waits for the test to let it go on, then the rest in chunks with pauses. */
    private void replySlowly(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, SOUND.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < 10; i++) {
                out.write(SOUND, i * 10000, 10000);
                out.flush();
                // Pausing only after the first chunk guarantees the transfer has begun before the
                // test sends cancels; the timed wait keeps the handler from hanging if the test
                // never releases resume.
                if (i == 0) {
                    requested.release();
                    resume.tryAcquire(10, TimeUnit.SECONDS);
                }
                // Ten 20 ms sleeps stretch the rest of the transfer over at least about 200 ms
                // after the release.
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The intent AudioCacheService.download() sends. */
    private Intent download(String fromUri, String toPath) {
        // TIMESTAMP is the current time, which a later cancel is compared against; OVERWRITE and
        // AUTOPLAY are off and text/html is unacceptable.
        return new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", fromUri)
                .putExtra(EXTRA + "TO_PATH", toPath).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra(EXTRA + "AUTOPLAY", false).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat")
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()).putExtra(EXTRA + "OVERWRITE", false)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    /** The intent the screen's cancel (context-menu group 13) sends. */
    private Intent cancel(String fromUri, long timestamp) {
        // The URI and timestamp pick which download the cancel applies to.
        return new Intent(PREFIX + "action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "TIMESTAMP", timestamp)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat");
    }

    /**
     * The assertions that follow read the broadcasts as soon as runPending returns.
     */
    private void run(Intent intent) throws InterruptedException {
        host.start(intent);
        host.runPending();
    }

    /**
     * Throws if nothing was received, so call it only after a run.
     */
    private String last() {
        return broadcasts.names().get(broadcasts.names().size() - 1);
    }

    /**
     * Fails with a NullPointerException when no ERROR broadcast arrived.
     */
    private String error() {
        return broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
    }

    @Test
    public void downloadsToAFileAndIntoAFolderWithTheCallersExtras() throws Exception {
        File file = new File(dir, "tone.tmp");
        // A file path as TO_PATH is written to directly.
        run(download(url("/sounds/tone.wav"), file.getPath()));
        assertEquals("DOWNLOADING", broadcasts.names().get(0));
        assertEquals("PROGRESS", broadcasts.names().get(1));
        assertEquals("DOWNLOADED", last());
        assertEquals("audio/*", accept);
        for (Intent intent : broadcasts.received) {
            assertEquals("audio_cache.dat", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            assertEquals(url("/sounds/tone.wav"), intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The last PROGRESS reports the whole body, 100000 of 100000 bytes.
        Intent progress = broadcasts.last("PROGRESS");
        assertEquals(SOUND.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(SOUND.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(file.getAbsolutePath(), broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));

        // A folder as TO_PATH makes the downloader name the file from the URL's last segment, here
        // tone.wav.
        run(download(url("/sounds/tone.wav"), dir.getPath()));
        File guessed = new File(dir, "tone.wav");
        assertEquals(guessed.getAbsolutePath(), broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SOUND, Files.readAllBytes(guessed.toPath()));
    }

    @Test
    public void refusedRepliesEndInErrorWithTheReasonAndNoFile() throws Exception {
        File file = new File(dir, "a.tmp");
        // error() reads the newest ERROR broadcast, so each of the three failures is checked right
        // after its own run.
        run(download(url("/page.wav"), file.getPath()));
        assertTrue(error(), error().contains("text/html"));

        run(download(url("/missing.wav"), file.getPath()));
        assertTrue(error(), error().contains("404"));

        int closedPort;
        // Binding a free port on the server's address and closing it at the end of the try leaves
        // a port with no listener, so the download's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            closedPort = socket.getLocalPort();
        }
        run(download("http://127.0.0.1:" + closedPort + "/a.wav", file.getPath()));
        assertTrue(error(), error().contains("refused"));

        // None of the three failures may leave a DOWNLOADED broadcast or a file behind.
        assertNull(broadcasts.last("DOWNLOADED"));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsOnlyTheRunningDownloadOfItsUrl() throws Exception {
        String slow = url("/slow.wav");
        File file = new File(dir, "slow.tmp");
        Intent download = download(slow, file.getPath());
        // Only started, not run, so the download is still in progress while the cancels below are
        // queued.
        host.start(download);
        assertTrue(requested.tryAcquire(10, TimeUnit.SECONDS));
        // A cancel stamped one millisecond before the download's TIMESTAMP, and a cancel for a
        // different URL, must both leave it running to completion.
        host.start(cancel(slow, download.getLongExtra(EXTRA + "TIMESTAMP", 0) - 1));
        host.start(cancel(url("/sounds/tone.wav"), System.currentTimeMillis()));
        resume.release();
        host.runPending();
        assertNull(broadcasts.last("CANCELLED"));
        assertEquals("DOWNLOADED", last());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));

        // Clearing the recorded broadcasts and deleting the file makes the next assertions see
        // only this round.
        broadcasts.received.clear();
        assertTrue(file.delete());
        host.start(download(slow, file.getPath()));
        assertTrue(requested.tryAcquire(10, TimeUnit.SECONDS));
        // Same URL and a timestamp not before the download's, so this one stops it and the partial
        // file is removed.
        host.start(cancel(slow, System.currentTimeMillis()));
        resume.release();
        host.runPending();
        assertEquals(slow, broadcasts.last("CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("CANCELLED", last());
        assertFalse(file.exists());

        host.start(download(slow, file.getPath()));
        assertTrue(requested.tryAcquire(10, TimeUnit.SECONDS));
        host.start(new Intent(PREFIX + "action.CANCEL", null, host.app, FileDownloader.class));
        resume.release();
        host.runPending();
        assertEquals("a cancel with no extras stops whatever runs", "CANCELLED", last());
        assertFalse(file.exists());
    }

    @Test
    public void aStartWithoutEitherPathIsRefused() throws Exception {
        // A null source, a null target and an intent with no extras each give exactly one ERROR
        // carrying the invalid-parameters message.
        run(download(null, new File(dir, "a.tmp").getPath()));
        run(download(url("/sounds/tone.wav"), null));
        run(new Intent(host.app, FileDownloader.class));
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), broadcasts.names());
        for (Intent intent : broadcasts.received) {
            assertEquals(host.app.getString(R.string.error_invalid_parameters), intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
    }
}
