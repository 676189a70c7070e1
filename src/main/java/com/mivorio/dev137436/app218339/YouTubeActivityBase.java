/*
 * Base activity that lists the videos of one feed URL from a content provider and refreshes them
 * through YouTubeService. loadFeed inserts the channel row and reads it, then decides whether to
 * fetch. If it fetches, it registers a response receiver, blanks last_update and starts the
 * service. The response receiver stamps last_update and unregisters when a processed broadcast for
 * this URL arrives. A CursorLoader with id 1 queries the channel's videos and swaps them into the
 * list. Subclasses supply the feed URL and the shown and hidden callbacks.
 */
package com.mivorio.dev137436.app218339;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks
{
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before loadFeed runs, since loadFeed returns early without a URL.
        feedUrl = getFeedUrl();

        // The theme is looked up only if nothing has set themeId yet.
        if (themeId == -1)
        {
            themeId = ThemeHelper.getThemeId(this);
        }

        // onResume repeats these two calls. The null check in registerStartReceiver prevents
        // double registration, and loadFeed returns while a fetch is pending.
        registerStartReceiver();
        loadFeed(false, false);

        if (feedUrl != null && !feedUrl.equals(""))
        {
            // The id 1 must match the case in onLoadFinished. channelId here is whatever the
            // loadFeed call above managed to read, or -1.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // showRefreshing may run before the menu exists; the pending flag replays it once
        // refreshItem is available.
        if (refreshPending)
        {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        String[] projection =
                {
                        "_id",
                        "title",
                        "video_id",
                        "description",
                        "pubdate",
                        "thumb"
                };

        String channel = Long.toString(channelId);

        String whereClause = "channel_id = ?";
        String[] whereValues = {channel};

        // The file is keyed by the channel id string. When a date is stored, only videos whose
        // last_update is on or after it are selected.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app218339.YouTubeRefreshDates", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            String lastUpdate = preferences.getString(channel, null);
            if (lastUpdate != null)
            {
                whereClause += " AND last_update >= ?";
                whereValues = new String[]{channel, lastUpdate};
            }
        }

        return new android.support.v4.content.CursorLoader(this, YouTubeContract.Videos.uri, projection, whereClause, whereValues, null);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        Cursor cursor = (Cursor) data;

        // Only loader 1 is handled; cursors from any other loader id are ignored.
        switch (loader.getId())
        {
            case 1:
            {
                swapCursor(cursor);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Drops the old cursor so the list no longer holds it after a reset.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                loadFeed(true, false);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Leaving the foreground removes both receivers, hides the indicator and stops
        // YouTubeService. loadFeed blanked last_update before the fetch, so the next loadFeed sees
        // an empty date and fetches again.
        if (startReceiver != null)
        {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        hideRefreshing();

        Intent intent = new Intent(this, YouTubeService.class);
        stopService(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        registerStartReceiver();

        loadFeed(false, false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    private void registerStartReceiver()
    {
        // Registers at most once; onPause sets the field back to null so onResume can register
        // again.
        if (startReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218339.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    protected abstract void onFeedShown();

    protected abstract void onFeedHidden();

    protected abstract String getFeedUrl();

    int themeId = -1;

    private YouTubeResponseReceiver responseReceiver;

    private YouTubeStartReceiver startReceiver;

    /**
     * Setting the field to null also allows loadFeed to start a new fetch.
     */
    protected final void unregisterResponseReceiver()
    {
        if (responseReceiver != null)
        {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Shows the indicator only for start broadcasts about this activity's own feed URL.
     */
    public class YouTubeStartReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl))
            {
                showRefreshing();
            }
        }
    }

    /**
     * For actions other than FEED_STARTING, broadcasts for other URLs are ignored. STARTING false
     * means the fetch is done: the indicator is hidden, this receiver removed and the channel's
     * last_update set to now. Otherwise the indicator is shown.
     */
    public class YouTubeResponseReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("URL");
            boolean startingFlag = intent.getBooleanExtra("STARTING", false);

            if (!intent.getAction().equals("com.mivorio.dev137436.app218339.intent.action.FEED_STARTING"))
            {
                if (url == null || !url.equals(feedUrl))
                {
                    return;
                }

                if (!startingFlag)
                {
                    hideRefreshing();
                    unregisterResponseReceiver();

                    String now = DateUtil.getCurrentDateString();

                    ContentResolver resolver = getContentResolver();

                    ContentValues values = new ContentValues();
                    values.put("last_update", now);

                    resolver.update(YouTubeContract.Channels.uri, values, "_id=?", new String[]{"" + channelId});
                    return;
                }
            }

            showRefreshing();
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it records the request
     * for onCreateOptionsMenu.
     */
    protected final void showRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Calls onFeedHidden on every call, whether or not a refresh was showing.
     */
    protected final void hideRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        onFeedHidden();
        refreshPending = false;
    }

    public final void refreshFeed()
    {
        loadFeed(true, false);
    }

    public final void loadFeed(boolean force, boolean nextPage)
    {
        // A non-null responseReceiver means a fetch is still pending, so overlapping fetches are
        // not started.
        if (responseReceiver != null || feedUrl == null || feedUrl.equals(""))
        {
            return;
        }

        ContentResolver resolver = getContentResolver();

        ContentValues channelValues = new ContentValues();
        channelValues.put("title", feedUrl);
        channelValues.put("link", feedUrl);
        // The URI returned by the insert is queried to read the channel row, and the channel id is
        // parsed from that URI.
        Uri channelUri = resolver.insert(YouTubeContract.Channels.uri, channelValues);

        boolean loadNewValues = false;

        String now = DateUtil.getCurrentDateString();
        String last_update = null;

        // If the query yields no cursor or no row, nothing is fetched and channelId keeps its
        // previous value.
        Cursor cursor = resolver.query(channelUri, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                channelId = ContentUris.parseId(channelUri);

                if (!force)
                {
                    last_update = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

                    if (last_update == null || last_update.equals(""))
                    {
                        loadNewValues = true;
                    }
                    else
                    {
                        Date last_update_date = DateUtil.parseDate(last_update);
                        if (last_update_date == null)
                        {
                            loadNewValues = true;
                        }
                        else
                        {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(last_update_date);

                            // Example: with last_update at 10:00 the limit is 10:05. At 10:03
                            // compareTo is 0 or more, so nothing is fetched; at 10:06 it is
                            // negative, so a fetch starts.
                            calendar.add(Calendar.MINUTE, 5);

                            Date five_minutes_from_then = calendar.getTime();

                            // The current time is parsed back from its string so both dates go
                            // through the same format. If either date is null, result stays -1 and
                            // a fetch starts.
                            Date current_date = DateUtil.parseDate(now);

                            int result = -1;
                            if (five_minutes_from_then != null && current_date != null)
                            {
                                result = five_minutes_from_then.compareTo(current_date);
                            }

                            if (result >= 0)
                            {
                                loadNewValues = false;
                            }
                            else
                            {
                                loadNewValues = true;
                            }
                        }
                    }
                }
                else
                {
                    loadNewValues = true;
                }
            }

            cursor.close();
        }

        if (loadNewValues)
        {
            // Forced loads, such as the refresh menu item, do not call onFeedShown.
            if (!force)
            {
                onFeedShown();
            }

            IntentFilter responseFilter = new IntentFilter("com.mivorio.dev137436.app218339.intent.action.FEED_PROCESSED");
            responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new YouTubeResponseReceiver();
            // Registered before the service starts, so the processed broadcast cannot arrive
            // before the receiver exists.
            registerReceiver(responseReceiver, responseFilter);

            ContentValues updateValues = new ContentValues();
            // An empty last_update makes any later loadFeed fetch again if this fetch never
            // completes.
            updateValues.put("last_update", "");
            resolver.update(YouTubeContract.Channels.uri, updateValues, "_id=?", new String[]{"" + channelId});

            Intent intent = new Intent(this, YouTubeService.class);
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            intent.putExtra("NEXT_PAGE", nextPage);
            startService(intent);
        }
        else
        {
            unregisterResponseReceiver();
        }
    }

    private MenuItem refreshItem;
    private boolean refreshPending;
    /**
     * Stays -1 until loadFeed reads the channel row; the loader and the update calls use it as a
     * string.
     */
    private long channelId = -1;
    private String feedUrl;
}
