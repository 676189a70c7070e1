/*
 * Constants shared by YouTubeProvider and its callers: the authority, and for each of the two
 * tables a content uri and its column names, with _ID from BaseColumns.
 */
package com.mivorio.dev137436.app218339;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Uris and columns of the YouTube content provider (YouTubeProvider).
 */
public final class YouTubeContract
{
    public static final String AUTHORITY = "com.mivorio.dev137436.app218339.youtube";

    public static final class Channels implements BaseColumns
    {
        public static final Uri uri = Uri.parse("content://" + AUTHORITY + "/channels");

        public static final String TITLE = "title";
        public static final String LINK = "link";
        /**
         * Date of the channel's last refresh, stored as text.
         */
        public static final String LAST_UPDATE = "last_update";
    }

    public static final class Videos implements BaseColumns
    {
        public static final Uri uri = Uri.parse("content://" + AUTHORITY + "/videos");

        public static final String TITLE = "title";
        public static final String VIDEO_ID = "video_id";
        public static final String DESCRIPTION = "description";
        public static final String PUBDATE = "pubdate";
        public static final String THUMB = "thumb";
        /**
         * The _id of a Channels row; each pair of CHANNEL_ID and VIDEO_ID is unique in the videos
         * table.
         */
        public static final String CHANNEL_ID = "channel_id";
        /**
         * Set by YouTubeService to the time of the fetch that last stored the row.
         */
        public static final String LAST_UPDATE = "last_update";
    }
}
