package com.mivorio.dev137436.app218339;

import android.content.Context;

/**
 * The app's title, as shown when sharing what is playing.
 */
final class AppTitles {

    private AppTitles() {
    }

    // The id of the app's title string.
    static int getDefaultId(final Context context) {
        return context.getApplicationInfo().labelRes != 0 ? context.getApplicationInfo().labelRes : R.string.app_name;
    }

    /**
     * An id of 0 or less falls back to the app's label, or to app_name when the app has no label.
     */
    static CharSequence getTitle(final Context context, final int id) {
        return context.getText(id > 0 ? id : getDefaultId(context));
    }
}
