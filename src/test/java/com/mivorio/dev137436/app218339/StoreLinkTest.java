/*
 * Checks where the store link leads. Market97400.runIntent first aims at the store app's market:
 * address. When onlyApps leaves just a registered browser to take intents, it aims at the http
 * Play page instead, and with no taker at all a toast reports the failure. withSublink swaps a
 * single string resource, so the sublink rules run without another build, and open reads back the
 * data of the activity that Robolectric recorded as started. helperUrlRules pins the URL helpers
 * of EligibilityUtils, IntentFactory and PlayStoreLinks on fixed inputs.
 */
package com.mivorio.dev137436.app218339;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    /**
     * Returns the data string of the next started activity, or null when none was started.
     * getNextStartedActivity consumes the entry, so each call sees only its own launch.
     */
    private static String open(final Context context) {
        new Market97400().runIntent(context);
        final Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /** The app as seen by a build whose Market97400_sublink is the given one. */
    private static Context withSublink(final String sublink) {
        // Only getString is overridden, and only for the sublink id. Every other string comes from
        // the real resources, built on the same assets, display metrics and configuration.
        final Resources base = Host.app().getResources();
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(final int id) {
                return id == R.string.Market97400_sublink ? sublink : base.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so code that reaches for the
        // application context still sees the swapped resources rather than those of Host.app().
        return new ContextWrapper(Host.app()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    @Test
    public void storeLinkOpensTheStoreElseItsWebPage() {
        assertFalse(PlayStoreLinks.isAmazon());
        assertFalse(PlayStoreLinks.isAlternateStore());
        // Before checkActivities is switched on, Robolectric records any started activity, so the
        // market: address counts as opened.
        assertEquals("market://details?id=com.mivorio.dev137436.app218339", open(Host.app()));
        // Once only registered activities resolve and the sole one is a browser, the market:
        // intent finds no taker and the http Play page is started instead.
        WebPageTest.onlyApps(true);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app218339", open(Host.app()));
    }

    @Test
    public void sublinkRulesWithoutAStoreApp() {
        WebPageTest.onlyApps(true);
        // Each sublink is appended after the store path, and the scheme depends on the sublink:
        // developer and search stay http, while dev?id= comes out as https, and search sits under
        // /store rather than /store/apps.
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", open(withSublink("developer?id=Mivorio")));
        assertEquals("https://play.google.com/store/apps/dev?id=123", open(withSublink("dev?id=123")));
        assertEquals("http://play.google.com/store/search?q=radio", open(withSublink("search?q=radio")));
    }

    @Test
    public void noStoreAndNoBrowserSaysSo() {
        // With checkActivities on and nothing registered, open returns null and the failure
        // appears only as a toast.
        WebPageTest.onlyApps(false);
        assertNull(open(Host.app()));
        assertEquals("Unable to open the store page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helperUrlRules() {
        assertTrue(EligibilityUtils.isAppLink(Uri.parse("mivorio://radio")));
        assertFalse(EligibilityUtils.isAppLink(Uri.parse("http://radio")));
        // toDisplayString decodes escapes, so %20 becomes a space.
        assertEquals("a b@example.com", EligibilityUtils.toDisplayString(Uri.parse("mailto:a%20b@example.com")));
        // toDialUri keeps digits, star, hash and comma. The decoded %23 becomes #, while the
        // space, the dash and the x are dropped, so *31#555,1 remains and there is no fragment.
        final Uri dial = EligibilityUtils.toDialUri(Uri.parse("tel:*31%23%20555-x,1"));
        assertEquals("*31#555,1", dial.getSchemeSpecificPart());
        assertEquals(null, dial.getFragment());
        for (String url : new String[] { "file:///a", "about:blank", "data:text/html,a", "javascript:go()" }) {
            assertTrue(url, EligibilityUtils.isRegisteredScheme(Uri.parse(url)));
        }
        assertFalse(EligibilityUtils.isRegisteredScheme(Uri.parse("http://a")));
        // Sixty 'a' characters come back unchanged. One more character yields the first 59 plus an
        // ellipsis, still 60 in all.
        final String sixty = new String(new char[60]).replace('\0', 'a');
        assertEquals(sixty, EligibilityUtils.formatForDisplay(sixty));
        assertEquals(sixty.substring(1) + "\u2026", EligibilityUtils.formatForDisplay(sixty + "b"));

        // The scheme is lowercased, while host and path keep their case.
        assertEquals("http://Example.com/A", IntentFactory.buildIntent(Uri.parse("HTTP://Example.com/A"), 5432).toString());
        assertEquals("https://a/b", IntentFactory.fallbackUri(Uri.parse("https://a/b")).toString());
        // An intent: URL yields its decoded browser_fallback_url. An intent: URL without one, or a
        // scheme that is not web, throws IllegalArgumentException.
        assertEquals("https://a/b?c=d", IntentFactory.fallbackUri(
                Uri.parse("intent://x#Intent;S.browser_fallback_url=https%3A%2F%2Fa%2Fb%3Fc%3Dd;end")).toString());
        for (String url : new String[] { "intent://x#Intent;scheme=y;end", "ftp://a/b" }) {
            try {
                IntentFactory.fallbackUri(Uri.parse(url));
                fail(url);
            } catch (IllegalArgumentException e) {
                // no web address
            }
        }

        // The id is read up to the next &, and a link with no id= gives an empty string.
        assertEquals("a.b", PlayStoreLinks.getAmazonAppId("details?id=a.b&hl=en"));
        assertEquals("a.b", PlayStoreLinks.getAmazonAppId("details?id=a.b"));
        assertEquals("", PlayStoreLinks.getAmazonAppId("search?q=a"));
        // An smsto: address with no body keeps its data and carries no sms_body extra.
        final Intent sms = PlayStoreLinks.createIntent(Uri.parse("smsto:5550100"), "smsto");
        assertEquals("smsto:5550100", sms.getDataString());
        assertNull(sms.getStringExtra("sms_body"));
    }
}
