/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts. Each broadcast copies the request's extras and adds its own.
 * onStartCommand runs on the main thread, so cancel intents are handled there at once: it sets the
 * shared volatile cancelled flag and the flag of the current ProgressListener. onHandleIntent
 * records the running URI and timestamp for that matching and calls downloadFile, which holds a
 * wifi lock while DownloadHelper opens the connection and streams to disk. Once downloadFile
 * returns, onHandleIntent reports cancelled, downloaded or nothing further.
 */
package com.mivorio.dev137436.app218339;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads a file on a separate handler thread
 * and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app218339.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app218339.extra.FROM_URI";
    /**
     * Read from incoming intents with a default of 0, which the cancel check treats as "no
     * timestamp".
     */
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app218339.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app218339.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app218339.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app218339.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app218339.extra.OVERWRITE";

    /**
     * Every broadcast below is sent only through the local broadcast manager, under the default
     * category, with EXTRA_FROM_URI set.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app218339.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app218339.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app218339.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app218339.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app218339.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app218339.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app218339.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app218339.extra.ERROR_MESSAGE";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The request being handled now, so a cancel can be checked against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download; volatile so the main thread flags the listener that is currently
     * streaming.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean timestampMatch = true;
                // Example: a cancel stamped 100 while the running request is stamped 200 is older
                // and does not match; if either stamp is 0 the check is skipped.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    // the cancellation was called for an older request
                    timestampMatch = false;
                }
                // && binds tighter than ||, so a cancel with no URI stops whatever is running.
                // Otherwise the URI must be non-empty, equal the running one and pass the
                // timestamp check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatch) {
                    // Hard cancel the download also.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the running URI but copies extras from the cancel intent.
                    sendCancelledBroadcast(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Cancel intents still go to the superclass, so they are queued and later reach
        // onHandleIntent, which ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Cancel intents were already acted on in onStartCommand and only reach here through the
        // queue.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // The error broadcast may carry a null URI here.
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over a returned file. A file skipped because it already exists is also
        // reported as downloaded.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
        } else if (result != null) {
            sendDownloadedBroadcast(fromUri, result.getAbsolutePath(), intent);
        }
    }

    private void sendCancelledBroadcast(final String fromUri, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied first, so the URI put afterwards replaces any EXTRA_FROM_URI the
        // original carried.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(final String fromUri, final String errorMessage, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(final String fromUri, final String toPath, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * toUri is a file path or a directory. Returns the saved file, or the existing one when
     * overwrite is false. Returns null on failure, and sends the error broadcast itself for
     * IOExceptions.
     */
    private File downloadFile(
            final String fromUri, final String toUri,
            final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite,
            final Intent originalIntent) {
        if (fromUri == null || toUri == null) {
            return null;
        }
        File result = new File(toUri);
        if (result.isDirectory()) {
            final String localFileName = URLUtil.guessFileName(fromUri, null, null);
            if (localFileName == null) {
                // Not an IOException, so it is not caught below and leaves onHandleIntent without
                // any broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            result = new File(result, localFileName);
        }
        // Returns before any downloading broadcast or network work.
        if (!overwrite && result.exists()) {
            return result; // should skip this item.
        }
        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full wifi lock keeps the radio active while the transfer runs.
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        boolean success = false;

        try {
            try {
                if (wifiLock != null) {
                    // Without reference counting, one release frees the lock however often it was
                    // acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (final UnsupportedOperationException e) {
                        // Not fatal; the download continues without the wifi lock.
                        e.printStackTrace();
                    }
                }

                final String toPath = result.getAbsolutePath();
                sendDownloadingBroadcast(fromUri, toPath, originalIntent);
                // A fresh listener is created for every request; a cancel that arrived before it
                // was stored is carried over so the transfer stops.
                progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                if (cancelled) {
                    progressListener.cancelled = true;
                }
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                final HttpURLConnection conn = DownloadHelper.openConnection(
                        fromUri, acceptHeader, null, 30000, 60000
                );
                if (conn != null) {
                    // Thrown as FileNotFoundException, an IOException, so it ends in the error
                    // broadcast below after the connection is closed.
                    if (unacceptableMimeTypes != null && DownloadHelper.matchesContentType(conn, unacceptableMimeTypes)) {
                        conn.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    DownloadHelper.saveToFile(conn, result, progressListener);
                }
                success = true;
            } finally {
                // Runs on success and on failure; isHeld guards the case where acquire threw.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } catch (final IOException e) {
            // The IOException's message becomes the broadcast's error text, and the null result
            // means no downloaded broadcast follows.
            e.printStackTrace();

            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);

            result = null;
        }

        return success ? result : null;
    }

    private void sendDownloadingBroadcast(final String fromUri, final String toPath, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DownloadHelper callback for one request. It keeps the total reported by setTotalBytes and a
     * cancel flag set from the main thread.
     */
    private final class ProgressListener implements DownloadHelper.ProgressCallback {
        private long totalBytes;
        volatile boolean cancelled;

        private String fromUri;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Example: a 100 MiB total gives a 5 MiB step, while a 10 MiB total gives 0.5 MiB, so the
         * 2 MiB minimum applies.
         */
        @Override
        public final int getProgressStep() {
            // return the maximum of the estimated one 20th of the total byte count and
            // a reasonable minimum of 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * No progress broadcast is sent once cancelled; the returned flag is handed back to
         * DownloadHelper on every call.
         */
        @Override
        public final boolean onProgress(final long bytesSoFar) {
            if (!cancelled) {
                sendProgressBroadcast(fromUri, bytesSoFar, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * totalBytes is whatever setTotalBytes last stored, or 0 if it was never called.
     */
    private void sendProgressBroadcast(final String fromUri, final long bytesSoFar, final long totalBytes, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytesSoFar);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
