package com.mivorio.dev137436.app218339;

import android.net.Uri;

/**
 * Builds the URIs the web page hands to other apps.
 */
public final class IntentFactory {

    // kind only tags the caller's route; it does not change the URI.
    public static Uri buildIntent(final Uri uri, final int kind) {
        return uri.normalizeScheme();
    }

    /**
     * The web address to open in the browser: http(s) links as they are, the
     * S.browser_fallback_url of an intent: link; anything else has none.
     */
    public static Uri fallbackUri(final Uri uri) {
        final String scheme = uri.getScheme();
        // Compared case-sensitively, so an uppercase scheme falls through to the throw.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return uri;
        }
        if ("intent".equals(scheme)) {
            final String text = uri.toString();
            final int start = text.indexOf("S.browser_fallback_url=");
            if (start >= 0) {
                final int end = text.indexOf(';', start);
                // 23 is the length of "S.browser_fallback_url=". The value runs to the next ';' or
                // to the end.
                final String value = end < 0 ? text.substring(start + 23) : text.substring(start + 23, end);
                return Uri.parse(Uri.decode(value));
            }
        }
        // Throws instead of returning null, so callers must expect an exception.
        throw new IllegalArgumentException("No web address for " + uri);
    }
}
