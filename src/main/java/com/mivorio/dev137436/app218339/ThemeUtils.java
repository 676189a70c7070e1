package com.mivorio.dev137436.app218339;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Looks up theme resources and colours.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    // The resource id a theme attribute points at, 0 when the theme does not set it.
    static int getThemeResource(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Theme 0 means none, so the context is returned as it is rather than wrapped.
     */
    static Context getThemedContext(final Context context, final int themeRes) {
        return themeRes == 0 ? context : new ContextThemeWrapper(context, themeRes);
    }

    static int getControlColor(final Context context) {
        // When the theme lacks the attribute, the fallback -1 is read as the colour 0xFFFFFFFF,
        // opaque white.
        return getColor(context, R.attr.colorControlNormal, -1);
    }

    // The theme's primary text colour, or the given colour when the theme has none.
    static int getTextColor(final Context context, final int color) {
        return getColor(context, android.R.attr.textColorPrimary, color);
    }

    private static int getColor(final Context context, final int attr, final int fallback) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // A colour resource or colour state list gives its default colour; an inline colour value
        // comes back in data.
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId, context.getTheme())
                .getDefaultColor() : value.data;
    }
}
