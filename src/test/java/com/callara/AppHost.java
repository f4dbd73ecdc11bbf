package com.callara;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host, and prints what the screen shows: the launcher, or the
 * activity named by -Dstart (a class name such as Podcast38343). The podcasts' feeds come from the
 * feed stand-in in stubs/feeds.
 *   mvn -B -q test -Dtest=AppHost [-Dstart=Podcast38343]
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost
{
    /**
     * Without -Dstart, the launcher MainActivity is shown.
     */
    @Test
    public void start() throws Exception
    {
        // The screen opens as the system would open it: bound to the player and the cache, with
        // the services it starts carried out.
        PodcastJobsTest host = new PodcastJobsTest("com.callara." + System.getProperty("start", "MainActivity"));
        host.openPodcast();
        Activity activity = host.list;
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent)
    {
        // A view that is invisible or gone hides its whole subtree, so its children are skipped
        // too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are left out, so the output holds only text a user could read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // A list prints each adapter item through toString, including items with no row on screen,
        // and its child views are not walked.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + "- " + list.getItemAtPosition(i));
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + (view instanceof AdapterView ? "  " : ""));
            }
        }
    }
}
