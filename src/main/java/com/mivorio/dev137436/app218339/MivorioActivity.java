/*
 * Base class for the app's pages, which supply their layout through setContentView() and may
 * override the other hooks. onCreate sets the layout, the status bar colour, whether the action
 * bar shows, and whether the Up arrow appears, then posts onDelayedAdLoad to run later.
 * onPostCreate passes the primary colour and the toolbar text colour to onToolbarSwatchReady. Each
 * resume logs an analytics line. Selecting Up starts the first parent class name and finishes this
 * page.
 */
package com.mivorio.dev137436.app218339;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: sets the page's layout, its action bar and Up navigation to the parent
 * page, and loads the ad slot once the page is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether Up leads somewhere from a page: its parent page must be another page of this
     * app. The style names the Up affordance; only "material" (the action bar's arrow) is drawn.
     */
    static class ParentResolver {
        /**
         * Returns true only when the style is "material", the activity is a MivorioActivity, its
         * first parent name is set and differs from its own class name, and this package declares
         * an activity with that name.
         */
        boolean isReachable(final Activity activity, final String style) {
            if (!"material".equals(style) || !(activity instanceof MivorioActivity)) {
                return false;
            }
            final String parent = getParentClassName((MivorioActivity) activity);
            // A page that names itself as its parent would only restart itself on Up, so that case
            // counts as unreachable.
            if (parent == null || parent.equals(activity.getClass().getName())) {
                return false;
            }
            try {
                // Throws NameNotFoundException when no activity with that class name is declared
                // in this app's package, and that case is reported as unreachable.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Only the first name counts; a null or empty array means the page has no parent.
     */
    private static String getParentClassName(final MivorioActivity activity) {
        final String[] names = activity.getParentClassNamesArray();
        return names != null && names.length > 0 ? names[0] : null;
    }

    /**
     * Called in onCreate right after super.onCreate and before the action bar is read, so the
     * layout must be set here.
     */
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Every page reads the same array resource by default, so a page with a different parent
     * overrides this.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Only decides the Up arrow for pages that are not detail pages.
     */
    protected boolean isParentReachable() {
        return new ParentResolver().isReachable(this, "material");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (getHandleCustomWindowColor()) {
            // getThemeColor gives -1 when the theme lacks the attribute, and -1 as ARGB is opaque
            // white.
            getWindow().setStatusBarColor(getThemeColor(R.attr.colorPrimaryDark));
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Detail pages always show the Up arrow; other pages show it only when their parent
            // resolves.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        // The ad slot is filled after the page has been laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The runnable runs after the current message, so a page finished during creation
                // loads no ad.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The page's views exist now; they take the action bar's colours.
        onToolbarSwatchReady(getThemeColor(R.attr.colorPrimary),
                ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        ThemeUtils.getThemeResource(this, R.attr.toolbar_theme)), -1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For example, this logs "HomeActivity: Home" under the tag "Analytics" on every resume,
        // including a return from another page.
        Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    /**
     * Resolves references in this page's theme and returns the resulting data, or -1 when the
     * attribute is not found.
     */
    private int getThemeColor(final int attr) {
        final TypedValue value = new TypedValue();
        return getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Receives the primary colour and the toolbar theme's text colour from onPostCreate; by
     * default it does nothing.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Runs at most once per onCreate, from the posted runnable; by default it does nothing.
     */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAlways) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final String parent = getParentClassName(this);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the parent page forward and
        // removes the pages above it, and finish() removes this page too.
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
