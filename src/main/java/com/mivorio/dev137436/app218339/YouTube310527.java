package com.mivorio.dev137436.app218339;

import android.os.Bundle;
import android.view.Menu;

/**
 * YouTube feed page: lists the videos of the channel feed named by its feed URL resource.
 */
public class YouTube310527 extends YouTubeActivityBase
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.YouTube310527_activity_title);
    }

    @Override
    protected String getFeedUrl()
    {
        return getString(R.string.YouTube310527_feed_url);
    }

    @Override
    protected void onFeedShown()
    {
        // The base shows the refresh progress itself; nothing else to show.
    }

    @Override
    protected void onFeedHidden()
    {
        // Nothing besides the base's refresh progress to hide.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
