package com.mivorio.dev137436.app218339;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ThemeHelper
{
    /**
     * The theme resource of an activity as declared in the manifest (falling back to the
     * application's), or the application's theme for any other context.
     */
    public static int getThemeId(final Context context)
    {
        if (context instanceof Activity)
        {
            try
            {
                // getThemeResource already returns the application theme when the activity
                // declares none, so both paths fall back alike.
                return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // An activity missing from the manifest gets the application's theme.
            }
        }
        return context.getApplicationInfo().theme;
    }
}
