/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart picks the episode from
 * the saved index or the TRACK_INDEX extra, binds both services and registers three local
 * broadcast receivers; onStop saves the cache, unbinds and unregisters them, so service references
 * only hold between those calls. The connection callbacks reconcile this screen's playlist with
 * the one the audio service already holds, then refresh the seek bar, status text and menu items.
 * User actions become direct service calls or started-service intents, and the receivers push
 * state, position and download progress back into the same views.
 */
package com.callara;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Most checks compare three indexes: trackIndex is the episode on screen,
 * playlist.getCurrentIndex() is the playlist's selected track, and audioService.currentTrackIndex
 * is the track the player holds. "Is this episode playing" means the service holds the same
 * playlist and its index equals trackIndex.
 */
public class Podcast_1586779618_606b6c5dc9_Episode extends AndromoActivity {
    //region Static Fields
    private static boolean downloadEnabled = false;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static NavigationHelper navHelper = new NavigationHelper();
    //endregion

    //region Static Methods
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        // Skips an id already in the menu, so an entry the superclass call added, or one added
        // earlier in the same build, is not added twice.
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, title);
    }
    //endregion

    //region Fields
    int activityId = -1;
    /**
     * -1 means no episode is loaded yet. loadTrack sets it only after the playlist returns an item
     * for the index, and onSaveInstanceState stores it under "Track" so onCreate can restore it.
     */
    private int trackIndex = -1;
    /**
     * Set from the playlist manager or adopted from the audio service. When isSamePlaylist
     * matches, the service's own instance replaces it so both sides read the same current index.
     */
    private Playlist playlist;
    private boolean shareEnabled = true;
    /**
     * Mode the play button and the "play" context entry use; onStart overwrites it from
     * PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    /**
     * The pending flags are set before bindService and stop onStart from binding a second time
     * while a request is in flight; the bound flags are set in the connection callbacks.
     */
    private boolean cacheBound, cacheBindPending;
    private boolean audioServiceBound, audioBindPending;
    private AudioService audioService;
    /**
     * All three receivers register here, so they only get broadcasts sent through
     * LocalBroadcastManager inside this app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Posts the delayed status restore that follows a "deleted" broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped by each blink tick; it decides whether the next tick shows or hides the current-time
     * label.
     */
    private boolean blinkOn = false;
    /**
     * Starts at a fixed default and is replaced by applyToolbarTint with the swatch tint or the
     * toolbar theme's text color.
     */
    private int toolbarColor, tintColor = 0xDFFFFFFF;
    private ImageButton playButton, pauseButton;
    private TextView totalTimeText, currentTimeText, statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until the options menu is
     * built, so every updater checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private View buttonsView;
    /**
     * Kept as fields so setPlaybackButtons can swap the buttons area's click listener between play
     * and pause without building new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    //endregion

    //region Service Connection Property and Interface Callbacks
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binding completes, either the first time or after the
        // service restarts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference; get() can yield null, which the check below
            // handles.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheBound is set before the null check, so onStop still unbinds the connection even
            // when the reference came back empty.
            cacheBound = true;
            if (cacheService != null) {
                // Same two calls as the already-bound branch in onStart, so a fresh bind and a
                // reused connection leave the service set up the same way.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1586779618_606b6c5dc9_cache.dat");

                // Without a playlist there is no episode to show status for, so the bind only
                // stores the service.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // isCurrent is true only when the audio service holds this playlist and is
                        // on the episode on screen.
                        boolean isCurrent =
                                audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && audioService.currentTrackIndex == trackIndex;
                        // For the episode the player holds, the live position from the audio
                        // service drives the seek bar, so the cached position is only shown for
                        // other episodes.
                        if (!(isCurrent))
                            showCachedProgress(item.uri);
                    }
                    // Menu visibility depends on cache state, which was unknown until now.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every cacheService check in the screen fall back to its
            // no-cache path until the next bind.
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Reconciles the playlist this screen shows with the one the audio service already holds, then
     * brings the seek bar and menus up to date.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // audioServiceBound stays false when the reference is empty, so the connection counts
            // as bound only with a usable service.
            if (audioService == null) return;
            audioServiceBound = true;

            // Runs before the playlist checks, so the seek bar reflects whatever the service holds
            // at the moment of binding.
            updateSeekBar();

            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An idle service with no tracks simply takes this playlist and player type 2.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Same playlist: adopt the service's instance so its current index and
                    // playback state are what this screen reads.
                    if (playlist.isSamePlaylist(currentPlaylist))
                        playlist = currentPlaylist;
                    else {
                        // A different playlist only replaces the service's when that one is not
                        // preparing, playing or paused, so opening this screen does not interrupt
                        // active playback elsewhere.
                        if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Forces onPrepareOptionsMenu to run again, since the "go to current track" item
                // depends on which playlist the service now holds.
                supportInvalidateOptionsMenu();

                // When the player is paused on this very item, the time label should stay steady,
                // so blinking stops.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        boolean sameItem = item.isSameAs(playingItem);
                        if (sameItem)
                            stopBlinking();
                    }
                }
            } else {
                // No playlist here yet, for example after a restart: adopt the service's playlist
                // if it was started by this kind of screen.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    // Only player type 2 playlists are candidates; others belong to different
                    // players.
                    if (audioService.getPlayerType() == 2) {
                        String cn = Podcast_1586779618_606b6c5dc9_Episode.this.getClass().getName();
                        // A match on either the stored class name or the stored fragment of it is
                        // accepted, so closely named screens can share the playlist.
                        boolean validClass =
                                cn.equals(currentPlaylist.activityClassName) || cn.contains(currentPlaylist.classNameFragment);
                        if (validClass) {
                            playlist = currentPlaylist;
                            // Shows the track the service has selected, not the one from the
                            // intent.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Nulling the reference sends every later check down its unbound path.
            audioServiceBound = false;
            audioService = null;
        }
    };
    //endregion

    //region Blink Timer Property and Event Handlers
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible; how often it ticks
        // is up to BlinkTimer.
        @Override
        public void run() {
            // The label is looked up lazily, so ticks before the first lookup do nothing.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    //endregion

    //region Progress Update Task
    private Runnable progressUpdater = new Runnable() {
        // Posted onto the seek bar's queue. It reschedules itself only while playing, so once
        // playback pauses or stops the loop ends after one more run.
        @Override
        public void run() {
            // Paused still updates once, so the bar shows the exact position at which playback
            // paused.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

                boolean currentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                // Another episode of the same playlist may be playing; its position must not move
                // this episode's bar.
                boolean isCurrent = currentPlaylist && audioService.currentTrackIndex == trackIndex;
                if (isCurrent) {
                    int position = audioService.getCurrentPosition();
                    // A position of zero or less is shown as 0:00, e.g. right after a track is
                    // prepared.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.formatTime(position);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Re-posts after 1000 ms, giving a once-per-second refresh.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    //endregion

    //region Public Properties
    @Override
    public String[] getParentClassNamesArray() {
        // Names of screens that count as this screen's parent, read from a string array resource.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail view of a list.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Window colors are left to the superclass rather than set by this screen.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource is used for the toolbar in onCreate.
        return getString(R.string.Podcast_1586779618_606b6c5dc9_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be navigated to is delegated to the shared helper.
        return navHelper.isReachable(this, "material");
    }
    //endregion

    //region Protected Methods
    @Override
    protected void setContentView() {
        // Called by the superclass to set the layout before views are looked up.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int tint) {
        // -1 means no swatch color was found; the panels then keep their layout colors and only
        // the tint is applied.
        if (swatch != -1) {
            toolbarColor = swatch;
            // The playback controls and the episode header take the toolbar color so they read as
            // one band.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }

        // Runs even without a swatch, so text and icons always get a tint.
        applyToolbarTint(tint);
    }

    /**
     * A tint of -1 asks for the toolbar theme's text color; if the theme attribute is missing (id
     * 0) tintColor keeps its previous value and that is applied instead.
     */
    private void applyToolbarTint(int tint) {
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                tint = toolbarTextColor;

                tintColor = tint;
            }
        } else {
            tintColor = tint;
        }

        // SRC_IN keeps each icon's shape and replaces its color with the tint.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // The time, status, track and date labels share the icons' tint so they stay readable on
        // the toolbar-colored background.
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(tintColor);

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setTextColor(tintColor);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(tintColor);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(tintColor);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first so the layout exists before the lookups below.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586779618_606b6c5dc9_activity_title);

        // The stub is replaced by the controls layout. NO_ID keeps the inflated root's own id, and
        // a failed inflation hides the stub instead of leaving a blank area.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Long presses on play, pause or the buttons area open the context menu built in
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Resolved once per instance; loadTrack uses it to look up the screen's resource name.
        if (activityId == -1)
            activityId = ResourceLookup.getId(this, "com.callara.Podcast_1586779618_606b6c5dc9");

        // loadTrack needs a playlist, which is usually fetched later in onStart; onStart then
        // reloads the restored index because trackIndex is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Only when a playlist already exists and no index was restored is the intent's
        // TRACK_INDEX used, together with the manager's current playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int tempTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                Playlist tempPlaylist = Podcast_1586779618_606b6c5dc9_PlaylistManager.getCurrentPlaylist();
                playlist = tempPlaylist;
                loadTrack(tempTrackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme's tint right away, before any toolbar swatch is reported.
        applyToolbarTint(-1);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Kept so the updaters can toggle visibility without a menu reference.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Share is pinned to the toolbar when enabled and removed entirely otherwise.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The superclass receives the inflater and menu to finish building the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Restored in onCreate; -1 means nothing was loaded.
        savedInstanceState.putInt("Track", trackIndex);
    }
    //endregion

    //region Public Methods
    @Override
    public void onBackPressed() {
        // finish() closes the screen before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from current cache and playback state; ids 11 to 19 match the
        // cases in onContextItemSelected.
        super.onCreateContextMenu(menu, view, menuInfo);

        // A null menu gets nothing added.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without both the cache service and a playlist the menu shows only its header.
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote episode that is not yet downloaded gets the stream and download entries;
            // local or already downloaded files fall to the plain play entries below.
            boolean validCacheFile =
                    item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentFile());
            if (validCacheFile) {
                // Download entries need the class-wide downloadEnabled flag and a status
                // canDownload accepts.
                if (downloadEnabled) {
                    if (canDownload(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears while the file is queued or downloading.
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                String currentUri = getCurrentFile();
                CacheItem.CacheState streamStatus = getCacheStatus(currentUri);
                // Stream is offered only while the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream =
                        cacheService != null && streamStatus != CacheItem.CacheState.STREAMING
                                && streamStatus != CacheItem.CacheState.DOWNLOADING
                                && streamStatus != CacheItem.CacheState.DOWNLOADED
                                && streamStatus != CacheItem.CacheState.PLAYING
                                && streamStatus != CacheItem.CacheState.PAUSED;

                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                // isPlayingEpisode is false when audioService is null, so the isPlaying call after
                // it only runs with a bound service.
                if (isPlayingEpisode() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingEpisode() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);

            } else {
                // Play is offered unless this exact episode is playing right now.
                if (audioService == null || (!(isPlayingEpisode()) || !audioService.isPlaying()))
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);

                if (audioService != null) {
                    if (isPlayingEpisode() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isPlayingEpisode() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind only makes sense once the bar has moved off zero.
            boolean canRewind = seekBar != null && seekBar.getProgress() > 0;
            if (canRewind)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            // Delete appears for any file the cache reports as downloaded.
            if (cacheService.isDownloaded(getCurrentFile()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // Ids are those added in onCreateContextMenu; break paths end at the shared return below
        // the switch, while the download and cache cases return directly.
        switch (item.getItemId()) {
            case 15:
                // Uses the preferred mode from preferences.
                playWith(playerType);
                break;
            case 14:
                // Forces streaming regardless of the preference.
                playWith(PlayerType.STREAM);
                break;
            case 13:
                // Cancel has no started-service fallback; without a bound cache it does nothing.
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;
            case 12:
                // The false argument starts the download without autoplay; when the cache is not
                // bound, the same request goes out as a started-service intent.
                if (cacheService != null)
                    cacheService.download(getCurrentFile(), false);
                else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 16:
                // Only pauses when the player is on this episode.
                if (isPlayingEpisode())
                    pausePlayback();
                return true;
            case 17:
                // Stop goes through an intent so the service handles it even if the bound
                // reference is about to go away.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistPlaying()) {
                    // Rewind moves the player to 0, resets the stored level of the playlist's
                    // current item, and zeroes the bar only if that item is this episode.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem cItem = playlist.getCurrentItem();
                        if (cItem != null)
                            cacheService.setLevel(cItem.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingEpisode()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // Delete uses the bound service when present, otherwise a DELETE intent with the
                // file uri.
                if (cacheService != null)
                    cacheService.deleteDownload(getCurrentFile());
                else {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A request code from IdGenerator goes with the pending intent, so it can
                        // be told apart from others built for the same track.
                        int requestCode = IdGenerator.nextId();
                        // The pending intent plays this track once the download finishes; it is
                        // passed to the cache either directly or inside the AUTOPLAY_INTENT extra.
                        PendingIntent pi = Podcast_1586779618_606b6c5dc9.getPlayPendingIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null)
                            cacheService.startDownload(getCurrentFile(), false, true, pi);
                        else {
                            intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI",
                                    getCurrentFile());
                            intent.putExtra("com.callara.extra.AUTOPLAY", true);
                            intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        // Leaves the switch so the shared return below runs.
                        break;
                    }
                }
                // No playlist or no item: the selection is consumed without action.
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        // Cases that only act return true directly; share and preferences break out to start the
        // intent they built.
        switch (item.getItemId()) {
            // Loads the player's selected track into this screen; without a playlist or selection
            // a toast says which is missing.
            case R.id.goto_current_track: {
                int msg;
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        loadTrack(current);
                        return true;
                    } else
                        msg = R.string.no_current_track;
                } else
                    msg = R.string.error_no_playlist;

                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
            return true;
            case R.id.download:
                // Same download path as context entry 12, without autoplay.
                if (cacheService != null)
                    cacheService.download(getCurrentFile(), false);
                else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Like the context entry, cancel needs a bound cache service.
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                // Same delete path as context entry 19.
                if (cacheService != null)
                    cacheService.deleteDownload(getCurrentFile());
                else {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Builds "title (artist, album, date) uri". For example, title "Ep 5", artist "Host",
            // empty album and a parseable date give "Ep 5 (Host, <short date>) <uri>"; a date
            // DateParser cannot parse is dropped but the brackets stay.
            case R.id.share: {
                String textToShare = "";
                // The screen title is the fallback text when there is no playlist.
                String prompt = getTitle().toString();
                if (playlist != null) {
                    AudioItem song = playlist.getItem(trackIndex);
                    if (song != null) {
                        textToShare = song.title;

                        String performer = song.artist;
                        String subject = song.album;
                        String date = song.date;

                        boolean hasPerformer =
                                (performer != null && performer.length() > 0);
                        boolean hasSubject =
                                (subject != null && subject.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        if (hasPerformer || hasSubject || hasDate) {
                            textToShare += " (";

                            if (hasPerformer) {
                                textToShare += performer;

                                if (hasSubject)
                                    textToShare += ", " + subject;

                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                        textToShare += ", " + DateUtils.formatDateTime(this,
                                                d.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasSubject) {
                                textToShare += subject;

                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                        textToShare += ", " + DateUtils.formatDateTime(this,
                                                d.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null)
                                    textToShare += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                            }

                            textToShare += ")";
                        }

                        textToShare += " ";
                        textToShare += song.uri;
                    }
                    // With a playlist but no item at trackIndex, the text is empty rather than the
                    // title.
                    prompt = textToShare;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is inserted into the listening_to string resource and sent as plain
                // text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, prompt));
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // Same rewind steps as context entry 18.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem cItem = playlist.getCurrentItem();
                        if (cItem != null)
                            cacheService.setLevel(cItem.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingEpisode()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop is sent only when the service holds this playlist.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Only the share and preferences cases reach here, and both set intent first.
        startActivity(intent);
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are loaded again once the superclass signals a delayed load.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            // Go-to-track shows when the service holds this playlist and its selected track
            // differs from the one on screen; e.g. playing track 3 while viewing track 5 shows it.
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int selectedTrackIndex = playlist.getCurrentIndex();
                boolean canGoToTrack =
                        isCurrent && selectedTrackIndex != -1 && selectedTrackIndex != trackIndex;
                gotoTrackItem.setVisible(canGoToTrack);
            } else
                gotoTrackItem.setVisible(false);
        }

        // With downloads disabled, no cache service or no playlist, all three download items are
        // hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel only apply to remote files not already in the cache.
            boolean validDownload =
                    item != null && item.isRemote() && !cacheService.isDownloaded(uri);

            if (downloadItem != null) {
                boolean showDownload = validDownload && canDownload(uri);
                downloadItem.setVisible(showDownload);
            }

            if (cancelDownloadItem != null) {
                boolean showCancel = validDownload && isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(showCancel);
            }

            if (deleteItem != null) {
                // Delete needs a remote item the cache reports as downloaded.
                boolean canDelete = item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile());
                deleteItem.setVisible(canDelete);
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Does the per-start setup that onStop undoes: track loading, service binds and receiver
        // registration.
        super.onStart();

        // The playlist manager's current playlist is used when nothing was adopted earlier.
        if (playlist == null) {
            playlist = Podcast_1586779618_606b6c5dc9_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            boolean updateView = true;
            int selected = -1;
            // A known trackIndex (restored or loaded before) wins over the intent's extra, so
            // returning to the screen keeps the episode shown.
            if (trackIndex != -1)
                selected = trackIndex;
            else {
                updateView = false;
                Intent intent = getIntent();
                if (intent != null) {
                    selected = intent.getIntExtra("TRACK_INDEX", -1);
                    // Without an index in the intent nothing is loaded; the audio connection may
                    // still load the service's current track.
                    updateView = selected != -1;
                }
            }

            if (updateView)
                loadTrack(selected);
        }

        // Re-read each start so preference changes take effect on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with BIND_AUTO_CREATE, which creates the service if it is not running; the pending
        // flag blocks a second request until onStop clears it.
        if (!(audioServiceBound) && !(audioBindPending)) {
            audioBindPending = true;
            Intent intent = new Intent("com.callara.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!(cacheBound) && !(cacheBindPending)) {
            cacheBindPending = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1586779618_606b6c5dc9_cache.dat");
            }
        }

        // Each receiver is created only when null; onStop unregisters it and sets it back to null,
        // so each start registers exactly one.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                broadcastManager.registerReceiver(downloadReceiver, intentFilter);
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Reads whatever the bound service reports; if binding is not done yet the connection
        // callback calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves cache state, then releases services and receivers.
        super.onStop();

        // Persists the cache through the bound service reference, which may still be null if
        // binding never completed.
        AudioCacheService.saveCache(this, cacheService);

        // Unbinds when bound or when a request is still pending, so a bind in flight does not
        // outlive the screen.
        if (audioServiceBound || audioBindPending) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;

        }

        // The cache side is only unbound once the connection has reported in.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these makes the next lookup find the current views again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink loop so it no longer touches the label after the screen is gone.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later reads of getIntent, such as in onStart, see the new extras.
        if (intent != null) {
            setIntent(intent);

            // The manager's playlist replaces the current one only when it exists.
            Playlist tempPlaylist = Podcast_1586779618_606b6c5dc9_PlaylistManager.getCurrentPlaylist();
            if (tempPlaylist != null)
                playlist = tempPlaylist;

            int tempTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX the screen keeps its current episode.
            if (tempTrackIndex != -1)
                loadTrack(tempTrackIndex);
        }
    }
    //endregion

    //region Private Methods
    private SeekBar getSeekBar() {
        // Looks the bar up on first use; onStop clears it so it is found again after a restart.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * The cache's own status wins unless it is NONE. E.g. cache DOWNLOADED with fallback PLAYING
     * gives DOWNLOADED; cache NONE gives PLAYING; no cache service gives the fallback.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState serviceStatus) {
        CacheItem.CacheState status =
                cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;

        return (status != CacheItem.CacheState.NONE) ? status : serviceStatus;
    }

    /**
     * Starts the service first so it keeps running on its own, then binds only if not bound. A
     * bound connection will not call onServiceConnected again, so the seek bar is refreshed
     * directly.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);

        if (!(audioServiceBound)) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * STOPPED and READY show an empty status line; every other state shows its own label.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED ||
                    status == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Shows exactly one of play and pause, and points the buttons area's click at the same action
     * as the visible button.
     */
    private void setPlaybackButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * False without a cache service; otherwise true unless the file is queued, downloading,
     * downloaded or playing.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null)
            return false;

        CacheItem.CacheState status = cacheService.getStatus(uri);

        return (status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Fills the episode views for the given index; an index with no item leaves trackIndex and the
     * views unchanged.
     */
    private void loadTrack(int tempTrackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(tempTrackIndex);
            if (item == null)
                return;

            trackIndex = tempTrackIndex;

            String title = "";
            String description = "";
            String dateString = "";

            title = item.title;

            description = item.description;

            // A parseable date is shown relative to now (minute precision, abbreviated); an
            // unparseable one is shown as stored.
            if (item.date != null && item.date.length() > 0) {
                Date date = DateParser.parse(item.date);
                Date now = new Date();
                if (date == null)
                    dateString = item.date;
                else
                    dateString = DateUtils.getRelativeTimeSpanString(
                            date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                            .toString();
            }

            TextView titleText = (TextView) findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(title);

            TextView trackText = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // Display is 1-based: index 0 in a 12-item playlist shows as 1 of 12.
                String text = getString(R.string.x_of_y, (trackIndex + 1),
                        playlist.size());
                if (trackText != null) {
                    trackText.setText(text);
                    trackText.setVisibility(View.VISIBLE);
                }
            } else
                if (trackText != null)
                trackText.setVisibility(View.GONE);

            TextView dateTextView = (TextView) findViewById(R.id.date_text);
            // An empty date string hides the date label instead of showing a blank.
            if (dateString != null && dateString.length() > 0) {
                if (dateTextView != null) {
                    dateTextView.setText(dateString);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            } else
                if (dateTextView != null)
                dateTextView.setVisibility(View.GONE);

            TextView descriptionText = (TextView) findViewById(R.id.description_text);
            if (descriptionText != null) {
                // A null description shows the no_description text; an empty one shows blank.
                if (description == null)
                    descriptionText.setText(getString(R.string.no_description));
                else
                    descriptionText.setText(description);
            }

            // The artist heading, divider and text are shown or hidden together as one group.
            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView) findViewById(R.id.artist_text);

            if ("".length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText("");
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            updateCacheStatus(item.uri);

            // The download bar stays only while this file is downloading.
            if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
                hideDownloadProgress();

            // A duration of 0 or less leaves the total and bar max as they were. Otherwise the max
            // is duration × 1000, e.g. 90 gives 90000, the scale of the positions set elsewhere.
            if (item.duration > 0) {
                setTotalTime(TimeFormatter.formatSeconds(item.duration));
                if (getSeekBar() != null)
                    seekBar.setMax(item.duration * 1000);
            }
            // Shows the saved position, or resets to 0:00 when there is none.
            showCachedProgress(item.uri);

            updateGotoTrackItem();
            updateCacheMenuItems();

            // Last, so buttons and blinking reflect the service's state for the newly loaded
            // episode.
            syncPlaybackState();

            String activityTitle = getActivityTitleForAnalytics();
            String screenName = "Podcast (" + ResourceLookup.getName(this, activityId) + ")";
        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds this playlist, regardless of whether anything is
        // playing.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isDownloading(String uri) {
        // Unlike isQueuedOrDownloading, a queued file does not count.
        if (cacheService == null)
            return false;

        return (cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isCurrentTrack() {
        // Compares the playlist's selected index, not the player's index.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null)
            return false;

        CacheItem.CacheState status = cacheService.getStatus(uri);

        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isPlayingEpisode() {
        // Same playlist and same track as the player; it does not check whether playback is
        // running.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    private boolean isCurrentFile(String uri) {
        // Null or empty uris never match, so broadcasts without a file are ignored.
        return (uri != null && uri.length() > 0 &&
                uri.equals(getCurrentFile()));
    }

    private CacheItem.CacheState getCacheStatus(String uri) {
        // NONE stands in when the cache service is unbound.
        return (cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE);
    }

    private void pausePlayback() {
        // Only pauses when the player is on this episode; the cache is marked PAUSED before the
        // PAUSE intent goes out.
        if (audioService != null && playlist != null) {
            boolean validPosition = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

            if (validPosition) {
                if (cacheService != null)
                    cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);

                Intent intent = new Intent("com.callara.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private int getSeekProgress() {
        // 0 when there is no bar, so playback then starts from the beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(message);
    }

    private String getCurrentFile() {
        // Returns an empty string when there is no playlist or no item, which matches no cache
        // entry and no broadcast uri.
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                uri = item.uri;
        }
        return uri;
    }

    private void updateCacheStatus(String uri) {
        if (cacheService != null)
            showCacheStatus(cacheService.getStatus(uri));
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    private void showCachedProgress(String uri) {
        // With no cache service the bar is left untouched.
        if (cacheService != null) {
            int cachedPosition = cacheService.getPosition(uri);
            // A positive saved position moves the seek bar. Zero or missing positions reset it.
            if (cachedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedPosition);
                String text = TimeFormatter.formatTime(cachedPosition);
                setCurrentTime(text);
            } else if (cachedPosition <= 0) {
                resetProgress();
            }
        }
    }

    /**
     * Invalidates the menu only when visibility actually changes, avoiding needless rebuilds.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean oldVisibility = gotoTrackItem.isVisible();
            // Shown when the service holds this playlist and its selected track is not the one on
            // screen.
            boolean canGoToTrack = audioService != null && trackIndex != -1 &&
                    isPlaylistPlaying() && !(isCurrentTrack());
            if (oldVisibility != canGoToTrack) {
                gotoTrackItem.setVisible(canGoToTrack);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Collects every visibility change first and invalidates the menu once at the end.
     */
    private void updateCacheMenuItems() {
        boolean invalidate = false;

        if (cacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showItem =
                    item != null && item.isRemote() && !cacheService.isDownloaded(uri);

            if (downloadItem != null) {
                boolean oldVisibility = downloadItem.isVisible();
                boolean canDownload = showItem && canDownload(uri);
                if (oldVisibility != canDownload) {
                    downloadItem.setVisible(canDownload);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisibility = cancelDownloadItem.isVisible();
                // Cancel here follows DOWNLOADING only, while onPrepareOptionsMenu also counts
                // QUEUED.
                boolean canCancel = showItem && isDownloading(uri);
                if (oldVisibility != canCancel) {
                    cancelDownloadItem.setVisible(canCancel);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisibility = deleteItem.isVisible();
                boolean canDelete = item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile());
                if (oldVisibility != canDelete) {
                    deleteItem.setVisible(canDelete);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void syncPlaybackState() {
        // Does nothing until the audio service is bound; the connection path reaches here again
        // through loadTrack.
        if (audioService == null) return;
        // Another episode or playlist holds the player: show play and blink the time.
        if (!isPlayingEpisode()) {
            setPlaybackButtons(false);
            startBlinking();
            return;
        }

        boolean isPlaying = audioService.isPlaying();
        setPlaybackButtons(isPlaying);

        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        // Playing: refresh the bar, which also starts the progress loop, and show the cache's
        // status or PLAYING.
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(),
                    CacheItem.CacheState.PLAYING);
            showCacheStatus(status);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
            showCacheStatus(status);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            // Stopped shows the saved position, or 0:00, and blinks the time.
            resetProgress();
            showCachedProgress(getCurrentFile());
            startBlinking();
            CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(),
                    CacheItem.CacheState.STOPPED);
            showCacheStatus(status);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri)))
                    setStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /**
     * Zeros the bar and time label; used when playback stops or no saved position exists.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private void updateSeekBar() {

        // Always looks the bar up again, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Without a bound service the bar keeps its current state.
        if (seekBar == null || audioService == null) return;

        boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrent = currentPlaylist && audioService.currentTrackIndex == trackIndex;

        // A prepared player on this episode gives the live position and duration.
        if (audioService.isPrepared() && isCurrent) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getCurrentPosition();
            String timeText;
            if (position > 0) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.formatTime(position);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }

            setCurrentTime(timeText);

            int duration = audioService.getDuration();
            // A duration of 0 or less shows 0:00 as total.
            String totalText = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
            setTotalTime(totalText);

            // Starts the once-per-second refresh loop.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            // Otherwise the cached position for this episode is shown; with no cache or item the
            // bar drops to 0.
            AudioItem item =
                    playlist != null ? playlist.getItem(trackIndex) : (AudioItem) null;

            if (cacheService != null && item != null) {
                int progress = cacheService.getPosition(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    String timeText = TimeFormatter.formatTime(progress);
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else
                seekBar.setProgress(0);
        }

        // The listener is set on every call, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The player seeks only when on this episode, while the
                // cached level is stored either way, so a later play resumes there.
                if (fromUser && audioService != null) {
                    boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = currentPlaylist && audioService.currentTrackIndex == trackIndex;
                    if (isCurrent)
                        audioService.seekTo(progress);

                    String text = TimeFormatter.formatTime(progress);
                    setCurrentTime(text);

                    if (cacheService != null)
                        cacheService.setLevel(getCurrentFile(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause shows only while the player is playing this episode.
        boolean show = audioService.isPlaying() && isCurrent;
        setPlaybackButtons(show);
    }

    /**
     * The label is left visible after blinking stops, whatever phase the last tick left it in.
     */
    private void stopBlinking() {
        if (blinkTask != null)
            blinkTask.stop();
        if (currentTimeText != null)
            currentTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Blinking needs the label to have been found; without it this does nothing.
     */
    private void startBlinking() {
        if (blinkTask != null && currentTimeText != null) {
            blinkTask.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands this playlist to the service first, so the TRACK_INDEX in the PLAY intent refers to
     * it.
     */
    private void playWith(PlayerType playerType) {
        if (playlist != null) {
            // An index the playlist rejects starts nothing.
            boolean canPlayIndex = playlist.isValidIndex(trackIndex);
            if (canPlayIndex) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item == null)
                    return;

                // Local files and assets play directly, resuming from the bar's position.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    // The bar's position becomes SEEK_TO; e.g. a bar at 30000 sends 30000 and
                    // stores it as the cache level.
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.callara.extra.SEEK_TO", seekTo);

                    if (cacheService != null)
                        cacheService.setLevel(item.uri, seekTo);
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAndBindService(intent);

                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        boolean isFileInCache = cacheService.isDownloaded(item.uri);
                        // A downloaded file plays from the cache.
                        if (isFileInCache) {
                            Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.callara.extra.SEEK_TO", seekTo);

                            cacheService.setLevel(item.uri, seekTo);

                            CacheItem.CacheState status;

                            // If the player already has this file, the label follows whether it is
                            // streaming; otherwise it shows PLAYING.
                            if (!(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)))
                                status = CacheItem.CacheState.PLAYING;
                            else
                                status = audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                          : CacheItem.CacheState.PLAYING;

                            showCacheStatus(status);
                            startAndBindService(intent);

                        } else if (playerType == PlayerType.STREAM) {
                            Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.callara.extra.SEEK_TO", seekTo);

                            cacheService.setLevel(item.uri, seekTo);

                            CacheItem.CacheState status;

                            if (!(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)))
                                status = CacheItem.CacheState.STREAMING;
                            else
                                status = audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING
                                                          : CacheItem.CacheState.STREAMING;

                            showCacheStatus(status);
                            startAndBindService(intent);
                        } else {
                            boolean canDownload = canDownload(item.uri);
                            if (canDownload) {
                                String uri = item.uri;
                                // An empty uri has nothing to download.
                                if (uri == null || uri.length() <= 0)
                                    return;

                                // A download needs external storage; a toast explains when it is
                                // missing or the cache refuses the download.
                                boolean isExternalStorageInUse = StorageUtils.isExternalStorageAvailable();
                                if (isExternalStorageInUse) {
                                    cacheService.setLevel(item.uri, getSeekProgress());
                                    boolean downloading =
                                            cacheService.download(uri, true);

                                    if (!(downloading))
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
                                                .show();
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }

                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }
    //endregion

    //region Inner Classes
    final class PlayClickListener implements View.OnClickListener {
        PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // Plays with the preferred mode.
            playWith(playerType);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // Pause has the same episode check as the context entry.
            pausePlayback();
        }
    }

    /**
     * Each branch first drops broadcasts about files other than the one on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Finished or already cached files hide the progress bar, update menus and show
            // DOWNLOADED.
            if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(uri.equals(getCurrentFile())))
                    return;

                hideDownloadProgress();
                updateCacheMenuItems();
                showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                if (cacheService != null && playlist != null) {
                    // When the file is playing now, the live position is stored with the status;
                    // -1 means no position, so only the status is set.
                    if (isPlayingEpisode()) {
                        int progress = audioService.getCurrentPosition();
                        if (progress != -1)
                            cacheService.setLevelWithStatus(uri, progress, CacheItem.CacheState.DOWNLOADED);
                        else
                            cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    } else
                        cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                }
            } else
                if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                // LOADED refreshes menus only for the two cache files set in the bind.
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (fileName == null)
                    return;

                if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1586779618_606b6c5dc9_cache.dat"))
                    updateCacheMenuItems();
            } else
                if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(uri.equals(getCurrentFile())))
                    return;

                updateCacheMenuItems();
            } else
                if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FILE");
                if (uri == null || uri.length() <= 0 || !(uri.equals(getCurrentFile())))
                    return;

                String status = intent.getStringExtra("com.callara.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a CacheState.
                    CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(status);
                    showCacheStatus(newStatus);
                    updateCacheMenuItems();
                }
            } else
                if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(uri.equals(getCurrentFile())))
                    return;

                showCacheStatus(CacheItem.CacheState.CANCELLED);
                updateCacheMenuItems();
            } else
                if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(uri.equals(getCurrentFile())))
                    return;

                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                // A message from the sender is shown; without one the generic ERROR label is used.
                if (message != null && message.length() > 0)
                    setStatusMessage(context.getString(R.string.error_message, message));
                else
                    showCacheStatus(CacheItem.CacheState.ERROR);

                updateCacheMenuItems();
            } else
                if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(uri.equals(getCurrentFile())))
                    return;

                // Shows "deleted" at once and restores the normal status after 4500 ms.
                setStatusMessage(context.getString(R.string.status_deleted));

                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The restored status follows the player first (playing or paused),
                            // otherwise the cache's status.
                            if (audioService != null) {
                                if (audioService.isPlaying())
                                    showCacheStatus(CacheItem.CacheState.PLAYING);
                                else
                                    if (audioService.isPaused())
                                    showCacheStatus(CacheItem.CacheState.PAUSED);
                                else
                                    if (cacheService != null) {
                                    CacheItem.CacheState status =
                                            cacheService.getStatus(getCurrentFile());
                                    showCacheStatus(status);
                                }
                            } else
                                if (cacheService != null) {
                                CacheItem.CacheState status =
                                        cacheService.getStatus(getCurrentFile());
                                showCacheStatus(status);
                            }

                            updateCacheMenuItems();
                        }
                    }, 4500);
                }

                Toast.makeText(Podcast_1586779618_606b6c5dc9_Episode.this, context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Tracks raw download progress for the file on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(uri.equals(getCurrentFile())))
                    return;

                long bytesRead = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                long bytesTotal = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
                // An unknown total (0) shows only the bytes read; a known total also drives the
                // progress bar.
                if (bytesTotal > 0) {
                    setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, bytesTotal,
                            context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both byte counts go through the same conversion to the int scale ProgressBar
                    // uses.
                    int currentBytes = TimeFormatter.toProgressValue(bytesRead);
                    int totalBytes = TimeFormatter.toProgressValue(bytesTotal);

                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                    if (downloadProgress != null) {
                        downloadProgress.setMax(totalBytes);
                        downloadProgress.setProgress(currentBytes);
                        // The bar hides once complete, e.g. 500 of 500 gives GONE.
                        downloadProgress.setVisibility(currentBytes < totalBytes ? View.VISIBLE : View.GONE);
                    }
                } else
                    setStatusMessage(TimeFormatter.formatBytes(context, bytesRead,
                            context.getString(R.string.downloading_x_bytesize)));

                updateCacheMenuItems();
            } else
                if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(uri.equals(getCurrentFile())))
                    return;

                // A cancelled download shows CANCELLED and hides the bar.
                showCacheStatus(CacheItem.CacheState.CANCELLED);
                hideDownloadProgress();
                updateCacheMenuItems();
            } else
                if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(uri.equals(getCurrentFile())))
                    return;

                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    setStatusMessage(context.getString(R.string.error_message, message));
                else
                    showCacheStatus(CacheItem.CacheState.ERROR);

                hideDownloadProgress();
                updateCacheMenuItems();
            }
        }
    }

    /**
     * Keeps the screen in step with the audio service's state, position and track broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem stateItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

                // Acts only for player type 2, when the playlist's selected track is the one on
                // screen and matches the broadcast item; any other state resets to play and
                // blinking.
                if (playerType == 2 && playlist != null && stateItem != null &&
                        playlist.getCurrentIndex() == trackIndex && stateItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(stateValue);

                    // Pause shows only for Playing; every other state shows play.
                    setPlaybackButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        String uri = getCurrentFile();
                        CacheItem.CacheState status = resolveCacheStatus(uri,
                                CacheItem.CacheState.PLAYING);
                        showCacheStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() &&
                                    (cacheService == null || !cacheService.isDownloaded(item.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        String uri = getCurrentFile();
                        CacheItem.CacheState status = resolveCacheStatus(uri,
                                CacheItem.CacheState.STOPPED);
                        showCacheStatus(status);
                    }

                    // Go-to-track visibility is refreshed only on Playing.
                    if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                } else {
                    resetProgress();
                    setPlaybackButtons(false);
                    startBlinking();
                }
            } else
                if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for other files are ignored; matching ones move the bar and
                // store the level.
                String uri = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(uri)) {
                    int progress = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);

                        String text = TimeFormatter.formatTime(progress);
                        setCurrentTime(text);
                    }

                    if (cacheService != null)
                        cacheService.setLevel(uri, progress);
                }
            } else
                if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                ;
            else
                if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to a new track only when the service holds this playlist.
                int newTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(newTrackIndex);
                }
            } else
                if ("com.callara.broadcast.ERROR".equals(action)) {
                // A player error shows ERROR only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
    //endregion
}
