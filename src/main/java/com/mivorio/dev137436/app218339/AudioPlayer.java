/*
 * Drives one MediaPlayer through set-source, prepareAsync and play. The prepared flag gates pause,
 * resume and position queries until onPrepared has run, and clears again on release. Live players
 * report no seek support.
 */
package com.mivorio.dev137436.app218339;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps one MediaPlayer for one source. Playback starts as soon as the source is prepared; the
 * listener is told afterwards.
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener {

    enum PlaybackCapability {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final MediaPlayer.OnPreparedListener listener;
    private final boolean live;
    /**
     * False until onPrepared runs and again after release. While it is false, pause, resume and
     * position queries do nothing or return -1.
     */
    private boolean prepared;

    AudioPlayer(final AudioAttributes attributes, final boolean live, final MediaPlayer.OnPreparedListener listener,
            final MediaPlayer.OnCompletionListener completionListener, final MediaPlayer.OnErrorListener errorListener) {
        this.live = live;
        this.listener = listener;
        mediaPlayer.setAudioAttributes(attributes);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    void prepare(final String path) throws IOException {
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepareAsync();
    }

    /**
     * The descriptor is closed once setDataSource returns or throws. Preparation only starts if
     * the source was set.
     */
    void prepare(final AssetFileDescriptor afd) throws IOException {
        try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        // Playback starts before the outside listener runs, so that listener already sees a
        // playing player.
        mp.start();
        listener.onPrepared(mp);
    }

    // A live stream can neither seek nor resume where it paused.
    boolean supports(final PlaybackCapability capability) {
        // The capability argument is not checked, since SEEK_TO is the only one.
        return prepared && !live;
    }

    void seekTo(final int millis) {
        mediaPlayer.seekTo(millis);
    }

    void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    void resume() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    /**
     * Returns -1 before preparation and after release.
     */
    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
