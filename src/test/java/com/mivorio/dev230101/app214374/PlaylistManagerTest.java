/*
 * Drives Audio20769_PlaylistManager through its LOAD, EXPAND, SAVE and CANCEL intents and checks
 * three outputs together: the local broadcasts, the current playlist it keeps, and the status
 * getStatus reads back. Intents are queued with host.start and run as one batch by
 * host.runPending, which the cancel test uses to put CANCEL ahead of a LOAD or EXPAND. Test
 * playlists come from Playlist.ExpandTask and are written with Playlist.LoadTask.save, and file
 * ages are set through setLastModified to exercise MAX_AGE_MILLISECS.
 */
package com.mivorio.dev230101.app214374;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The playlist manager's jobs, through its intents, its broadcasts, its file and its stored status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the Audio20769 segment in their prefix, while extras do not.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev230101.app214374.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private Host host;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        broadcasts = new Broadcasts(host.app, PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio20769_PlaylistManager.class);
        // A null filename leaves the FILENAME extra out, as EXPAND and CANCEL use it.
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private void run(Intent... intents) throws InterruptedException {
        for (Intent intent : intents) {
            host.start(intent);
        }
        host.runPending();
    }

    private Intent load(String filename, long maxAge) {
        // The age-check test shows a maximum of 0 accepts a file of any age.
        return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        return intent("EXPAND", null).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio20769_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio20769_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio20769_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio20769_track_types);
    }

    private String status(String name) {
        // STATUS of the newest broadcast with that name; fails with a NullPointerException if none
        // arrived.
        return broadcasts.last(name).getStringExtra(EXTRA + "STATUS");
    }

    private PlaylistStatus stored() {
        // The stored status, checked apart from the broadcasts so both must agree.
        return Audio20769_PlaylistManager.getStatus(host.app);
    }

    /**
     * Has a title and description but no items, so any tracks after an expand come from the
     * resource arrays.
     */
    private static Playlist incomplete() {
        Playlist.ExpandTask task = new Playlist.ExpandTask("Audio20769/playlist_0", "Sounds");
        task.description = "All the sounds";
        return task.build();
    }

    /**
     * Adds one asset track and saves; returns the file under the app's files folder so a test can
     * change its modified time.
     */
    private File saved(String filename) throws Exception {
        Playlist playlist = incomplete();
        playlist.items.add(new AudioItem("low_tone.wav", "Low tone", "A beep", AudioItem.TrackType.ASSET));
        new Playlist.LoadTask(playlist).save(host.app, filename);
        return host.app.getFileStreamPath(filename);
    }

    @Test
    public void loadGivesTheFreshPlaylistAndTellsWhyOtherwise() throws Exception {
        // No file has been saved yet, so the load reports NOT_FOUND.
        run(load("list.json", DAY));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.NOT_FOUND, stored());

        File file = saved("list.json");
        run(load("list.json", DAY));
        assertEquals("Audio20769/playlist_0", broadcasts.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Low tone", Audio20769_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        assertEquals(PlaylistStatus.FRESH, stored());

        // Two days old against a one-day limit gives STALE, and the playlist is not loaded.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
        run(load("list.json", DAY));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.STALE, stored());

        // An empty filename ends in ERROR with ERROR_LOADING instead of PLAYLIST_NOT_LOADED.
        run(load("", DAY));
        assertEquals("ERROR_LOADING", status("ERROR"));
        // The broadcasts are never cleared here, so all four outcomes appear in order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), broadcasts.names());
    }

    @Test
    public void ageCheckAcceptsUpToTheMaximumAndAnyAgeWithoutOne() throws Exception {
        File file = saved("list.json");
        assertTrue(file.setLastModified(System.currentTimeMillis() - 3 * DAY));
        // A three-day-old file passes when the maximum age is 0.
        run(load("list.json", 0));
        assertEquals(PlaylistStatus.FRESH, stored());

        // A file stamped a minute in the future fails the one-day check.
        assertTrue(file.setLastModified(System.currentTimeMillis() + 60000));
        run(load("list.json", DAY));
        assertEquals("a file stamped in the future is stale", PlaylistStatus.STALE, stored());

        // The age is taken at the start of the load, so a file a minute younger than the limit
        // is within it and one a minute older is not.
        assertTrue(file.setLastModified(System.currentTimeMillis() - DAY + 60000));
        run(load("list.json", DAY));
        assertEquals(PlaylistStatus.FRESH, stored());
        assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 60000));
        run(load("list.json", DAY));
        assertEquals(PlaylistStatus.STALE, stored());
    }

    @Test
    public void expandAddsTheArraysTracksThenSaves() throws Exception {
        // With no current playlist set, an expand fails with ERROR_EXPANDING.
        run(expand());
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, stored());

        Playlist incomplete = incomplete();
        // The player is given the same playlist, so the test can check that it is switched to the
        // expanded one.
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(incomplete);
        Audio20769_PlaylistManager.setCurrentPlaylist(incomplete);
        // FILENAME with SAVE_AFTER_EXPANDING makes the job broadcast PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED; the earlier ERROR stays first in the list.
        run(expand().putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(Arrays.asList("ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
        assertEquals("Audio20769/playlist_0", broadcasts.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio20769_PlaylistManager.getCurrentPlaylist();
        assertEquals("All the sounds", expanded.description);
        // The playlist started with no items, so all three tracks come from the arrays.
        assertEquals(3, expanded.size());
        assertEquals(Arrays.asList("Low tone", "Middle tone", "High tone"),
                Arrays.asList(expanded.getItem(0).title, expanded.getItem(1).title, expanded.getItem(2).title));
        assertTrue(expanded.getItem(2).isAsset());
        assertEquals("the player holding the playlist takes the expanded one", 3, player.getPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, stored());
        // Once the job has run, neither busy flag is left set.
        assertFalse(Audio20769_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(Audio20769_PlaylistManager.isSavingOrExpanding(host.app));
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath("list.json").toPath())).contains("high_tone.wav"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // With no current playlist, SAVE fails with ERROR_SAVING and writes no file.
        run(intent("SAVE", "list.json"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertFalse(host.app.getFileStreamPath("list.json").exists());

        Audio20769_PlaylistManager.setCurrentPlaylist(incomplete());
        run(intent("SAVE", "list.json"));
        assertEquals("list.json", broadcasts.last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, stored());
        // Read back the same way a load does: LoadTask.load, then the Playlist constructor.
        Playlist.LoadTask task = new Playlist.LoadTask();
        task.load(host.app, "list.json");
        assertEquals("Sounds", new Playlist(task, host.app).title);
    }

    @Test
    public void aLoadOrExpandAfterACancelReportsItCancelled() throws Exception {
        saved("list.json");
        // CANCEL is queued ahead of LOAD in the same batch, so the load ends as CANCELLED_LOADING
        // without PLAYLIST_LOADED.
        run(intent("CANCEL", null), load("list.json", 0));
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, stored());
        assertNull(broadcasts.last("PLAYLIST_LOADED"));

        // A current playlist is set so the expand cannot fail for lack of one and its status shows
        // the cancel.
        Audio20769_PlaylistManager.setCurrentPlaylist(incomplete());
        run(intent("CANCEL", null), expand());
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, stored());
        assertNull(broadcasts.last("PLAYLIST_EXPANDED"));
    }
}
