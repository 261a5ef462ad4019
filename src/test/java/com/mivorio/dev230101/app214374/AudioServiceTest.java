/*
 * Tests playback by sending the service the same action intents the screen sends and then reading
 * its state back. Each test gets a fresh Host and gives the soundboard service the playlist built
 * from the app's track arrays: Low tone, Middle tone and High tone, at indexes 0 to 2.
 * Robolectric's media player reports every sound as 400 ms long, so idling the main looper for a
 * time stands for playing that long. Some tests reach the plain AudioService too, to check that
 * the two players keep separate playlists and tracks.
 */
package com.mivorio.dev230101.app214374;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** Playback, through the service's intents and binder as the screen uses them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.mivorio.dev230101.app214374.extra.";

    private Host host;
    private Broadcasts broadcasts;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        broadcasts = new Broadcasts(host.app, "com.mivorio.dev230101.app214374.broadcast.STATE_CHANGED",
                "com.mivorio.dev230101.app214374.broadcast.TRACK_CHANGED",
                "com.mivorio.dev230101.app214374.broadcast.ERROR");
        service = host.service(SoundboardService.class);
        service.setPlaylist(soundboard());
    }

    /** The soundboard's playlist, as the screen builds it from the track arrays. */
    private Playlist soundboard() {
        Playlist.ExpandTask task = new Playlist.ExpandTask("Audio20769/playlist_0", null);
        task.setTracks(host.app.getResources().getStringArray(R.array.Audio20769_track_files),
                host.app.getResources().getStringArray(R.array.Audio20769_track_titles),
                host.app.getResources().getStringArray(R.array.Audio20769_track_descriptions),
                host.app.getResources().getStringArray(R.array.Audio20769_track_types));
        return task.build();
    }

    private void send(String action, int trackIndex) throws InterruptedException {
        Intent intent = new Intent(action, null, host.app, service.getClass());
        // A negative index sends no TRACK_INDEX extra, as the pause, stop, next and previous
        // commands need.
        host.start(trackIndex < 0 ? intent : intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex));
        host.runPending();
    }

    private static void play(Duration duration) {
        // Moves the looper's clock forward, and the media player's position moves with it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void playsATrackByIndex() throws Exception {
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Middle tone", service.getCurrentItem().title);
        assertEquals("Middle tone", service.getNowPlayingText());
        // The track change comes first, then two state changes, the last of them PLAYING.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED", "STATE_CHANGED"), broadcasts.names());
        assertEquals("PLAYING", broadcasts.last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void playGoesOnFromThePauseAndStopGoesBackToTheStart() throws Exception {
        send(service.getPlayAction(), 0);
        play(Duration.ofMillis(150));
        send(service.getPauseAction(), -1);
        // A second of idling while paused must not move the position.
        play(Duration.ofMillis(1000));
        assertTrue(service.isPaused());
        assertEquals(150, service.getCurrentPosition());

        send(service.getPlayAction(), 0);
        play(Duration.ofMillis(100));
        // Playing again continues from the pause: 150 + 100 = 250 ms.
        assertEquals(250, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(0, service.getCurrentPosition());
        // After stop, play starts the track again from 0.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousMoveAlongThePlaylist() throws Exception {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Middle tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals("Low tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theLastTrackEndingFollowsTheRepeatMode() throws Exception {
        send(service.getPlayAction(), 2);
        // Playing index 2, the last track, to its end. With repeat OFF playback stops and the
        // index stays at 2.
        play(Duration.ofMillis(Host.SOUND_LENGTH));
        host.runPending();
        assertTrue("OFF stops", service.isStopped());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of index 2 wraps around to index 0.
        send(service.getPlayAction(), 2);
        play(Duration.ofMillis(Host.SOUND_LENGTH));
        host.runPending();
        assertTrue(service.isPlaying());
        assertEquals("ALL_TRACKS wraps", "Low tone", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, ending Low tone must broadcast a new track change for the same track.
        // The index of the last broadcast is saved so the test can check for a later one.
        int tracksStarted = broadcasts.names().lastIndexOf("TRACK_CHANGED");
        play(Duration.ofMillis(Host.SOUND_LENGTH));
        host.runPending();
        assertTrue(broadcasts.names().lastIndexOf("TRACK_CHANGED") > tracksStarted);
        assertEquals("ONE_TRACK plays it again", "Low tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSoundThatCannotBeOpenedIsReportedAndTheNextOnePlays() throws Exception {
        // Index 3 is an asset file that does not exist.
        service.getPlaylist().items.add(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET));
        send(service.getPlayAction(), 3);
        assertEquals(host.app.getString(R.string.error_unable_to_play, "Missing"),
                broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        // The failure does not block the player, and the next play works.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThenPlaysLeavingTheOtherPlayerOnItsTrack() throws Exception {
        // Saves the soundboard playlist to the file that the playlist manager loads. The play
        // intent below carries a pending intent for that load.
        new Playlist.LoadTask(soundboard()).save(host.app, "Audio20769_playlist.json");
        send(service.getPlayAction(), 1);
        AudioService player = host.service(AudioService.class);
        Intent load = Audio20769_PlaylistManager.createLoadIntent(host.app, "Audio20769_playlist.json");
        Intent play = new Intent("com.mivorio.dev230101.app214374.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYER_TYPE", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio20769/playlist_0").putExtra(EXTRA + "TITLE", "High tone")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));

        host.start(play);
        // Before anything runs, the player already shows the title sent with the intent.
        assertEquals("High tone", player.getNowPlayingText());
        host.runPending();
        // After runPending the playlist has been loaded and the plain player is playing index 2.
        assertEquals(PlaylistStatus.FRESH, Audio20769_PlaylistManager.getStatus(host.app));
        assertTrue(player.isPlaying());
        assertEquals("High tone", player.getCurrentItem().title);
        assertEquals(1, player.playerType);
        // The soundboard player stays on its own track.
        assertEquals("Middle tone", service.getCurrentItem().title);

        // Loading the playlist file again moves neither player.
        host.start(load);
        host.runPending();
        assertEquals("each new version too", "Middle tone", service.getCurrentItem().title);
        assertEquals("High tone", player.getCurrentItem().title);
    }

    @Test
    public void aNewVersionOfItsPlaylistKeepsTheCurrentTrackByItsUriAndGoesOnInIt() throws Exception {
        Playlist playing = service.getPlaylist();
        send(service.getPlayAction(), 1);
        Playlist version = soundboard();
        AudioItem middle = version.items.remove(1);
        // The new version moves Middle tone to the front, upper-cases its URI and changes its
        // description. The test expects that track to stay current, at its new index 0.
        version.items.add(0, new AudioItem(middle.uri.toUpperCase(), middle.title, "Changed", middle.trackType));
        new Playlist.LoadTask(version).save(host.app, "Audio20769_playlist.json");
        host.start(Audio20769_PlaylistManager.createLoadIntent(host.app, "Audio20769_playlist.json"));
        host.runPending();

        assertNotSame(playing, service.getPlaylist());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Changed", service.getCurrentItem().description);
        assertTrue(service.isPlaying());
        // Playing to the end goes on from index 0 to index 1 of the new order, which is Low tone.
        play(Duration.ofMillis(Host.SOUND_LENGTH));
        host.runPending();
        assertEquals("Low tone", service.getCurrentItem().title);
    }

    @Test
    public void aRemoteTrackPlaysFromTheFileTheCacheHoldsElseStreams() throws Exception {
        String uri = "http://127.0.0.1/song.mp3";
        service.getPlaylist().items.add(new AudioItem(uri, "Song", "", AudioItem.TrackType.REMOTE));
        // Without a cached file, the remote URI itself becomes the data source.
        send(service.getPlayAction(), 3);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(DataSource.toDataSource(host.app, Uri.parse(uri)), dataSource());

        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.changeCurrentFile("audio_cache.dat", false);
        // Marks a file for the URI as cached and available in the cache's current map.
        cache.cacheMap.setPath(uri, host.app.getFileStreamPath("song.mp3").getPath());
        cache.setAvailable(uri, true);
        // Playing another track and then coming back makes the player open index 3 again, this
        // time from the cached path.
        send(service.getPlayAction(), 0);
        send(service.getPlayAction(), 3);
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getPath(uri)), dataSource());
    }

    private DataSource dataSource() throws ReflectiveOperationException {
        // Reads the service's private player through reflection to get the data source its shadow
        // recorded.
        Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        return shadowOf((MediaPlayer) player.get(service)).getDataSource();
    }

    @Test
    public void afterAPassingLossOfFocusPlaybackGoesOnOnlyWithAutoResume() throws Exception {
        send(service.getPlayAction(), 0);
        // The listener from the last focus request, so the test can deliver focus changes itself.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Without auto-resume, getting focus back leaves the player paused.
        assertTrue(service.isPaused());

        service.setAutoResume(true);
        send(service.getPlayAction(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // A lasting loss followed by a gain must leave the player paused even with auto-resume on.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue("a lasting loss does not resume", service.isPaused());
    }
}
