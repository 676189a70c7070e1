package com.mivorio.dev137436.app218339;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info in the background and hands it to the {@link Listener} on the main
 * thread. A cancelled task never calls the listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface Listener {
        void onTrackInfo(TrackInfo info);
    }

    private final Listener listener;

    protected TrackInfoTask(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the main thread, and only when the task was not cancelled; the listener must be
     * non-null.
     */
    @Override
    protected void onPostExecute(final TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /**
     * Builds "Artist - Title (Album, Year)" from the tags of the retriever's data source, leaving
     * out what is missing; {@link TrackInfo#empty()} when no tag is present.
     */
    static TrackInfo readTags(final MediaMetadataRetriever retriever) {
        final String name = join(" - ",
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        final String extra = join(", ",
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        // Example: artist "A", no title, album "B", year "1999" gives "A (B, 1999)"; an album
        // alone gives "(B)".
        if (extra.length() == 0) {
            return name.length() == 0 ? TrackInfo.empty() : new TrackInfo(name);
        }
        return new TrackInfo(name.length() == 0 ? "(" + extra + ")" : name + " (" + extra + ")");
    }

    /**
     * release can throw IOException on newer SDKs; the exception is only logged, so cleanup in a
     * finally never replaces the task's result.
     */
    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both parts are trimmed and null counts as empty; the separator goes only between two
     * non-empty parts, so (" - ", " A ", null) gives "A".
     */
    private static String join(final String separator, final String a, final String b) {
        final String first = a == null ? "" : a.trim();
        final String second = b == null ? "" : b.trim();
        if (first.length() == 0 || second.length() == 0) {
            return first + second;
        }
        return first + separator + second;
    }
}
