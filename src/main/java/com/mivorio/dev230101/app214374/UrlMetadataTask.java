package com.mivorio.dev230101.app214374;

/** A remote file has no stream data: it reports ShoutcastInfo.empty(). */
public class UrlMetadataTask extends MetadataTask<String> {
    public UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // The URLs are not read, and every call gives the shared empty instance.
        return ShoutcastInfo.empty();
    }
}
