/*
 * Describes one playlist entry and moves it between forms: JSON through toJson and fromJson, and
 * Parcels through writeToParcel and CREATOR, each keeping the same seven fields. Equality compares
 * every field, while the hash uses only the uri. A small Builder fills the four main fields.
 */
package com.mivorio.dev137436.app218339;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * One entry of a playlist: an asset of the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET,
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /**
     * Can be null when a JSON object or Parcel carried no type.
     */
    public Type type;

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for any non-asset item with an http or https uri. This includes live streams and items
     * whose type is null.
     */
    public boolean isDownloadable() {
        return !isAsset() && hasShareableUri();
    }

    // Only web addresses mean something outside this app.
    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Null-safe equality: two nulls count as the same, and one null never matches an item.
     */
    static boolean isSame(final AudioItem a, final AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    // An item without a uri, which matches no playlist entry.
    static AudioItem empty() {
        return new AudioItem();
    }

    // Trims the uri and drops a trailing slash, so equal addresses compare equal.
    static String normalizeUri(final String uri) {
        String result = uri.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        // Every field must match. Two items with the same uri but different titles are therefore
        // not equal.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the uri stays consistent with equals, because equal items always have equal
        // uris.
        return uri == null ? 0 : uri.hashCode();
    }

    /**
     * JSONObject.put with a null value leaves the key out. fromJson then reads the missing key
     * back as null, so nulls survive a round trip.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("album", album).put("artist", artist).put("year", year)
                .put("type", type == null ? null : type.name());
    }

    static AudioItem fromJson(final JSONObject json) {
        final AudioItem item = new AudioItem();
        item.uri = json.optString("uri", null);
        item.title = json.optString("title", null);
        item.description = json.optString("description", null);
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.year = json.optString("year", null);
        final String type = json.optString("type", null);
        // An unknown type name makes valueOf throw IllegalArgumentException.
        item.type = type == null ? null : Type.valueOf(type);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order here must match the read order in createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            final String type = in.readString();
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Sets only uri, title, description and type. Album, artist and year stay null on the built
     * item.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            final AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
