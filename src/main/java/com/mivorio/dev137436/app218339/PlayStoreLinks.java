package com.mivorio.dev137436.app218339;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store pages, browser URLs, app links and SMS intents.
 */
public final class PlayStoreLinks {

    // A plain Google Play build: neither the Amazon nor an alternate store flavour.
    public static boolean isAmazon() {
        return false;
    }

    public static boolean isAlternateStore() {
        return false;
    }

    /** The package id after "id=" in the sublink, up to the next '&'; "" when there is none. */
    public static String getAmazonAppId(final String sublink) {
        final int start = sublink.indexOf("id=");
        if (start < 0) {
            return "";
        }
        final int end = sublink.indexOf('&', start);
        // "id=" is three characters, so the id starts at start + 3; "details?id=a.b&x=1" gives
        // "a.b".
        return end < 0 ? sublink.substring(start + 3) : sublink.substring(start + 3, end);
    }

    // No alternate store in this build.
    public static String getAlternateStoreUrl(final Context context, final String sublink) {
        return null;
    }

    /** Opens the store URI; without a store app the fallback URL opens in the browser. */
    public static void openMarketLink(final Context context, final String primaryUri, final String fallbackUrl) {
        try {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUri)));
        } catch (ActivityNotFoundException e) {
            // The fallback can fail as well; a short toast is then shown instead of letting the
            // exception escape.
            try {
                openInBrowser(context, fallbackUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Throws ActivityNotFoundException when no browser takes the URL. */
    public static void openInBrowser(final Context context, final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // BROWSABLE limits the match to activities that accept links opened from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        start(context, intent);
    }

    /** Opens an app link inside this app; false when none of its activities takes it. */
    public static boolean openLink(final Context context, final Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Limiting the intent to this package keeps the link from opening in another app; with no
        // match here start throws and false is returned.
        intent.setPackage(context.getPackageName());
        try {
            start(context, intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** An SMS intent for an sms: or smsto: link; a "body" query parameter becomes the message text. */
    public static Intent createIntent(final Uri uri, final String scheme) {
        // These links are opaque (getQueryParameter does not work on them), so the text is split here.
        final String part = uri.toString().substring(scheme.length() + 1);
        // The scheme and its ':' are skipped above. "smsto:123?body=Hi%20there" gives the part
        // "123?body=Hi%20there", the recipient "smsto:123" and the text "Hi there".
        final int query = part.indexOf('?');
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (query < 0 ? part : part.substring(0, query))));
        if (query >= 0) {
            for (String param : part.substring(query + 1).split("&")) {
                if (param.startsWith("body=")) {
                    // "body=" is five characters. Uri.decode undoes the percent escapes, and a
                    // later body parameter overwrites an earlier one.
                    intent.putExtra("sms_body", Uri.decode(param.substring(5)));
                }
            }
        }
        return intent;
    }

    private static void start(final Context context, final Intent intent) {
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
