package com.mivorio.dev230101.app214374;

/** Told the metadata that a MetadataTask found for a track. */
public interface Listener {
    /**
     * Called on the main thread, from MetadataTask.onPostExecute.
     */
    void trackInfoFinished(ShoutcastInfo shoutcastInfo);
}
