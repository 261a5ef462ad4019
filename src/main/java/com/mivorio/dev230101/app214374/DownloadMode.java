package com.mivorio.dev230101.app214374;

/** Whether remote audio is played as it streams or downloaded first. */
public enum DownloadMode {
    /**
     * PodcastPreferences reads these names back with valueOf, so renaming a constant breaks what
     * is already stored.
     */
    STREAM,
    DOWNLOAD
}
