/*
 * Checks that a playlist entry of type "feed" is replaced by the episodes parsed from an RSS feed
 * served by FeedServer. It also checks that a feed which cannot be fetched or parsed makes build()
 * return null.
 */
package com.callara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest
{
    @Before
    public void startFeedServer() throws Exception
    {
        // Called before every test, but FeedServer starts only once per JVM, so repeat calls
        // return at once.
        FeedServer.start();
    }

    /**
     * One track of type "feed" pointing at the served file; build() is expected to expand or
     * reject it.
     */
    private static Playlist expand(String feed)
    {
        return new Playlist.PlaylistBuilder("Podcast1/podcast_playlist_1", "Podcast")
                .addTracks(new String[] {FeedServer.ROOT_URL + feed}, new String[] {"Feed"},
                        new String[] {""}, new String[] {"feed"})
                .build();
    }

    @Test
    public void feedEntryBecomesTheFeedsEpisodes()
    {
        Playlist playlist = expand("podcast.xml");
        // The three entries come from podcast.xml; the first is "Episode 3", so item order follows
        // the feed.
        assertEquals(3, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("Episode 3", first.title);
        assertEquals("The third episode.", first.description);
        assertEquals(FeedServer.ROOT_URL + "audio/episode3.wav", first.uri);
        assertEquals("Wed, 03 Jun 2020 08:00:00 +0000", first.date);
        assertEquals(1, first.duration);
        assertEquals(true, first.isRemote() && !first.isLiveStream());
        // The prefix of the id before the slash becomes classNameFragment.
        assertEquals("Podcast1", playlist.classNameFragment);
    }

    @Test
    public void feedThatCannotBeDownloadedOrParsedGivesNoPlaylist()
    {
        // missing.xml gives a 404, and the .wav file is not XML; both must yield null rather than
        // an empty playlist.
        assertNull(expand("missing.xml"));
        assertNull(expand("audio/episode1.wav"));
    }
}
