package com.mivorio.dev137436.app218339;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * An ordered list of audio items with a current index and its play and repeat modes. Two playlists
 * with the same id are the same playlist, whatever their items.
 */
public class Playlist {

    public enum LoadMode {
        AUTOMATIC
    }

    public enum PlayMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** What asks for the next track: the user, or the end of the current one. */
    public enum Trigger {
        MANUAL,
        COMPLETION
    }

    /**
     * One shared generator for all shuffling playlists.
     */
    private static final Random random = new Random();

    AudioService.State state = AudioService.State.Stopped;
    String id;
    String name;
    LoadMode loadMode;
    String folder; // asset folder of the playlist's ASSET items
    PlayMode playMode = PlayMode.SEQUENTIAL;
    Long createdAt;
    RepeatMode repeatMode = RepeatMode.OFF;
    int lastIndex = -1; // the current index, -1 for none
    List<AudioItem> items = new ArrayList<>();
    PlaybackSource source = PlaybackSource.STREAM;

    // A playlist is expandable when one of its track entries is a playlist file (M3U or PLS) that
    // the playlist manager resolves into the addresses it lists.
    static boolean isExpandable(final Context context) {
        for (String file : context.getResources().getStringArray(R.array.Radio25163_track_files)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(final String uri) {
        // Case is ignored and any query or fragment is cut off, so "List.M3U?x=1" counts as a
        // playlist file.
        final String path = uri.toLowerCase().split("[?#]")[0];
        return path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls");
    }

    // Playlists are shared between the page and the audio service without locking, so they are
    // only touched on the main thread.
    static void checkState() {
        // Throws instead of letting a background thread read or change a playlist.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    int size() {
        // A null item list counts as empty.
        return items == null ? 0 : items.size();
    }

    boolean isSameAs(final Playlist other) {
        // Two playlists that both have a null id also count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    boolean isValidIndex(final int index) {
        return index >= 0 && index < size();
    }

    boolean isCurrentIndex(final int index) {
        return index == lastIndex;
    }

    int getCurrentIndex() {
        return lastIndex;
    }

    void setCurrentIndex(final int index) {
        lastIndex = index;
    }

    AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(lastIndex);
    }

    String getItemUri(final int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    void previous() {
        final int n = size();
        if (n > 0) {
            // Wraps from 0 or -1 to the last item, and clamps an index left past the end by a
            // shrunk list: lastIndex 7 with 5 items gives 4.
            lastIndex = lastIndex > 0 ? Math.min(lastIndex, n) - 1 : n - 1;
        }
    }

    /**
     * Moves to the next track and returns whether there is one. Repeating one track only replays
     * it when the track ends; the user still moves on. At the end of the list the user wraps
     * around, while a track that ends stops playback unless all tracks repeat.
     */
    boolean next(final Trigger trigger) {
        final int n = size();
        if (n == 0) {
            return false;
        }
        // Replays only a valid current index; otherwise the move falls through as usual.
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(lastIndex)) {
            return true;
        }
        // The n > 1 guard matters: with one item and lastIndex 0, every draw equals lastIndex and
        // the loop would never end. Shuffle ignores the repeat mode and always finds a next track.
        if (playMode == PlayMode.SHUFFLE && n > 1) {
            int index;
            do {
                index = random.nextInt(n);
            } while (index == lastIndex);
            lastIndex = index;
            return true;
        }
        if (lastIndex + 1 < n) {
            lastIndex++;
            return true;
        }
        // Past the last item the user wraps to the first; a completed track wraps only when all
        // tracks repeat.
        if (trigger == Trigger.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            lastIndex = 0;
            return true;
        }
        return false;
    }

    String toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        // Putting a null value removes the key, so null fields are left out and read back as null
        // by fromJson.
        return new JSONObject().put("id", id).put("name", name).put("folder", folder)
                .put("loadMode", loadMode == null ? null : loadMode.name())
                .put("playMode", playMode.name()).put("repeatMode", repeatMode.name())
                .put("createdAt", createdAt).put("lastIndex", lastIndex).put("items", array).toString();
    }

    static Playlist fromJson(final String text) throws JSONException {
        final JSONObject json = new JSONObject(text);
        final Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        final String loadMode = json.optString("loadMode", null);
        playlist.loadMode = loadMode == null ? null : LoadMode.valueOf(loadMode);
        // The play and repeat modes are required: if either is missing, JSONException is thrown,
        // and if either is an unknown name, valueOf throws IllegalArgumentException.
        playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.createdAt = json.has("createdAt") ? json.getLong("createdAt") : null;
        // Not checked against the item count; getItem gives null for an index out of range.
        playlist.lastIndex = json.optInt("lastIndex", -1);
        final JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            playlist.items.add(AudioItem.fromJson(array.getJSONObject(i)));
        }
        return playlist;
    }

    public static class Builder {

        public enum Status {
            RUNNING,
            CANCELLED,
            DONE
        }

        private final Context context;
        public String path; // asset folder
        public Status status;
        public List<AudioItem> items;
        public long timestamp;
        public LoadMode loadMode;
        public PlayMode playMode;
        public RepeatMode repeatMode;
        public String id;

        public Builder(final Context context) {
            this.context = context;
        }

        /**
         * The name is always the app name. Null modes keep the defaults, a timestamp of 0 leaves
         * createdAt null, and the items list is used as is rather than copied.
         */
        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = context.getString(R.string.app_name);
            playlist.folder = path;
            playlist.loadMode = loadMode;
            if (playMode != null) {
                playlist.playMode = playMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (timestamp != 0) {
                playlist.createdAt = timestamp;
            }
            if (items != null) {
                playlist.items = items;
            }
            return playlist;
        }
    }
}
