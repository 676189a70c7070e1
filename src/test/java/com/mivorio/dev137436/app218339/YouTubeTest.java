/*
 * Tests the YouTube channel page against a local Atom feed. Page overrides getFeedUrl so the page
 * fetches from TestServer, serve rewrites the feed, and stamp reads the channel's last_update from
 * the content provider. open starts the page and waits for both the stamp and the two listed
 * videos, so later steps begin after a finished fetch. The tests cover the first fetch and row
 * taps, reuse of stored rows, refresh, two pages on different feeds, failed fetches, and the
 * provider's insert, replace and delete rules.
 */
package com.mivorio.dev137436.app218339;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class YouTubeTest {

    /**
     * Read by every Page instance. setUp points it at the fresh server, and a test may repoint it
     * before opening another page.
     */
    private static String feedUrl;

    /** The page itself, its feed URL pointed at the test server instead of the resource's fixed port. */
    public static class Page extends YouTube310527 {
        @Override
        protected String getFeedUrl() {
            return feedUrl;
        }
    }

    private TestServer server;

    @Before
    public void setUp() throws IOException {
        Host.setUp();
        server = new TestServer();
        // Every test begins with videos 1 and 2 in the feed.
        serve("1", "2");
        feedUrl = server.url("/feed.xml");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void serve(final String... ids) {
        final StringBuilder feed = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\"><title>Channel</title>");
        for (final String id : ids) {
            // An id n gives video id 'vn', title 'Video n' and a publish date on day n of the
            // month. Only a single-digit id makes a valid date, and a higher id is newer.
            feed.append("<entry><yt:videoId>v").append(id).append("</yt:videoId><title>Video ").append(id)
                    .append("</title><published>2024-01-0").append(id).append("T10:00:00+00:00</published></entry>");
        }
        server.answer("/feed.xml", "application/atom+xml", feed.append("</feed>").toString());
    }

    private static List<String> titles(final Page page) {
        final RecyclerView list = page.findViewById(R.id.recycler);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static MenuItem refresh(final Page page) {
        return shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
    }

    /** The channel's last update; the page clears it when a fetch starts and stamps it when it ends. */
    private static String stamp() {
        try (Cursor c = Host.app().getContentResolver().query(YouTubeContract.Channels.uri, null, "link = ?", new String[]{feedUrl}, null)) {
            // A missing channel row reads as empty, just like a cleared stamp.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("last_update")) : "";
        }
    }

    private ActivityController<Page> open() {
        final ActivityController<Page> page = Host.start(Page.class, null);
        // Waiting on the stamp as well ensures the fetch has ended, and not merely that rows are
        // shown.
        assertTrue(Host.waitFor(() -> !stamp().isEmpty() && titles(page.get()).equals(Arrays.asList("Video 2", "Video 1"))));
        return page;
    }

    @Test
    public void firstOpenListsTheFeed() {
        final ActivityController<Page> page = Host.start(Page.class, null);
        final View panel = page.get().findViewById(R.id.refresh_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(Host.waitFor(() -> titles(page.get()).equals(Arrays.asList("Video 2", "Video 1"))));
        // The feed alone was requested, and only once.
        assertEquals(Collections.singletonList("/feed.xml"), server.requests);
        // The refresh panel hides itself once its fade ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());

        // A tapped row opens its video; with no app to take it, a toast says so.
        final RecyclerView list = (RecyclerView) page.get().findViewById(R.id.recycler);
        // Rows run newest first, so row 1 is Video 1, and its tap opens the watch URL for v1.
        list.getChildAt(1).performClick();
        final Intent watch = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("https://www.youtube.com/watch?v=v1", watch.getDataString());
        WebPageTest.onlyApps(false);
        list.getChildAt(0).performClick();
        assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensWithinFiveMinutesUseStoredRows() {
        // The first page is closed and pending work drained before the request log is cleared. The
        // second open must then show its two rows from storage without any request.
        open().pause().stop().destroy();
        Host.run();
        server.requests.clear();
        final ActivityController<Page> second = Host.start(Page.class, null);
        assertTrue(Host.waitFor(() -> !stamp().isEmpty() && titles(second.get()).size() == 2));
        assertEquals(Collections.emptyList(), server.requests);

        // Stamped a year ago, the feed is fetched again.
        final ContentValues old = new ContentValues();
        // The stamp's first four characters are read as the year and lowered by one, with the rest
        // of the stamp kept as it was.
        old.put("last_update", (Integer.parseInt(stamp().substring(0, 4)) - 1) + stamp().substring(4));
        Host.app().getContentResolver().update(YouTubeContract.Channels.uri, old, "link = ?", new String[]{feedUrl});
        // After the stamp is aged, pausing and resuming the page leads to exactly one new request.
        second.pause();
        Host.run();
        second.resume();
        assertTrue(Host.waitFor(() -> server.requests.size() == 1));
    }

    @Test
    public void refreshFetchesAgainAndDropsGoneVideos() {
        final Page page = open().get();
        // Video 2 leaves the feed and video 3 arrives. Afterwards both the list and the whole
        // video table hold two rows, so the gone video was deleted.
        serve("1", "3");
        assertTrue(page.onOptionsItemSelected(refresh(page)));
        assertTrue(Host.waitFor(() -> titles(page).equals(Arrays.asList("Video 3", "Video 1"))));
        assertEquals(2, server.requests.size());
        try (Cursor c = Host.app().getContentResolver().query(YouTubeContract.Videos.uri, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void aPageOpenedOverAnotherLeavesItsFeedAlone() {
        final Page first = open().get();
        // Repointing feedUrl affects only pages opened afterwards. The first page's refresh still
        // requests /feed.xml, so each page keeps its own feed.
        feedUrl = server.url("/other.xml");
        Host.start(Page.class, null);
        assertTrue(Host.waitFor(() -> server.requests.contains("/other.xml")));
        Host.run();
        server.requests.clear();
        first.onOptionsItemSelected(refresh(first));
        assertTrue(Host.waitFor(() -> !server.requests.isEmpty()));
        assertEquals(Collections.singletonList("/feed.xml"), server.requests);
    }

    @Test
    public void failedFetchHidesSpinnerAndKeepsRows() {
        final Page page = open().get();
        // The answer is HTML rather than a feed. showRefreshing expands the spinner first, so the
        // test can see the failed fetch collapse it.
        server.answer("/feed.xml", "text/html", "<html><body>Not a feed");
        page.showRefreshing();
        assertTrue(refresh(page).isActionViewExpanded());
        page.onOptionsItemSelected(refresh(page));
        // The stamp returns even though the fetch failed, and the stored rows stay in place.
        assertTrue(Host.waitFor(() -> !stamp().isEmpty()));
        assertEquals(2, server.requests.size());
        assertFalse(refresh(page).isActionViewExpanded());
        assertEquals(Arrays.asList("Video 2", "Video 1"), titles(page));

        // With the server stopped, the connection itself fails, and the outcome is the same.
        server.close();
        page.onOptionsItemSelected(refresh(page));
        assertTrue(Host.waitFor(() -> !stamp().isEmpty()));
        assertFalse(refresh(page).isActionViewExpanded());
        assertEquals(Arrays.asList("Video 2", "Video 1"), titles(page));
    }

    @Test
    public void providerRules() {
        final ContentResolver resolver = Host.app().getContentResolver();
        final ContentValues channel = new ContentValues();
        channel.put("link", "http://a/feed");
        final Uri a = resolver.insert(YouTubeContract.Channels.uri, channel);
        // Inserting a link that already exists returns that row's URI instead of adding a new row.
        assertEquals(a, resolver.insert(YouTubeContract.Channels.uri, channel));
        channel.put("link", "http://b/feed");
        final String b = resolver.insert(YouTubeContract.Channels.uri, channel).getLastPathSegment();
        assertNotEquals(a.getLastPathSegment(), b);

        // Under channel a, the second row with video_id v1 replaces the first, leaving one row
        // titled 'new'. The same video_id under channel b is a separate row, which the delete
        // counts as 1.
        for (final String[] row : new String[][]{{a.getLastPathSegment(), "old"}, {a.getLastPathSegment(), "new"}, {b, "other"}}) {
            final ContentValues video = new ContentValues();
            video.put("channel_id", row[0]);
            video.put("video_id", "v1");
            video.put("title", row[1]);
            resolver.insert(YouTubeContract.Videos.uri, video);
        }
        try (Cursor c = resolver.query(YouTubeContract.Videos.uri, new String[]{"title"}, "channel_id = ?", new String[]{a.getLastPathSegment()}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("new", c.getString(0));
        }
        assertEquals(1, resolver.delete(YouTubeContract.Videos.uri, "channel_id = ?", new String[]{b}));
    }
}
