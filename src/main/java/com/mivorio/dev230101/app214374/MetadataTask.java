package com.mivorio.dev230101.app214374;

import android.os.AsyncTask;

/** Fetches a track's metadata in the background and hands it to its listener, unless cancelled. */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo shoutcastInfo) {
        // AsyncTask calls onCancelled instead of this after cancel, so a cancelled task never
        // reaches the listener.
        listener.trackInfoFinished(shoutcastInfo);
    }
}
