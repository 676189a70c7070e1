/*
 * Each request runs on the IntentService worker thread, one at a time. It opens the sound as a
 * stream and copies it into shared storage. From Android 10 the media store creates the file and
 * the entry starts pending; before that the file is written under the public folder and registered
 * afterwards. The finished entry is set as the default for the type, and the setting is read back
 * to check it. Any IOException or RuntimeException removes the row or file made so far and sends
 * ERROR instead of RINGTONE_SET, through LocalBroadcastManager, so only receivers in this process
 * hear it.
 */
package com.mivorio.dev137436.app218339;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist item's sound (an asset or a cached download) the default ringtone,
 * notification or alarm sound: copies it to the shared folder of that type, registers it with
 * the media store and sets it, then reports {@link #RINGTONE_SET} or {@link #ERROR}.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra holding the Parcelable AudioItem; a missing item ends in ERROR.
     */
    public static final String AUDIO_ITEM = "com.mivorio.dev137436.app218339.SetRingtoneService.AUDIO_ITEM";
    /**
     * Extra naming an asset subfolder put in front of an asset item's uri; null or empty means the
     * uri is already the asset path.
     */
    public static final String AUDIO_FOLDER = "com.mivorio.dev137436.app218339.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Extra holding a RingtoneManager TYPE_ constant; absent, TYPE_RINGTONE is used.
     */
    public static final String RINGTONE_TYPE = "com.mivorio.dev137436.app218339.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Local broadcast actions, sent with CATEGORY_DEFAULT and no extras; exactly one of them ends
     * each request.
     */
    public static final String RINGTONE_SET = "com.mivorio.dev137436.app218339.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev137436.app218339.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Declared outside the try so the catch can undo what was created: target is only set on
        // the pre-Android 10 path, uri on either.
        File target = null;
        Uri uri = null;
        try {
            // A null item also lands here; FileNotFoundException is an IOException, so both cases
            // end in the ERROR broadcast.
            if (item == null || item.type.isLiveStream()) {
                throw new FileNotFoundException("A live stream has no sound file.");
            }
            final InputStream in;
            final String name;
            if (item.isAsset()) {
                // For example, folder "sounds" and item uri "bell.mp3" open the asset
                // "sounds/bell.mp3", and the shared file is named "bell.mp3".
                final String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
                in = getAssets().open(path);
                name = new File(path).getName();
            } else {
                final AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.DEFAULT_FILENAME);
                // Only downloads recorded in the default cache map can be used; anything else
                // fails before any file or row is made.
                if (cache == null || !cache.isCached(item.uri)) {
                    throw new FileNotFoundException("Not downloaded: " + item.uri);
                }
                final File source = new File(cache.getFilePath(item.uri));
                in = new FileInputStream(source);
                // The cached file's own name, and so its extension, decides the shared file's name
                // and MIME type.
                name = source.getName();
            }
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type the file's extension gives; audio/mpeg where it gives none.
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Only one flag is true for each known type: TYPE_ALARM gives IS_ALARM true and the
            // other two false. Any other value sets none and goes to the ringtones folder.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // Android 10 (API 29) and later use scoped storage.
            final boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            try {
                final OutputStream out;
                if (scoped) {
                    // With scoped storage the media store creates the shared file and picks its
                    // path; from Android 11 on it refuses a DATA value.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
                    // A pending entry stays hidden from other apps until the copy is done and the
                    // flag is cleared below.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    // insert throws rather than return null, so uri is set from here on and the
                    // catch can delete the row if the copy fails.
                    uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    // The mkdirs result is not checked; if the folder can't be made, opening the
                    // stream below throws FileNotFoundException.
                    final File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
                    dir.mkdirs();
                    target = new File(dir, name);
                    // A file of the same name in that folder is overwritten.
                    out = new FileOutputStream(target);
                }
                try {
                    // Copies in 8 KB chunks until read returns -1; out is closed even when a read
                    // or write throws.
                    final byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                // The input is closed even when the output could not be opened or the insert
                // failed.
                in.close();
            }

            if (scoped) {
                // Only IS_PENDING is sent in this update, so the other columns stay as inserted.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(uri, values, null, null);
            } else {
                final String path = target.getAbsolutePath();
                final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // A sound set before from the same path is registered anew.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                // Before Android 10 the row points at the file written above through DATA.
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = insert(contentUri, values);
            }
            // The same uri is set on both paths; the check below confirms the platform kept it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The platform ignores a uri whose type it can't resolve, without an error.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                // Failing here sends control to the catch, which removes the new row and, before
                // Android 10, the file.
                throw new IOException("Default sound not set: " + uri);
            }
            sendLocalBroadcast(RINGTONE_SET);
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
            // Cleanup covers every failure after the insert or file creation, including a failed
            // default-sound check.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            if (target != null) {
                target.delete();
            }
            sendLocalBroadcast(ERROR);
        }
    }

    /**
     * ContentResolver.insert returns null on failure; turning that into an IOException routes it
     * through the same cleanup and ERROR path.
     */
    private Uri insert(final Uri contentUri, final ContentValues values) throws IOException {
        final Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Media store insert failed: " + values);
        }
        return uri;
    }

    /**
     * The shared folder name for a type, used as RELATIVE_PATH from Android 10 and as the public
     * directory before it; TYPE_RINGTONE and any unknown type get the ringtones folder.
     */
    private static String getDirectory(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void sendLocalBroadcast(final String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
