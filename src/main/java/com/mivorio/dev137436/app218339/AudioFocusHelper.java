/*
 * Wraps AudioManager focus calls for the service in two forms: one takes an AudioFocusRequest, the
 * other a stream type with this helper as the listener. Each returns true only when the system
 * answers AUDIOFOCUS_REQUEST_GRANTED, and every focus change is passed on to the service's
 * onFocusChange.
 */
package com.mivorio.dev137436.app218339;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for {@link AudioService} and hands focus changes back to it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(final AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(final AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Registers this helper as the listener, so focus taken this way is given back with the
     * no-argument releaseFocus.
     */
    boolean requestFocus(final int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean releaseFocus(final AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean releaseFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        service.onFocusChange(focusChange);
    }
}
