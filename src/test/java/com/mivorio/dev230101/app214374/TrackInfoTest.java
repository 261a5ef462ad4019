/*
 * Checks the track-info dialog opened from the screen's context menu, against a JDK HttpServer on
 * a free local port. The server answers /7.html with the page field, or 404 when it is null.
 * select opens a fresh screen, optionally makes the given item its only track, and fires the
 * context item of group 6. trackInfo then runs pending work and checks that dialog 2 was shown,
 * and row reads one of its views. The hold flag and the two semaphores let a test keep a request
 * open: the handler signals requested, then waits on resume.
 */
package com.mivorio.dev230101.app214374;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Track info from the screen's context menu, with a stand-in SHOUTcast status page on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.lineSeparator();

    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Semaphore requested = new Semaphore(0);
    private final Semaphore resume = new Semaphore(0);
    /**
     * Volatile, like page, since the server's threads read what the test thread sets.
     */
    private volatile boolean hold;
    private volatile String page;
    private HttpServer server;
    private Host host;
    private Audio20769 screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which stream() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                if (hold) {
                    requested.release();
                    // Waits at most 10 seconds, so a test that never releases does not keep the
                    // handler thread forever.
                    resume.tryAcquire(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = page == null ? new byte[0] : page.getBytes("ISO-8859-1");
            // For the empty 404 body, the length 0 makes the JDK server use chunked encoding, and
            // closing the stream ends it.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(threads);
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
        threads.shutdownNow();
    }

    private AudioItem stream() {
        // Only the host and port lead to the local server; the status the dialog shows comes from
        // /7.html there.
        return new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Radio", "",
                AudioItem.TrackType.STREAM);
    }

    /**
     * Opens the screen, puts the item (if any) in its playlist and selects its track info as the
     * framework does. A new screen each time: Robolectric prepares a dialog only when it creates it.
     */
    private void select(AudioItem item) throws InterruptedException {
        screen = Robolectric.buildActivity(Audio20769.class).setup().get();
        host.runPending();
        if (item != null) {
            Playlist playlist = new Playlist.ExpandTask("id", "Radios").build();
            playlist.items.add(item);
            ReflectionHelpers.setField(screen, "playlist", playlist);
        }
        RoboMenuItem menuItem = new RoboMenuItem(0);
        menuItem.setGroupId(6);
        assertTrue(screen.onContextItemSelected(menuItem));
    }

    private void trackInfo(AudioItem item) throws InterruptedException {
        select(item);
        host.runPending();
        assertEquals("the info dialog opens", 2, (int) shadowOf(screen).getLastShownDialogId());
    }

    /** The text of a row of the info dialog, or null when the row is hidden. */
    private static String row(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden rows give null; a shown one is taken to be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void aStreamShowsItsSongAndStatus() throws Exception {
        // Traced through the assertions: 5 listeners, status 1 for online, peak 12, 64 slots and
        // maximum, and 128 kbps. Everything after the sixth comma, its own comma included, is the
        // song shown under the title.
        page = "<html><body>5,1,12,64,4,128,Artist - Song, Live</body></html>";
        trackInfo(stream());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio" + NL + NL + "Artist - Song, Live", row(R.id.title_text));
        assertEquals("Stream is online" + NL + "5 listeners of 64 slots" + NL + "Peak listeners: 12" + NL
                + "Maximum listeners: 64" + NL + "Bitrate: 128 kbps", row(R.id.shoutcast_text));
        assertNull(row(R.id.artist_heading));
        assertNull(row(R.id.album_heading));
        assertNull(row(R.id.year_heading));
    }

    @Test
    public void aBundledSoundShowsItsTitleAndDescription() throws Exception {
        // With no item, the screen's own first track, the bundled Low tone, is described, and the
        // stream rows stay hidden.
        trackInfo(null);
        assertEquals("Low tone", row(R.id.title_text));
        assertEquals("A short low beep.", row(R.id.description_text));
        assertNull(row(R.id.shoutcast_heading));
    }

    @Test
    public void aStatusPageThatCantBeReadOrParsedGivesNoStreamLines() throws Exception {
        // A 404 and a page with no comma-separated fields both leave only the bare title.
        page = null;
        trackInfo(stream());
        assertEquals("Radio", row(R.id.title_text));
        assertNull(row(R.id.shoutcast_heading));

        page = "<html><body>Not found</body></html>";
        trackInfo(stream());
        assertEquals("Radio", row(R.id.title_text));
        assertNull(row(R.id.shoutcast_heading));
    }

    @Test
    public void anOfflineStreamWithNoSongShowsOnlyItsStatus() throws Exception {
        // Status 0 reads as offline, and the empty song field leaves the title alone.
        page = "0,0,3,32,1,64,";
        trackInfo(stream());
        assertEquals("Radio", row(R.id.title_text));
        assertTrue(row(R.id.shoutcast_text).startsWith("Stream is offline" + NL + "0 listeners of 32 slots"));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws Exception {
        page = "5,1,12,64,4,128,Song";
        // The server holds the request open until resume is released, so the progress dialog is
        // still up when it is cancelled.
        hold = true;
        select(stream());
        assertTrue(requested.tryAcquire(10, TimeUnit.SECONDS));
        MetadataTask<?> task = screen.metadataTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The response is let through only after the cancel. The task ends cancelled and no dialog
        // replaces the closed progress one.
        resume.release();
        host.runPending();
        assertTrue(task.isCancelled());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }
}
