/*
 * Runs load, expand and save requests for the radio playlist one at a time on an IntentService
 * worker thread, and shares its outcome through two static volatile fields, the status and the
 * pending playlist. A caller sets the pending playlist first and then starts the service.
 * onStartCommand, on the main thread, marks the status and ties the current pending playlist to
 * that intent. onHandleIntent later takes that playlist, does the work, stores any result back
 * into the pending playlist, sets the final status and sends a local broadcast. Loading reads a
 * JSON file from app storage, and saving writes one. Expanding may fetch remote playlist files
 * over the network.
 */
package com.mivorio.dev137436.app218339;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads, expands and saves the radio playlist in the background. Expanding builds the playlist
 * from the page's track arrays, resolving playlist files (M3U, PLS) into the addresses they list.
 * Results are handed over through the pending playlist and announced by local broadcasts.
 */
public class Radio25163_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.mivorio.dev137436.app218339.Radio25163.PlaylistManager";
    private static final String EXTRA = "com.mivorio.dev137436.app218339.PlaylistManager.extra.";

    /**
     * Static and shared by all callers, so it shows the most recently started or finished request
     * rather than one per intent. The is and get methods ignore their context argument.
     */
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;
    private static volatile Playlist pendingPlaylist;

    // The pending playlist of each request, taken when the request is made.
    private final Map<Intent, Playlist> requests = new ConcurrentHashMap<>();

    public Radio25163_PlaylistManager() {
        super("Radio25163_PlaylistManager");
    }

    static boolean isLoadingOrExpanding(Context context) {
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(Context context) {
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(Context context) {
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(Context context) {
        return status;
    }

    static void setPendingPlaylist(Playlist playlist) {
        pendingPlaylist = playlist;
    }

    static Playlist getPendingPlaylist() {
        return pendingPlaylist;
    }

    static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Only the filename extra is set. The max-age extra is absent, so loading reads it as 0 and
     * takes the saved playlist regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(PREFIX + ".action.LOAD", null, context, Radio25163_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any action other than LOAD or EXPAND is treated as a save, both here and in
        // onHandleIntent.
        final String action = intent.getAction();
        if ((PREFIX + ".action.LOAD").equals(action)) {
            status = PlaylistStatus.LOADING;
        } else if ((PREFIX + ".action.EXPAND").equals(action)) {
            status = PlaylistStatus.EXPANDING;
        } else {
            status = PlaylistStatus.SAVING;
        }
        if (pendingPlaylist != null) {
            requests.put(intent, pendingPlaylist);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        final Playlist request = requests.remove(intent);
        // The error status starts as the save error and is switched to the load or expand error
        // once the action is known. The catch block then reports the step that failed.
        PlaylistStatus error = PlaylistStatus.ERROR_SAVING;
        try {
            if ((PREFIX + ".action.LOAD").equals(action)) {
                error = PlaylistStatus.ERROR_LOADING;
                // A maximum age of 0 takes the saved playlist however old it is.
                final long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0);
                // A missing file gives null and the not-loaded broadcast, not an error. A file
                // that cannot be parsed throws JSONException, which gives ERROR_LOADING.
                final Playlist loaded = getFileStreamPath(filename).exists() ? Playlist.fromJson(read(openFileInput(filename))) : null;
                // For example, with a max age of 3600000 ms, a playlist created 7200000 ms ago is
                // too old, and so is one with no createdAt. Either case sets NONE and sends the
                // not-loaded broadcast.
                if (loaded == null || maxAge > 0 && (loaded.createdAt == null
                        || System.currentTimeMillis() - loaded.createdAt > maxAge)) {
                    status = PlaylistStatus.NONE;
                    send("PLAYLIST_NOT_LOADED", null);
                } else {
                    pendingPlaylist = loaded;
                    status = PlaylistStatus.LOADED;
                    send("PLAYLIST_LOADED", null);
                }
            } else if ((PREFIX + ".action.EXPAND").equals(action)) {
                error = PlaylistStatus.ERROR_EXPANDING;
                expand(request, intent);
                // The playlist is saved before it is published, so a write failure reports
                // ERROR_EXPANDING and leaves the pending playlist unchanged.
                if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
                    write(filename, request);
                }
                pendingPlaylist = request;
                status = PlaylistStatus.EXPANDED;
                send("PLAYLIST_EXPANDED", null);
            } else {
                write(filename, request);
                status = PlaylistStatus.SAVED;
                send("PLAYLIST_SAVED", null);
            }
        } catch (IOException | JSONException | RuntimeException e) {
            status = error;
            // The ERROR broadcast carries the failed status name in the STATUS extra.
            send("ERROR", error);
        }
    }

    // Fills the requested playlist, which carries only its settings, with the items of the arrays.
    private void expand(final Playlist playlist, final Intent intent) {
        final Resources res = getResources();
        // The four arrays are read in parallel by index. A missing resource id (0), a shorter
        // titles, descriptions or types array, or a type name that is not an AudioItem.Type
        // constant each throws a RuntimeException, which ends as ERROR_EXPANDING.
        final String[] files = res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        final String[] titles = res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
        final String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
        final String[] types = res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
        final List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // Each address resolved from an entry becomes its own item with that entry's title,
            // description and type. A PLS listing three File lines therefore yields three items.
            for (String uri : resolve(files[i])) {
                final AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = uri;
                builder.title = titles[i];
                builder.description = descriptions[i];
                builder.type = AudioItem.Type.valueOf(types[i]);
                items.add(builder.build());
            }
        }
        playlist.items = items;
        playlist.createdAt = System.currentTimeMillis();
    }

    /**
     * The addresses a playlist file lists; any other entry stands for itself, and so does a
     * playlist file that can't be read now.
     */
    static List<String> resolve(final String file) {
        if (!Playlist.isPlaylistFile(file)) {
            return Collections.singletonList(file);
        }
        // Query and fragment are removed in the same way as in isPlaylistFile, so a ".pls" path
        // followed by "?x" still counts as PLS.
        final boolean pls = file.toLowerCase().split("[?#]")[0].endsWith(".pls");
        final List<String> uris = new ArrayList<>();
        try {
            for (String line : read(new URL(file).openStream()).split("\\r?\\n")) {
                line = line.trim();
                // In PLS, only FileN=value lines count, matched without regard to case, and the
                // value is everything after the first '='. For example, "File2=abc" gives "abc".
                // In M3U, every line that is not blank and not a comment counts.
                if (pls ? line.matches("(?i)File\\d+=.+") : !line.isEmpty() && !line.startsWith("#")) {
                    uris.add(pls ? line.substring(line.indexOf('=') + 1).trim() : line);
                }
            }
        } catch (IOException e) {
            // MalformedURLException is also an IOException, so an entry that cannot be opened
            // falls back to being a single item.
            return Collections.singletonList(file);
        }
        return uris.isEmpty() ? Collections.singletonList(file) : uris;
    }

    private static String read(final InputStream in) throws IOException {
        final StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is stored with a trailing '\n', so CRLF and LF input split the same
                // way in resolve.
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    private void write(final String filename, final Playlist playlist) throws IOException, JSONException {
        // The JSON is built before the file is opened. openFileOutput in MODE_PRIVATE truncates
        // the file, so a JSONException at this step leaves the saved playlist intact.
        final byte[] json = playlist.toJson().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json);
        }
    }

    private void send(final String broadcast, final PlaylistStatus error) {
        // Receivers must listen for the prefix plus ".broadcast." plus the name, for example the
        // PLAYLIST_SAVED action. The broadcast is local, so it stays inside this process.
        final Intent intent = new Intent(PREFIX + ".broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (error != null) {
            intent.putExtra(EXTRA + "STATUS", error.name());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
