/*
 * Only uris[0] is used: it is opened with an empty header map and read through
 * TrackInfoTask.readTags. If the retriever throws, for example on an unreachable address, the
 * result is TrackInfo.empty(). The retriever is released in every case.
 */
package com.mivorio.dev137436.app218339;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded tags of a remote audio file over HTTP.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(final Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (final RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
