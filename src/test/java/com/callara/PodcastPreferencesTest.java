/*
 * Opens PodcastPreferences, picks the second choice of the default play mode, and checks that
 * getDefaultPlayMode and the shown summary both reflect the choice.
 */
package com.callara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
    @Test
    public void choosingAPlayModeStoresItForGetDefaultPlayMode()
    {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        // With nothing stored yet, the default play mode is STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        View title = activity.findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.preference_default_play_mode), ((TextView) title).getText().toString());

        View row = title;
        // Climbs from the title view to the row that is a direct child of the RecyclerView,
        // because that row takes the click, not the title itself.
        while (!(row.getParent() instanceof RecyclerView))
        {
            row = (View) row.getParent();
        }
        row.performClick();
        // Idling the main looper lets the choice dialog appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second list entry; performItemClick does not need a view here.
        choices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        TextView summary = (TextView) activity.findViewById(android.R.id.summary);
        // The summary shows the label of the chosen entry after the choice.
        assertEquals("Download first", summary.getText().toString());
    }
}
