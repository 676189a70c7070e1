/*
 * Reads playback settings from the default shared preferences, falling back to streaming when no
 * source has been stored.
 */
package com.mivorio.dev137436.app218339;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the default shared preferences.
 */
final class PodcastPreferences {

    static final String PLAYBACK_SOURCE = "playback_source";

    private PodcastPreferences() {
    }

    /**
     * The value is stored as an enum name. A name that is not a PlaybackSource constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaybackSource getPlaybackSource(final Context context) {
        final String source = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_SOURCE, PlaybackSource.STREAM.name());
        return PlaybackSource.valueOf(source);
    }
}
