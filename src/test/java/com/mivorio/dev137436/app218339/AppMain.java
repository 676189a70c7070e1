/*
 * main sets system properties and runs the single test through JUnitCore, so that
 * RobolectricTestRunner builds the Android environment; the test reads the page name back from a
 * property. run prepares Host, loads the class by its simple name in this package and starts it as
 * an activity. It waits until no RecyclerView in the view tree is empty, then prints the tree.
 * Failure traces go to stderr, and the exit code is 0 on success and 1 otherwise.
 */
package com.mivorio.dev137436.app218339;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here, from a plain main(): the launcher page, or the
 * page named by the first argument (Custompage469469, YouTube310527, or Market97400 for the store
 * link), and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AppMain {

    public static void main(final String[] args) {
        // A value set on the command line is kept.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // JUnitCore passes no arguments to the test, so the page name travels in this property;
        // without an argument it is Radio25163.
        System.setProperty("appmain.page", args.length > 0 ? args[0] : "Radio25163");
        final Result result = JUnitCore.runClasses(AppMain.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.out.println("APP_MAIN ok=" + result.wasSuccessful());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host.setUp();
        final String page = System.getProperty("appmain.page", "Radio25163");
        // An unknown name throws ClassNotFoundException, which shows up as a test failure and exit
        // code 1.
        final Class<?> cls = Class.forName(AppMain.class.getPackage().getName() + "." + page);
        // The store link is not an activity: its runIntent is called on the application, and the
        // intent it started is printed.
        if (cls == Market97400.class) {
            new Market97400().runIntent(Host.app());
            System.out.println("Store link opens: " + shadowOf(Host.app()).getNextStartedActivity());
            return;
        }
        // asSubclass throws ClassCastException for a class that is not an Activity.
        final Activity activity = Host.start(cls.asSubclass(Activity.class), null).get();
        // Lists and pages fill in the background; give them a moment.
        Host.waitFor(() -> false == hasEmptyList(activity.getWindow().getDecorView()));
        System.out.println("Page: " + activity.getTitle());
        print(activity.findViewById(android.R.id.content), "");
    }

    /**
     * True if any RecyclerView in the subtree has no children, searching depth first.
     */
    private static boolean hasEmptyList(final View view) {
        if (view instanceof RecyclerView) {
            return ((RecyclerView) view).getChildCount() == 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasEmptyList(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(final View view, final String indent) {
        // Views that are not VISIBLE are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id print with an empty name.
        final String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof WebView) {
            System.out.println(indent + id + ": " + ((WebView) view).getUrl());
        } else if (view instanceof TextView) {
            System.out.println(indent + id + ": " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + id + ": [" + view.getContentDescription() + "]");
        } else if (view instanceof RecyclerView) {
            System.out.println(indent + id + ":");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of a RecyclerView are printed as list items with "  - "; other groups
                // pass their own indent down.
                print(((ViewGroup) view).getChildAt(i), view instanceof RecyclerView ? indent + "  - " : indent);
            }
        }
    }
}
