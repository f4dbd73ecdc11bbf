/*
 * Saves a Playlist to an app-private JSON file with PlaylistLoader and loads it back. The first
 * test sets several non-default values before saving, so the round trip proves each one survives.
 * The second test writes a bare file by hand and checks that its stored timestamp and empty item
 * list are read as they are.
 */
package com.callara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPlaylistLoadsBackWithItsSaveTime() throws Exception
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast1/podcast_playlist_1", "Podcast");
        // Repeat mode, item class name, a changed duration and a current index of 1 differ from
        // the defaults, so losing any of them on load would fail an assertion.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.itemClassName = "com.callara.Podcast1_Episode";
        Playlist playlist = builder.addTracks(new String[] {"http://localhost:8341/a.wav", "b.mp3"},
                new String[] {"A", "B"}, new String[] {"first", "second"},
                new String[] {"remote", "asset"}).build();
        // Set after build(), so this duration is not one produced by the builder.
        playlist.getItem(0).duration = 61;
        playlist.setCurrentIndex(1);

        // The save time must fall between this moment and the check below, which shows save()
        // stamps the current time.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Podcast1_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Podcast1_playlist.json");
        Playlist loaded = loader.getPlaylist(context);

        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isEqualTo(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("com.callara.Podcast1_Episode", loaded.activityClassName);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(61, loaded.getItem(0).duration);
        // The "asset" type of the second track must survive the file.
        assertTrue(loaded.getItem(1).isAsset());
    }

    @Test
    public void oldFileGivesTheTimeItWasSaved() throws Exception
    {
        // Holds only timestamp, id and an empty items list; load() must accept the missing fields.
        OutputStream out = context.openFileOutput("Podcast2_playlist.json", Context.MODE_PRIVATE);
        out.write("{\"timestamp\":1000,\"id\":\"Podcast2/podcast_playlist_2\",\"items\":[]}".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Podcast2_playlist.json");
        // The timestamp comes from the file (1000), not from the load time.
        assertEquals(1000L, loader.timestamp);
        assertEquals(0, loader.getPlaylist(context).size());
    }
}
