/*
 * Checks SetRingtoneService, which copies an audio item into shared storage, adds it to the media
 * store and makes it the default sound of a ringtone type. Each test starts the service with an
 * intent built like the page's and waits for the local broadcast it ends with, RINGTONE_SET or
 * ERROR. setUp registers the receiver after Host.setUp has dropped the earlier
 * LocalBroadcastManager, so only this test's broadcasts arrive. defaultFile then follows the
 * system default URI to the media store row and its file.
 */
package com.mivorio.dev137436.app218339;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * P prefixes every action and extra name the service uses.
     */
    private static final String P = "com.mivorio.dev137436.app218339.SetRingtoneService.";
    /**
     * TYPES, DIRS and FLAGS are parallel arrays: index t gives a ringtone type, its shared folder
     * and its media store flag. For example, t = 1 is the notification type, Notifications and
     * IS_NOTIFICATION.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_ALARM};

    /**
     * Holds the received broadcast actions in order. set clears it before each start and returns
     * the first.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        Host.setUp();
        final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    private static AudioItem item(final String uri, final AudioItem.Type type) {
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Sample Tone";
        builder.type = type;
        return builder.build();
    }

    // Starts the service as Radio25163.setRingtone does and returns the broadcast it ends with.
    private String set(final AudioItem item, final int type) {
        received.clear();
        // The folder extra names the asset folder, which is where ASSET items are looked up.
        final Intent intent = new Intent(Host.app(), SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Radio25163/radio_playlist_218339_137436_25163");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Host.app().startService(intent);
        // waitFor runs Host rounds, so the started service gets onStartCommand and its posted work
        // completes. After ten seconds without a broadcast, the assert fails.
        assertTrue(Host.waitFor(() -> !received.isEmpty()));
        return received.get(0);
    }

    // The file of the default sound of TYPES[t], once its media store row is checked: complete, in
    // that type's shared folder, of the given MIME type and marked as that type alone.
    private static File defaultFile(final int t, final String name, final String mimeType) {
        // The default URI is the setting the service wrote. The query must yield a row, which is
        // read as a whole.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), TYPES[t]);
        try (Cursor row = Host.app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
            assertEquals(mimeType, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
            for (int i = 0; i < FLAGS.length; i++) {
                // Only the flag at index t may be nonzero. For t = 1, IS_NOTIFICATION must be set
                // and IS_RINGTONE and IS_ALARM must be 0.
                assertEquals(i == t, row.getInt(row.getColumnIndexOrThrow(FLAGS[i])) != 0);
            }
            final File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(new File(Environment.getExternalStorageDirectory(), DIRS[t]), file.getParentFile());
            // Robolectric's media store adds a number to every name; a device keeps a free name.
            assertTrue(file.getName(), file.getName().startsWith(name));
            return file;
        }
    }

    @Test
    public void assetBecomesTheDefaultOfEachType() throws Exception {
        final byte[] tone;
        // These bytes are the expected content. The asset is read from the same folder the intent
        // names.
        try (InputStream in = Host.app().getAssets().open("Radio25163/radio_playlist_218339_137436_25163/tone.mp3")) {
            tone = in.readAllBytes();
        }
        for (int t = 0; t < TYPES.length; t++) {
            // The same asset is set for each of the three types in turn. Each time the test
            // expects RINGTONE_SET and an audio/mpeg file whose name starts with tone in that
            // type's folder.
            assertEquals(P + "RINGTONE_SET", set(item("tone.mp3", AudioItem.Type.ASSET), TYPES[t]));
            assertArrayEquals(tone, Files.readAllBytes(defaultFile(t, "tone", "audio/mpeg").toPath()));
        }
    }

    @Test
    public void cachedDownloadBecomesTheDefaultAsTheTypeItIs() throws Exception {
        final String url = "http://127.0.0.1:9/download.ogg";
        // The cache map marks the URL as cached under 1_download.ogg, and getFilePath gives the
        // place where the test writes three bytes. The notification default must then hold those
        // bytes with type audio/ogg.
        final File file = new File(cache(url, "1_download.ogg").getFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        assertEquals(P + "RINGTONE_SET", set(item(url, AudioItem.Type.FILE), RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(new byte[]{1, 2, 3},
                Files.readAllBytes(defaultFile(1, "1_download", "audio/ogg").toPath()));
    }

    private static AudioCacheMap cache(final String url, final String fileName) {
        // Registers the map under DEFAULT_FILENAME in AudioCacheService's static maps. Host.setUp
        // resets those maps before each test, so an entry does not carry over.
        final AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName(url, fileName);
        cache.setCached(url, true);
        AudioCacheService.putCacheMap(AudioCacheMap.DEFAULT_FILENAME, cache);
        return cache;
    }

    @Test
    public void streamOrMissingFileChangesNothing() {
        final String url = "http://127.0.0.1:9/gone.mp3";
        cache(url, "1_gone.mp3");
        // Each type's default is set to a known URI first, so the test can show that none of them
        // changed.
        final Uri before = Uri.parse("content://media/internal/audio/media/7");
        for (final int type : TYPES) {
            RingtoneManager.setActualDefaultRingtoneUri(Host.app(), type, before);
        }
        // There are four failing cases: a live stream, a FILE the cache marks as cached but whose
        // file was never written, a FILE the cache doesn't know, and an asset that doesn't exist.
        // Types cycle by i % 3, so the fourth case reuses the ringtone type. Each case's uri is
        // the assertion message.
        final AudioItem[] items = {item("http://127.0.0.1:9/stream", AudioItem.Type.LIVE_STREAM),
                item(url, AudioItem.Type.FILE), item("http://127.0.0.1:9/new.mp3", AudioItem.Type.FILE),
                item("missing.mp3", AudioItem.Type.ASSET)};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i].uri, P + "ERROR", set(items[i], TYPES[i % TYPES.length]));
        }
        for (final int type : TYPES) {
            assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type));
        }
        // The failed attempts must leave no rows in the external audio media store.
        try (Cursor rows = Host.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
