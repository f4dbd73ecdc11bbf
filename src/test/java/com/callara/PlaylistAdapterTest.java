/*
 * Binds a two-track playlist to a RecyclerView through PlaylistAdapter. It checks that each track
 * gets a row with its title, that a click reaches EpisodeClickListener, and that a long press
 * reaches ContextMenuListener with the row's position.
 */
package com.callara;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
    /**
     * A value of -1 means the listener was never called; a call overwrites it with the adapter
     * position.
     */
    private int clicked = -1;
    private int pressed = -1;

    @Test
    public void bindsARowPerEpisodeAndPassesClicksOn()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Takes four parallel arrays, one entry per track, so both tracks appear in each array at
        // the same index.
        Playlist playlist = new Playlist.PlaylistBuilder("test/podcast_playlist_1", "Test")
            .addTracks(new String[] {"one.mp3", "two.mp3"}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"asset", "asset"})
            .build();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity,
            new PlaylistAdapter.EpisodeClickListener() {
                public void onEpisodeClick(int position) { clicked = position; }
            },
            new PlaylistAdapter.ContextMenuListener() {
                public void populateContextMenu(ContextMenu menu, int position) { pressed = position; }
            },
            playlist, null, R.layout.podcast_list_row_podcast38343));
        activity.setContentView(recycler);
        // An exact measure and layout at 480x800 makes the RecyclerView create and bind its child
        // rows without a real draw pass; 800 pixels is enough height for both rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(2, recycler.getChildCount());
        View second = recycler.getChildAt(1);
        assertEquals("Two", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        // The second row must report position 1 to both listeners, not its title or view.
        second.performClick();
        assertEquals(1, clicked);
        second.performLongClick();
        assertEquals(1, pressed);
    }
}
