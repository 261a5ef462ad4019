package com.mivorio.dev230101.app214374;

import android.content.Context;

final class PodcastPreferences {
    /** The stored download mode, STREAM when none is stored. */
    static DownloadMode getDownloadMode(Context context) {
        // valueOf throws IllegalArgumentException if the stored string is not a DownloadMode name.
        return DownloadMode.valueOf(context.getSharedPreferences("com.mivorio.dev230101.app214374.PodcastPreferences",
                Context.MODE_PRIVATE).getString("DOWNLOAD_MODE", DownloadMode.STREAM.name()));
    }
}
