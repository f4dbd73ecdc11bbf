/*
 * Shows one podcast episode, chosen by index from a playlist, and drives a bound audio player
 * service for it. A second bound service, the cache, keeps each episode's resume position and
 * status. onStart fetches the playlist, binds both services and registers a local receiver for
 * player and cache broadcasts. onStop unregisters the receiver and unbinds both services, saving
 * the cache first. Play, pause and stop reach the player as start-service intents, while drags and
 * rewinds seek the bound service directly, and updateControls redraws the buttons, bar and status
 * line from whichever service is known.
 */
package com.callara;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Date;

/**
 * One episode of the podcast: its title, place in the list, date and description, and the
 * controls that play, pause, stop and seek it through AudioService.
 */
public class Podcast_1598721708_901894e561_Episode extends AndromoActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Static, so one helper is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private Playlist playlist;
    /**
     * -1 means no episode shown yet. showTrack changes it only when the playlist has an item at
     * the new index.
     */
    private int trackIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;

    private AudioService audioService;
    /**
     * Set on connect and cleared on disconnect or in onStop. playEpisode reads it to decide
     * whether to bind again.
     */
    private boolean serviceBound;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service, and the checks below treat a null
            // result as having no player.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Opened from the player's notification with no playlist at hand: the player's one.
            if (audioService != null && playlist == null && audioService.getPlaylist() != null
                    && Podcast_1598721708_901894e561_Episode.this.getClass().getName().equals(audioService.getPlaylist().activityClassName)) {
                playlist = audioService.getPlaylist();
                // Redraws with the player's playlist, using the index already taken from saved
                // state or the launching intent.
                showTrack(trackIndex);
            }
            // The player gets this playlist unless it is busy with another one.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A player that is empty or stopped is handed this playlist. One that is playing
                // another playlist keeps it, so isPlaylistPlaying stays false here and the screen
                // shows play with the cached position. playerType 2 matches the PLAYER_TYPE extra
                // sent when binding.
                if (servicePlaylist == null || servicePlaylist.size() == 0 || audioService.isStopped()) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
            }
            // Runs on every connect, so the buttons match the player's real state as soon as it is
            // known.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
            // With no service, isPlayingCurrentTrack is false, so updateControls falls back to the
            // cache's saved position.
            audioService = null;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1598721708_901894e561_cache.dat");
                // Redrawn once the cache is known, so the saved position and download status
                // appear.
                updateControls();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheService = null;
        }
    };

    private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Track changes from a player running some other playlist are ignored.
            if ("com.callara.broadcast.TRACK_CHANGED".equals(action) && isPlaylistPlaying()) {
                // The screen follows the player through the playlist.
                int track = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                // Skipping the same index keeps showTrack from resetting the bar to zero while the
                // track plays.
                if (track != trackIndex)
                    showTrack(track);
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // The position of this episode moves the bar and is kept as where to go on.
                String uri = intent.getStringExtra("com.callara.extra.FILE");
                int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                // Positions for other episodes are dropped, so the bar moves only for the episode
                // on screen.
                if (uri != null && uri.equals(getCurrentFileUri())) {
                    showPosition(position);
                    if (audioCacheService != null)
                        audioCacheService.setLevel(uri, position);
                }
            } else {
                // STATE_CHANGED and the cache's STATUS_CHANGE both come here and only need a
                // redraw.
                updateControls();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1598721708_901894e561_activity_title);

        // The play, pause and seek views exist only after this stub is inflated, so the lookups
        // below must follow it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.episode_controls);
        stub.inflate();
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);

        // A saved index wins. The intent's index is read only when none was saved, and -1 stays if
        // neither has one.
        if (savedInstanceState != null)
            trackIndex = savedInstanceState.getInt("Track", -1);
        if (trackIndex == -1)
            trackIndex = getIntent().getIntExtra("TRACK_INDEX", -1);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys then change the music stream, the one the player uses, even while nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A playlist already held, perhaps taken from the player, is kept across stop and start.
        if (playlist == null)
            playlist = Podcast_1598721708_901894e561_PlaylistManager.getCurrentPlaylist();
        // An index with no item leaves the view as it was.
        showTrack(trackIndex);

        Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        // BIND_AUTO_CREATE creates the player if it is not running. The START action and player
        // type travel in the binding intent.
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

        // The cache service is started as well as bound, so it outlives this screen.
        intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(intent);
        bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
        filter.addAction("com.callara.broadcast.POSITION_CHANGED");
        filter.addAction("com.callara.broadcast.TRACK_CHANGED");
        filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts are heard only between onStart and onStop. Those missed meanwhile are caught
        // up by updateControls when the services reconnect.
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        // The cache is saved before unbinding, while the service is still known.
        AudioCacheService.saveCache(this, audioCacheService);
        unbindService(audioCacheServiceConnection);
        audioCacheService = null;
        unbindService(audioServiceConnection);
        // Android does not call onServiceDisconnected on an explicit unbind, so the flag and
        // reference are cleared here by hand.
        serviceBound = false;
        audioService = null;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The player's notification opens the screen again on another track.
        setIntent(intent);
        // Without the extra, the current index is kept and the screen is redrawn with it.
        showTrack(intent.getIntExtra("TRACK_INDEX", trackIndex));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen is reachable only when the navigation helper allows it for the
        // "material" style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1598721708_901894e561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    private void showTrack(int track)
    {
        // With no playlist, or no item at this index, both the screen and trackIndex stay
        // unchanged.
        AudioItem item = (playlist != null) ? playlist.getItem(track) : null;
        if (item == null)
            return;
        trackIndex = track;

        ((TextView) findViewById(R.id.title_text)).setText(item.title);
        ((TextView) findViewById(R.id.track_text)).setText(getString(R.string.x_of_y, trackIndex + 1, playlist.size()));
        // A date that can be read is shown relative to now, such as "3 days ago"; else as written.
        String pubDate = (item.date != null) ? item.date : "";
        Date date = DateParser.parse(item.date);
        if (date != null)
            pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        ((TextView) findViewById(R.id.date_text)).setText(pubDate);
        ((TextView) findViewById(R.id.description_text)).setText(
                item.description != null ? item.description : getString(R.string.no_description));
        // Episodes have no artist, so the artist heading, line and text are hidden.
        findViewById(R.id.artist_heading).setVisibility(View.GONE);
        findViewById(R.id.artist_line).setVisibility(View.GONE);
        findViewById(R.id.artist_text).setVisibility(View.GONE);

        // The feed's duration sets the bar until the player knows the track.
        if (item.duration > 0) {
            // The feed gives seconds and the bar works in milliseconds: a 90-second episode gets a
            // maximum of 90000.
            seekBar.setMax(item.duration * 1000);
            ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.formatSeconds(item.duration));
        }
        // Starts at zero. updateControls may then replace this with the player's position or the
        // cached resume point.
        showPosition(0);
        updateControls();
    }

    private String getCurrentFileUri()
    {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (item != null) ? item.uri : "";
    }

    private boolean isPlaylistPlaying()
    {
        // The player counts as running this screen only when isSamePlaylist matches its playlist,
        // on any track.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPlayingCurrentTrack()
    {
        // Also requires the player to be on the very episode shown here.
        return isPlaylistPlaying() && audioService.currentTrackIndex == trackIndex;
    }

    private void showPosition(int position)
    {
        // A negative position is shown as zero, on both the bar and the time text.
        seekBar.setProgress(Math.max(position, 0));
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.formatTime(Math.max(position, 0)));
    }

    /** Play or pause, the bar and the status follow the player when it is on this episode. */
    private void updateControls()
    {
        boolean current = isPlayingCurrentTrack();
        // Pause shows only when the player is playing this episode. Every other case shows play.
        boolean playing = current && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);

        if (current && audioService.isPrepared()) {
            // Once the player has prepared the track, its duration replaces the feed's estimate.
            seekBar.setMax(audioService.getDuration());
            ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.formatTime(audioService.getDuration()));
            showPosition(audioService.getCurrentPosition());
        } else if (! current && audioCacheService != null) {
            // Where the episode was left.
            showPosition(audioCacheService.getPosition(getCurrentFileUri()));
        }

        // Without the cache service the state is NONE, whose label is shown when nothing plays.
        CacheItem.CacheState state = (audioCacheService != null)
                ? audioCacheService.getStatus(getCurrentFileUri()) : CacheItem.CacheState.NONE;
        TextView statusText = (TextView) findViewById(R.id.status_text);
        // The checks run in order: buffering, then playing (with the cache state when there is
        // one, else PLAYING), then paused, then the cache state, where STOPPED shows a blank.
        if (current && audioService.getPlaybackState() == AudioService.PlaybackState.Preparing)
            statusText.setText(R.string.buffering);
        else if (playing)
            statusText.setText((state != CacheItem.CacheState.NONE ? state : CacheItem.CacheState.PLAYING).getLabel(this));
        else if (current && audioService.isPaused())
            statusText.setText(CacheItem.CacheState.PAUSED.getLabel(this));
        else statusText.setText(state != CacheItem.CacheState.STOPPED ? state.getLabel(this) : "");
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.play)
            playEpisode();
        else if (view.getId() == R.id.pause)
            pausePlayback();
    }

    /** Plays the episode from the bar's position. */
    private void playEpisode()
    {
        // Does nothing without a playlist or with an index outside it.
        if (playlist == null || ! playlist.isValidIndex(trackIndex))
            return;
        if (audioService != null) {
            // Unlike onServiceConnected, pressing play takes the player over even when it was busy
            // with another playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        // The bar's progress, which may be the cached resume point, becomes the start position.
        // That point is also stored as the new resume level.
        intent.putExtra("com.callara.extra.SEEK_TO", seekBar.getProgress());
        if (audioCacheService != null)
            audioCacheService.setLevel(getCurrentFileUri(), seekBar.getProgress());
        startService(intent);
        // If the earlier bind has not connected yet, binding again lets the controls follow the
        // player.
        if (! serviceBound)
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /** Pauses the player only when it plays this episode. */
    private void pausePlayback()
    {
        if (isPlayingCurrentTrack()) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            startService(new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
    {
        // A drag seeks the player when it is on this episode, and is kept as where to go on.
        if (fromUser) {
            // A drag moves the player only when it is on this episode. Otherwise it just sets
            // where play will start.
            if (isPlayingCurrentTrack())
                audioService.seekTo(progress);
            ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.formatTime(progress));
            if (audioCacheService != null)
                audioCacheService.setLevel(getCurrentFileUri(), progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar)
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The shared episode menu is inflated, then the items this screen does not use are
        // removed.
        getMenuInflater().inflate(R.menu.podcast_episode_options_menu, menu);
        // Downloads are off, and the list goes to the current track.
        menu.removeItem(R.id.download);
        menu.removeItem(R.id.cancel_download);
        menu.removeItem(R.id.delete);
        menu.removeItem(R.id.goto_current_track);
        MenuItem shareItem = menu.findItem(R.id.share);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        // The base class gets the inflater and the trimmed menu to add its own items.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.stop:
                // Stop goes to the player only when it runs this playlist, whatever track it is
                // on.
                if (isPlaylistPlaying())
                    startService(new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                return true;
            case R.id.rewind:
                // Back to the start, in the player when it is on this episode and where to go on.
                if (isPlayingCurrentTrack())
                    audioService.seekTo(0);
                if (audioCacheService != null)
                    audioCacheService.setLevel(getCurrentFileUri(), 0);
                showPosition(0);
                return true;
            case R.id.share:
                // The shared text is the episode's title and URI, or the screen's title when no
                // item is found.
                AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
                        audioItem != null ? audioItem.title + " " + audioItem.uri : getTitle()));
                startActivity(intent);
                return true;
        }
        // Other items, such as navigation, are left to the base class.
        return super.onOptionsItemSelected(item);
    }
}
