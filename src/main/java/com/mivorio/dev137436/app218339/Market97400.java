package com.mivorio.dev137436.app218339;

import android.content.Context;
import android.widget.Toast;

public class Market97400 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().
                getResources().getString(R.string.Market97400_sublink);
        if (PlayStoreLinks.isAmazon()) {
            // Amazon
            String subid = PlayStoreLinks.getAmazonAppId(sublink);
            // An empty ID shows a toast instead of opening anything.
            if (subid.length() > 0) {
                String amzn = "amzn://apps/" + subid, amazon = "http://www.amazon.com/gp/mas/dl/" + subid;
                PlayStoreLinks.openMarketLink(context, amzn, amazon);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (PlayStoreLinks.isAlternateStore()) {
            String subid = PlayStoreLinks.getAlternateStoreUrl(context, sublink);
            // Unlike the Amazon branch, a null or empty URL does nothing at all.
            if (subid != null && !subid.equals("")) {
                PlayStoreLinks.openMarketLink(context, subid, subid);
            }
        } else {
            final String gplay = "market://" + sublink;
            String webgp;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webgp = "http://play.google.com/store/apps/" + sublink;
            } else if (sublink.startsWith("dev?")) {
                webgp = "https://play.google.com/store/apps/" + sublink;
            } else {
                webgp = "http://play.google.com/store/" + sublink;
            }
            PlayStoreLinks.openMarketLink(context, gplay, webgp);
        }
    }
}
