/*
 * Opens MainActivity and checks that its podcast list mirrors the activity_000_classes array after
 * that array's first entry. It then checks that tapping the first row starts the matching
 * activity.
 */
package com.callara;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void listsThePodcastsOfTheArrayAndOpensTheOneTapped()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = (ListView) activity.findViewById(R.id.podcast_list);
        // The list has one row fewer than the array, so row 0 belongs to array entry 1.
        assertEquals(classes.length - 1, list.getAdapter().getCount());
        // With a one-entry array there is no row to check, so the test ends here.
        if (list.getAdapter().getCount() == 0) {
            return;
        }
        String name = classes[1].substring(classes[1].lastIndexOf('.') + 1);
        // Takes the simple class name, e.g. "Podcast1" from "com.callara.Podcast1", and looks up
        // the string "Podcast1_activity_title".
        int titleId = activity.getResources().getIdentifier(name + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(titleId), list.getAdapter().getItem(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(classes[1], started.getComponent().getClassName());
    }
}
