package com.mivorio.dev137436.app218339;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP download helpers: open a connection, check its content type and save its body to a file.
 */
public final class DownloadHelper {

    /**
     * Receives the size and progress of a transfer; {@link #onProgress} returning true cancels it.
     */
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getProgressStep();

        boolean onProgress(long bytesSoFar);
    }

    private DownloadHelper() {
    }

    // Connects to an http(s) url and returns the connection, or null for any other scheme. A
    // status of 400 or more throws. A null user agent keeps the default one.
    public static HttpURLConnection openConnection(final String url, final String acceptHeader, final String userAgent,
                                                   final int connectTimeoutMs, final int readTimeoutMs) throws IOException {
        // A malformed url throws MalformedURLException, which is an IOException.
        final URL u = new URL(url);
        final String protocol = u.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            return null;
        }
        final HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        conn.connect();
        final int status = conn.getResponseCode();
        if (status >= 400) {
            // Built before disconnect, since the response message is read from the open
            // connection.
            final String message = "HTTP " + status + " " + conn.getResponseMessage() + ": " + url;
            conn.disconnect();
            throw new IOException(message);
        }
        return conn;
    }

    // Whether the content type, without its parameters, is one of the given types (ignoring case).
    public static boolean matchesContentType(final HttpURLConnection conn, final Collection<String> types) {
        String contentType = conn.getContentType();
        if (contentType == null) {
            return false;
        }
        // Drops parameters: "audio/mpeg; charset=x" compares as "audio/mpeg".
        final int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim();
        for (String type : types) {
            if (contentType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    // Streams the body into "<file>.part" and renames it to the file when complete. A cancel
    // deletes the part file and returns without renaming. The connection is always disconnected.
    public static void saveToFile(final HttpURLConnection conn, final File file, final ProgressCallback callback)
            throws IOException {
        final File partFile = new File(file.getPath() + ".part");
        try {
            // The content length is -1 when the server sends none or it exceeds an int, and the
            // callback gets that -1.
            callback.setTotalBytes(conn.getContentLength());
            final int step = callback.getProgressStep();
            boolean cancelled = false;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                final byte[] buffer = new byte[8192];
                long bytesSoFar = 0;
                // Reports come after the first read reaching the step, then a step past that read,
                // so they drift by the read size. A step of 0 or less reports after every read.
                long nextReport = step;
                int n;
                // cancelled is tested before reading, so nothing more is read once a report
                // cancels.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytesSoFar += n;
                    if (bytesSoFar >= nextReport) {
                        nextReport = bytesSoFar + step;
                        cancelled = callback.onProgress(bytesSoFar);
                    }
                }
                // The closing report gives the callback the final count even for an empty body; it
                // may repeat the last in-loop value.
                if (!cancelled) {
                    cancelled = callback.onProgress(bytesSoFar);
                }
            }
            // The streams are closed by now, so the part file is no longer open when it is deleted
            // or renamed.
            if (cancelled) {
                partFile.delete();
                return;
            }
            // An exception while streaming, or a failed rename, leaves the part file in place.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to rename " + partFile + " to " + file);
            }
        } finally {
            conn.disconnect();
        }
    }
}
