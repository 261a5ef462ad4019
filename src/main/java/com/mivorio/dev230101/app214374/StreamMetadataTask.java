package com.mivorio.dev230101.app214374;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a SHOUTcast server's status page, 7.html on the stream's host and port. Its body holds
 * comma-separated fields: current listeners, status, peak listeners, maximum listeners, unique
 * listeners, bitrate and the song title. A page that can't be read or parsed reports
 * ShoutcastInfo.empty().
 */
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        try {
            // Only the first URL is read. An empty array throws, and the catch below turns that
            // into empty().
            URL streamUrl = new URL(streamUrls[0]);
            // This keeps the stream's protocol, host and port but replaces its path. getPort() is
            // -1 when the URL names no port, and URL then uses the protocol's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl.getProtocol(),
                    streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
            // The server sends the page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String page;
            try (InputStream in = connection.getInputStream()) {
                // \A matches only at the start of input, so next() returns the whole body. An
                // empty body throws NoSuchElementException, which is caught below.
                page = new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
            } finally {
                connection.disconnect();
            }
            // Tags are stripped first. The limit of 7 keeps commas inside the title:
            // "3,1,5,32,2,128,A, B" gives the title "A, B".
            String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            // Field 4, unique listeners, is not read.
            info.listenerSlots = info.maxListeners;
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.setSongTitle(fields.length > 6 ? fields[6].trim() : "");
            return info;
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        }
    }
}
