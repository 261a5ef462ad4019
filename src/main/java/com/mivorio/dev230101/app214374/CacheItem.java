package com.mivorio.dev230101.app214374;

/** One entry of an AudioCacheMap: the state of one URL's audio. */
public class CacheItem {
    /**
     * The status names are saved by name in the cache file, so renaming a constant makes old
     * entries fail to load.
     */
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** Whether the audio's file is there to play. */
    public boolean downloaded;
    /** The name of the file in the cache folder. */
    public String fileName = "";
    /**
     * Empty means no file; trim then deletes nothing and does not report a deletion.
     */
    public String path = "";
    public Status status = Status.NONE;
    /** The saved playback position, in milliseconds. */
    public int progress;

    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
