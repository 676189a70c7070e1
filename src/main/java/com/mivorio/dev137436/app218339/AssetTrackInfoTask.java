/*
 * Gets the embedded tags of a track stored as an app asset by pointing a MediaMetadataRetriever at
 * the asset's part of its file descriptor. Any runtime failure gives an empty result, and the
 * retriever and the descriptor are both let go on every path.
 */
package com.mivorio.dev137436.app218339;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags of an asset track; closes the asset's file descriptor when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(final Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... afds) {
        // Only the first descriptor passed in is read.
        final AssetFileDescriptor afd = afds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's bytes, because an asset descriptor
            // can point into a larger packed file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (final RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            release(retriever);
            // The descriptor is closed after the retriever is released, whether reading worked or
            // not.
            try {
                afd.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }
}
