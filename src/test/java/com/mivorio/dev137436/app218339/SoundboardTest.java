/*
 * Sends SoundboardService its action intents through the app and Host.run, then checks player
 * state, the foreground notification text and the audio focus handling. The service object is
 * taken from Host once. Because Host keeps one instance per class, every started intent reaches
 * that same object, and reflection reads the MediaPlayer inside its player field.
 */
package com.mivorio.dev137436.app218339;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {

    private SoundboardService service;

    @Before
    public void setUp() {
        Host.setUp();
        service = Host.service(SoundboardService.class);
    }

    /**
     * The action is the prefix plus the name. A clip sets the data URI and the TITLE "Clap".
     * Without a clip the intent carries neither, so the service acts on the clip it already holds.
     */
    private void send(final String action, final String clip) {
        final Intent intent = new Intent("com.mivorio.dev137436.app218339.soundboard.action." + action, null,
                Host.app(), SoundboardService.class);
        if (clip != null) {
            intent.setData(Uri.parse(clip)).putExtra("com.mivorio.dev137436.app218339.extra.TITLE", "Clap");
        }
        Host.app().startService(intent);
        Host.run();
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(service.player, "mediaPlayer");
    }

    @Test
    public void itsActionsPlayPauseRewindSkipAndStopAClip() {
        send("PLAY", "http://127.0.0.1/clap.mp3");
        assertTrue(service.isPlaying());
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification text is the title followed by "(playing)".
        assertEquals("Clap (playing)", shadowOf(notification).getContentText());

        send("PAUSE", null);
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED", null);
        assertTrue(service.isPlaying());
        send("PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        send("PLAY", null);
        assertTrue(service.isPlaying());

        player().seekTo(5000);
        // After seeking to 5000 ms, REWIND brings the position back to 0. SKIP then leaves the
        // service stopped.
        send("REWIND", null);
        assertEquals(0, player().getCurrentPosition());
        send("SKIP", null);
        assertTrue(service.isStopped());

        // URL only sets the new clip and leaves the service stopped. The next PLAY, sent without a
        // clip, must use the bell URL.
        send("URL", "http://127.0.0.1/bell.mp3");
        assertTrue(service.isStopped());
        send("PLAY", null);
        assertEquals(DataSource.toDataSource("http://127.0.0.1/bell.mp3"), shadowOf(player()).getDataSource());
        send("STOP", null);
        assertTrue(service.isStopped());
    }

    @Test
    public void playingAgainRestartsTheClip() {
        send("PLAY", "http://127.0.0.1/clap.mp3");
        final MediaPlayer player = player();
        player.seekTo(3000);
        // Calling play with an empty intent restarts the same player from 0 instead of resuming at
        // 3000.
        service.play(new Intent());
        assertEquals(0, player.getCurrentPosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void losingFocusPausesAndItsReturnResumesUnlessTheUserPaused() {
        send("PLAY", "http://127.0.0.1/clap.mp3");
        // A transient focus loss pauses playback, and regaining focus resumes it. After a user
        // PAUSE, a gain leaves the clip paused.
        service.onFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        send("PAUSE", null);
        service.onFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }
}
