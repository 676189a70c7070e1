/*
 * Fetches a SHOUTcast v1 status page for the first URI and turns its body into a TrackInfo. Any
 * non-200 response or I/O failure yields TrackInfo.empty().
 */
package com.mivorio.dev137436.app218339;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its station's SHOUTcast v1 status page, {@code /7.html} on
 * the stream's host and port.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(final Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        HttpURLConnection conn = null;
        try {
            final URL stream = new URL(uris[0]);
            // Only the stream's protocol, host and port are kept, and its path and query are
            // dropped. A port of -1, meaning none was given, makes the URL use the protocol's
            // default port.
            final URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            conn = (HttpURLConnection) status.openConnection();
            // Some stations answer the status page only to browsers.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The connect and read timeouts are 10 seconds each. A timeout throws an IOException
            // and returns the empty info.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackInfo.empty();
            }
            final StringBuilder body = new StringBuilder();
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            try {
                final char[] buffer = new char[1024];
                int n;
                // The whole body is read in 1024-character chunks before parsing.
                while ((n = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            return TrackInfo.parse(body.toString());
        } catch (final IOException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            if (conn != null) {
                // The connection is disconnected on every path, including the early non-200
                // return.
                conn.disconnect();
            }
        }
    }
}
