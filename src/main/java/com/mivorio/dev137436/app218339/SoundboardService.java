/*
 * Plays short sounds through the AudioService base as media audio, with its own set of action
 * strings. onStartCommand maps each incoming action to the matching base operation. play restarts
 * a sound that is already playing from zero and then delegates to the base class. Audio focus goes
 * through focusListener, with focusState recording success. API 26 and later use one cached
 * AudioFocusRequest for both requesting and releasing focus, while older releases use the
 * stream-type calls. Most playback hooks are left empty.
 */
package com.mivorio.dev137436.app218339;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    /**
     * Returns an AudioAttributes usage constant, despite the method name.
     */
    @Override
    final int getCategory()
    {
        return AudioAttributes.USAGE_MEDIA;
    }

    /**
     * Returns an AudioAttributes content-type constant.
     */
    @Override
    final int getSource()
    {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    /**
     * Asks for focus only when it is not already held. focusState changes only if the listener
     * reports success, so a refused request leaves the state as is and a later call tries again.
     */
    @Override
    final void requestFocus()
    {
        // The AudioFocusRequest path is used only from API 26 up, where that class exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(buildFocusRequest()))
            {
                focusState = FocusState.Focused;
            }
        }
        else if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC))
        {
            focusState = FocusState.Focused;
        }
    }

    @Override
    final void play(Intent intent)
    {
        // A repeated play of a sound that is still playing rewinds it to the start when the player
        // can seek. Otherwise super.play alone decides what happens.
        if (playbackState == State.Playing)
        {
            if (player != null && player.supports(AudioPlayer.PlaybackCapability.SEEK_TO))
            {
                player.seekTo(0);
            }
        }

        super.play(intent);
    }

    @Override
    protected final void onUrlChanged(String url)
    {
    }

    @Override
    protected final void onTrackInfo(String artist, long albumId)
    {
    }

    /**
     * The action strings here match the ones tested in onStartCommand.
     */
    @Override
    public final String getPlayAction()
    {
        return "com.mivorio.dev137436.app218339.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev137436.app218339.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev137436.app218339.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.mivorio.dev137436.app218339.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.mivorio.dev137436.app218339.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is ignored, and the service still returns its start mode.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218339.soundboard.action.PLAY".equals(action))
            {
                play(intent);
            }
            else if ("com.mivorio.dev137436.app218339.soundboard.action.PAUSE".equals(action))
            {
                pause(true);
            }
            else if ("com.mivorio.dev137436.app218339.soundboard.action.SKIP".equals(action))
            {
                skip();
            }
            else if ("com.mivorio.dev137436.app218339.soundboard.action.STOP".equals(action))
            {
                stop();
            }
            else if ("com.mivorio.dev137436.app218339.soundboard.action.REWIND".equals(action))
            {
                rewind();
            }
            else if ("com.mivorio.dev137436.app218339.soundboard.action.URL".equals(action))
            {
                handleUrl(intent);
            }
            else if ("com.mivorio.dev137436.app218339.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev137436.app218339.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }

        // If the process is killed, the system does not recreate the service until another start
        // command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Built lazily once and cached, so requestFocus and abandonFocus hand the same request object
     * to the listener.
     */
    @Override
    final AudioFocusRequest buildFocusRequest()
    {
        if (focusRequest == null)
        {
            // Transient focus that allows ducking, with delayed gain accepted. Because
            // setWillPauseWhenDucked is true, the system notifies the listener instead of lowering
            // the volume itself.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return focusRequest;
    }

    /**
     * Releases only focus this service holds, and moves to NoFocusNoDuck only when the listener
     * reports success.
     */
    @Override
    final void abandonFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (focusState == FocusState.Focused && focusListener != null && focusListener.releaseFocus(buildFocusRequest()))
            {
                focusState = FocusState.NoFocusNoDuck;
            }
        }
        else if (focusState == FocusState.Focused && focusListener != null && focusListener.releaseFocus())
        {
            focusState = FocusState.NoFocusNoDuck;
        }
    }

    /**
     * Once the MediaPlayer is prepared, the state becomes Playing and the notification shows the
     * track title followed by the playing label in parentheses.
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        setPlaybackState(State.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    protected final void onPlaybackPrepare()
    {
    }

    @Override
    protected final void onPlaybackResume()
    {
    }

    @Override
    protected final void onPlaybackPause()
    {
    }

    @Override
    protected final void onPlaybackStop()
    {
    }

    /**
     * Stays null until buildFocusRequest first runs on API 26 or later.
     */
    protected AudioFocusRequest focusRequest = null;
}
