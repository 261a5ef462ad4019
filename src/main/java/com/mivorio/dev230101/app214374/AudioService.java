package com.mivorio.dev230101.app214374;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a Playlist with the framework's MediaPlayer: a bundled item from the assets, under the
 * playlist's audio folder, and a remote one from the file where the shared cache holds it, else
 * by its URI, streaming. It is driven by the actions of its onStartCommand and reports through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev230101.app214374.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev230101.app214374.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app214374.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev230101.app214374.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.mivorio.dev230101.app214374.extra.TITLE";
    static final String BROADCAST_PREFIX = "com.mivorio.dev230101.app214374.broadcast.";

    /** The services that run, which a newly loaded or expanded playlist is handed to. */
    private static final List<AudioService> running = new ArrayList<>();

    /**
     * Sent with every STATE_CHANGED so that receivers can tell players apart.
     */
    public int playerType;
    private Playlist playlist;
    /** Whether the playlist is this service's own copy rather than the one the screen handed in. */
    private boolean ownPlaylist;
    private MediaPlayer player;
    /** The track whose audio the player holds. */
    private AudioItem loadedItem;
    private State state = State.STOPPED;
    private boolean streaming;
    private boolean autoResume;
    private boolean pausedForFocus;
    private AudioManager audioManager;
    /** A PLAY waiting for the playlist of this id, the track it plays and the title shown meanwhile. */
    private String awaitedPlaylistId;
    private int awaitedTrack;
    private String awaitedTitle;
    /**
     * Bound to the main looper, so handOver runs takeNewVersion on the thread that also runs
     * onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The prefix of the actions this service handles. */
    protected String getActionPrefix() {
        return "com.mivorio.dev230101.app214374.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Services register in onCreate and leave in onDestroy, always under the list's lock, so
        // handOver sees only live services.
        synchronized (running) {
            running.add(this);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (running) {
            running.remove(this);
        }
        // Releases the player before leaving, so its audio stops with the service.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without an index, a PLAY goes on with the current track, or track 0 when no playlist
            // is held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY for a playlist other than the held one waits for that playlist. A PLAY with
            // no id, or with the held one's id, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // The track restarts only when the playlist actually moved.
            if (playlist != null && playlist.moveToNext(Playlist.MoveReason.MANUAL)) {
                startTrack();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack();
            }
        }
        // After being killed, the service is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    /** Asks for the playlist through the intent's load intent, and shows its title meanwhile. */
    private void awaitPlaylist(String playlistId, int index, Intent intent) {
        awaitedPlaylistId = playlistId;
        awaitedTrack = index;
        awaitedTitle = intent.getStringExtra(EXTRA_TITLE);
        broadcast("NOW_PLAYING_TEXT_CHANGED");
        // Without a load intent, the PLAY waits until some other load hands over the playlist.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /** Called from the playlist manager's worker thread once it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called from the playlist manager's worker thread once it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The list lock is held only while posting; takeNewVersion runs later on each service's
     * main-thread handler, never on the worker thread.
     */
    private static void handOver(final Playlist newPlaylist) {
        synchronized (running) {
            for (final AudioService service : running) {
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.takeNewVersion(newPlaylist);
                    }
                });
            }
        }
    }

    /**
     * A new version of the playlist this service holds or waits for, keeping its current track,
     * found as Playlist.indexOf finds it. A playlist that the screen handed in stays shared with
     * it; one that the service took for a PLAY is its own copy, and so is each new version of it,
     * so that moving in one player does not move another.
     */
    private void takeNewVersion(Playlist newPlaylist) {
        if (newPlaylist.id != null && newPlaylist.id.equals(awaitedPlaylistId)) {
            awaitedPlaylistId = null;
            awaitedTitle = null;
            // A playlist taken for a PLAY is copied, so that moving in this player does not move
            // others.
            playlist = newPlaylist.copy();
            ownPlaylist = true;
            play(awaitedTrack);
        } else if (newPlaylist.isSamePlaylist(playlist) && newPlaylist != playlist) {
            newPlaylist = ownPlaylist ? newPlaylist.copy() : newPlaylist;
            int index = newPlaylist.indexOf(playlist.getCurrentItem());
            // When the new version lacks the current track, it keeps its own current index.
            if (index >= 0) {
                newPlaylist.setCurrentIndex(index);
            }
            // The played list moves over as the same object, so tracks already played stay
            // counted.
            newPlaylist.playedTracks = playlist.playedTracks;
            playlist = newPlaylist;
        }
    }

    /** Goes on with the paused or stopped track at that index, or starts that track. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Compares by identity, so an equal item from another playlist object counts as a
        // different track and is loaded afresh.
        if (player == null || playlist.getItem(index) != loadedItem) {
            startTrack();
        } else if (state == State.PAUSED || state == State.STOPPED) {
            resume();
        }
    }

    /** Prepares the playlist's current track and plays it once it is ready. */
    private void startTrack() {
        // Released first so that only one player ever exists.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        // Set before preparing, so a play(index) that comes in meanwhile sees the track as loaded.
        loadedItem = item;
        broadcast("TRACK_CHANGED");
        broadcast("NOW_PLAYING_TEXT_CHANGED");
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Bundled tracks never look in the cache. A remote track's cached file is used before
            // streaming.
            String cachedPath = item.isAsset() ? null : item.getCachedPath();
            streaming = !item.isAsset() && cachedPath == null;
            if (streaming) {
                player.setDataSource(this, Uri.parse(item.uri));
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                // The descriptor is closed as soon as setDataSource returns; the player does not
                // need it kept open.
                try (AssetFileDescriptor file = getAssets().openFd(item.getAssetPath(playlist.audioFolder))) {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            }
            // Preparing runs asynchronously; onPrepared then starts playback, and the state stays
            // PREPARING until then.
            player.prepareAsync();
            setState(State.PREPARING);
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // An index is recorded only once, however often its track is played.
        if (!playlist.playedTracks.contains(playlist.getCurrentIndex())) {
            playlist.playedTracks.add(playlist.getCurrentIndex());
        }
        resume();
    }

    private void resume() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Cleared so that a later focus gain does not resume a pause the user chose.
        pausedForFocus = false;
        player.start();
        setState(State.PLAYING);
    }

    private void pause() {
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
        }
    }

    /** Stops playback; the track starts from the beginning when it is played again. */
    private void stop() {
        // A prepared player is kept and rewound. One that is still preparing, or already stopped,
        // is released, so the next play starts the track again.
        if (state == State.PLAYING || state == State.PAUSED) {
            player.pause();
            player.seekTo(0);
        } else {
            releasePlayer();
        }
        audioManager.abandonAudioFocus(this);
        setState(State.STOPPED);
        // Tells the screen the position is back at 0.
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra("com.mivorio.dev230101.app214374.extra.SEEK_POSITION", 0);
        send(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist.moveToNext(Playlist.MoveReason.TRACK_ENDED)) {
            startTrack();
        } else {
            // At the end of the playlist playback stops, rewound, rather than leaving the last
            // track at its end.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(playlist.getCurrentItem());
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(State.STOPPED);
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra("com.mivorio.dev230101.app214374.extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, item.title));
        send(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Playback resumes only after a passing loss, only if autoResume is set, and only while
        // still paused.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedForFocus && autoResume && state == State.PAUSED) {
                resume();
            }
        } else if (state == State.PLAYING) {
            pause();
            // A permanent loss pauses without marking, so a later gain does not restart playback.
            // A loss where ducking is allowed also pauses and counts as passing.
            pausedForFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra("com.mivorio.dev230101.app214374.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void broadcast(String name) {
        send(new Intent(BROADCAST_PREFIX + name));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        ownPlaylist = false;
    }

    /** Whether playback goes on by itself after a passing loss of audio focus. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** The position in the current track in milliseconds, or -1 with nothing loaded. */
    public int getCurrentPosition() {
        // While preparing, the player has no position yet, so -1 is returned then too.
        return player != null && state != State.PREPARING ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        // A remote track counts as streaming only while it plays.
        return streaming && state == State.PLAYING;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public ArrayList<Integer> getPlayedTracks() {
        return playlist != null ? playlist.playedTracks : new ArrayList<Integer>();
    }

    public boolean hasNowPlaying() {
        // A PLAY waiting for its playlist already counts as something playing.
        return awaitedTitle != null || getCurrentItem() != null;
    }

    /** The current item's title, or the no_track string when there is none. */
    public String getNowPlayingText() {
        // While a PLAY waits for its playlist, the title it carried is shown.
        if (awaitedTitle != null) {
            return awaitedTitle;
        }
        AudioItem item = getCurrentItem();
        return item != null ? item.title : getString(R.string.no_track);
    }

    /** The current track starts from 0 when it is played next. */
    public void clearPosition() {
        // Only a paused track needs rewinding; stop has already rewound a stopped one.
        if (player != null && state == State.PAUSED) {
            player.seekTo(0);
        }
    }
}
