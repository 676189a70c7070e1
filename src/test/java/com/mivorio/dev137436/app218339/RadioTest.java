/*
 * Drives the Radio25163 page end to end under Robolectric, with Host standing in for the system
 * that starts and binds AudioService. startPage resets Host, starts the page, takes the one
 * AudioService instance Host keeps and waits until the list has laid out four rows. Each test then
 * clicks views and lets Host.run or Host.waitFor deliver service starts and main-thread posts
 * before it asserts. Playback is checked on the service and, through reflection, on the
 * MediaPlayer held in its player field.
 */
package com.mivorio.dev137436.app218339;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall-screen qualifier gives the list room to lay out all four rows, which the helpers index
 * with getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RadioTest {

    private ActivityController<Radio25163> controller;
    /**
     * The page is reassigned after each recreate, because the controller then holds a new activity
     * instance.
     */
    private Radio25163 page;
    /**
     * This stays the same object across rotations because Host keeps one instance per service
     * class.
     */
    private AudioService service;

    @Before
    public void startPage() {
        Host.setUp();
        controller = Host.start(Radio25163.class, null);
        page = controller.get();
        service = Host.service(AudioService.class);
        // Waiting for four laid-out children rather than an adapter count makes sure the rows are
        // bound before any test reads them. waitFor returns false after ten seconds, which fails
        // the assert.
        assertTrue(Host.waitFor(() -> list().getChildCount() == 4));
    }

    private RecyclerView list() {
        return page.findViewById(R.id.recycler);
    }

    private String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void click(final int id) {
        page.findViewById(id).performClick();
        Host.run();
    }

    /**
     * Reads the row's title before the click, then waits until the service plays an item with that
     * title.
     */
    private void play(final int row) {
        final String title = text(list().getChildAt(row), R.id.title);
        list().getChildAt(row).performClick();
        assertTrue(Host.waitFor(() -> playing(title)));
    }

    /**
     * Reads the MediaPlayer from the private mediaPlayer field of the service's player. It then
     * returns the data source Robolectric recorded for that player.
     */
    private DataSource source() {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(service.player, "mediaPlayer")).getDataSource();
    }

    /**
     * The title check is needed because isPlaying alone is already true while the previous track
     * still plays.
     */
    private boolean playing(final String title) {
        return service.isPlaying() && service.getCurrentItem().title.equals(title);
    }

    @Test
    public void startsOnItsStationsExpandedFromTheArraysAndSaved() {
        assertEquals("Radio", page.getTitle());
        assertEquals("Stand-in Station", text(list().getChildAt(0), R.id.title));
        assertEquals("Sample Download", text(list().getChildAt(3), R.id.title));
        // The page saves the expanded playlist under this name in its files directory.
        // refreshExpandsThePlaylistAgain deletes this same file.
        assertTrue(new File(page.getFilesDir(), "Radio25163_playlist.json").exists());
    }

    @Test
    public void playPauseAndStopDriveTheServiceAndTheControls() {
        // Playing row 2 shows its title in the track bar and swaps the play button for pause.
        play(2);
        assertEquals("Sample Tone", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // The time blinks while paused.
        final View time = page.findViewById(R.id.time_current);
        final int before = time.getVisibility();
        // 600 ms of main-looper time must leave the current-time view's visibility different from
        // before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotEquals(before, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Another row plays that row, whether the tone plays or is paused.
        play(3);
        // The shared player's source must now be row 3's URL. Row 1 is played next from the paused
        // state.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8090/download.mp3"), source());
        click(R.id.pause);
        play(1);
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8090/stream"), source());
        // After stop, the track title is cleared to an empty string and the play button shows
        // again.
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        play(2);
        click(R.id.next);
        assertTrue(Host.waitFor(() -> playing("Sample Download")));
        // From row 3, two presses of previous step back to the item at row 1.
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(Host.waitFor(() -> playing("Stand-in Station (direct)")));
    }

    @Test
    public void shuffleAndRepeatToggleAndAreKept() {
        // Each shuffle click toggles PLAYLIST_MODE between SHUFFLE and SEQUENTIAL in the
        // preferences file that prefs reads.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

        // From the starting mode, each repeat click saves the next mode, in the order ONE_TRACK,
        // ALL_TRACKS, OFF. A different cycle fails here.
        for (String mode : new String[]{"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, prefs().getString("REPEAT_MODE", null));
        }
        // The options-menu entry sets ALL_TRACKS on the service's playlist directly, without going
        // through the indicator.
        page.onOptionsItemSelected(shadowOf(page).getOptionsMenu().findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    private android.content.SharedPreferences prefs() {
        // Opens the preferences file named after AudioActivity. page.getPreferences would open a
        // file named after the page class instead.
        return page.getSharedPreferences("com.mivorio.dev137436.app218339.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void aTrackThatEndsMovesOnUnlessItRepeats() {
        play(2);
        final MediaPlayer mp = ReflectionHelpers.getField(service.player, "mediaPlayer");
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, a completion plays the same tone again.
        shadowOf(mp).invokeCompletionListener();
        assertTrue(Host.waitFor(() -> playing("Sample Tone")));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf((MediaPlayer) ReflectionHelpers.getField(service.player, "mediaPlayer")).invokeCompletionListener();
        // With OFF, a completion moves from row 2 to row 3. A completion on that last row leaves
        // the service stopped.
        assertTrue(Host.waitFor(() -> playing("Sample Download")));
        shadowOf((MediaPlayer) ReflectionHelpers.getField(service.player, "mediaPlayer")).invokeCompletionListener();
        Host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        play(2);
        page.onOptionsItemSelected(shadowOf(page).getOptionsMenu().findItem(R.id.share));
        // The menu share text is "Listening to" plus the current title. The row's context entry of
        // group 4 shares that row, with its URL appended.
        assertEquals("Listening to Sample Tone", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        Host.selectContextMenuItem(page, list().getChildAt(3), 4);
        assertEquals("Listening to Sample Download http://127.0.0.1:8090/download.mp3",
                shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        final File json = new File(page.getFilesDir(), "Radio25163_playlist.json");
        // Deleting the saved file first lets the wait prove that refresh writes it again. A
        // collapsed refresh action view marks the refresh as finished.
        assertTrue(json.delete());
        final Menu menu = shadowOf(page).getOptionsMenu();
        page.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(Host.waitFor(() -> json.exists() && !menu.findItem(R.id.refresh).isActionViewExpanded()));
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void aRotationKeepsThePageAsItWas() {
        play(2);
        // recreate replaces the activity, so page is read again from the controller. The service
        // object is unchanged and keeps playing.
        controller.recreate();
        page = controller.get();
        Host.run();
        assertTrue(Host.waitFor(() -> list().getChildCount() == 4));
        assertTrue(service.isPlaying());
        assertEquals("Sample Tone", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        // The list position, the playback state and the track are kept as the page writes them.
        assertEquals("Playing", page.getPreferences(Context.MODE_PRIVATE).getString("playerState", null));
        assertEquals(2, page.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
        // Paused across another rotation, Play resumes the same player where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(R.id.pause);
        final MediaPlayer player = ReflectionHelpers.getField(service.player, "mediaPlayer");
        final int position = player.getCurrentPosition();
        assertTrue(position > 0);
        controller.recreate();
        page = controller.get();
        assertTrue(Host.waitFor(() -> list().getChildCount() == 4));
        click(R.id.play);
        assertTrue(Host.waitFor(service::isPlaying));
        // The same MediaPlayer object after the rotation shows that Play resumed it instead of
        // building a new one. Its position must not have gone back.
        assertTrue(player == ReflectionHelpers.getField(service.player, "mediaPlayer"));
        assertTrue(player.getCurrentPosition() >= position);
    }

    @Test
    public void aTrackThatCannotPlayShowsWhy() {
        // Robolectric throws this IOException when the row 1 URL is set as the source. The track
        // bar then shows "Unable to play" and the title, and the service ends up stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8090/stream"), new IOException("refused"));
        list().getChildAt(1).performClick();
        assertTrue(Host.waitFor(() -> text(page.getWindow().getDecorView(), R.id.track_title)
                .equals("Unable to play Stand-in Station (direct)")));
        assertTrue(service.isStopped());
    }

    @Test
    public void theListsControlsAndGlideDoWhatTheySay() {
        // The current row's marker follows its tint list from grey to the accent.
        assertEquals(new PorterDuffColorFilter(0xFF9E9E9E, PorterDuff.Mode.SRC_IN), marker(2).getColorFilter());
        play(2);
        Host.run();
        // Once row 2 plays, its marker is tinted with the accent colour instead of grey.
        assertEquals(new PorterDuffColorFilter(page.getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN),
                marker(2).getColorFilter());
        // Rows after the first get room for a divider.
        final RecyclerView.LayoutManager layout = list().getLayoutManager();
        // The first row has a top decoration height of 0, while later rows get more than 0.
        assertEquals(0, layout.getTopDecorationHeight(list().getChildAt(0)));
        assertTrue(layout.getTopDecorationHeight(list().getChildAt(2)) > 0);
        // Reads Glide's private decodeFormat field to check that the app configured
        // PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(page), "decodeFormat"));
        // The RecyclerView is captured before the page is destroyed, so the test can check
        // afterwards that destroying the page clears its adapter.
        final RecyclerView list = list();
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    private ImageView marker(final int row) {
        return (ImageView) list().getChildAt(row).findViewById(R.id.now_playing);
    }
}
