package com.mivorio.dev230101.app214374;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current track and its repeat and shuffle modes. LoadTask keeps it in
 * a JSON file among the app's private files; ExpandTask builds it.
 */
public class Playlist implements Cloneable {
    public enum Type { MANUAL }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the player moves on: the user asked, or the track came to its end. */
    public enum MoveReason { MANUAL, TRACK_ENDED }

    /**
     * One generator is shared by every playlist, so shuffle picks are not reproducible per
     * playlist.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public Type type = Type.MANUAL;
    public String audioFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int playerType;
    public List<AudioItem> items = new ArrayList<>();
    public String ownerClassName;
    /** Indexes of the tracks played, which shuffle does not pick again. */
    public ArrayList<Integer> playedTracks = new ArrayList<>();
    /**
     * -1 means no current track. Setters do not check it against items; getCurrentItem gives null
     * for any index off the list.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that the task loaded. */
    public Playlist(LoadTask loadTask, Context context) {
        JSONObject json = loadTask.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        imageUrl = json.optString("imageUrl", null);
        link = json.optString("link", null);
        // valueOf throws IllegalArgumentException for a name not in the enum, so a stored mode
        // that was renamed fails the whole load.
        type = Type.valueOf(json.optString("type", type.name()));
        audioFolder = json.optString("audioFolder", null);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        // Without a stored value this is 0.
        playerType = json.optInt("playerType");
        ownerClassName = json.optString("ownerClassName", null);
        // The stored index is taken as is, even if the tracks read below are fewer.
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray played = json.optJSONArray("playedTracks");
        for (int i = 0; played != null && i < played.length(); i++) {
            playedTracks.add(played.optInt(i));
        }
        JSONArray tracks = json.optJSONArray("items");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            // A track without trackType reads as ASSET, through the same word that toJson writes.
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null),
                    AudioItem.TrackType.fromWord(track.optString("trackType", AudioItem.TrackType.ASSET.word())));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
    }

    /** A copy with its own tracks, current track and played tracks. */
    public Playlist copy() {
        try {
            // clone is shallow. The two lists are replaced below, but the AudioItem objects stay
            // shared, so editing a track's fields shows in both copies.
            Playlist copy = (Playlist) clone();
            copy.items = new ArrayList<>(items);
            copy.playedTracks = new ArrayList<>(playedTracks);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not reached, as Playlist implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /** Its defaults are the field initialisers, so there is nothing to load first. */
    public static void checkDefaults() {
    }

    /** The app's setting: true when the playlist is kept in its file and expanded from the arrays. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at that index, or null off the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Where a track stands in this playlist, or -1 for none or a null track. The first search uses
     * full item equality. Only if that finds nothing does the second search compare URIs, ignoring
     * case. The first match wins in both cases, so duplicate entries resolve to the lowest index.
     */
    public int indexOf(AudioItem track) {
        if (track == null) {
            return -1;
        }
        int index = items.indexOf(track);
        for (int i = 0; index == -1 && track.uri != null && i < items.size(); i++) {
            if (track.uri.equalsIgnoreCase(items.get(i).uri)) {
                index = i;
            }
        }
        return index;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same logical playlist, that is the same id, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the track that plays next, and says whether there is one. A track that ends is
     * played again under ONE_TRACK; ALL_TRACKS goes round from the end to the start, and OFF stops
     * there. SHUFFLE picks a track that has not been played yet.
     */
    public boolean moveToNext(MoveReason reason) {
        // Only an ended track repeats under ONE_TRACK. A manual move falls through and advances,
        // and stops at the end like OFF.
        if (reason == MoveReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = currentIndex + 1;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The current track is never a candidate. E.g. with 3 tracks, current 1 and played
            // [0], the only pick is 2.
            List<Integer> unplayed = unplayedTracks();
            // Under ALL_TRACKS a finished round clears the history and starts again. With one
            // track there is still no candidate, so next goes past the end and wraps to 0 below.
            if (unplayed.isEmpty() && repeatMode == RepeatMode.ALL_TRACKS) {
                playedTracks.clear();
                unplayed = unplayedTracks();
            }
            // With no candidate, next is set past the end so that the wrap rule below decides.
            next = unplayed.isEmpty() ? items.size() : unplayed.get(random.nextInt(unplayed.size()));
        }
        // E.g. 3 tracks, current 2: next is 3, which ends playback under OFF and ONE_TRACK and
        // becomes 0 under ALL_TRACKS.
        if (next >= items.size()) {
            // An empty list never moves, even under ALL_TRACKS.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the track before, going round to the last one under ALL_TRACKS. */
    public boolean moveToPrevious() {
        // Shuffle is not consulted here. From -1 (no current track) previous is -2, which wraps to
        // the last track only under ALL_TRACKS.
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = previous;
        return true;
    }

    private List<Integer> unplayedTracks() {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex && !playedTracks.contains(i)) {
                result.add(i);
            }
        }
        return result;
    }

    /** Reads a playlist from, or writes one to, a file among the app's private files. */
    public static class LoadTask {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * The field is volatile so that a CANCELLED set from another thread is seen between the
         * steps of load.
         */
        public volatile State state = State.PENDING;
        /** The time of the file loaded. */
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public LoadTask() {
        }

        /** A task that saves this playlist. */
        public LoadTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            File file = context.getFileStreamPath(filename);
            try (InputStream in = context.openFileInput(filename)) {
                // The whole file is read at once into a buffer sized from its length. readFully
                // throws EOFException if fewer bytes arrive.
                byte[] data = new byte[(int) file.length()];
                new DataInputStream(in).readFully(data);
                String text = new String(data, StandardCharsets.UTF_8);
                // A cancelled load returns with json still null and state CANCELLED. Such a task
                // must not be given to the Playlist constructor.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                // lastModified is set only after the text has parsed.
                lastModified = file.lastModified();
                finish();
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors are wrapped, so callers catch IOException alone. The state is FAILED
                // either way.
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces the file's content rather than appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        private void finish() {
            // A cancel during the work is kept: CANCELLED is never overwritten by FINISHED.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // JSONObject.put with a null value removes the key. Null fields are therefore left
                // out and read back as null through the optString defaults.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("trackType", item.trackType.word())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("imageUrl", playlist.imageUrl).put("link", playlist.link).put("type", playlist.type.name())
                    .put("audioFolder", playlist.audioFolder).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("playerType", playlist.playerType)
                    .put("ownerClassName", playlist.ownerClassName).put("currentIndex", playlist.currentIndex)
                    .put("playedTracks", new JSONArray(playlist.playedTracks)).put("items", tracks);
        }
    }

    /** Builds a playlist, its tracks read from four resource arrays in parallel. */
    public static class ExpandTask {
        /** RESOURCES marks a task whose tracks come straight from the resource arrays. */
        public enum State { PENDING, RESOURCES, RUNNING, FINISHED, CANCELLED }

        /**
         * The field is volatile so that cancel from another thread stops addTracks between tracks.
         */
        public volatile State state = State.PENDING;
        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public Type type = Type.MANUAL;
        public String audioFolder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public ExpandTask(Context context) {
        }

        public ExpandTask(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Sets the tracks to those of the arrays. */
        public ExpandTask setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Any earlier tracks are dropped, even when the task is already cancelled.
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /** Appends the tracks of the arrays, index by index, until the task is cancelled. */
        public ExpandTask addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cancelling is final: a cancelled task never adds tracks or leaves CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // files sets the count, so the other three arrays must be at least as long. A cancel
            // mid-loop keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromWord(types[i])));
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.type = type;
            playlist.audioFolder = audioFolder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // The list is copied, so later addTracks calls do not change a built playlist. It
            // starts with no played tracks, currentIndex -1 and playerType 0.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }
}
