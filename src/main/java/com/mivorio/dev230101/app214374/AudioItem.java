package com.mivorio.dev230101.app214374;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
    /** How a track is played; each is named in the track arrays and the playlist file by its word. */
    public enum TrackType {
        /** A file bundled in the assets, under the playlist's audio folder. */
        ASSET,
        /** A remote audio file, streamed or downloaded. */
        REMOTE,
        /** A live stream. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public String word() {
            // Locale.ROOT keeps the case change the same on every device. For example, STREAM
            // gives "stream" and "stream" gives STREAM.
            return name().toLowerCase(Locale.ROOT);
        }

        public static TrackType fromWord(String word) {
            // Surrounding spaces are ignored; a word naming no TrackType makes valueOf throw.
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * empty() always returns this one instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Where a bundled track lies in the assets: under the playlist's audio folder, when it has one. */
    public String getAssetPath(String audioFolder) {
        // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty folder
        // gives "a.mp3".
        return audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + uri : uri;
    }

    /** The file where the shared cache holds this remote track downloaded, or null when it holds none. */
    public String getCachedPath() {
        // The shared cache is the map registered as audio_cache.dat. Until that map is registered,
        // no track counts as cached.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null && cache.isCached(uri) ? cache.getPath(uri) : null;
    }

    /** A remote track, whose URI is worth sharing. */
    public boolean isLink() {
        return trackType != TrackType.ASSET;
    }

    /** A remote file that can be cached. */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    /** Both null, or equal. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /** The URI with its scheme in lower case, so that two spellings of one URI compare equal. */
    public static String normalizeUri(String uri) {
        return Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Hashes the uri alone; items that are equal have equal uris, so this agrees with equals.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR: uri, title, description, type
        // name, artist, album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The arguments are read in constructor order, which is also the order they were
            // written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
