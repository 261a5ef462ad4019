package com.mivorio.dev230101.app214374;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL to a file with an HTTP(S) GET, telling a listener how far it has come. */
public final class HttpDownloader {
    public interface DownloadListener {
        /** The size of the reply's body, or -1 when the server does not tell it. */
        void setTotalBytes(long totalBytes);

        /** The number of bytes read at a time. */
        int getBufferSize();

        /** Told the bytes read so far after each read; answers true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Refuses, with an IOException that says why, a reply with an error status and one whose
     * content type is unacceptable. A download that stops or fails leaves no file behind.
     */
    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Only 2xx replies pass. Integer division maps 204 to 2 and passes it; 304 and 404 map
            // to 3 and 4 and are refused.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // Parameters are dropped and the case is lowered, so "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg". The collection must hold lowercase types. A reply with no
            // content type is checked as null.
            String mimeType = contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // getContentLengthLong gives -1 when the reply has no length, so listeners must not
            // divide by it unchecked.
            listener.setTotalBytes(connection.getContentLengthLong());
            // The size must be positive: a zero-length buffer makes read return 0 forever, never
            // -1.
            byte[] buffer = new byte[listener.getBufferSize()];
            long progress = 0;
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Stopping returns with complete still false, so the finally below deletes the
                    // partial file.
                    if (listener.onProgress(progress)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    // Try-with-resources has already closed both streams here, so the delete is
                    // not blocked by an open handle. An exception that escapes gets here too.
                    file.delete();
                }
            }
        } finally {
            // Disconnect runs on every path, including the status and content-type refusals.
            connection.disconnect();
        }
    }
}
