package com.mivorio.dev137436.app218339;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: a {@link CacheItem} per url. The saver writes it from a worker thread
 * while the main thread updates it, so access to the entries is synchronized; the listeners are
 * called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    public static final String DEFAULT_FILENAME = "audio_cache.dat";

    /**
     * This is written first to the file, and readFrom rejects any other value.
     */
    private static final int VERSION = 1;

    private final Map<String, CacheItem> items = new HashMap<>();

    DeleteListener deleteListener;
    CacheServiceApi.StatusListener statusListener;

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Adds the entries of other that are missing here, or that have no file here. Where both hold
    // a url with different files, the entry here wins and the other file is deleted.
    public void merge(final AudioCacheMap other) {
        final Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken. Two maps merging into each other therefore never hold both locks.
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        // Deletions are collected under the lock and done after it, so file I/O and the listener
        // run unlocked.
        final Map<String, String> pathsToDelete = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                final CacheItem item = items.get(entry.getKey());
                final CacheItem otherItem = entry.getValue();
                // An entry here with no file name is replaced by the other map's entry.
                if (item == null || isEmpty(item.filename)) {
                    items.put(entry.getKey(), otherItem);
                } else if (!isEmpty(otherItem.filename) && !otherItem.filename.equals(item.filename)) {
                    // The other file is resolved against this map's directory, which is the same
                    // for every instance.
                    pathsToDelete.put(entry.getKey(), new File(getDirectory(), otherItem.filename).getAbsolutePath());
                }
            }
        }
        for (Map.Entry<String, String> entry : pathsToDelete.entrySet()) {
            final File file = new File(entry.getValue());
            // A file that is already gone is skipped, so the listener hears only about deletions
            // that were attempted.
            if (file.exists()) {
                final boolean success = file.delete();
                final DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(entry.getKey(), entry.getValue(), success);
                }
            }
        }
    }

    public synchronized boolean isCached(final String url) {
        final CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    // Absolute path of the url's file, "" if it has none.
    public synchronized String getFilePath(final String url) {
        final CacheItem item = items.get(url);
        if (item == null || isEmpty(item.filename)) {
            return "";
        }
        return new File(getDirectory(), item.filename).getAbsolutePath();
    }

    public synchronized void setCached(final String url, final boolean cached) {
        obtain(url).cached = cached;
    }

    /**
     * The listener is called after the lock is released, with the status just set.
     */
    public void setStatus(final String url, final CacheItem.Status status) {
        synchronized (this) {
            obtain(url).status = status;
        }
        final CacheServiceApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.setStatus(url, status);
        }
    }

    public synchronized CacheItem.Status getStatus(final String url) {
        final CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    // The app's external files folder for cached audio; computed without a Context.
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app218339/files/audio_cache").getAbsolutePath();
    }

    // A file name unique per url that keeps the url's last path segment, e.g. "1a2b3c4d_song.mp3".
    public String createFileName(final String url) {
        final String segment = Uri.parse(url).getLastPathSegment();
        // A url with no path segment, such as a bare host, is named "audio". Characters other than
        // letters, digits, '.', '_' and '-' become '_'; e.g. "my song.mp3" becomes "my_song.mp3".
        final String name = isEmpty(segment) ? "audio" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash prefix keeps apart urls with the same last segment. A negative hash prints as
        // eight hex digits, since toHexString treats it as unsigned.
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    public synchronized void setFileName(final String url, final String fileName) {
        obtain(url).filename = fileName;
    }

    public synchronized void setProgress(final String url, final int progress) {
        obtain(url).progress = progress;
    }

    public synchronized CacheItem getItem(final String url) {
        final CacheItem item = items.get(url);
        // An unknown url gives CacheItem.empty() instead of null and is not added.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(final String url) {
        return items.containsKey(url);
    }

    // Writes the entries to a temporary file, then renames it to the file.
    public synchronized void writeTo(final File file) throws IOException {
        final File tempFile = new File(file.getPath() + ".tmp");
        // The target is replaced only after every entry is written, so a failed write leaves the
        // previous file in place.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)))) {
            out.writeInt(VERSION);
            // Layout: version, count, then for each entry the url, file name ("" for none),
            // autoDelete, cached, status name and progress. readFrom reads in the same order.
            // Strings over writeUTF's 65535-byte limit make the write throw.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename != null ? item.filename : "");
                out.writeBoolean(item.autoDelete);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        // A failed rename keeps the old file and leaves the temporary one behind.
        if (!tempFile.renameTo(file)) {
            throw new IOException("Unable to rename " + tempFile + " to " + file);
        }
    }

    // Reads a map written by writeTo; it has no listeners.
    public static AudioCacheMap readFrom(final File file) throws IOException {
        final AudioCacheMap audioCache = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            final int version = in.readInt();
            if (version != VERSION) {
                throw new IOException("Unknown audio cache version " + version + " in " + file);
            }
            // A count of zero or less reads no entries.
            for (int n = in.readInt(); n > 0; n--) {
                final String url = in.readUTF();
                final CacheItem item = new CacheItem();
                // A missing file name comes back as "", which isEmpty treats like null.
                item.filename = in.readUTF();
                item.autoDelete = in.readBoolean();
                item.cached = in.readBoolean();
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // not an IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                audioCache.items.put(url, item);
            }
        }
        return audioCache;
    }

    // the entry for url, added if missing; callers hold the lock
    private CacheItem obtain(final String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private static boolean isEmpty(final String s) {
        return s == null || s.isEmpty();
    }
}
