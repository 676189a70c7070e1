/*
 * A static UriMatcher maps three uri shapes onto two SQLite tables. query serves all three shapes.
 * insert, update and delete accept only the two collection uris; the latter two get their table
 * through table(). query registers the requested uri for change notification. Update, delete and
 * any insert that writes a row notify that same uri, so cursors loaded from it requery.
 * DatabaseHelper opens the database on first use and creates both tables at schema version 1.
 */
package com.mivorio.dev137436.app218339;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mivorio.dev137436.app218339.YouTubeContract.Channels;
import com.mivorio.dev137436.app218339.YouTubeContract.Videos;

/**
 * SQLite store of YouTube channels and their videos (YouTubeContract).
 */
public class YouTubeProvider extends ContentProvider
{
    /**
     * Match codes returned by matcher; a uri that matches nothing gives NO_MATCH, which every
     * switch here rejects with IllegalArgumentException.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int VIDEOS = 3;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        matcher.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
        // "#" matches only a numeric segment: channels/12 matches, channels/abc does not.
        matcher.addURI(YouTubeContract.AUTHORITY, "channels/#", CHANNEL_ID);
        matcher.addURI(YouTubeContract.AUTHORITY, "videos", VIDEOS);
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate()
    {
        // Only the helper is built here; the database file is opened or created on the first query
        // or write.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        // Null for every uri, so the provider declares no MIME types.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor;
        switch (matcher.match(uri))
        {
            case CHANNELS:
                cursor = db.query("channels", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CHANNEL_ID:
                // The caller's selection and sort order are ignored: channels/12 selects the row
                // whose _id is "12".
                cursor = db.query("channels", projection, Channels._ID + " = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
                break;
            case VIDEOS:
                // Newest first unless asked otherwise; published dates are ISO strings in one zone.
                cursor = db.query("videos", projection, selection, selectionArgs, null, null, sortOrder != null ? sortOrder : Videos.PUBDATE + " DESC");
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Ties the cursor to the requested uri; the notifyChange calls in the write methods use
        // the same uri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Inserting a channel whose link is stored returns that row's Uri; a video replaces the stored
     * row with the same channel and video id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final long id;
        switch (matcher.match(uri))
        {
            case CHANNELS:
            {
                // Looks the link up first, so a known channel returns its existing uri without a
                // write or a notification.
                final Cursor cursor = db.query("channels", new String[]{Channels._ID}, Channels.LINK + " = ?", new String[]{values.getAsString(Channels.LINK)}, null, null, null);
                try
                {
                    if (cursor.moveToFirst())
                    {
                        // Channels.uri is the uri that matched here, so the result has the same
                        // form as a fresh insert, such as channels/12.
                        return ContentUris.withAppendedId(Channels.uri, cursor.getLong(0));
                    }
                }
                finally
                {
                    cursor.close();
                }
                // SQLiteDatabase.insert returns -1 when the row can't be written, and that value
                // is appended below.
                id = db.insert("channels", null, values);
                break;
            }
            case VIDEOS:
                // With UNIQUE (channel_id, video_id), REPLACE deletes the stored row and inserts a
                // new one, so a refreshed video gets a new _id.
                id = db.insertWithOnConflict("videos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // table() rejects channels/#, so rows are chosen only by the caller's selection.
        final int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // A null selection deletes every row of the table.
        final int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static String table(Uri uri)
    {
        switch (matcher.match(uri))
        {
            case CHANNELS:
                return "channels";
            case VIDEOS:
                return "videos";
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            // Stored as youtube.db at schema version 1; onCreate runs only when the file does not
            // exist yet.
            super(context, "youtube.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // The UNIQUE link column backs the duplicate check in insert.
            db.execSQL("CREATE TABLE channels (" + Channels._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Channels.TITLE + " TEXT, " + Channels.LINK + " TEXT UNIQUE, " + Channels.LAST_UPDATE + " TEXT)");
            // PUBDATE is TEXT, so the default newest-first order in query compares strings.
            db.execSQL("CREATE TABLE videos (" + Videos._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Videos.TITLE + " TEXT, " + Videos.VIDEO_ID + " TEXT, " + Videos.DESCRIPTION + " TEXT, "
                    + Videos.PUBDATE + " TEXT, " + Videos.THUMB + " TEXT, " + Videos.CHANNEL_ID + " INTEGER, "
                    + Videos.LAST_UPDATE + " TEXT, UNIQUE (" + Videos.CHANNEL_ID + ", " + Videos.VIDEO_ID + "))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Only version 1 exists.
        }
    }
}
