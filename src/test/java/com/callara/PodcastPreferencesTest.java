package com.callara;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AlertDialog;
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
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        View title = activity.findViewById(android.R.id.text1);
        assertEquals(activity.getString(R.string.preference_default_play_mode), ((TextView) title).getText().toString());

        ((View) title.getParent()).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 1, 1);

        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        TextView summary = (TextView) activity.findViewById(android.R.id.text2);
        assertEquals("Download first", summary.getText().toString());
    }
}
