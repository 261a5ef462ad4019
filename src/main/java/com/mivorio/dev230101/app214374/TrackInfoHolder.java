package com.mivorio.dev230101.app214374;

/** Holds the cache state of tracks, and tells a listener when a track's status changes. */
public interface TrackInfoHolder {
    interface StatusListener {
        /**
         * Gets the key of the track and the status it changed to.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
