package com.mivorio.dev137436.app218339;

import android.net.Uri;

/**
 * Classifies and formats the links met by the web page.
 */
public final class EligibilityUtils {

    public static boolean isAppLink(final Uri uri) {
        // Case-sensitive: Uri keeps the scheme as written, so "Mivorio:" is not an app link.
        return "mivorio".equals(uri.getScheme());
    }

    /** The decoded link; opaque links (tel:, mailto:, ...) without their "scheme:" prefix. */
    public static String toDisplayString(final Uri uri) {
        // Decoded before the prefix is cut: "mailto:a%40b" shows as "a@b".
        final String text = Uri.decode(uri.toString());
        return uri.isOpaque() ? text.substring(uri.getScheme().length() + 1) : text;
    }

    /** A tel: URI keeping only the characters a dialer takes. */
    public static Uri toDialUri(final Uri uri) {
        final StringBuilder number = new StringBuilder();
        for (char c : uri.getSchemeSpecificPart().toCharArray()) {
            // ',' and ';' are the dialer's pause and wait. "tel:+1 (555) 010-9999" gives
            // "+15550109999".
            if (Character.isDigit(c) || "+*#,;".indexOf(c) >= 0) {
                number.append(c);
            }
        }
        // fromParts encodes '#' so it is not taken as a fragment.
        return Uri.fromParts("tel", number.toString(), null);
    }

    /** Schemes the page's WebView loads itself; every other link leaves the WebView. */
    public static boolean isRegisteredScheme(final Uri uri) {
        final String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /** Shortens the text to at most 60 characters, ending with an ellipsis when cut. */
    public static String formatForDisplay(final String text) {
        // 59 characters plus the ellipsis make exactly 60.
        return text.length() <= 60 ? text : text.substring(0, 59) + "\u2026";
    }
}
