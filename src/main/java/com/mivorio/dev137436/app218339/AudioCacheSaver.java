package com.mivorio.dev137436.app218339;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the cache map stored for a file name (see
 * {@link AudioCacheService#getCacheMap}) to that file in the app's files and reports the result
 * through a local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        // Called for every start, before super queues the intent for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FILENAME");
        // Null when no map is stored under that name. That case is reported as ERROR and the file
        // is left untouched.
        final AudioCacheMap audioCache = AudioCacheService.getCacheMap(filename);
        String action = "com.mivorio.dev137436.app218339.AudioCacheSaver.broadcast.ERROR";
        if (audioCache != null) {
            try {
                audioCache.writeTo(getFileStreamPath(filename));
                action = "com.mivorio.dev137436.app218339.AudioCacheSaver.broadcast.SAVED";
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app218339.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The notification is removed along with the foreground state after each intent.
        stopForeground(true);
    }

    // Low-priority notification of the cache services on the "audio_cache" channel, which
    // AudioCacheService creates.
    static Notification createNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setShowWhen(false)
                .build();
    }
}
