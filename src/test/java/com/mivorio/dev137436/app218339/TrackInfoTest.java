/*
 * Drives the track info dialog of the radio page end to end. start writes a playlist JSON into the
 * app's files and opens Radio25163. info then picks the context-menu entry, waits for the progress
 * dialog to give way to the info dialog and reads that dialog's three text views. Live streams
 * take their status from a local TestServer answering /7.html, while asset and file items take
 * their tags from ShadowMediaMetadataRetriever, which tearDown resets so entries do not carry over
 * between tests. Further tests cover a lookup outliving a recreate, cancelling from the progress
 * dialog, and TrackInfo.parse on its own.
 */
package com.mivorio.dev137436.app218339;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.mivorio.dev137436.app218339.AudioItem.Type.ASSET;
import static com.mivorio.dev137436.app218339.AudioItem.Type.FILE;
import static com.mivorio.dev137436.app218339.AudioItem.Type.LIVE_STREAM;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

/**
 * A tall screen gives the RecyclerView room to lay out every row, which start and info rely on
 * when they count and index children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TrackInfoTest {

    private ActivityController<Radio25163> controller;
    private Radio25163 page;
    private RecyclerView list;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        // Metadata and data sources registered with these shadows are set through static calls, so
        // they are cleared after each test.
        ShadowMediaMetadataRetriever.reset();
        DataSource.reset();
    }

    private static AudioItem item(final String title, final String uri, final AudioItem.Type type) {
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.title = title;
        builder.description = "About " + title;
        builder.uri = uri;
        builder.type = type;
        return builder.build();
    }

    private void start(final AudioItem... items) throws Exception {
        final Playlist playlist = new Playlist();
        playlist.id = "com.mivorio.dev137436.app218339.Radio25163";
        playlist.folder = "Radio25163/radio_playlist_218339_137436_25163";
        playlist.createdAt = System.currentTimeMillis();
        playlist.items = new ArrayList<>(Arrays.asList(items));
        // The playlist is written before the activity starts, so the page finds it when it first
        // loads. The wait that follows ends once one row per item is laid out.
        try (OutputStream out = Host.app().openFileOutput("Radio25163_playlist.json", 0)) {
            out.write(playlist.toJson().getBytes(StandardCharsets.UTF_8));
        }
        controller = Host.start(Radio25163.class, null);
        page = controller.get();
        list = page.findViewById(R.id.recycler);
        assertTrue(Host.waitFor(() -> list.getChildCount() == items.length));
    }

    // Asks a row's track info and returns the dialog's title, status and description (null when
    // hidden), then closes the dialog with OK.
    private String[] info(final int row) {
        // Context-menu item 6 starts the lookup, and its first visible effect is a progress
        // dialog.
        Host.selectContextMenuItem(page, list.getChildAt(row), 6);
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(Host.waitFor(() -> page.showingTrackInfo));
        // Robolectric's removeDialog only forgets the dialog; a device also dismisses it.
        assertNull(shadowOf(page).getDialogById(3));
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final String[] shown = new String[3];
        final int[] ids = {R.id.title_text, R.id.shoutcast_text, R.id.description_text};
        for (int i = 0; i < ids.length; i++) {
            final TextView view = dialog.findViewById(ids[i]);
            // A hidden view gives null, which is how a missing station status shows.
            shown[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
        // Robolectric's showDialog prepares a dialog only when it creates it, a device on each
        // showing: the next lookup gets a new one.
        page.removeDialog(2);
        return shown;
    }

    @Test
    public void liveStreamShowsStationStatus() throws Exception {
        try (TestServer server = new TestServer()) {
            // The status line is a comma list: current listeners 12, online flag 1, peak 40,
            // maximum 500, unique 9 and bitrate 128. The song title comes last and may itself
            // contain commas, as 'Band - Tune, Live' does.
            server.answer("/7.html", "text/html", "<html><body>12,1,40,500,9,128,Band - Tune, Live</body></html>");
            start(item("Live", server.url("/stream"), LIVE_STREAM));
            // The title view joins the item title and the song with a blank line. The status view
            // lists listeners, peak, maximum and bitrate in kbit/s.
            assertArrayEquals(new String[]{"Live\n\nBand - Tune, Live",
                    "Online\n12 listeners (9 unique)\nPeak: 40 listeners\nMaximum: 500 listeners\n128 kbit/s",
                    "About Live"}, info(0));
        }
    }

    @Test
    public void stationWithoutStatusShowsTitleAndDescription() throws Exception {
        final int closedPort;
        // Binding port 0 and closing the socket at once leaves a port that nothing listens on, for
        // a station that refuses connections.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // One server answers /7.html with text that is not a status line, and the other has no
        // answer and returns 404. Together with the closed port, these are three failures, each
        // leaving the status hidden and the title plain.
        try (TestServer garbage = new TestServer(); TestServer missing = new TestServer()) {
            garbage.answer("/7.html", "text/html", "<html><body>Nothing to see</body></html>");
            start(item("Odd", garbage.url("/stream"), LIVE_STREAM),
                    item("Bare", missing.url("/stream"), LIVE_STREAM),
                    item("Gone", "http://127.0.0.1:" + closedPort + "/stream", LIVE_STREAM));
            assertArrayEquals(new String[]{"Odd", null, "About Odd"}, info(0));
            assertArrayEquals(new String[]{"Bare", null, "About Bare"}, info(1));
            assertArrayEquals(new String[]{"Gone", null, "About Gone"}, info(2));
            // Confirms the lookup did ask the station, so the 404 case was actually reached.
            assertTrue(missing.requests.contains("/7.html"));
        }
    }

    @Test
    public void assetAndRemoteFileShowTheirTags() throws Exception {
        // Every file descriptor, the asset's included, maps to the data source key 'asset', so
        // metadata can be registered for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Maker");
        addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_TITLE, "Beep");
        final String url = "http://127.0.0.1:9/song.mp3";
        addMetadata(DataSource.toDataSource(url), METADATA_KEY_TITLE, "Song");
        addMetadata(DataSource.toDataSource(url), METADATA_KEY_ALBUM, "Record");
        addMetadata(DataSource.toDataSource(url), METADATA_KEY_YEAR, "1999");
        // Asset tags show as 'artist - title', and file tags show as 'title (album, year)'.
        start(item("Tone", "tone.mp3", ASSET), item("File", url, FILE));
        final String[] asset = info(0);
        assertEquals("Tone\n\nMaker - Beep", asset[0]);
        assertEquals("About Tone", asset[2]);
        assertEquals("File\n\nSong (Record, 1999)", info(1)[0]);
    }

    @Test
    public void aLookupPendingAtARotationGoesOnBeforeThePlaylistIsBack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_TITLE, "Beep");
        start(item("Tone", "tone.mp3", ASSET));
        // The lookup starts, and the activity is recreated before the lookup can finish.
        Host.selectContextMenuItem(page, list.getChildAt(0), 6);
        controller.recreate();
        page = controller.get();
        // Robolectric keeps no managed dialog across a recreate; a device shows the saved
        // progress dialog again at once, before the playlist has loaded.
        page.showDialog(3);
        // showingTrackInfo on the new instance proves that the pending result reached it.
        assertTrue(Host.waitFor(() -> page.showingTrackInfo));
        final TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Tone\n\nBeep", title.getText().toString());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Nothing accepts or writes on this socket, so the request gets no answer and the
            // lookup stays pending.
            start(item("Slow", "http://127.0.0.1:" + silent.getLocalPort() + "/stream", LIVE_STREAM));
            Host.selectContextMenuItem(page, list.getChildAt(0), 6);
            final Dialog progress = ShadowDialog.getLatestDialog();
            // The task is captured first so its state can still be checked after the dialog is
            // cancelled.
            final TrackInfoTask task = page.trackInfoAsyncTask;
            progress.cancel();
            Host.run();
            assertTrue(task.isCancelled());
            // The station gives up on the connection; the lookup ends without showing anything.
            silent.close();
            assertTrue(Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED));
            assertFalse(page.showingTrackInfo);
            // The latest dialog is still the progress dialog, so no info dialog was shown.
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void parseTakesOnlyAStatusLine() {
        // Null, empty text, a line with no seventh field and a field that is not a number all
        // return the shared empty instance, checked by identity.
        assertSame(TrackInfo.empty(), TrackInfo.parse(null));
        assertSame(TrackInfo.empty(), TrackInfo.parse(""));
        assertSame(TrackInfo.empty(), TrackInfo.parse("12,1,40,500,9,128"));
        assertSame(TrackInfo.empty(), TrackInfo.parse("12,1,many,500,9,128,Tune"));
        // Tags and the trailing newline are stripped, and the title is trimmed but keeps its inner
        // commas and spaces: 'A, B,C ' becomes 'A, B,C'.
        final TrackInfo info = TrackInfo.parse("<body>3,0,5,100,2,64,A, B,C </body>\n");
        assertEquals("A, B,C", info.getSongTitle());
        assertArrayEquals(new int[]{3, 0, 5, 100, 2, 64}, new int[]{info.currentListeners, info.online,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
    }
}
