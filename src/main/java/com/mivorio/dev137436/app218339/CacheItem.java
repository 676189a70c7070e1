package com.mivorio.dev137436.app218339;

/**
 * One entry of an audio cache map: the local file of a url and its download or playback status.
 */
public class CacheItem {

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public String filename; // file name inside AudioCacheMap.getDirectory()
    public boolean autoDelete;
    /**
     * A new item starts at NONE, not cached, with no file name.
     */
    public Status status = Status.NONE;
    public boolean cached; // the file has been downloaded
    public int progress; // playback position

    // A new item, so callers and maps never share or change a common one.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
