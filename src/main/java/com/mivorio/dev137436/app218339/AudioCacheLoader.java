package com.mivorio.dev137436.app218339;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads an audio cache file from the app's files, publishes the map through
 * {@link AudioCacheService#putCacheMap} and reports the result through a local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name and merge flag are passed back, so the receiver knows which request this
        // answers.
        broadcast.putExtra("com.mivorio.dev137436.app218339.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev137436.app218339.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev137436.app218339.extra.MERGE_AND_DELETE", false));
        // A missing file gets its own action, apart from ERROR, so receivers can tell an absent
        // file from an unreadable one.
        if (!file.exists()) {
            broadcast.setAction("com.mivorio.dev137436.app218339.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                // The receiver of LOADED takes the map from there, so it is stored first.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(file));
                broadcast.setAction("com.mivorio.dev137436.app218339.AudioCacheLoader.broadcast.LOADED");
            } catch (final IOException e) {
                // A read failure stores nothing, so the previous map under this name stays.
                e.printStackTrace();
                broadcast.setAction("com.mivorio.dev137436.app218339.AudioCacheLoader.broadcast.ERROR");
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
