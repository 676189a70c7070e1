/*
 * Exercises the in-app web page Custompage469469 through the WebViewClient, download listener and
 * chrome client that Robolectric shadows expose. Each test starts a fresh page through open. go
 * passes a URL to shouldOverrideUrlLoading and returns the activity it launched, if any. onlyApps
 * makes Robolectric resolve only registered activities, optionally with one browser for http and
 * https, so the no-app paths can be reached; StoreLinkTest and YouTubeTest use it as well.
 */
package com.mivorio.dev137436.app218339;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * Base of the bundled pages, with index.html as the start page.
     */
    static final String DIR = "file:///android_asset/Custompage469469";
    private ActivityController<Custompage469469> controller;
    private Custompage469469 page;
    private WebView web;
    private WebViewClient client;

    @Before
    public void startPage() {
        open(null);
    }

    private void open(final Intent intent) {
        controller = Host.start(Custompage469469.class, intent);
        page = controller.get();
        web = page.findViewById(R.id.webView1);
        client = shadowOf(web).getWebViewClient();
    }

    private Intent go(final String url, final boolean overridden) {
        // The URL serves as the assertion message, so a failing case names itself.
        assertEquals(url, overridden, client.shouldOverrideUrlLoading(web, url));
        // Returns null when the override started nothing. Each call consumes one recorded start.
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    /** Only apps that are registered take intents; a browser takes http(s) links when asked for. */
    static void onlyApps(final boolean browser) {
        // With checkActivities on, starting an intent that no registered activity resolves fails
        // instead of being recorded.
        shadowOf(Host.app()).checkActivities(true);
        if (browser) {
            final ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
            final ComponentName name = new ComponentName("org.example.browser", "org.example.browser.Browser");
            // A made-up browser component whose filter takes VIEW intents with the DEFAULT and
            // BROWSABLE categories, for http and https only.
            pm.addActivityIfNotPresent(name);
            final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addDataScheme("http");
            filter.addDataScheme("https");
            pm.addIntentFilterForActivity(name, filter);
        }
    }

    @Test
    public void theWebAndFeedPagesOpenFromTheLauncher() {
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        final List<String> pages = new ArrayList<>();
        // Every launcher activity of the app must be exported, and the radio, web and YouTube
        // pages must all be among them.
        for (ResolveInfo info : Host.app().getPackageManager().queryIntentActivities(main, 0)) {
            assertTrue(info.activityInfo.name, info.activityInfo.exported);
            pages.add(info.activityInfo.name);
        }
        assertTrue(pages.toString(), pages.containsAll(Arrays.asList(Radio25163.class.getName(),
                Custompage469469.class.getName(), YouTube310527.class.getName())));
    }

    @Test
    public void opensItsPageTheNavigationPageOrItsSavedState() {
        assertEquals("Web Page", page.getTitle().toString());
        assertEquals(DIR + "/index.html", shadowOf(web).getLastLoadedUrl());

        // The pushed entry becomes the WebView's current URL, and saved state must restore it in a
        // freshly built activity.
        shadowOf(web).pushEntryToHistory(DIR + "/page2.html");
        final Bundle state = new Bundle();
        controller.saveInstanceState(state);
        final WebView restored = (WebView) Robolectric.buildActivity(Custompage469469.class).setup(state).get().findViewById(R.id.webView1);
        assertEquals(DIR + "/page2.html", restored.getUrl());

        // A NAVIGATION_PAGE extra is resolved relative to DIR, so '/page2.html' loads DIR +
        // '/page2.html'.
        open(new Intent(Host.app(), Custompage469469.class)
                .putExtra("com.mivorio.dev137436.app218339.NAVIGATION_PAGE", "/page2.html"));
        assertEquals(DIR + "/page2.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheAppsThatTakeThem() {
        // A mivorio: link resolves to the radio page.
        Intent intent = go("mivorio://radio", true);
        assertEquals(Radio25163.class.getName(), page.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // A tel: link becomes ACTION_DIAL with spaces and brackets dropped, so '+1 (555) 0100'
        // gives '+15550100'.
        intent = go("tel:+1%20(555)%200100", true);
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("+15550100", intent.getData().getSchemeSpecificPart());
        // These schemes go out as VIEW intents carrying the URL unchanged.
        for (String url : new String[] { "mailto:info@example.com?subject=Hello", "geo:48.8584,2.2945",
                "market://details?id=org.example", "vnd.youtube:abcdefghijk" }) {
            intent = go(url, true);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        intent = go("https://www.example.com/", true);
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://www.example.com/", intent.getDataString());
        // An intent: URL opens its decoded browser_fallback_url.
        intent = go("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=http%3A%2F%2Fexample.com%2Fapp;end", true);
        assertEquals("http://example.com/app", intent.getDataString());
        // Pages under DIR are not overridden, so the WebView keeps them and nothing is started.
        assertNull(go(DIR + "/page2.html", false));
    }

    @Test
    public void eachLinkNoAppTakesSaysSo() {
        // With no app registered, each link is still overridden and starts nothing, and a toast
        // matched to its scheme explains why. Unknown schemes show 'Failed to open' with the URL
        // decoded, as the %20 in the ftp case shows.
        onlyApps(false);
        final String[][] cases = {
            { "tel:5550100", "No phone dialer is available" },
            { "mailto:info@example.com", "No email app is set up" },
            { "geo:48.8584,2.2945", "No app found to open the map location" },
            { "market://details?id=org.example", "No app found to open the store link" },
            { "vnd.youtube:abcdefghijk", "No app found to open the link" },
            { "https://www.example.com/", "No app found to open the link" },
            { "mivorio://nothing", "Failed to open mivorio://nothing" },
            { "ftp://example.com/a%20b", "Failed to open ftp://example.com/a b" } };
        for (String[] c : cases) {
            assertNull(go(c[0], true));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void internalHandlingLoadsInPlaceAndBouncesAboutBlank() {
        // externalHandling is a private field, set by reflection to reach the in-place mode.
        ReflectionHelpers.setField(page, "externalHandling", false);
        assertNull(go("http://127.0.0.1/a.html", false));
        assertNull(go("file:///android_asset/webkit/", false));
        // about:blank is overridden without starting anything, and the WebView's last loaded URL
        // is still the http page.
        assertNull(go("about:blank", true));
        assertEquals("http://127.0.0.1/a.html", shadowOf(web).getLastLoadedUrl());

        // An sms: link becomes SENDTO with an smsto: address, and its decoded body travels as the
        // sms_body extra.
        Intent intent = go("sms:+15550100?body=Hello%20there", true);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:+15550100", intent.getDataString());
        assertEquals("Hello there", intent.getStringExtra("sms_body"));
        // about:blank after a link handed to an app hands it over again
        assertEquals("smsto:+15550100", go("about:blank", true).getDataString());
    }

    @Test
    public void downloadOpensItsViewerElseTheBrowserAndLocationIsRefused() {
        final String url = "http://127.0.0.1:8090/download.mp3";
        // While every intent finds a taker, a download opens as VIEW with its MIME type.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(url, intent.getDataString());
        assertEquals("audio/mpeg", intent.getType());

        // Once only the browser is registered, no viewer takes audio/mpeg. The URL then goes to
        // the browser as a BROWSABLE link without a type.
        onlyApps(true);
        shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
        intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(url, intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getType());

        // Both flags start as true, so the check passes only if the page explicitly refuses the
        // location and does not retain the choice.
        final boolean[] answer = { true, true };
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
                (origin, allow, retain) -> { answer[0] = allow; answer[1] = retain; });
        assertFalse(answer[0]);
        assertFalse(answer[1]);
    }

    @Test
    public void refreshShowsProgressAndBackGoesThroughHistory() {
        // Waits until the page has built its options menu and kept its refresh item.
        assertTrue(Host.waitFor(() -> page.refreshItem != null));
        // A page start expands the refresh item's action view, and the page finish collapses it
        // again.
        client.onPageStarted(web, DIR + "/index.html", null);
        assertTrue(page.refreshItem.isActionViewExpanded());
        client.onPageFinished(web, DIR + "/index.html");
        assertFalse(page.refreshItem.isActionViewExpanded());
        assertTrue(page.onOptionsItemSelected(page.refreshItem));
        assertEquals(1, shadowOf(web).getReloadInvocations());

        final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(web).setCanGoBack(true);
        // With history present, back is consumed by going back. Without history, the key takes the
        // default path and goBack is not called a second time.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        shadowOf(web).setCanGoBack(false);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}
