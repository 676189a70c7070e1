package com.mivorio.dev137436.app218339;

/**
 * Where a playlist's audio is played from.
 */
public enum PlaybackSource {
    /**
     * The only source, and the one PodcastPreferences returns when none is stored.
     */
    STREAM
}
