/*
 * Displays one episode of a shared Playlist and controls its playback through two bound services:
 * AudioService plays, and AudioCacheService keeps per-file positions, states and downloads.
 * onStart binds both and registers a local broadcast receiver for each, and onStop saves the
 * cache, unbinds and unregisters. loadTrack picks the shown track and fills its labels.
 * updateControls then matches buttons, seek bar, times and status to the player when it holds this
 * track, or else to what the cache saved. Play, pause and stop reach AudioService as started
 * intents, while seeking calls the bound service directly.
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
import android.widget.Toast;

import java.util.Date;

/**
 * Shows one episode of the playlist that Podcast38375 hands over through
 * Podcast38375_PlaylistManager, and plays, pauses, stops and seeks it through AudioService.
 */
public class Podcast38375_Episode extends AndromoActivity {
    /**
     * Keys of the extras put on intents sent to AudioService; the index and seek keys go only on
     * PLAY, and the player type key goes on both START and PLAY.
     */
    private static final String EXTRA_TRACK_INDEX = "com.callara.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.callara.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO     = "com.callara.extra.SEEK_TO";

    /**
     * Static, so every instance of this screen shares one helper; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /** Never set, as on the list screen, so the download items stay hidden. */
    private static boolean downloadOptionsEnabled;
    /**
     * Nothing in this class clears it, so onCreateOptionsMenu pins the share item to the toolbar
     * with its icon.
     */
    private boolean showShareAction = true;

    /**
     * Comes from Podcast38375_PlaylistManager, or is swapped for the service's own instance on
     * connection; while it is null every track lookup yields null and loadTrack shows nothing.
     */
    private Playlist playlist;
    /**
     * Stays -1 until loadTrack accepts an index; onSaveInstanceState stores it under "Track" so a
     * recreated screen reopens the same episode.
     */
    private int trackIndex = -1;
    /**
     * Overwritten from the play mode preference in every onStart; startPlayback only behaves
     * differently when it is DOWNLOAD.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback, while serviceBindRequested is set as soon as
     * bindService is called, so an onStart running before the callback does not bind a second
     * time; onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The same pair for the cache service: cacheStarting covers the gap between bindService and
     * its callback.
     */
    private boolean cacheStarting;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private View playButton;
    private View pauseButton;
    /**
     * Flipped on each blink tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible;

    /**
     * Each tick shows or hides the current time and flips blinkVisible; updateControls starts the
     * timer only while this track is paused, and onStop stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }});

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound before the null check, so onStop still unbinds a connection whose
            // binder held no service.
            serviceBound = true;
            if (null == audioService) return;

            Playlist playing = audioService.getPlaylist();
            // True when the service's playlist was created for this activity class, compared by
            // fully qualified class name.
            boolean ownPlaylist = null != playing && Podcast38375_Episode.this.getClass().getName().equals(playing.activityClassName);
            // Only two cases adopt the service's playlist: it is the same playlist as the shown
            // one, or this screen has none and the playlist belongs to it; any other playlist
            // leaves the screen's own in place.
            if (null != playing && null != playlist && playlist.isSamePlaylist(playing)) {
                // The service's instance is shared, so both screens see one current index.
                playlist = playing;
            } else if (null == playlist && ownPlaylist) {
                // Opened from the notification after the list screen was gone.
                playlist = playing;
                // getCurrentIndex may be -1, in which case loadTrack changes nothing.
                loadTrack(playing.getCurrentIndex());
            }
            // Runs in every case, since the player may now hold the shown track and the
            // go-to-current menu item depends on the service's playlist.
            updateControls();
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (null == audioCacheService) return;

            // Tells the cache service which files to use before the controls read positions and
            // states from it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38375_cache.dat");
            // Until this point updateControls had no cache and showed position 0 with the NONE
            // state.
            updateControls();
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens are listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38375_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared helper with the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both receivers are registered with this local manager, so only broadcasts sent inside
        // this app process reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38375_activity_title);

        // The controls layout goes into the stub before any control is looked up; a null stub
        // means it was already replaced, and the lookups below find the inflated views directly.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.inflate();
        }
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        statusView = (TextView) findViewById(R.id.status_text);
        // The lookups above must find every control, since the listeners and later updates use
        // these fields without null checks.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                startPlayback();
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                pausePlayback();
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // setProgress calls from updateControls and the broadcast receiver also fire this
                // listener; returning early on them keeps the player from being seeked to its own
                // position.
                if (! fromUser) return;
                // Only the track in the player moves; another track keeps the position to start from.
                if (isCurrentTrackPlaying()) {
                    audioService.seekTo(progress);
                }
                // The time label and the cache level follow the thumb even when another track
                // plays, so startPlayback later starts from the chosen spot.
                currentTimeView.setText(TimeFormatter.formatTime(progress));
                if (null != audioCacheService) {
                    audioCacheService.setLevel(getCurrentFileUri(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        playlist = Podcast38375_PlaylistManager.getCurrentPlaylist();
        // A saved index wins over the intent's, so recreation keeps the episode the user moved to;
        // a missing index of -1 makes loadTrack change nothing.
        int index = null != savedInstanceState ? savedInstanceState.getInt("Track", -1)
                : getIntent().getIntExtra("TRACK_INDEX", -1);
        loadTrack(index);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent; the playlist is replaced only
        // when the manager holds one, and an index of -1 keeps the shown track.
        setIntent(intent);
        Playlist current = Podcast38375_PlaylistManager.getCurrentPlaylist();
        if (null != current) playlist = current;
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index != -1) loadTrack(index);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index is saved; the playlist is fetched again from Podcast38375_PlaylistManager
        // in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a change made in PodcastPreferences applies when the user
        // comes back.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates AudioService if it is not running; the START action and
            // player type extra travel with the bind intent.
            Intent startIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop.
        if (! cacheBound && ! cacheStarting) {
            cacheStarting = true;
            Intent startIntent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client while it is bound.
            bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }

        // The null checks keep one receiver of each kind registered between onStart and onStop,
        // since onStop sets them back to null.
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (null == audioCacheReceiver) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        // Runs before either connection has arrived, so the controls first show position 0 and the
        // NONE status; each connection callback refreshes them again.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved while the reference is still set.
        AudioCacheService.saveCache(this, audioCacheService);
        // Unbinds when a bind was only requested as well as when it completed; the request flag is
        // reset either way so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            audioService = null;
        }
        serviceBindRequested = false;
        // The cache connection is unbound only once its callback has run; cacheStarting is cleared
        // anyway so the next onStart starts and binds again.
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        cacheStarting = false;
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != audioCacheReceiver) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // No blinking while stopped; updateControls restarts it if this track is still paused when
        // the screen returns.
        blinkTimer.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_episode_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        if (showShareAction) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Go to the current track only while the service plays another track of this playlist.
        int currentIndex = null != playlist ? playlist.getCurrentIndex() : -1;
        // For example, with the player on index 3 of this playlist the item shows while track 1 is
        // displayed and hides on track 3.
        menu.findItem(R.id.goto_current_track).setVisible(isPlaylistActive() && currentIndex != -1
                && currentIndex != trackIndex);

        AudioItem item = null != playlist ? playlist.getItem(trackIndex) : null;
        // Download items need a bound cache and a remote, non-live item; with
        // downloadOptionsEnabled false, downloadable is false and the download, cancel and delete
        // items are all hidden.
        boolean downloadable = downloadOptionsEnabled && null != audioCacheService && null != item
                && item.isRemote() && ! item.isLiveStream();
        // Cache state is queried only for a downloadable item and otherwise counts as NONE; a
        // QUEUED or DOWNLOADING item shows cancel instead of download, and a downloaded one shows
        // delete.
        CacheItem.CacheState state = downloadable ? audioCacheService.getStatus(item.uri) : CacheItem.CacheState.NONE;
        boolean downloaded = downloadable && audioCacheService.isDownloaded(item.uri);
        menu.findItem(R.id.download).setVisible(downloadable && ! downloaded
                && state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING);
        menu.findItem(R.id.cancel_download).setVisible(downloadable
                && (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING));
        menu.findItem(R.id.delete).setVisible(downloaded);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.share: {
            AudioItem audioItem = null != playlist ? playlist.getItem(trackIndex) : null;
            // Without a track the share text falls back to the screen title; otherwise it is the
            // episode title and its URI, wrapped in the listening_to string.
            String text = null != audioItem ? audioItem.title + " " + audioItem.uri
                    : getString(R.string.Podcast38375_activity_title);
            Intent messageIntent = new Intent(Intent.ACTION_SEND);
            messageIntent.setType("text/plain");
            messageIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
            startActivity(messageIntent);
            return true;
        }
        case R.id.goto_current_track: {
            // Jumps to the player's index in this playlist; -1 means nothing is current, and a
            // toast says so.
            if (null != playlist && playlist.getCurrentIndex() != -1) {
                loadTrack(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        case R.id.download: {
            // The three download actions act on the shown track's URI, which is an empty string
            // when no track is loaded.
            if (null != audioCacheService) audioCacheService.download(getCurrentFileUri(), false);
            return true;
        }
        case R.id.cancel_download: {
            if (null != audioCacheService) audioCacheService.cancelDownload(getCurrentFileUri());
            return true;
        }
        case R.id.delete: {
            if (null != audioCacheService) audioCacheService.deleteDownload(getCurrentFileUri());
            return true;
        }
        case R.id.rewind: {
            // Only a player holding this track is seeked; otherwise rewinding resets the saved
            // position, so the next play starts at 0.
            if (isCurrentTrackPlaying()) audioService.seekTo(0);
            if (null != audioCacheService) audioCacheService.setLevel(getCurrentFileUri(), 0);
            progressBar.setProgress(0);
            currentTimeView.setText(TimeFormatter.formatTime(0));
            return true;
        }
        case R.id.stop: {
            // STOP is sent only when the service holds this screen's playlist, so another
            // playlist's playback is left running.
            if (isPlaylistActive()) {
                startService(new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            }
            return true;
        }
        case R.id.preferences: {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A remote episode is downloaded first when the play mode preference asks for it; otherwise the
     * service plays it from the seek bar's position.
     */
    private void startPlayback() {
        // Nothing happens until a valid track is shown.
        if (null == playlist || ! playlist.isValidIndex(trackIndex)) return;
        AudioItem item = playlist.getItem(trackIndex);
        // The service gets this playlist before the PLAY intent, so the index sent below refers to
        // it; without a connection the intent is still sent.
        if (null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        // Example: with play mode DOWNLOAD and a remote, non-live episode not yet downloaded, the
        // download starts and no PLAY intent is sent; a downloaded, local or live item, STREAM
        // mode, or a missing cache connection goes straight to PLAY.
        boolean downloadFirst = playerType == PlayerType.DOWNLOAD && item.isRemote() && ! item.isLiveStream()
                && null != audioCacheService && ! audioCacheService.isDownloaded(item.uri);
        if (downloadFirst) {
            if (StorageUtils.isExternalStorageAvailable()) {
                // The download gets a pending intent from Podcast38375.createPlayPendingIntent for
                // this playlist, index and title, with a new id from IdGenerator.
                audioCacheService.startDownload(item.uri, false, true, Podcast38375.createPlayPendingIntent(
                        this, playlist, trackIndex, item.title, IdGenerator.nextId()));
            } else {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, 2);
        // The seek bar's progress becomes the start position, so a thumb moved by the user or
        // restored from the cache is resumed there; a 45-second item has a bar range of 45000.
        intent.putExtra(EXTRA_SEEK_TO, progressBar.getProgress());
        startService(intent);
    }

    private void pausePlayback() {
        // Only the track in the player can be paused; the cache state is marked PAUSED before the
        // PAUSE intent is sent.
        if (isCurrentTrackPlaying()) {
            if (null != audioCacheService) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    private String getCurrentFileUri() {
        AudioItem item = null != playlist ? playlist.getItem(trackIndex) : null;
        // With no playlist or an invalid index it returns an empty string rather than null, so
        // callers can call equals on the result.
        return null != item ? item.uri : "";
    }

    private boolean isPlaylistActive() {
        // True when the service holds a playlist that isSamePlaylist matches to this screen's,
        // whichever track it is on.
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackPlaying() {
        // True for a paused or preparing player as well: it checks only that the player's index is
        // the shown one.
        return isPlaylistActive() && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Shows the track at the index; an index without a track changes nothing.
     */
    private void loadTrack(final int index) {
        // A null item covers both a null playlist and an index without a track, such as the -1
        // default from the intent.
        AudioItem item = null != playlist ? playlist.getItem(index) : null;
        if (null == item) return;
        trackIndex = index;

        ((TextView) findViewById(R.id.title_text)).setText(item.title);
        ((TextView) findViewById(R.id.track_text)).setText(getString(R.string.x_of_y, index + 1, playlist.size()));
        // An unparsable date is shown as its raw text, and an absent or empty one hides the view.
        Date date = DateParser.parse(item.date);
        TextView dateView = (TextView) findViewById(R.id.date_text);
        dateView.setText(null != date ? DateUtils.getRelativeTimeSpanString(date.getTime()) : item.date);
        dateView.setVisibility(null != item.date && item.date.length() > 0 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.description_text)).setText(null != item.description
                ? item.description : getString(R.string.no_description));
        // Text, heading and divider of the artist row are hidden together when there is no artist.
        boolean hasArtist = null != item.artist && item.artist.length() > 0;
        ((TextView) findViewById(R.id.artist_text)).setText(item.artist);
        findViewById(R.id.artist_text).setVisibility(hasArtist ? View.VISIBLE : View.GONE);
        findViewById(R.id.artist_heading).setVisibility(hasArtist ? View.VISIBLE : View.GONE);
        findViewById(R.id.artist_line).setVisibility(hasArtist ? View.VISIBLE : View.GONE);

        // A provisional range, 1000 steps per unit of item.duration; updateControls replaces it
        // with the player's own duration once the player has prepared this track.
        progressBar.setMax(item.duration * 1000);
        totalTimeView.setText(TimeFormatter.formatSeconds(item.duration));
        updateControls();
        supportInvalidateOptionsMenu();
    }

    /**
     * Matches the buttons, seek bar, times and status to the player when it holds this track, and
     * otherwise to the position and state saved in the cache.
     */
    private void updateControls() {
        // Each call reads state fresh from the services and copes with either being unbound, since
        // it also runs before the connections arrive.
        String uri = getCurrentFileUri();
        boolean current = isCurrentTrackPlaying();
        boolean playing = current && audioService.isPlaying();
        // Exactly one of play and pause is visible: pause while this track is playing, play
        // otherwise.
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);

        int position = 0;
        if (current && audioService.isPrepared()) {
            progressBar.setMax(audioService.getDuration());
            totalTimeView.setText(TimeFormatter.formatTime(audioService.getDuration()));
            position = audioService.getCurrentPosition();
        } else if (null != audioCacheService) {
            // A cache position below zero is clamped, so -1 shows as 0; with no cache and no
            // player on this track, the position stays 0.
            position = Math.max(audioCacheService.getPosition(uri), 0);
        }
        progressBar.setProgress(position);
        currentTimeView.setText(TimeFormatter.formatTime(position));

        CacheItem.CacheState state = null != audioCacheService ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        // Status precedence: buffering while preparing, then playing or streaming, then paused,
        // then the cache state, with STOPPED shown as empty text.
        if (current && audioService.getPlaybackState() == AudioService.PlaybackState.Preparing) {
            statusView.setText(R.string.buffering);
        } else if (playing) {
            statusView.setText((audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                    : CacheItem.CacheState.PLAYING).getLabel(this));
        } else if (current && audioService.isPaused()) {
            statusView.setText(CacheItem.CacheState.PAUSED.getLabel(this));
        } else {
            statusView.setText(state == CacheItem.CacheState.STOPPED ? "" : state.getLabel(this));
        }

        // The time blinks while this track is paused.
        if (current && audioService.isPaused()) {
            blinkTimer.start();
        } else {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inner so it can call updateControls and loadTrack; it is registered only between onStart and
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                updateControls();
                supportInvalidateOptionsMenu();
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.callara.extra.FILE");
                // Ticks for another file or another track are ignored, and an accepted position is
                // also saved to the cache as this file's level.
                if (isCurrentTrackPlaying() && getCurrentFileUri().equals(file)) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    currentTimeView.setText(TimeFormatter.formatTime(position));
                    if (null != audioCacheService) audioCacheService.setLevel(file, position);
                }
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the player to the next or previous track of this playlist.
                if (isPlaylistActive()) {
                    // A missing index arrives as -1, for which loadTrack changes nothing.
                    loadTrack(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
                }
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                // Errors while another playlist plays are not shown, and a null message is
                // skipped.
                if (isPlaylistActive() && null != message) {
                    statusView.setText(getString(R.string.error_message, message));
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String file = intent.getStringExtra("com.callara.extra.FILE");
            // Some cache broadcasts name the file as FROM_URI instead; a broadcast for another
            // file leaves the screen as it is.
            if (null == file) file = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (getCurrentFileUri().equals(file)) {
                updateControls();
                supportInvalidateOptionsMenu();
            }
        }
    }
}
