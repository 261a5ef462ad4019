/*
 * Checks how Playlist moves between tracks under each RepeatMode and ShuffleMode, and that
 * LoadTask.save followed by load gives back an equal playlist. Playlists are built with
 * ExpandTask, one track per addTracks call, then moved with moveToNext, which takes a MoveReason,
 * and moveToPrevious. Both return false when they stop at an end. The round-trip test saves,
 * loads, rebuilds and saves again, comparing the two files' text.
 */
package com.mivorio.dev230101.app214374;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The rules the playlist jobs rest on: moving under each mode, and the file's round trip. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Track i gets file ti.wav, title Ti, an empty description and type asset.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
        Playlist.ExpandTask task = new Playlist.ExpandTask("id", "title");
        for (int i = 0; i < size; i++) {
            task.addTracks(new String[]{"t" + i + ".wav"}, new String[]{"T" + i}, new String[]{""}, new String[]{"asset"});
        }
        task.repeatMode = repeatMode;
        task.shuffleMode = shuffleMode;
        return task.build();
    }

    @Test
    public void offStopsAtTheEndsAndOneTrackRepeatsOnlyATrackThatEnds() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // The index is -1 before the first move, and the first MANUAL move goes to 0.
        assertEquals(-1, off.getCurrentIndex());
        assertTrue(off.moveToNext(Playlist.MoveReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        // Under OFF, moving back from 0 fails, and a track ending at the last index fails and
        // leaves the index at 2.
        assertFalse(off.moveToPrevious());
        off.setCurrentIndex(2);
        assertFalse(off.moveToNext(Playlist.MoveReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // Under ONE_TRACK, a track that ends repeats, so the index stays 1, while a MANUAL move
        // still advances to 2.
        assertTrue(one.moveToNext(Playlist.MoveReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.moveToNext(Playlist.MoveReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.moveToPrevious());
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void allTracksWrapsAtBothEnds() {
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps forward from 2 to 0 and back from 0 to 2.
        assertTrue(all.moveToNext(Playlist.MoveReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shufflePicksTracksNotYetPlayed() {
        Playlist shuffled = playlist(5, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        Set<Integer> picked = new HashSet<>();
        // The loop records each pick in playedTracks itself; with five tracks under OFF, no index
        // may repeat, and moveToNext returns false once all five are played.
        while (shuffled.moveToNext(Playlist.MoveReason.TRACK_ENDED)) {
            assertTrue(picked.add(shuffled.getCurrentIndex()));
            shuffled.playedTracks.add(shuffled.getCurrentIndex());
        }
        assertEquals(5, picked.size());

        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Switching to ALL_TRACKS lets the next move succeed, and playedTracks is empty
        // afterwards.
        assertTrue("all played: ALL_TRACKS starts a new round", shuffled.moveToNext(Playlist.MoveReason.TRACK_ENDED));
        assertEquals(0, shuffled.playedTracks.size());
    }

    @Test
    public void aSavedPlaylistLoadsBackEqual() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each field gets a non-default value, plus a remote item with artist, album and year, so
        // the round trip covers them all.
        Playlist playlist = playlist(2, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        playlist.description = "d";
        playlist.author = "a";
        playlist.imageUrl = "http://example.com/i.png";
        playlist.link = "http://example.com";
        playlist.audioFolder = "sounds";
        playlist.playerType = 1;
        playlist.ownerClassName = "owner";
        playlist.setCurrentIndex(1);
        playlist.playedTracks.add(1);
        AudioItem remote = new AudioItem("http://example.com/a.mp3", "A", "desc", AudioItem.TrackType.REMOTE);
        remote.artist = "artist";
        remote.album = "album";
        remote.year = "1999";
        playlist.items.add(remote);

        new Playlist.LoadTask(playlist).save(context, "a.json");
        Playlist.LoadTask load = new Playlist.LoadTask();
        load.load(context, "a.json");
        assertEquals(Playlist.LoadTask.State.FINISHED, load.state);
        Playlist loaded = new Playlist(load, context);
        assertEquals(playlist.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Arrays.asList(1), loaded.playedTracks);
        // Saving the loaded copy and comparing file text shows that a second round trip writes the
        // same bytes as the first.
        new Playlist.LoadTask(loaded).save(context, "b.json");
        assertEquals(new String(Files.readAllBytes(context.getFileStreamPath("a.json").toPath())),
                new String(Files.readAllBytes(context.getFileStreamPath("b.json").toPath())));
    }
}
