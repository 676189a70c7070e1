package com.mivorio.dev137436.app218339;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Foreground service that marks a downloaded url in a cache file other than the current one,
 * saves that file and reports the result through a local broadcast.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents with any other action only leave the foreground.
        if ("com.mivorio.dev137436.app218339.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            setDownloaded(intent);
        }
        stopForeground(true);
    }

    private void setDownloaded(final Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.PATH");
        // Resolved in the app's private files folder, as the loader and saver do.
        final File file = getFileStreamPath(filename);
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The incoming extras carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back to the cache service.
        broadcast.putExtras(intent.getExtras());
        try {
            // The map in memory if that file is loaded, else the file's content.
            AudioCacheMap audioCache = AudioCacheService.getCacheMap(filename);
            if (audioCache == null) {
                // With no loaded map and no file, a new map is started, so the first download
                // creates the file.
                audioCache = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            audioCache.setCached(key, true);
            // Only the file's name is stored. getFilePath joins it with the cache directory, so a
            // PATH outside that directory would resolve to another file.
            audioCache.setFileName(key, new File(path).getName());
            audioCache.setStatus(key, CacheItem.Status.DOWNLOADED);
            audioCache.writeTo(file);
            // It is published only after a successful write. A map loaded from the file stays
            // unpublished when the write fails, though a map already in memory keeps the changes.
            AudioCacheService.putCacheMap(filename, audioCache);
            broadcast.setAction("com.mivorio.dev137436.app218339.AudioCacheUpdater.broadcast.SAVED");
        } catch (final IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.mivorio.dev137436.app218339.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
