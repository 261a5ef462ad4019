/*
 * Runs in the background and only releases the bundled sound's descriptor before giving its empty
 * result.
 */
package com.mivorio.dev230101.app214374;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** A bundled sound has no stream data: it reports ShoutcastInfo.empty(). */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            // Only the first descriptor is closed; a failure to close is printed and does not
            // change the result.
            descriptors[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ShoutcastInfo.empty();
    }
}
