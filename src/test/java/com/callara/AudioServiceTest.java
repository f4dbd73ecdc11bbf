/*
 * Each test gets a freshly created service and two five-second remote tracks known to the shadow
 * media player, then sends start commands with rising start ids and reads the broadcasts collected
 * in received. The helpers share that order: play starts a track and drains the main looper, send
 * delivers a bare action without draining, and last drains first and then searches newest first.
 * The tests cover play, pause and stop with the notification, NEXT and the end of the last track
 * under each repeat mode, a new copy of the held playlist, and a PLAY that comes before any
 * playlist is held.
 */
package com.callara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The player driven through its intents, as the podcast screens drive it, seen through the broadcasts they receive. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String[] FILES = { "http://localhost/1.mp3", "http://localhost/2.mp3" };
    /**
     * The length every track has for the shadow player; idling the looper beyond it lets a track
     * end.
     */
    private static final int TRACK_MILLIS = 5000;

    /**
     * Every matching broadcast, oldest first; last() searches it from the end.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Each start command takes the next id, so the first command uses 1.
     */
    private int startId;

    @Before
    public void setUp()
    {
        for (String file : FILES) {
            // The second MediaInfo argument is the preparation delay, 0 here, so each track is
            // ready as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        }
        IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
        filter.addAction("com.callara.broadcast.POSITION_CHANGED");
        filter.addAction("com.callara.broadcast.TRACK_CHANGED");
        filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.callara.broadcast.ERROR");
        // Adding the DEFAULT category to the filter lets broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        playlist = new Playlist.PlaylistBuilder("Podcast38343/podcast_playlist_43", "Test")
                .addTracks(FILES, new String[] { "One", "Two" }, new String[] { "", "" }, new String[] { "remote", "remote" })
                .build();
        playlist.activityClassName = "com.callara.Podcast38343_Episode";
        // create() only runs onCreate; every command arrives later through startCommand.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @Test
    public void playPauseAndStopReachTheScreens()
    {
        service.setPlaylist(playlist);
        // Set directly and also sent by play(), so the state broadcast must report player type 2.
        service.playerType = 2;
        play(1);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1, service.currentTrackIndex);
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(1, last("com.callara.broadcast.TRACK_CHANGED").getIntExtra("com.callara.extra.TRACK_INDEX", -1));
        Intent playing = last("com.callara.broadcast.STATE_CHANGED");
        assertEquals("Playing", playing.getStringExtra("com.callara.extra.STATE"));
        assertEquals(2, playing.getIntExtra("com.callara.extra.PLAYER_TYPE", 0));
        // The item in the broadcast is checked with isSameAs against the second playlist entry.
        assertTrue(playlist.getItem(1).isSameAs((AudioItem) playing.getParcelableExtra("com.callara.extra.CURRENT_ITEM")));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Two seconds of main-looper time lets the position updates run; the reported position
        // must be within 100 ms of 2000.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Intent position = last("com.callara.broadcast.POSITION_CHANGED");
        assertEquals(FILES[1], position.getStringExtra("com.callara.extra.FILE"));
        assertEquals(2000, position.getIntExtra("com.callara.extra.SEEK_POSITION", -1), 100);

        send(service.getPauseAction());
        assertEquals("Paused", last("com.callara.broadcast.STATE_CHANGED").getStringExtra("com.callara.extra.STATE"));
        assertTrue(service.isPaused());
        // Pausing keeps the position reached, still about 2000 ms.
        assertEquals(2000, service.getCurrentPosition(), 100);

        send(service.getStopAction());
        assertEquals("Stopped", last("com.callara.broadcast.STATE_CHANGED").getStringExtra("com.callara.extra.STATE"));
        assertTrue(service.isStopped());
        // After a stop the position reads -1, the service has stopped itself and its foreground
        // notification is gone.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void nextAndTheEndOfTheLastTrackFollowTheRepeatMode()
    {
        service.setPlaylist(playlist);
        // mode, track after NEXT on the last track, state after that track ends, track then
        Object[][] cases = {
            { Playlist.RepeatMode.OFF, 1, "Stopped", 1 },
            { Playlist.RepeatMode.ONE_TRACK, 1, "Playing", 1 },
            { Playlist.RepeatMode.ALL_TRACKS, 0, "Playing", 0 },
        };
        // The same service runs every case, and each case begins on track 1, the last one.
        for (Object[] expected : cases) {
            service.setRepeatMode((Playlist.RepeatMode) expected[0]);
            play(1);
            // NEXT on the last track stays on it for OFF and ONE_TRACK but wraps to 0 for
            // ALL_TRACKS; in all three cases playback goes on.
            send(service.getNextAction());
            ShadowLooper.idleMainLooper();
            assertEquals(expected[0].toString(), expected[1], service.currentTrackIndex);
            assertTrue(service.isPlaying());

            play(1);
            received.clear();
            // Track 1 is replayed and left to run 6000 ms, 1000 ms past its 5000 ms end; OFF then
            // stops while the other modes keep playing.
            ShadowLooper.idleMainLooper(TRACK_MILLIS + 1000, TimeUnit.MILLISECONDS);
            assertEquals(expected[0].toString(), expected[2], service.getPlaybackState().name());
            assertEquals(expected[0].toString(), expected[3], playlist.getCurrentIndex());
            // received was cleared just before, so any TRACK_CHANGED found here comes from the
            // track ending; it is only required when playback goes on.
            if (!"Stopped".equals(expected[2])) {
                assertNotNull(last("com.callara.broadcast.TRACK_CHANGED"));
            }
        }
    }

    @Test
    public void aFreshCopyOfTheHeldPlaylistGoesOnFromTheTrackInThePlayer()
    {
        service.setPlaylist(playlist);
        play(0);
        // The copy has the same id but is a separate object; after it is handed over, NEXT still
        // moves on from track 0, which is playing.
        Playlist copy = new Playlist.PlaylistBuilder(playlist.id, "Test")
                .addTracks(FILES, new String[] { "One", "Two" }, new String[] { "", "" }, new String[] { "remote", "remote" })
                .build();
        service.setPlaylist(copy);
        send(service.getNextAction());
        ShadowLooper.idleMainLooper();
        assertEquals(1, service.currentTrackIndex);
        assertEquals("Two", service.getNowPlayingText());
    }

    @Test
    public void playStartedWithoutAScreenWaitsForThePlaylistManager()
    {
        Intent load = new Intent("com.callara.Podcast38343.PlaylistManager.action.LOAD");
        load.setClassName(RuntimeEnvironment.getApplication(), "com.callara.Podcast38343_PlaylistManager");
        Intent intent = new Intent("com.callara.audio.action.PLAY");
        intent.putExtra("com.callara.extra.TRACK_INDEX", 0);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", "com.callara.Podcast38343.PlaylistManager.");
        intent.putExtra("com.callara.extra.TITLE", "One");
        // The PLAY request names the playlist by id and carries a PendingIntent that starts the
        // playlist manager's LOAD action.
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(RuntimeEnvironment.getApplication(), 1, load, 0));
        controller.withIntent(intent).startCommand(0, ++startId);

        // With no playlist held, the first service started is the load request; the title is shown
        // at once but playback stays stopped.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isStopped());

        // Once the loaded playlist arrives and the looper is drained, the service holds that
        // playlist and plays from index 0.
        AudioService.onPlaylistLoaded(playlist);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());
        assertEquals(playlist, service.getPlaylist());
        assertEquals(0, playlist.getCurrentIndex());
    }

    private void play(int index)
    {
        Intent intent = new Intent(service.getPlayAction());
        intent.putExtra("com.callara.extra.TRACK_INDEX", index);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        controller.withIntent(intent).startCommand(0, ++startId);
        // Drains the main looper so the prepared track is playing before the caller checks
        // anything.
        ShadowLooper.idleMainLooper();
    }

    private void send(String action)
    {
        // Sends the action without draining the looper; callers drain it themselves, directly or
        // through last.
        controller.withIntent(new Intent(action)).startCommand(0, ++startId);
    }

    private Intent last(String action)
    {
        // Drains first so broadcasts still queued are delivered; returns null when no broadcast
        // has that action.
        ShadowLooper.idleMainLooper();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }
}
