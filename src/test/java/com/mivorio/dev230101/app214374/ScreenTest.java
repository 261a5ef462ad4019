/*
 * Drives the Audio20769 soundboard screen through Robolectric against the app's real
 * SoundboardService, checking its list, buttons, options menu, repeat setting and lifecycle. setUp
 * makes a new Host, starts recording the three playlist-manager broadcasts and takes the player
 * service before any screen exists. open then builds the activity. Every screen action is followed
 * by runPending, so service replies, broadcasts and layout have landed before a test asserts.
 */
package com.mivorio.dev230101.app214374;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;

/** The soundboard screen's jobs, from the start, with the real services. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Common prefix of the playlist manager's broadcast actions. setUp appends PLAYLIST_LOADED,
     * PLAYLIST_EXPANDED and PLAYLIST_SAVED, and the assertions compare names() with those last
     * parts.
     */
    private static final String MANAGER = "com.mivorio.dev230101.app214374.Audio20769.PlaylistManager.broadcast.";

    private Host host;
    private Broadcasts playlistBroadcasts;
    private ActivityController<Audio20769> controller;
    private Audio20769 screen;
    /**
     * Taken in setUp, before any screen is opened. The tests assert on this instance after tapping
     * the screen, so they count on it being the service the screen drives.
     */
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        playlistBroadcasts = new Broadcasts(host.app, MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED",
                MANAGER + "PLAYLIST_SAVED");
        player = host.service(SoundboardService.class);
    }

    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(Audio20769.class).setup();
        screen = controller.get();
        runPending();
    }

    /** Runs what is pending, and lets the screen lay itself out. */
    private void runPending() throws InterruptedException {
        host.runPending();
        // The stub LocalBroadcastManager only posts each delivery to the main looper, so receivers
        // run here. The 50 ms of looper time also lets posted layout work run before rows are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private String track(int position) {
        // Reads child views, so only laid-out rows count, and each row is taken to be a TextView.
        return ((TextView) screen.playlistView.getChildAt(position)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        runPending();
    }

    private Menu menu() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Robolectric keeps the menu built at creation. Preparing it again by hand makes the
        // visible and checked items match the screen's present state, as the framework does before
        // showing the menu.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(Menu menu, int id) throws InterruptedException {
        menu.performIdentifierAction(id, 0);
        runPending();
    }

    @Test
    public void opensWithTheSoundsExpandedTheFirstTimeAndLoadedFromTheirFileThen() throws Exception {
        // First run: no playlist file exists yet. The screen expands the sounds, saves them and
        // broadcasts EXPANDED then SAVED, leaving Audio20769_playlist.json in the app's files.
        open();
        assertEquals("Low tone", track(0));
        assertEquals("High tone", track(2));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", playlistBroadcasts.names().toString());
        assertTrue(host.app.getFileStreamPath("Audio20769_playlist.json").exists());

        // Destroying and running pending work lets the save finish. Clearing the record makes
        // index 0 the second open's first broadcast.
        controller.pause().stop().destroy();
        runPending();
        playlistBroadcasts.received.clear();
        open();
        assertEquals("Middle tone", track(1));
        assertEquals("PLAYLIST_LOADED", playlistBroadcasts.names().get(0));
        assertFalse(playlistBroadcasts.names().contains("PLAYLIST_EXPANDED"));
    }

    /** The app's setting turned off: the playlist is not kept in a file. */
    @Implements(Resources.class)
    public static class NotExpandable extends ShadowResources {
        @RealObject
        Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Answers false for the playlist_expandable setting. Every other id goes to the real
            // getBoolean through the reflector, whose @Direct call bypasses this shadow so it does
            // not call itself.
            return id != R.bool.playlist_expandable && reflector(ResourcesReflector.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            boolean getBoolean(int id);
        }
    }

    @Test
    @Config(shadows = NotExpandable.class)
    public void withoutTheExpandableSettingTheListIsBuiltAtOnce() throws Exception {
        // Built without open(): the adapter is checked before any pending work runs, so it has to
        // be filled during creation.
        controller = Robolectric.buildActivity(Audio20769.class).setup();
        screen = controller.get();
        ListAdapter tracks = screen.playlistView.getAdapter();
        assertEquals(3, tracks.getCount());
        assertEquals("Middle tone", ((AudioItem) tracks.getItem(1)).title);
        runPending();
        // Even after pending work, no load, expand or save is broadcast, and the refresh item is
        // not in the menu.
        assertTrue(playlistBroadcasts.received.isEmpty());
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItsTrackAndMarksIt() throws Exception {
        open();
        // Row 1 is Middle tone; after the tap only that row is activated.
        screen.playlistView.getChildAt(1).performClick();
        runPending();
        assertTrue(player.isPlaying());
        assertEquals("Middle tone", player.getCurrentItem().title);
        assertTrue(screen.playlistView.getChildAt(1).isActivated());
        assertFalse(screen.playlistView.getChildAt(0).isActivated());
    }

    @Test
    public void theButtonsDriveThePlayerOfThisPlaylist() throws Exception {
        open();
        screen.playlistView.getChildAt(0).performClick();
        runPending();
        click(R.id.next);
        assertEquals("Middle tone", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Low tone", player.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void withAnotherPlaylistInThePlayerPrevAndNextMoveOnlyTheListAndPlayTakesItOver() throws Exception {
        open();
        // A one-item playlist put straight into the player, so the player's playlist is not the
        // screen's.
        Playlist other = new Playlist.ExpandTask("other", null).build();
        other.items.add(new AudioItem("low_tone.wav", "Other", "", AudioItem.TrackType.ASSET));
        player.setPlaylist(other);

        // With the player on the other playlist, prev and next only move the marked row: row 1
        // after two nexts, row 0 after a prev. The player stays stopped.
        click(R.id.next);
        click(R.id.next);
        assertTrue(screen.playlistView.getChildAt(1).isActivated());
        click(R.id.prev);
        assertTrue(screen.playlistView.getChildAt(0).isActivated());
        assertTrue(player.isStopped());

        // Play hands the player this screen's playlist, id Audio20769/playlist_0, from the marked
        // row 0, Low tone.
        click(R.id.play);
        assertEquals("Audio20769/playlist_0", player.getPlaylist().id);
        assertEquals("Low tone", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void repeatCyclesWithItsToastAndIsStoredAndTheMenuSetsIt() throws Exception {
        open();
        // Each tap on the indicator moves to ONE_TRACK, ALL_TRACKS, then OFF, each with its toast.
        // It writes the mode as REPEAT_MODE in the preferences file named after
        // SoundBoardActivity.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] stored = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], screen.getSharedPreferences("com.mivorio.dev230101.app214374.SoundBoardActivity", 0)
                    .getString("REPEAT_MODE", null));
        }
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());

        select(menu(), R.id.repeat_mode_all);
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        // The player's repeat mode is checked after a row is played, when the player has this
        // playlist.
        screen.playlistView.getChildAt(2).performClick();
        runPending();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // Counting toasts shows that neither the shuffle indicator nor the shuffle menu item shows
        // one, and the player stays SEQUENTIAL.
        int toastCount = ShadowToast.shownToastCount();
        click(R.id.indicator_shuffle);
        select(menu(), R.id.shuffle_mode_on);
        assertEquals("the shuffle controls change nothing", toastCount, ShadowToast.shownToastCount());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void refreshExpandsAgainWithItsProgressAndTheOtherMenuItemsDoTheirJobs() throws Exception {
        open();
        Menu menu = menu();
        playlistBroadcasts.received.clear();
        // Run without select, so the refresh item's expanded action view (the progress shown while
        // expanding) can be checked before pending work runs. It collapses once the EXPANDED
        // broadcast has come.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        runPending();
        assertEquals("PLAYLIST_EXPANDED", playlistBroadcasts.names().get(0));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());

        // Nothing has been played yet, so going to the current track only shows the
        // no_current_track toast.
        select(menu, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        screen.playlistView.getChildAt(0).performClick();
        runPending();
        select(menu, R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void leavingSavesAndStopsAndComingBackReloads() throws Exception {
        open();
        screen.playlistView.getChildAt(0).performClick();
        runPending();
        playlistBroadcasts.received.clear();
        // Pause and stop without destroy: the player stops and only SAVED is broadcast.
        controller.pause().stop();
        runPending();
        assertTrue(player.isStopped());
        assertEquals("[PLAYLIST_SAVED]", playlistBroadcasts.names().toString());

        controller.restart().start().resume();
        runPending();
        assertTrue(playlistBroadcasts.names().contains("PLAYLIST_LOADED"));
        assertEquals("Low tone", track(0));
    }

    @Test
    public void thePlayersErrorShowsInTheTitle() throws Exception {
        open();
        screen.playlistView.getChildAt(0).performClick();
        runPending();
        // Adds a fourth item the player cannot open and starts the service's play action at index
        // 3 directly. The failure's message, error_unable_to_play with the title Missing, then
        // shows in the screen's title view.
        player.getPlaylist().items.add(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET));
        host.start(new Intent(player.getPlayAction(), null, host.app, SoundboardService.class)
                .putExtra("com.mivorio.dev230101.app214374.extra.TRACK_INDEX", 3));
        runPending();
        assertEquals(screen.getString(R.string.error_unable_to_play, "Missing"),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void closingTheScreenLeavesTheListWithNoAdapter() throws Exception {
        open();
        DetachingRecyclerView list = (DetachingRecyclerView) screen.playlistView;
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
