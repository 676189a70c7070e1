/*
 * Stand-in for the ad network's content-ad helper, which is not rebuilt here: the slot stays empty.
 */
package com.mivorio.dev137436.app218339;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(final Activity activity, final LinearLayout container) {
        AdManager.showContentAd(activity, container);
    }
}
