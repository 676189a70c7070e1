package com.mivorio.dev137436.app218339;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the page, the cache service and the downloader against a local HTTP server, with Host
 * standing in for the system.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DownloadCacheTest {

    private static final String P = "com.mivorio.dev137436.app218339.";
    private static final byte[] MP3 = "ID3 not really an mp3".getBytes(StandardCharsets.UTF_8);

    /**
     * Copy-on-write, so a broadcast added while sent() walks the list cannot make that walk throw.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };
    private TestServer server;
    private RecyclerView list;

    /**
     * Host.setUp drops the LocalBroadcastManager instance, so the receiver must be registered
     * again after it or it hears nothing. Also called mid-test to act as a fresh process.
     */
    private void newProcess() {
        Host.setUp();
        final IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        // Broadcasts that carry the default category match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
    }

    @Before
    public void setUp() throws IOException {
        newProcess();
        server = new TestServer().answer("/song.mp3", 200, "audio/mpeg", MP3);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Writes the page's saved playlist with this one item before the page starts, so the page
     * shows exactly one row. Then waits until that row is laid out.
     */
    private ActivityController<Radio25163> open(final String url) throws IOException {
        try (OutputStream out = Host.app().openFileOutput("Radio25163_playlist.json", 0)) {
            out.write(("{\"id\":\"" + P + "Radio25163\",\"name\":\"Radio\",\"folder\":\"Radio25163/radio_playlist_218339_137436_25163\","
                    + "\"loadMode\":\"AUTOMATIC\",\"playMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"createdAt\":"
                    + System.currentTimeMillis() + ",\"lastIndex\":-1,\"items\":[{\"uri\":\"" + url
                    + "\",\"title\":\"Song\",\"type\":\"FILE\"}]}").getBytes(StandardCharsets.UTF_8));
        }
        final ActivityController<Radio25163> controller = Host.start(Radio25163.class, null);
        list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertTrue(Host.waitFor(() -> list.getChildCount() == 1));
        return controller;
    }

    /**
     * Text of the status view in the first and only row.
     */
    private String status() {
        return ((TextView) list.getChildAt(0).findViewById(R.id.status)).getText().toString();
    }

    private boolean hasStatus(final String status) {
        return Host.waitFor(() -> status.equals(status()));
    }

    private static AudioCacheMap cache() {
        return AudioCacheService.getCacheMap(AudioCacheMap.DEFAULT_FILENAME);
    }

    // Writes a cache file that holds the url as downloaded, as a page left it.
    private static AudioCacheMap writeDownloaded(final String url, final File file) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(url, map.createFileName(url));
        map.setCached(url, true);
        map.setStatus(url, CacheItem.Status.DOWNLOADED);
        map.writeTo(file);
        return map;
    }

    private List<Intent> sent(final String action) {
        final List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    private boolean received(final String action) {
        // Any matching broadcast since the list was last cleared counts. A second wait for the
        // same action therefore passes at once unless broadcasts is cleared first.
        return Host.waitFor(() -> !sent(P + "AudioCache.broadcast." + action).isEmpty());
    }

    private void startCacheService(final String action, final String url) {
        Host.app().startService(new Intent(P + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
    }

    @Test
    public void pageDownloadsSavesLoadsAgainAndDeletes() throws Exception {
        final String url = server.url("/song.mp3");
        final ActivityController<Radio25163> page = open(url);
        Host.selectContextMenuItem(page.get(), list.getChildAt(0), 12);
        assertTrue(hasStatus("DOWNLOADED"));
        final File file = new File(cache().getFilePath(url));
        assertArrayEquals(MP3, Files.readAllBytes(file.toPath()));
        assertEquals(file.getParent(), cache().getDirectory());
        assertTrue(received("SAVED"));
        assertTrue(Host.app().getFileStreamPath("audio_cache.dat").exists());

        // Ends the page and resets services, receivers and the static cache maps. The second page
        // must then read its state back from audio_cache.dat.
        page.pause().stop().destroy();
        newProcess();
        final Radio25163 next = open(url).get();
        assertTrue(hasStatus("DOWNLOADED"));
        assertTrue(cache().isCached(url));

        Host.selectContextMenuItem(next, list.getChildAt(0), 19);
        assertTrue(hasStatus("READY"));
        assertFalse(file.exists());
        assertFalse(cache().isCached(url));
        assertTrue(received("DELETED"));
    }

    @Test
    public void aDownloadedFileGoneFromStorageIsNoLongerShownDownloaded() throws Exception {
        final String url = server.url("/song.mp3");
        final AudioCacheMap saved = writeDownloaded(url, Host.app().getFileStreamPath("audio_cache.dat"));
        // The cache file claims the download, but the audio file was never written.
        assertFalse(new File(saved.getFilePath(url)).exists());
        open(url);
        assertTrue(received("LOADED"));
        // Once the map is loaded and the file is found missing, the row shows no status and the
        // item drops back to NONE.
        assertTrue(hasStatus(""));
        assertEquals(CacheItem.Status.NONE, cache().getStatus(url));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        final String url = server.url("/song.mp3");
        Host.selectContextMenuItem(open(url).get(), list.getChildAt(0), 11);
        final AudioService audio = Host.service(AudioService.class);
        assertTrue(Host.waitFor(() -> audio.isPlaying()));
        assertEquals(url, audio.getCurrentItem().uri);
        final MediaPlayer player = ReflectionHelpers.getField(audio.player, "mediaPlayer");
        // The player is given the cached file's path, not the remote url.
        assertEquals(DataSource.toDataSource(cache().getFilePath(url)), shadowOf(player).getDataSource());
        assertEquals("DOWNLOADED", status());
    }

    @Test
    public void aDownloadResumesWhereItWasLeftUntilItsProgressIsReset() throws Exception {
        final String url = server.url("/song.mp3");
        final Radio25163 page = open(url).get();
        Host.selectContextMenuItem(page, list.getChildAt(0), 12);
        assertTrue(hasStatus("DOWNLOADED"));
        Host.selectContextMenuItem(page, list.getChildAt(0), 15);
        final AudioService audio = Host.service(AudioService.class);
        assertTrue(Host.waitFor(() -> audio.isPlaying()));
        ((MediaPlayer) ReflectionHelpers.getField(audio.player, "mediaPlayer")).seekTo(5000);
        Host.selectContextMenuItem(page, list.getChildAt(0), 17);
        // One round, so main-thread work started by the entry has run before the progress is read.
        Host.run();
        assertEquals(5000, cache().getItem(url).progress);
        Host.selectContextMenuItem(page, list.getChildAt(0), 15);
        assertTrue(Host.waitFor(() -> audio.isPlaying() && audio.getCurrentPosition() >= 5000));

        // After the progress is reset, playback starts again below the 5000 ms mark.
        Host.selectContextMenuItem(page, list.getChildAt(0), 18);
        assertEquals(0, cache().getItem(url).progress);
        Host.run();
        Host.selectContextMenuItem(page, list.getChildAt(0), 15);
        assertTrue(Host.waitFor(() -> audio.isPlaying() && audio.getCurrentPosition() < 5000));
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistWhenThePlayerHasNone() throws Exception {
        final String url = server.url("/song.mp3");
        Host.selectContextMenuItem(open(url).get(), list.getChildAt(0), 11);
        final AudioService audio = Host.service(AudioService.class);
        // The player loses its playlist before it starts, yet it must still load the page's
        // playlist and play the item.
        audio.setPlaylist(null);
        assertTrue(Host.waitFor(() -> audio.isPlaying()));
        assertEquals(url, audio.getCurrentItem().uri);
    }

    @Test
    public void cancelWhileDownloadingEndsCancelled() throws Exception {
        // Holds the slow server's response halfway until the test releases it.
        final CountDownLatch release = new CountDownLatch(1);
        final HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 3 << 20 = 3145728 bytes but sends only 2 << 20 at first, then waits. The
            // wait is bounded, so a failed test cannot hold the server thread past ten seconds.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2 << 20]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[1 << 20]);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        slow.start();
        try {
            final String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
            final Radio25163 page = open(url).get();
            Host.selectContextMenuItem(page, list.getChildAt(0), 12);
            final NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
            // Progress of exactly 2 << 20 = 2097152 bytes means the first part has arrived and the
            // transfer is stuck mid-file. The cancel below therefore lands while the download
            // runs.
            assertTrue(Host.waitFor(() -> {
                final Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
                return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) == 2 << 20;
            }));
            assertEquals("DOWNLOADING", status());

            Host.selectContextMenuItem(page, list.getChildAt(0), 13);
            assertTrue(hasStatus("CANCELLED"));
            // Unblocks the transfer's read so its thread can run to its end.
            release.countDown();
            // The transfer stops on its own thread and reports once more.
            assertTrue(Host.waitFor(() -> sent(FileDownloader.BROADCAST_CANCELLED).size() == 2));
            Host.run();
            assertEquals("CANCELLED", status());
            // A cancel must not also count as an error. It leaves neither the file, nor its .part,
            // nor the notification.
            assertEquals(0, sent(FileDownloader.BROADCAST_ERROR).size());
            assertFalse(new File(cache().getFilePath(url)).exists());
            assertFalse(new File(cache().getFilePath(url) + ".part").exists());
            assertFalse(cache().isCached(url));
            assertEquals(null, shadowOf(nm).getNotification(R.id.audio_download_notification));
            // A cancel with no extras cancels whatever runs, here nothing.
            Host.app().startService(new Intent(FileDownloader.ACTION_CANCEL, null, Host.app(), FileDownloader.class));
            assertTrue(Host.waitFor(() -> sent(FileDownloader.BROADCAST_CANCELLED).size() == 3));
        } finally {
            // Counting down again does nothing once released, and frees the server thread if an
            // assertion above failed.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void downloadAndDeleteIntentsWorkWithoutThePage() throws Exception {
        final String url = server.url("/song.mp3");
        // No page is open in this test, only the service.
        startCacheService("DOWNLOAD", url);
        assertTrue(received("DOWNLOADED"));
        final AudioCacheService service = Host.service(AudioCacheService.class);
        final File file = new File(service.getFilePath(url));
        // The DOWNLOADED broadcast names the same path the service reports for the url.
        assertEquals(file.getPath(), sent(P + "AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(MP3, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(url));
        // Asked again, the file is already there: nothing downloads and the notification goes.
        startCacheService("DOWNLOAD", url);
        assertTrue(received("ALREADY_IN_CACHE"));
        final NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(null, shadowOf(nm).getNotification(R.id.audio_download_notification));

        startCacheService("DELETE", url);
        assertTrue(received("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // After a delete the item is READY again, not NONE.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);

        // A download by intent before the page binds stays in the cache the page then uses.
        broadcasts.clear();
        // Cleared just before, so the wait below needs this download's own broadcast.
        startCacheService("DOWNLOAD", url);
        assertTrue(received("DOWNLOADED"));
        open(url);
        assertEquals("DOWNLOADED", status());
        assertTrue(cache().isCached(url));
    }

    @Test
    public void pageMergesAndDeletesTheOldCacheFile() throws Exception {
        final String url = server.url("/song.mp3");
        // The page's cache file under its old name. The page merges it into the default file on
        // load and then deletes it.
        final File oldFile = Host.app().getFileStreamPath("Radio25163_cache.dat");
        final AudioCacheMap old = writeDownloaded(url, oldFile);
        open(url);
        assertTrue(received("LOADED"));
        assertTrue(cache().isCached(url));
        assertEquals(old.getFilePath(url), cache().getFilePath(url));
        assertTrue(Host.waitFor(() -> !oldFile.exists()));
        // The service's preferences hold a true flag named after the old file.
        assertTrue(Host.app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio25163_cache.dat", false));
    }

    @Test
    public void downloadEndingForAnotherCacheFileIsRecordedThere() throws Exception {
        final String url = server.url("/song.mp3");
        final AudioCacheMap map = new AudioCacheMap(null);
        // Same directory and file name as the service's map would choose, so the path it records
        // can be compared.
        final File file = new File(map.getDirectory(), map.createFileName(url));
        // The downloader writes into this folder, which may not exist yet.
        file.getParentFile().mkdirs();
        // A download the page started for its cache file, ending when only a service without one is there.
        Host.app().startService(new Intent(Host.app(), FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, file.getPath()).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat"));
        // Waits for the updater to save before the file is read from storage.
        assertTrue(Host.waitFor(() -> !sent(P + "AudioCacheUpdater.broadcast.SAVED").isEmpty()));
        assertTrue(received("DOWNLOADED"));
        final AudioCacheMap saved = AudioCacheMap.readFrom(Host.app().getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
        assertEquals(file.getPath(), saved.getFilePath(url));
        open(url);
        assertEquals("DOWNLOADED", status());
    }

    @Test
    public void refusedTypeServerErrorAndMissingFileEndInError() {
        // Three ways to fail: an HTML type, a 500 status, and a path the server was never told to
        // answer.
        server.answer("/page.mp3", "text/html", "<html></html>").answer("/broken.mp3", 500, "audio/mpeg", MP3);
        final List<String> urls = new ArrayList<>();
        for (String path : new String[]{"/page.mp3", "/broken.mp3", "/missing.mp3"}) {
            urls.add(server.url(path));
            startCacheService("DOWNLOAD", server.url(path));
        }
        assertTrue(Host.waitFor(() -> sent(FileDownloader.BROADCAST_ERROR).size() == 3));
        // At least one cache error per url; more are allowed.
        assertTrue(sent(P + "AudioCache.broadcast.ERROR").size() >= 3);
        final AudioCacheService service = Host.service(AudioCacheService.class);
        for (String url : urls) {
            assertEquals(url, CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(url, service.isCached(url));
            assertFalse(url, new File(service.getFilePath(url)).exists());
        }
        // Each url is requested once; a failure brings no retry.
        assertEquals(3, server.requests.size());
    }

    @Test
    public void cacheMapRules() throws Exception {
        final List<String> told = new ArrayList<>();
        // Listener arguments are key, path and success. Status changes go to statusListener
        // instead.
        final AudioCacheMap map = new AudioCacheMap((key, path, success) -> told.add(key + " " + path + " " + success));
        map.statusListener = (key, status) -> told.add(key + " " + status);
        final String a = "http://h/x/a.mp3";
        final String b = "http://h/y/a.mp3";
        // The same base name in different folders still gives different cache names, each ending
        // with the url's last segment.
        assertNotEquals(map.createFileName(a), map.createFileName(b));
        assertTrue(map.createFileName(a).endsWith("_a.mp3"));

        map.setFileName(a, "mine.mp3");
        map.setCached(a, true);
        map.setStatus(a, CacheItem.Status.DOWNLOADED);
        assertEquals(a + " DOWNLOADED", told.remove(0));

        final AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName(a, "theirs.mp3");
        other.setFileName(b, "b.mp3");
        other.setCached(b, true);
        final File theirs = new File(map.getDirectory(), "theirs.mp3");
        theirs.getParentFile().mkdirs();
        assertTrue(theirs.createNewFile());
        // The local entry for a wins, so the other map's copy of a is deleted and reported once
        // with success true. Entry b, known only to the other map, is taken over without a status
        // event.
        map.merge(other);
        assertEquals(a + " " + theirs.getAbsolutePath() + " true", told.remove(0));
        assertFalse(theirs.exists());
        assertEquals(new File(map.getDirectory(), "mine.mp3").getAbsolutePath(), map.getFilePath(a));
        assertTrue(map.isCached(b));
        assertTrue(told.isEmpty());

        // Written and read back, the map keeps progress, status, path and cached flag.
        final File file = Host.app().getFileStreamPath("map.dat");
        map.setProgress(a, 1234);
        map.writeTo(file);
        final AudioCacheMap read = AudioCacheMap.readFrom(file);
        assertEquals(1234, read.getItem(a).progress);
        assertEquals(CacheItem.Status.DOWNLOADED, read.getStatus(a));
        assertEquals(map.getFilePath(b), read.getFilePath(b));
        assertTrue(read.isCached(b));
    }
}
