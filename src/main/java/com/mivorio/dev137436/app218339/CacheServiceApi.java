package com.mivorio.dev137436.app218339;

/**
 * What the audio cache service offers to its bound clients.
 */
public interface CacheServiceApi {

    boolean downloadDefault(String url);

    CacheItem getItem(String key);

    boolean isCached(String uri);

    String getFilePath(String uri);

    // Told whenever the status of a cache entry is set.
    interface StatusListener {
        void setStatus(String key, CacheItem.Status status);
    }
}
