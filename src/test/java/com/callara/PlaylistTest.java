/*
 * Checks how Playlist moves its current index under each repeat mode and under shuffle.
 * threeTracks builds a fresh three-track playlist, so no test shares index state with another.
 */
package com.callara;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static Playlist threeTracks(Playlist.RepeatMode repeatMode)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast1/podcast_playlist_1", "Podcast");
        builder.repeatMode = repeatMode;
        return builder.addTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"remote", "remote", "remote"}).build();
    }

    /** Expected index after next() from the last track and after previous() from the first. */
    private static void checkEnds(Playlist.RepeatMode mode, int afterNext, int afterPrevious)
    {
        Playlist playlist = threeTracks(mode);
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(mode.name(), afterNext, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(mode.name(), afterPrevious, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousAtTheEnds()
    {
        // OFF and ONE_TRACK stay at the ends on a manual step (2 stays 2, 0 stays 0), while
        // ALL_TRACKS wraps (2 goes to 0, 0 goes to 2).
        checkEnds(Playlist.RepeatMode.OFF, 2, 0);
        checkEnds(Playlist.RepeatMode.ONE_TRACK, 2, 0);
        checkEnds(Playlist.RepeatMode.ALL_TRACKS, 0, 2);

        // With ONE_TRACK, a COMPLETED advance repeats the track: index 1 stays 1, unlike the
        // MANUAL step above.
        Playlist repeatOne = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        repeatOne.setCurrentIndex(1);
        repeatOne.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, repeatOne.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceThenStops()
    {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        // next() must return false once the shuffle has run out, or this loop would not end.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        // Three distinct indices mean every one of the three tracks was reached.
        assertEquals(3, played.size());
    }
}
