package com.mivorio.dev137436.app218339;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Local service that can be bound by caller and called/set from there
public class AudioCacheService extends Service implements CacheServiceApi {

    ////////////////////
    // Attributes
    ////////////////////

    private static Map<String, AudioCacheMap> cacheMaps; // cache maps by filename, shared by all instances

    String currentFilename = "";

    LocalBroadcastManager localBroadcastManager;

    private String loaderFilename; // filename of current loader (empty if none)
    private AudioCacheLoaderReceiver loaderReceiver;
    private String pendingLoadFilename = ""; // filename of pending load
    private String saverFilename; // filename of current saver (empty if none)
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder; // notification to use with notification manager
    private NotificationManager notificationManager; // manager to use for notifications
    private Set<String> pendingUrls; // pending downloads
    private FileDownloaderReceiver downloaderReceiver;
    private int activeDownloads;
    private long lastActivityTime; // last activity
    private long lastSaveTime; // last time saved
    private long saveStartTime; // start of the running save; changes after it are saved again
    private CacheServiceApi.StatusListener externalListener; // callback when status may have changed

    ////////////////////
    // Runtime
    ////////////////////

    // delete listener to report the result of deleting a cached file
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    AudioCacheMap audioCache = new AudioCacheMap(deleteListener);
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void setStatus(String key, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.setStatus(key, status);
            }
        }
    };

    // Stores the cache map for a filename in the static map, or removes it if null
    public static void putCacheMap(String filename, AudioCacheMap audioCacheMap) {
        // sanity check
        if (filename == null || filename.isEmpty()) {
            return;
        }

        // create cache maps if not already
        if (cacheMaps == null) {
            // The map is static and shared by all service instances, the saver and other code; it
            // is created lazily on the first put.
            cacheMaps = new ConcurrentHashMap<>();
        }
        // ConcurrentHashMap never creates a null map, so this second check never returns.
        if (cacheMaps == null) {
            return;
        }

        // Passing null removes the entry for that name, so this one method both adds and removes
        // cache maps.
        if (audioCacheMap != null) {
            cacheMaps.put(filename, audioCacheMap);
        }
        else {
            // set null? remove!
            cacheMaps.remove(filename);
        }
    }

    ////////////////
    // Helpers
    ////////////////

    // save cache if changed
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, audioCache);
        }
    }

    // remember in preferences that the cache file was not found
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.isEmpty()) {
            return;
        }
        // The flag is stored under the key "notfound_" plus the filename; nothing in this class
        // reads it back.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    // Start cache saver if filename and cache map given, and not already running
    private void startSaver(String filename, AudioCacheMap audioCache) {
        if (filename == null || filename.isEmpty() || audioCache == null) {
            return;
        }
        // A saver already running for this filename is not restarted; saverFilename is cleared
        // again only by the saver's SAVED, CANCELLED or ERROR broadcast, or in onDestroy.
        if (!filename.equals(saverFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver is handed the map through the static cacheMaps and only receives the
            // filename in its intent, so the map has to be stored before the service starts.
            putCacheMap(filename, audioCache);
            intent.putExtra("com.mivorio.dev137436.app218339.extra.FILENAME", filename);
            saverFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Gets the stored cache map for filename, or null if there is none
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && !filename.isEmpty() && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    // has cache changed since last save?
    private boolean hasChanged() {
        // Both values are System.currentTimeMillis stamps: status changes and loads move
        // lastActivityTime forward, and only a SAVED broadcast moves lastSaveTime forward, to the
        // time that save started, so changes made while it ran still count. Before
        // the first save lastSaveTime is 0, so any activity counts as a change.
        return lastActivityTime > lastSaveTime;
    }

    // Merges contents from cache map stored with given filename into current cache map (if any) and then
    // sets given as new current one and deletes given (if present)
    private boolean mergeAndDelete(String filenameToMerge) {
        // Returns false for a null or empty name, for the current file itself, or when no map is
        // stored under that name; in these cases nothing is deleted or marked as not found.
        if (filenameToMerge == null || filenameToMerge.isEmpty() || filenameToMerge.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap otherAudioCache = getCacheMap(filenameToMerge);
        if (otherAudioCache == null) {
            return false;
        }

        // merge into current if current present and different from given cache
        if (otherAudioCache != null) {
            // set proper callbacks
            otherAudioCache.deleteListener = deleteListener;
            otherAudioCache.statusListener = statusListener;

            // When the other map is already the current one, it is not merged into itself, which
            // would double or loop its entries.
            if (otherAudioCache != audioCache && audioCache != null) {
                otherAudioCache.merge(audioCache);
            }

            // The merged map takes over as the current map, but currentFilename stays the same, so
            // the map is stored again under the current name.
            audioCache = otherAudioCache; // other one becomes current now

            putCacheMap(currentFilename, audioCache);
        }

        // delete given filename
        File fileToDelete = getFileStreamPath(filenameToMerge);
        String filenameToDelete = fileToDelete.getAbsolutePath();
        if (fileToDelete.exists()) {
            // delete old one in background, result is not needed
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                }
            });
            deleteTask.execute(filenameToDelete);
        }

        // mark deleted one as not found
        markNotFound(this, filenameToMerge);
        // Removing the merged name from cacheMaps means a later getCacheMap for that name returns
        // null, and setCurrentFile then builds and loads a new map for it.
        putCacheMap(filenameToMerge, null);

        return true;
    }

    // get/create audio download notification builder
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false); // no need for times
        }
        return notificationBuilder;
    }

    private static String fileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }
        // Uses the part after the last '/', or after the last '\' if there is no '/'; for example
        // "dir/a.mp3" gives "a.mp3". A path with no separator is returned unchanged, and null
        // gives "".
        int pos = filePath.lastIndexOf('/');
        if (pos < 0) {
            pos = filePath.lastIndexOf('\\');
        }
        if (pos >= 0) {
            filePath = filePath.substring(pos + 1);
        }
        return filePath;
    }

    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    // remove url from pending downloads
    private void removePending(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                // The set is dropped when it becomes empty, so isPending sees null and returns
                // false until addPending creates a new set.
                pendingUrls = null; // switch off until new items come in
            }
        }
    }

    // decrease active downloads count; when none are left save and switch off notification
    private void decreaseActiveDownloads() {
        // If the count is already zero it would go below zero, so it is clamped back to 0; the
        // foreground notification is removed once the count reaches zero.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // The save runs before stopForeground, so the cache is saved as the last download
            // finishes.
            saveIfChanged();

            // switch off notification
            stopForeground(true);
        }
    }

    ////////////////
    // Broadcast
    ////////////////

    // Broadcast download status change
    private void broadcastStatusChange(final String key, CacheItem.Status status) {
        sendBroadcastStatusChange(key, status);
    }

    // Broadcast error regarding given key
    final void broadcastErrorFor(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218339.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast file downloading event
    private void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218339.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast file downloaded event
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218339.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast file deleted event
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218339.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast loaded event
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218339.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast saved event
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218339.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast cancelled event
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218339.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast status change
    private void sendBroadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218339.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app218339.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast error without details
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218339.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    ////////////////
    // Lifecycle
    ////////////////

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the "audio_cache" id here must match
        // the id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // create notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already created a map, so a new one is made only if the map is
        // missing or is the shared EMPTY instance.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(deleteListener);
        }
        // Status changes reach broadcasts, external listeners and the lastActivityTime change
        // marker only through this listener.
        audioCache.statusListener = statusListener;

        // create receivers and register them
        // create downloader receiver and register it
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218339.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app218339.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app218339.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app218339.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app218339.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // create saver receiver and register it
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218339.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app218339.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app218339.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No saver or loader is running when the service starts, so the filenames are set
                // to "" rather than null; the guards in startSaver and loadFile compare against
                // them.
                saverFilename = "";
            }
        }
        // create loader receiver and register it
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218339.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app218339.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev137436.app218339.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app218339.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }
        // create updater receiver and register it
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218339.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app218339.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app218339.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // un-register receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Receivers are removed first, so the SAVED broadcast from this last save never reaches
        // this instance and lastSaveTime is not updated.
        saveIfChanged();

        // Callbacks are cleared because the map can stay in the static cacheMaps after this
        // service is destroyed and must not call into it.
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both the intent and its action are read without null checks; START_NOT_STICKY means the
        // system never restarts the service with a null intent, but an intent with no action would
        // throw here.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app218339.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev137436.app218339.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FILENAME");
            // If no filename is given, the current file is used; if both are empty, saveFile and
            // loadFile do nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only when there has been activity since
            // the last save; without it the save always happens.
            if (!intent.getBooleanExtra("com.mivorio.dev137436.app218339.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.mivorio.dev137436.app218339.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev137436.app218339.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev137436.app218339.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app218339.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app218339.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app218339.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev137436.app218339.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FROM_URI");
            delete(url);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /////////////////////////
    /// Interface
    /////////////////////////

    // Sets current file name and loads entries if not already
    // Merges current and loaded entries if merge == true
    final void setCurrentFile(String filename, boolean merge) {
        // If no map is stored for the name, the current map (a new empty one unless merging) is
        // stored under it and a load is started; the loaded entries are merged in later by the
        // loader receiver.
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        if (audioCacheMap == null) {
            // new one
            if (!merge || audioCache == null) {
                audioCache = new AudioCacheMap(deleteListener);
            }
            audioCache.statusListener = statusListener;
            putCacheMap(filename, audioCache);
            loadFile(filename);
        }
        else {
            // reset callbacks
            audioCacheMap.deleteListener = deleteListener;
            audioCacheMap.statusListener = statusListener;

            // existing one
            if (merge && audioCache != null && audioCacheMap != audioCache) {
                audioCacheMap.merge(audioCache);
            }
            audioCache = audioCacheMap;
        }
        // currentFilename changes only after the map has been swapped; receivers compare incoming
        // filenames against it to decide whether an event is for this cache.
        this.currentFilename = filename;
    }

    // saves current cache into given file
    final void saveFile(String filename) {
        startSaver(filename, audioCache);
    }

    // triggers loading file into cache
    final void loadFile(String filename) {
        // Ignores null or empty names, and a second request for the file the loader is already
        // reading, so one name never runs two loaders at once.
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (!filename.equals(loaderFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app218339.extra.FILENAME", filename);
            loaderFilename = filename;
            startService(intent);

            // remove pending load as about to load something new
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    // remove reference to url from cache and start deleting file in background
    public final boolean delete(final String url) {
        if (audioCache == null || url == null || url.isEmpty()) {
            return false;
        }
        if (audioCache.isCached(url)) {
            // gets local path
            final String path = audioCache.getFilePath(url);
            if (path == null || path.length() == 0) {
                // A cached entry with no local path counts as deleted, yet its cached flag is left
                // unchanged.
                return true; // no local file
            }

            // delete if exists
            File file = new File(path);
            if (file.exists()) {
                // The callback updates the map that holds the entry now, even if the service is
                // destroyed and its audioCache field cleared before the deletion ends.
                final AudioCacheMap cache = audioCache;
                // delete old one in background
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        // remove from cache
                        if (success) {
                            cache.setCached(url, false);
                            // and send removed status
                            cache.setStatus(url, CacheItem.Status.READY);
                            broadcastDeleted(url, path);
                        }
                        else {
                            broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
            }
            else {
                // remove from cache since it does not exist and send removed status
                audioCache.setCached(url, false);
                audioCache.setStatus(url, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    // Starts downloading given url unless already pending
    // reports it as already in cache if cached with local file and overwrite == false
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A url that is already pending returns true without a second download and without raising
        // activeDownloads.
        if (isPending(url)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Every call that gets past the pending check is counted here, before audioCache, url and
        // network are checked; a started download is decreased again by its finish, cancel or
        // error broadcast, and a call that returns early decreases it before returning.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
        if (audioCache == null) {
            decreaseActiveDownloads();
            return false;
        }

        if (url == null || url.isEmpty()) {
            decreaseActiveDownloads();
            return false;
        }

        // ignore if we have a cache entry already, unless overwrite was indicated
        if (!overwrite) {
            if (audioCache.isCached(url)) {
                // check if local file exists, too
                String path = audioCache.getFilePath(url);
                // getFilePath can return an empty path for a cached entry; new File("") does not
                // exist, so such an entry falls through and is downloaded again.
                File file = new File(path);
                if (file.exists()) {
                    // send ready status and broadcast it
                    audioCache.setStatus(url, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev137436.app218339.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev137436.app218339.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev137436.app218339.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    decreaseActiveDownloads();
                    return true;
                }
            }
        }
        if (!NetworkChecker.isAvailable()) {
            decreaseActiveDownloads();
            return false;
        }

        audioCache.setStatus(url, CacheItem.Status.QUEUED);

        // start service to download to local disk
        // create folder if not present so we can store the file
        File file = new File(audioCache.getDirectory());
        file.mkdirs();
        String localFile = audioCache.createFileName(url);
        audioCache.setFileName(url, localFile);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.TO_PATH", audioCache.getFilePath(url)); // where to store it
        intent.putExtra("com.mivorio.dev137436.app218339.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev137436.app218339.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.mivorio.dev137436.app218339.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev137436.app218339.extra.AUTOPLAY_INTENT", autoplayIntent); // play intent
        }
        // Overwrite is always sent as false, even when the overwrite argument is true; that
        // argument only skips the already-in-cache check above.
        intent.putExtra("com.mivorio.dev137436.app218339.extra.OVERWRITE", false);
        ArrayList<String> unwanted = new ArrayList<>();
        unwanted.add("text/html"); // do not download html
        intent.putStringArrayListExtra("com.mivorio.dev137436.app218339.extra.UNACCEPTABLE_MIME_TYPES", unwanted); // do not download wrong type
        startService(intent);
        // The url is added to pendingUrls only after the downloader has been started; the
        // DOWNLOADING broadcast adds it again, which does nothing because pendingUrls is a set.
        addPending(url);
        return true;
    }

    // sets progress for given key
    public final void setProgress(String key, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(key, progress);
        }
    }

    // sets status for given key
    public final void setStatus(String key, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setStatus(key, status);
        }
    }

    // returns whether download is already pending
    final boolean isPending(String url) {
        if (pendingUrls != null && url != null) {
            return pendingUrls.contains(url);
        }
        return false;
    }

    // Starts downloading given url without overwrite or autoplay
    @Override
    public final boolean downloadDefault(String url) {
        return download(url, false, false, null);
    }

    @Override
    public final CacheItem getItem(String key) {
        if (audioCache != null) {
            return audioCache.getItem(key);
        }
        return CacheItem.empty();
    }

    // Returns whether entry exists for given uri
    public final boolean hasEntry(String uri) {
        if (audioCache != null) {
            return audioCache.hasEntry(uri);
        }
        return false;
    }

    // Returns whether uri is cached
    @Override
    public final boolean isCached(String uri) {
        if (audioCache != null) {
            return audioCache.isCached(uri);
        }
        return false;
    }

    // Gets local file name for uri. Empty if no cache.
    @Override
    public final String getFilePath(String uri) {
        if (audioCache != null) {
            return audioCache.getFilePath(uri);
        }
        return "";
    }

    // sets whether the file of given key is in the cache
    public final void setCached(String key, boolean cached) {
        if (audioCache != null) {
            audioCache.setCached(key, cached);
        }
    }


    ///////////////////////////
    /// Broadcast receiver class
    ///////////////////////////

    // BroadcastReceiver to receive file downloader events so we can react in service with cache
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // flag indicates if download is targeted for current audio cache
            String filenameDownloaded = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the cache file that is current now;
            // downloads for other cache files are handled below only if the url also has an entry
            // in this map.
            boolean targetedForCurrentCache = (filenameDownloaded != null && filenameDownloaded.equals(currentFilename));

            // download started
            if ("com.mivorio.dev137436.app218339.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FROM_URI");
                if (url != null && !url.isEmpty()) {
                    // only handle this if for current or contained in global map
                    if (targetedForCurrentCache || audioCache.hasEntry(url)) {
                        String localPath = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.TO_PATH");
                        // update cache entry status
                        audioCache.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // add to list of pending downloads
                        addPending(url);
                        // and broadcast it
                        broadcastDownloading(url, localPath);
                    }
                }
            }
            // download ended successfully
            else if ("com.mivorio.dev137436.app218339.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FROM_URI");
                if (url != null && !url.isEmpty()) {
                    // only handle this if for current or contained in global map
                    if (targetedForCurrentCache || audioCache.hasEntry(url)) {
                        String path = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.TO_PATH");
                        // update cache so present
                        audioCache.setCached(url, true);
                        audioCache.setStatus(url, CacheItem.Status.DOWNLOADED);

                        // check for auto-play; for another cache file the updater started below
                        // triggers it and broadcasts the download once that file is saved
                        boolean playRequested = intent.getBooleanExtra("com.mivorio.dev137436.app218339.extra.AUTOPLAY", false);
                        if (playRequested && targetedForCurrentCache) {
                            // trigger pending play intent (passed from caller)
                            PendingIntent pendingPlayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app218339.extra.AUTOPLAY_INTENT");
                            if (pendingPlayIntent != null) {
                                try {
                                    // send intent to trigger play
                                    pendingPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }
                        // remove from pending if initially added from external, i.e. if we returned true in download(...)
                        boolean pending = targetedForCurrentCache || isPending(url);
                        removePending(url);

                        // broadcast it
                        if (targetedForCurrentCache) {
                            broadcastDownloaded(url, path);
                        }

                        // handle notification stuff
                        if (pending) {
                            decreaseActiveDownloads();
                        }
                    }
                    // If downloaded file is (also) targeted for a different audio cache start a cache updater so that that cache knows about the new file
                    if (!targetedForCurrentCache) {
                        // basic data, needed to proceed
                        String localPath = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.TO_PATH");
                        if (filenameDownloaded == null || filenameDownloaded.isEmpty() || url == null || url.isEmpty() || localPath == null || localPath.isEmpty()) {
                            return;
                        }

                        Intent startIntent = new Intent("com.mivorio.dev137436.app218339.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // just copy whatever we have from the broadcast
                        if (intent != null) {
                            // Copying the extras keeps AUTOPLAY and AUTOPLAY_INTENT, which the
                            // updater receiver reads back after the updater's SAVED broadcast.
                            startIntent.putExtras(intent.getExtras());
                        }
                        // to service
                        startIntent.putExtra("com.mivorio.dev137436.app218339.extra.AUDIO_CACHE_FILENAME", filenameDownloaded);
                        startIntent.putExtra("com.mivorio.dev137436.app218339.extra.KEY", url);
                        startIntent.putExtra("com.mivorio.dev137436.app218339.extra.PATH", localPath);

                        // Started as a foreground service, so it may be started while the app is
                        // in the background on Android O and later.
                        ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                    }
                }
            }
            // download progress: not broadcasted, only through notification
            else if ("com.mivorio.dev137436.app218339.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FROM_URI");
                if (url != null && !url.isEmpty()) {
                    // only handle this if for current or contained in global map
                    if (targetedForCurrentCache || audioCache.hasEntry(url)) {
                        // get progress and max from intent as well as path
                        long progressCurrent = intent.getLongExtra("com.mivorio.dev137436.app218339.extra.PROGRESS_BYTES", 0);
                        long progressMax = intent.getLongExtra("com.mivorio.dev137436.app218339.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.TO_PATH");
                        String fileName = "";
                        if (path != null) {
                            fileName = fileNameOf(path);
                        }

                        // update notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)progressMax, (int)progressCurrent, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // download cancelled
            else if ("com.mivorio.dev137436.app218339.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FROM_URI");
                if (url != null && !url.isEmpty()) {
                    // only handle this if for current or contained in global map
                    if (targetedForCurrentCache || audioCache.hasEntry(url)) {
                        // update cache status
                        audioCache.setStatus(url, CacheItem.Status.CANCELLED);

                        // remove from pending if initially added from external, i.e. if we returned true in download(...)
                        boolean pending = targetedForCurrentCache || isPending(url);
                        if (pending) {
                            removePending(url);

                            // handle notification stuff
                            decreaseActiveDownloads();
                        }
                    }
                }
            }
            // error
            else if ("com.mivorio.dev137436.app218339.FileDownloader.broadcast.ERROR".equals(action)) {
                // get source url
                String url = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FROM_URI");
                if (url != null && !url.isEmpty()) {
                    // only handle this if for current or contained in global map
                    if (targetedForCurrentCache || audioCache.hasEntry(url)) {
                        // update cache
                        audioCache.setStatus(url, CacheItem.Status.ERROR);

                        String messageText = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.ERROR_MESSAGE");
                        if (messageText == null || messageText.length() == 0) {
                            // error having no description
                            broadcastError();
                        }
                        else {
                            // error with description
                            broadcastErrorFor(url, messageText);
                        }

                        // remove from pending if initially added from external, i.e. if we returned true in download(...)
                        boolean pending = targetedForCurrentCache || isPending(url);
                        if (pending) {
                            removePending(url);

                            // handle notification stuff
                            decreaseActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    // BroadcastReceiver to receive cache loader events so we can react in service with cache
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218339.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    // no filename given
                    return;
                }

                // check whether to merge and/or delete
                boolean doMerge = intent.getBooleanExtra("com.mivorio.dev137436.app218339.extra.MERGE_AND_DELETE", false);
                if (doMerge) {
                    // check if merges successfully
                    if (mergeAndDelete(filename)) {
                        // mark diff
                        lastActivityTime = System.currentTimeMillis();
                        // broadcast load event
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFilename)) {
                    // update cache from loaded values
                    setCurrentFile(filename, true);

                    // remove pending load as no more needed
                    if (filename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }

                    // mark diff
                    lastActivityTime = System.currentTimeMillis();
                    // broadcast load event
                    broadcastLoaded(filename);

                    // we are done here: reset filename
                    loaderFilename = "";
                }
            }
            else if ("com.mivorio.dev137436.app218339.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FILENAME");
                // Cancel and error events for a name other than the one being loaded are ignored,
                // so a late event does not reset the current loader.
                if (filename != null && filename.equals(loaderFilename)) {
                    // broadcast event according to caller
                    broadcastCancelled(filename);

                    // reset filename
                    loaderFilename = "";
                }
            }
            else if ("com.mivorio.dev137436.app218339.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FILENAME");
                // check whether to merge and/or delete
                boolean doMerge = intent.getBooleanExtra("com.mivorio.dev137436.app218339.extra.MERGE_AND_DELETE", false);
                // For a merge file that is missing, it is only recorded as not found, and no error
                // is broadcast.
                if (doMerge) {
                    // mark not found here since it was not found
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        // broadcast error
                        broadcastError();

                        // reset filename
                        loaderFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app218339.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FILENAME");
                // check whether to merge and/or delete
                boolean doMerge = intent.getBooleanExtra("com.mivorio.dev137436.app218339.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge file are ignored.
                if (!doMerge) {
                    // cancel if valid
                    if (filename != null && filename.equals(loaderFilename)) {
                        // broadcast error
                        broadcastError();

                        // reset filename
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    // BroadcastReceiver to receive cache saver events so we can react in service with cache
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218339.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filenameBroadcasted = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FILENAME");
                // notify about changed filenameBroadcasted only if it is the current
                if (filenameBroadcasted != null && filenameBroadcasted.equals(saverFilename)) {
                    // mark up-to-date and broadcast event
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filenameBroadcasted);

                    // reset filenameBroadcasted
                    saverFilename = "";

                    // if there is a pending load switch to it now
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app218339.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filenameBroadcasted = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FILENAME");
                if (filenameBroadcasted != null && filenameBroadcasted.equals(saverFilename)) {
                    // broadcast event appropriately
                    broadcastCancelled(filenameBroadcasted);

                    // reset filenameBroadcasted
                    saverFilename = "";

                    // if there is a pending load switch to it now
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app218339.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filenameBroadcasted = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.FILENAME");
                if (filenameBroadcasted != null && filenameBroadcasted.equals(saverFilename)) {
                    // broadcast error
                    broadcastError();

                    // reset filenameBroadcasted
                    saverFilename = "";

                    // if there is a pending load switch to it now
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    // BroadcastReceiver to receive cache updater events so we can react in service with cache
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218339.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.KEY");
                if (key == null || key.isEmpty()) {
                    return;
                }
                String path = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app218339.extra.AUTOPLAY", false);
                if (autoplay) {
                    // trigger pending play intent (passed from caller)
                    PendingIntent pendingPlayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app218339.extra.AUTOPLAY_INTENT");
                    if (pendingPlayIntent != null) {
                        try {
                            // send intent to trigger play
                            pendingPlayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ex) {
                            // ignore
                        }
                    }
                }

                // handle notification if required
                if (isPending(key)) {
                    // remove from pending
                    removePending(key);

                    // broadcast it
                    broadcastDownloaded(key, path);

                    // and update notification stuff
                    decreaseActiveDownloads();
                }
                else {
                    // just broadcast it
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.mivorio.dev137436.app218339.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.KEY");
                if (key == null || key.isEmpty()) {
                    return;
                }

                // remove from pending to report overall cancel if initially added from external, i.e. if we returned true in download(...)
                boolean pending = isPending(key);
                if (pending) {
                    removePending(key);

                    // and update notification stuff
                    decreaseActiveDownloads();
                }
            }
            else if ("com.mivorio.dev137436.app218339.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app218339.extra.KEY");
                if (key == null || key.isEmpty()) {
                    return;
                }

                // remove from pending to overall report error if initially added from external, i.e. if we returned true in download(...)
                boolean pending = isPending(key);
                if (pending) {
                    removePending(key);

                    // and update notification stuff
                    decreaseActiveDownloads();
                }
            }
        }
    }
}
