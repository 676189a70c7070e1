/*
 * Stand-in for the ad network, which is not rebuilt here: every call leaves the ad slot empty.
 */
package com.mivorio.dev137436.app218339;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(final Activity activity, final LinearLayout container, final AdOptions.Placement placement) {
        showContentAd(activity, container);
    }

    public static void showContentAd(final Activity activity, final LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
