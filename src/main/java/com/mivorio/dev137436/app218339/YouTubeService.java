/*
 * Each intent is handled on the IntentService worker thread in three steps. fetch downloads the
 * feed, parse turns each entry into a ContentValues, and store writes them through
 * YouTubeProvider. store may also delete the channel's rows that are missing from the feed, and it
 * records the refresh time in shared preferences. Extras read are URL, CHANNEL_ID, NEXT_PAGE and
 * REMOVE_ITEMS_NOT_IN_FEED. Status broadcasts are system-wide (sendBroadcast), carry
 * CATEGORY_DEFAULT and the URL extra, so a receiver can tell which feed they concern.
 */
package com.mivorio.dev137436.app218339;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.mivorio.dev137436.app218339.YouTubeContract.Videos;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a YouTube channel's Atom feed and stores its videos under the given channel. Sends
 * FEED_STARTING and FEED_PROCESSED (STARTING true) when it begins and FEED_PROCESSED (STARTING
 * false) when it ends, whatever the outcome; a failed fetch or parse stores nothing.
 */
public class YouTubeService extends IntentService
{
    private static final String ACTION_FEED_STARTING = "com.mivorio.dev137436.app218339.intent.action.FEED_STARTING";
    private static final String ACTION_FEED_PROCESSED = "com.mivorio.dev137436.app218339.intent.action.FEED_PROCESSED";

    /**
     * Namespace uris compared with the parser's namespace; elements in other namespaces are
     * skipped.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String YT = "http://www.youtube.com/xml/schemas/2015";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    public YouTubeService()
    {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String url = intent.getStringExtra("URL");
        // Without the extra, rows are stored and the date is saved under channel id -1.
        final long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        final boolean nextPage = intent.getBooleanExtra("NEXT_PAGE", false);
        // Pruning is never done for a next page: that page holds only part of the feed, and
        // pruning against it would delete the first page's rows.
        final boolean removeItems = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false) && !nextPage;

        // Both start broadcasts go out before any network access.
        sendBroadcast(feedIntent(ACTION_FEED_STARTING, url));
        sendBroadcast(feedIntent(ACTION_FEED_PROCESSED, url).putExtra("STARTING", true));
        try
        {
            // store runs only after the whole feed has parsed, so a failure partway through leaves
            // the table untouched.
            store(fetch(url), channelId, removeItems, nextPage);
        }
        catch (IOException | XmlPullParserException e)
        {
            // Nothing is written, so the stored rows stay listed.
        }
        finally
        {
            // Sent from finally, so the end broadcast also goes out when a RuntimeException
            // escapes.
            sendBroadcast(feedIntent(ACTION_FEED_PROCESSED, url).putExtra("STARTING", false));
        }
    }

    private static Intent feedIntent(final String action, final String url)
    {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        return intent;
    }

    private static List<ContentValues> fetch(final String url) throws IOException, XmlPullParserException
    {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read each time out after 15 seconds with an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try
        {
            // Any status other than 200 is a failure, including 304 and any redirect the
            // connection did not follow.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final InputStream in = connection.getInputStream();
            try
            {
                return parse(in);
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Reads every entry of the feed; a document without an Atom feed root or with malformed XML
     * throws.
     */
    private static List<ContentValues> parse(final InputStream in) throws IOException, XmlPullParserException
    {
        final XmlPullParser parser = Xml.newPullParser();
        // With namespace processing on, getNamespace returns the full uri, so whatever prefixes
        // the feed uses match the constants above.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding makes the parser take it from the XML declaration.
        parser.setInput(in, null);
        parser.nextTag();
        // Throws XmlPullParserException unless the root is an Atom feed element.
        parser.require(XmlPullParser.START_TAG, ATOM, "feed");

        final List<ContentValues> videos = new ArrayList<>();
        // Null outside an entry, so feed-level elements such as the feed's own title are ignored.
        ContentValues entry = null;
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT)
        {
            final String ns = parser.getNamespace();
            final String name = parser.getName();
            if (type == XmlPullParser.END_TAG && ATOM.equals(ns) && "entry".equals(name))
            {
                // Entries without a yt:videoId are dropped.
                if (entry.containsKey(Videos.VIDEO_ID))
                {
                    videos.add(entry);
                }
                entry = null;
            }
            else if (type != XmlPullParser.START_TAG)
            {
                continue;
            }
            else if (ATOM.equals(ns) && "entry".equals(name))
            {
                entry = new ContentValues();
            }
            else if (entry == null)
            {
                continue;
            }
            else if (YT.equals(ns) && "videoId".equals(name))
            {
                // nextText moves to the matching end tag, so the loop resumes after the element.
                entry.put(Videos.VIDEO_ID, parser.nextText());
            }
            else if (ATOM.equals(ns) && "title".equals(name))
            {
                entry.put(Videos.TITLE, parser.nextText());
            }
            else if (ATOM.equals(ns) && "published".equals(name))
            {
                entry.put(Videos.PUBDATE, parser.nextText());
            }
            else if (MEDIA.equals(ns) && "description".equals(name))
            {
                entry.put(Videos.DESCRIPTION, parser.nextText());
            }
            else if (MEDIA.equals(ns) && "thumbnail".equals(name))
            {
                // The url attribute, taken without a namespace; if an entry has several
                // thumbnails, the last one wins.
                entry.put(Videos.THUMB, parser.getAttributeValue(null, "url"));
            }
        }
        return videos;
    }

    private void store(final List<ContentValues> videos, final long channelId, final boolean removeItems, final boolean nextPage)
    {
        final ContentResolver resolver = getContentResolver();
        // One timestamp for every row written in this run and for the saved refresh date.
        final String now = DateUtil.getCurrentDateString();
        final String channel = Long.toString(channelId);

        // Builds "channel_id = ? AND video_id NOT IN (?, ?)" for two videos a and b, with args
        // [channel, a, b]. With no videos it stays "channel_id = ?", so pruning then deletes all
        // the channel's rows.
        final StringBuilder notInFeed = new StringBuilder(Videos.CHANNEL_ID + " = ?");
        final String[] args = new String[videos.size() + 1];
        args[0] = channel;
        for (int i = 0; i < videos.size(); i++)
        {
            final ContentValues video = videos.get(i);
            // Mutates the parsed values so each row carries its channel and update time.
            video.put(Videos.CHANNEL_ID, channelId);
            video.put(Videos.LAST_UPDATE, now);
            // A video already stored for this channel is replaced by the provider's conflict rule,
            // which refreshes its LAST_UPDATE.
            resolver.insert(Videos.uri, video);

            notInFeed.append(i == 0 ? " AND " + Videos.VIDEO_ID + " NOT IN (?" : ", ?");
            args[i + 1] = video.getAsString(Videos.VIDEO_ID);
        }
        if (!videos.isEmpty())
        {
            notInFeed.append(")");
        }

        if (removeItems)
        {
            resolver.delete(Videos.uri, notInFeed.toString(), args);
        }

        // onCreateLoader lists only rows updated since this date; a next page keeps the first
        // page's rows listed, so it leaves the date alone.
        if (!nextPage)
        {
            // Keyed by the channel id as text; apply writes in the background.
            getSharedPreferences("com.mivorio.dev137436.app218339.YouTubeRefreshDates", Context.MODE_PRIVATE)
                    .edit().putString(channel, now).apply();
        }
    }
}
