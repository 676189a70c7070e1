package com.mivorio.dev137436.app218339;

import android.os.Bundle;
import android.view.View;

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
        // The channel feed URL comes from a string resource, so changing it needs no code change.
        return getString(R.string.YouTube310527_feed_url);
    }

    @Override
    protected void onFeedShown()
    {
        // The refresh panel is shown while the feed is listed and slid away when the feed is
        // hidden.
        findViewById(R.id.refresh_panel).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFeedHidden()
    {
        ((SlidingPanel) findViewById(R.id.refresh_panel)).hide();
    }
}
