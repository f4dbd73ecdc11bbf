/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services: an audio player service and an audio cache service. onStart resolves
 * the playlist and track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds and unregisters, and from then on the service fields stay null
 * until the next onStart. Service callbacks and broadcasts update the seek bar, the play and pause
 * buttons, the blinking current-time text, the status line and the options and context menus, and
 * each update is filtered to the track held in trackIndex. Commands go to a bound service directly
 * or, when the cache service is not bound, as startService intents with the same action and
 * extras.
 */
package com.callara;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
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
 * Player/info screen for a single podcast episode.
 */
public class Podcast38359_Episode extends AndromoActivity {

    // =========================================================================
    // Configurables
    // =========================================================================

    private static boolean downloadsEnabled;

    /**
     * Shared by all instances of the screen. isParentReachable is the only code here that reads
     * it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // =========================================================================
    // Members
    // =========================================================================

    // Podcast id and shown track
    int podcastId = -1;
    /**
     * -1 means no track has been shown yet. onStart relies on this value to choose between a
     * restored index and the TRACK_INDEX intent extra. It is saved under the bundle key "Track".
     * Only showTrack changes it, and only to an index the playlist actually holds.
     */
    private int trackIndex = -1;

    // Custom properties
    private boolean showShareOption = true;
    /**
     * onStart overwrites this every time from PodcastPreferences, so STREAM applies only before
     * the first onStart. The play button and the context-menu play item pass it to playTrack. A
     * non-STREAM value sends a remote, not-yet-downloaded item down the cache download path.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Layout
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from the toolbar swatch and used to paint the controls and the episode header
     * background.
     */
    private int toolbarColor;
    /**
     * Container for the play and pause buttons. setPlayPauseVisible swaps its click listener
     * between play and pause. It is also registered for the context menu, so a long press anywhere
     * on it opens the episode menu.
     */
    private android.view.View buttonsView;

    // Menu items
    private MenuItem gotoTrackMenuItem;
    /**
     * These stay null until onCreateOptionsMenu has run. Every method that toggles their
     * visibility checks for null first, because broadcasts and service callbacks can arrive before
     * the menu exists.
     */
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    // Player widgets
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Found lazily in showCurrentTime. The blink runnable and startTitleBlink do nothing while it
     * is still null.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Cleared in onStop so the next use looks the view up again.
     */
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Cleared in onStop. updateSeekBar re-finds it on every call, and getSeekBar finds it lazily
     * for other callers.
     */
    private SeekBar seekBar;

    // Services
    private AudioService audioService;
    /**
     * Pending is set whenever bindService is called and is cleared only in onStop. Combined with
     * the bound flag, it keeps onStart from binding a second time while a connection is still on
     * its way, and it lets onStop unbind a binding that never connected.
     */
    private boolean audioServiceBound;
    private boolean audioBindPending;
    private AudioCacheService audioCache;
    /**
     * Becomes true when the connection arrives even if the binder's reference is already gone.
     * Code must therefore still check audioCache for null rather than relying on this flag.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates one only when the
     * field is null, and onStop unregisters it and nulls it, so registration cannot be doubled.
     */
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // State
    private Playlist playlist;
    /**
     * Flipped on every blink tick to alternate the visibility of the current-time text.
     */
    private boolean titleVisible;
    /**
     * Starting tint for the icons and time texts. onCreate replaces it at once through
     * applyIconColor(-1).
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Created while the activity is constructed, so its delayed runnables run on the main thread
     * and can touch views.
     */
    private final Handler handler = new Handler();

    // =========================================================================
    // Click listeners
    // =========================================================================

    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * One instance of each listener exists, so setPlayPauseVisible can assign either one to
     * buttonsView without creating new objects.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // =========================================================================
    // Service connections
    // =========================================================================

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder hands over the service through serviceReference. If that yields null, nothing
        // is marked bound. Otherwise the local and service playlists are reconciled in three ways:
        // the service has none, it has a different one, or it has the same one. When no local
        // playlist exists, the screen adopts the service's playlist if it belongs to this screen.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) return;
            audioServiceBound = true;
            updateSeekBar();

            // This branch reconciles an existing local playlist with the service. The else branch
            // below covers a screen that has no playlist yet.
            if (playlist != null) {
                // Transfer local playlist to service if service doesn't have one
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets the local playlist, tagged with player type 2. The same
                // value 2 is checked below and in AudioServiceReceiver to recognise this screen's
                // playlists, so all of these places must stay in step.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(servicePlaylist)) {
                    // Only replace the service's playlist while it is idle
                    if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // A different playlist replaces the service's one only when its state is
                        // none of Preparing, Playing or Paused. Audio that another screen started
                        // is not interrupted.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Playlists are the same
                    playlist = servicePlaylist;
                }
                // Rebuilds the options menu. audioService is now set, so onPrepareOptionsMenu can
                // work out whether the go-to-current-track item should be shown.
                supportInvalidateOptionsMenu();

                // If the service is paused on the track shown here, blinking stops and the current
                // time stays visible, matching the look of a paused track.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem())) {
                        stopTitleBlink();
                    }
                }
            } else {
                // No local playlist — get from service
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    // Check if this service's playlist belongs to this activity,
                    // by class name or by part of the class name
                    int playerType = audioService.getPlayerType();
                    // The service's playlist is adopted only when it carries player type 2 and
                    // names this activity, either by the full class name or by a fragment
                    // contained in it. The screen then switches to the service's current track.
                    if (playerType == 2) {
                        String myClass = getClass().getName();
                        if (myClass.equals(servicePlaylist.activityClassName)
                                || myClass.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            // Moves the screen to whatever track the service is on, so reopening
                            // the screen shows the episode that is playing.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only the service fields are cleared here. audioBindPending stays as it is, so onStart
        // will not bind again until onStop has reset it.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Points the cache at its files, then refreshes the shown track's cache status. The saved
        // seek position is restored only when the service is not on this track, because a playing
        // track gets its position from the service through updateSeekBar. Finally the download
        // menu items are refreshed.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (audioCache != null) {
                // onStart repeats these two calls when the cache is already bound. A LOADED
                // broadcast naming either file makes AudioCacheServiceReceiver refresh the menu
                // items.
                audioCache.setCurrentFile("audio_cache.dat");
                audioCache.preloadFile("Podcast38359_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        Podcast38359_Episode.this.updateCacheStatus(currentItem.uri);
                        // Playing here means the service holds the same playlist with this track
                        // index. The service's play or pause state is not checked.
                        boolean isPlaying = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (!isPlaying) {
                            Podcast38359_Episode.this.restoreSeekProgress(currentItem.uri);
                        }
                    }
                    Podcast38359_Episode.this.updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCache = null;
        }
    };

    // =========================================================================
    // Current-time blink
    // =========================================================================

    private BlinkTimer blinkTimer;
    {
        // Each tick applies the current flag and then inverts it. titleVisible starts false, so
        // the first tick hides the time, the second shows it, and so on. stopTitleBlink and
        // startTitleBlink both force the view back to VISIBLE, so the text never stays hidden
        // after the timer is stopped or started.
        blinkTimer = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeText != null) {
                    currentTimeText.setVisibility(titleVisible
                            ? android.view.View.VISIBLE
                            : android.view.View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        });
    }

    // =========================================================================
    // Progress update runnable
    // =========================================================================

    private Runnable progressRunnable = new Runnable() {
        // Updates the seek bar and current time from the service and reschedules itself every 1000
        // ms while audio plays. When playback is paused it runs one last time and stops. Positions
        // use the same unit as the service's getDuration, which also sets the bar's maximum.
        public void run() {
            if (seekBar == null || audioService == null) return;
            // Neither playing nor paused means stopped or preparing. The loop ends without
            // rescheduling, and nothing restarts it until the next updateSeekBar.
            if (!audioService.isPlaying() && !audioService.isPaused()) return;

            // The bar moves only when the service is on this screen's track. The loop keeps
            // rescheduling while any track plays, so it resumes updating if the service comes back
            // to this track.
            boolean audioIsForThisTrack = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

            if (audioIsForThisTrack) {
                int position = audioService.getCurrentPosition();
                // A position of zero or below shows as 0:00 and never as a negative time.
                if (position > 0) {
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    // =========================================================================
    // Episode lifecycle
    // =========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and wires their listeners. The playlist and the shown track are
        // settled in onStart, which runs after this method and again every time the screen
        // returns.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38359_activity_title);

        // Music controls — inflate episode_controls layout
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub inflates the episode_controls layout. Setting NO_ID keeps the inflated root's
        // own id instead of giving it a new one. If inflation yields nothing, the stub is hidden
        // so no empty space remains.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(android.view.View.NO_ID);
            android.view.View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(android.view.View.GONE);
            }
        }

        // Looked up after the stub has inflated so views from episode_controls can be found. Long
        // presses on either button open the context menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Podcast ID from resources
        if (podcastId == -1) {
            // Looks the podcast id up by resource name only the first time. showTrack later uses
            // it to look up the podcast's name.
            podcastId = ResourceLookup.getId(this, "com.callara.Podcast38359");
        }

        // Track index from saved state or intent
        if (savedInstanceState != null) {
            // The restored index is kept in trackIndex. onStart then shows that track instead of
            // the intent's track once the playlist is resolved.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // When no track is set, the intent's TRACK_INDEX extra picks one and the playlist is taken
        // from the manager. onStart runs the same choice again.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38359_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrack);
            }
        }

        // Ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // As an int, -1 equals 0xFFFFFFFF, so applyIconColor takes its theme branch and tints the
        // icons with the toolbar theme's text color.
        applyIconColor(-1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids 11 to 19 match the ids passed to addMenuItem in onCreateContextMenu, so the two
        // methods must change together. Any other id goes to the superclass.
        switch (item.getItemId()) {
            case 11: { // context_menu_download_and_play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Each download-and-play gets a fresh request code. That keeps an earlier
                        // autoplay PendingIntent from being reused for this download.
                        int autoplayRequestCode = IdGenerator.nextId();
                        PendingIntent autoplayIntent = Podcast38359.createPlayPendingIntent(
                                this, playlist, trackIndex,
                                currentItem.title, autoplayRequestCode);
                        // With the cache bound, the download starts with a direct call. Otherwise
                        // the cache service is started with a DOWNLOAD intent carrying the same
                        // URI and autoplay extras, so the command still works before binding
                        // completes.
                        if (audioCache != null) {
                            audioCache.startDownload(getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            Intent downloadService = new Intent(
                                    "com.callara.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadService.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                            downloadService.putExtra("com.callara.extra.AUTOPLAY", true);
                            downloadService.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadService);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: { // context_menu_download
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false);
                } else {
                    Intent downloadService = new Intent(
                            "com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadService.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    downloadService.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(downloadService);
                }
                return true;
            }
            case 13: // context_menu_cancel_download
                // Cancelling needs the bound cache. Without it the item is consumed silently.
                if (audioCache != null) audioCache.cancelDownload(getCurrentFileUri());
                return true;
            case 14: // context_menu_stream
                // Always streams, whatever the default play mode preference says.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15: // context_menu_play
                playTrack(playerType);
                getActivityTitleForAnalytics();
                return true;
            case 16: // context_menu_pause
                // Pauses only when the service is on this track, so a long press here cannot pause
                // another episode.
                if (isCurrentTrackPlaying()) pausePlayback();
                return true;
            case 17: { // context_menu_stop
                // Stop applies whenever the service holds this playlist, even if it is on a
                // different track, and it goes through a STOP intent.
                if (!isPlaylistActive()) return true;
                Intent stopIntent = new Intent("com.callara.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(stopIntent);
                return true;
            }
            case 18: { // context_menu_rewind
                if (!isPlaylistActive()) return true;
                // isPlaylistActive has already checked that audioService is not null. The saved
                // position reset belongs to the playlist's current item, which can differ from the
                // track shown here.
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCache.setLevel(currentItem.uri, 0);
                    }
                }
                // The bar and time are reset only when the service is on this track. Otherwise
                // they keep showing this track's own saved position.
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
                return true;
            }
            case 19: { // context_menu_delete
                if (audioCache != null) {
                    // Deletes directly when the cache is bound, otherwise through a DELETE intent
                    // to the cache service.
                    audioCache.deleteDownload(getCurrentFileUri());
                } else {
                    Intent deleteService = new Intent(
                            "com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteService.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteService);
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, android.view.View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built from the current cache and playback state each time it opens. Without
        // a bound cache or a playlist, only the header title appears.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCache == null || playlist == null) return;

        AudioItem track = playlist.getItem(trackIndex);
        boolean isStreaming = false;
        // Streaming means the item is remote and the cache has no downloaded copy. Local, asset or
        // downloaded items get the play, pause and stop set instead.
        if (track != null && track.isRemote() && !audioCache.isDownloaded(getCurrentFileUri())) {
            isStreaming = true;
        }

        if (isStreaming) {
            // Streaming context menu
            if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // The stream item is hidden once the cache reports any streaming, downloading,
            // downloaded, playing or paused state for this file.
            CacheItem.CacheState status = getCacheState(getCurrentFileUri());
            boolean hasCacheForTrack = status == CacheItem.CacheState.STREAMING ||
                    status == CacheItem.CacheState.DOWNLOADING ||
                    status == CacheItem.CacheState.DOWNLOADED ||
                    status == CacheItem.CacheState.PLAYING ||
                    status == CacheItem.CacheState.PAUSED;
            if (!hasCacheForTrack) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // Pause appears only while this track is actually playing. Stop also appears while it
            // is paused.
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // Playing/cached context menu
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play is offered unless this exact track is playing right now. A paused track
                // therefore shows both play and stop.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind appears in both branches whenever the bar is past zero, whether that position
        // came from the service or from the cache.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete appears whenever a downloaded copy exists, including while streaming from a
        // partial state is impossible.
        if (audioCache.isDownloaded(getCurrentFileUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The download, cancel and delete items are kept in fields so updateMenuItems and
        // onPrepareOptionsMenu can toggle them without inflating the menu again.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);

        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is pinned to the action bar with its icon.
        // Otherwise it is removed from the menu.
        if (showShareOption) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Options items mirror the context menu. Download, cancel, delete, rewind and stop behave
        // the same here as the context items with ids 12, 13, 19, 18 and 17.
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share: {
                // Builds the share text from the title, then an optional parenthesised part of
                // artist, album and publication date, then the item URI. For example, title T with
                // artist A, album B and URI U gives "T (A, B) U". With only a date it gives "T
                // (date) U".
                String songTitle = "";
                String artistName = "";
                // The screen title is used only when no playlist exists. With a playlist but no
                // item at trackIndex, the shared title is empty.
                String episodeTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        songTitle = currentItem.title;
                        artistName = currentItem.artist;
                        String episodeName = currentItem.album;
                        String pubDate = currentItem.date;
                        boolean hasArtist = artistName != null && artistName.length() > 0;
                        boolean hasSubtitle = episodeName != null && episodeName.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasSubtitle || hasPubDate) {
                            songTitle += " (";
                            if (hasArtist) {
                                songTitle += artistName;
                                if (hasSubtitle) {
                                    if (songTitle.length() > 0) songTitle += ", ";
                                    songTitle += episodeName;
                                }
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        if (songTitle.length() > 0) songTitle += ", ";
                                        // Only the date part is shown, with abbreviated names. A
                                        // date that DateParser cannot parse is left out of the
                                        // text.
                                        songTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSubtitle) {
                                songTitle += episodeName;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        if (songTitle.length() > 0) songTitle += ", ";
                                        songTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else {
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        songTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            songTitle += ")";
                        }
                        songTitle += " ";
                        songTitle += currentItem.uri;
                    }
                    episodeTitle = songTitle;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The listening_to string resource receives the built title as its format
                // argument.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeTitle));
                startActivity(intent);
                return true;
            }

            case R.id.goto_current_track:
                // Jumps to the playlist's current index, the track the service reports as current.
                // The toast tells apart a missing playlist and a playlist with no current track.
                int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : -1;
                if (playlist != null && currentTrack != -1) {
                    showTrack(currentTrack);
                } else {
                    int errorMsgId = (playlist == null)
                            ? R.string.error_no_playlist
                            : R.string.no_current_track;
                    Toast.makeText(Podcast38359_Episode.this, errorMsgId, Toast.LENGTH_LONG).show();
                }
                return true;

        case R.id.download: { // options_menu_download
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false);
                } else {
                    Intent downloadService = new Intent(
                            "com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadService.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    downloadService.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(downloadService);
                }
                return true;
            }
        case R.id.cancel_download: // options_menu_cancel_download
                if (audioCache != null) audioCache.cancelDownload(getCurrentFileUri());
                return true;
        case R.id.delete: { // options_menu_delete
                if (audioCache != null) {
                    audioCache.deleteDownload(getCurrentFileUri());
                } else {
                    Intent deleteService = new Intent(
                            "com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteService.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteService);
                }
                return true;
            }

            // The same steps as context item 18: seek to zero, clear the saved position of the
            // current item, and reset the bar only when this track is the one playing.
            case R.id.rewind:
                if (!isPlaylistActive()) return true;
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCache.setLevel(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent(
                            "com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item shows only when the service holds this playlist, has a
        // current track, and that track is not the one shown. For example, current index 3 with
        // trackIndex 1 shows the item, and 3 with 3 hides it.
        if (gotoTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean hasCurrentTrack = playlist.getCurrentIndex() != -1;
                boolean isOnDifferentTrack = playlist.getCurrentIndex() != trackIndex;
                gotoTrackMenuItem.setVisible(isCurrentPlaylist && hasCurrentTrack && isOnDifferentTrack);
            } else {
                gotoTrackMenuItem.setVisible(false);
            }
        }

        // Cancel counts queued as well as downloading files here. updateMenuItems only checks for
        // downloading, so the two can briefly disagree until the menu is prepared again.
        if (downloadsEnabled && audioCache != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isStreaming = currentItem != null && currentItem.isRemote() && !audioCache.isDownloaded(uri);
            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(isStreaming && canDownload(uri));
            if (cancelDownloadMenuItem != null)
                cancelDownloadMenuItem.setVisible(isStreaming && isQueuedOrDownloading(uri));
            if (deleteMenuItem != null)
                deleteMenuItem.setVisible(audioCache.isDownloaded(getCurrentFileUri()));
        } else {
            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(false);
            if (cancelDownloadMenuItem != null)
                cancelDownloadMenuItem.setVisible(false);
            if (deleteMenuItem != null)
                deleteMenuItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key, which is how a recreated screen keeps its
        // track.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later calls to getIntent see the new extras. The playlist is replaced
        // only when the manager has one, and the track changes only when the new intent carries a
        // valid TRACK_INDEX.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast38359_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The blink timer would otherwise keep running and hold this screen.
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    // =========================================================================
    // Broadcast receivers
    // =========================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action. State and track changes are filtered by playlist and track,
         * position and error updates by file URI or by the bound service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change drives this screen only when it is tagged 2, the playlist's current
            // index is the shown track, and the broadcast item matches the playlist's current
            // item. Any other state change resets the screen to a not-playing look with a blinking
            // zero time.
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.callara.extra.STATE");
                int category = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                if (category == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The state name must match a PlaybackState constant exactly. valueOf throws
                    // when it does not.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                    setPlayPauseVisible(state == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState status;
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startTitleBlink();
                        String fileUri = getCurrentFileUri();
                        // A known cache status such as STREAMING or DOWNLOADED takes priority.
                        // PLAYING is shown only when the cache reports NONE.
                        status = resolveCacheStatus(fileUri, CacheItem.CacheState.PLAYING);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopTitleBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped clears the bar and blinks the zeroed time. The status shows the
                        // cache state, or falls back to STOPPED, which showCacheStatus renders
                        // blank.
                        resetSeekBar();
                        startTitleBlink();
                        String fileUri = getCurrentFileUri();
                        status = resolveCacheStatus(fileUri, CacheItem.CacheState.STOPPED);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Preparing shows the buffering text only for remote items with no
                        // downloaded copy. Local or cached items keep their previous status text.
                        startTitleBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()
                                    && (audioCache == null || !audioCache.isDownloaded(item.uri))) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    if (state == AudioService.PlaybackState.Playing) {
                        // Refreshes the go-to-current-track item once playback really starts,
                        // because the service's current index may have moved.
                        updateGotoMenu();
                    }
                } else {
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startTitleBlink();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by file URI, and each one is also saved in the
                // cache. Reopening the track later resumes from the last reported position.
                String fileUri = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCache != null) {
                        audioCache.setLevel(fileUri, position);
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // No action needed here
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex hides the field, which is why the field is qualified by the
                // class name. The screen follows the service to its new track only when the
                // service holds this playlist.
                int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast38359_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.callara.broadcast.ERROR".equals(action) && audioService != null) {
                // Errors are applied only while bound and are not filtered by track, so an error
                // on any track shows here.
                showCacheStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Pauses only if the service is on the shown track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {}

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {}

        @Override
        public final void onClick(View view) {
            // Plays using the default play mode that onStart read from the preferences.
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
                    long filesize = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
                    // With a known total size, the status text shows "x of y" and the progress bar
                    // tracks it. Both numbers go through the same toProgressValue conversion so
                    // the maximum and the progress stay comparable. The bar hides itself once
                    // progress reaches the maximum.
                    if (filesize > 0) {
                        showStatusText(TimeFormatter.formatProgress(context, progress, filesize, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressValueInt = TimeFormatter.toProgressValue(progress);
                        int filesizeValueInt = TimeFormatter.toProgressValue(filesize);
                        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(filesizeValueInt);
                            downloadProgress.setProgress(progressValueInt);
                            downloadProgress.setVisibility(progressValueInt < filesizeValueInt ? android.view.View.VISIBLE : android.view.View.GONE);
                        }
                    } else {
                        // With an unknown total size, only the byte count is shown and the
                        // progress bar is left untouched.
                        showStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // A non-empty message from the downloader is shown as is. Otherwise the
                    // generic ERROR status label is used.
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.callara.extra.FILENAME");
                // Matches the two file names that the cache connection and onStart pass to
                // setCurrentFile and preloadFile.
                if (name != null && (name.equals("audio_cache.dat") || name.equals("Podcast38359_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    if (fromUri != null && audioCache != null && playlist != null) {
                        // isCurrentTrackPlaying checks audioService for null first, so the calls
                        // after it are safe from a null service. -1 means this track is not active
                        // in the service. In that case only the DOWNLOADED status is stored, and
                        // the saved position stays unchanged.
                        int currentPosition = isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())
                                ? audioService.getCurrentPosition() : -1;
                        if (currentPosition != -1) {
                            audioCache.setLevelWithStatus(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // The deleted text is shown at once. After 4500 ms, the status returns to
                    // PLAYING or PAUSED from the service, or to the cache status when the service
                    // is idle or unbound.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The delayed runnable can fire after onStop. It then finds the fields
                        // null and only refreshes the menu items.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (audioCache != null) {
                                        showCacheStatus(audioCache.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCache != null) {
                                    showCacheStatus(audioCache.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast38359_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.callara.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String newStatus = intent.getStringExtra("com.callara.extra.STATUS");
                    if (newStatus != null) {
                        // The status name must match a CacheState constant, otherwise valueOf
                        // throws. A missing status is ignored.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(newStatus);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // =========================================================================
    // Seek bar behavior
    // =========================================================================

    private void updateSeekBar() {
        // Re-finds the bar every call because onStop clears the field. When the service has this
        // track prepared, the bar takes the service's duration and position and starts the
        // progress loop if playing. Otherwise it shows the position saved in the cache against the
        // bar's existing maximum.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;

        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean audioIsForThisTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;

        // The maximum is set only on this path. On the cache path, showTrack's seconds × 1000
        // value stays in force.
        boolean isLoaded = audioService.isPrepared();

        if (isLoaded && audioIsForThisTrack) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            int startTime = audioService.getCurrentPosition();
            if (startTime > 0) {
                seekBar.setProgress(startTime);
                showCurrentTime(TimeFormatter.formatTime(startTime));
            } else {
                seekBar.setProgress(0);
                showCurrentTime("0:00");
            }
            int totalDuration = audioService.getDuration();
            String totalTime = (totalDuration > 0) ? TimeFormatter.formatTime(totalDuration) : "0:00";
            showTotalTime(totalTime);
            // Starts the one-second progress loop. progressRunnable keeps it going for as long as
            // playback continues.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            // When this track is not loaded in the service, the last saved cache position is shown
            // so the user can see where playback will resume.
            AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if (audioCache != null && currentItem != null) {
                int startTime = audioCache.getPosition(currentItem.uri);
                if (startTime > 0) {
                    seekBar.setProgress(startTime);
                    showCurrentTime(TimeFormatter.formatTime(startTime));
                } else {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Replaced on every call. A user drag seeks the service only when it is on this track. In
        // every case the new position is saved in the cache and read back by playTrack through
        // getSeekPosition, so the next play starts from the dragged point.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean audioIsForThisTrack = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;
                    if (audioIsForThisTrack) {
                        audioService.seekTo(progress);
                    }
                    showCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCache != null) {
                        audioCache.setLevel(getCurrentFileUri(), progress);
                    }
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Show play or pause for playing state
        setPlayPauseVisible(audioService.isPlaying() && audioIsForThisTrack);
    }

    private void resetSeekBar() {
        // Clears only the position. The bar's maximum and the total time stay as they were.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        showCurrentTime("0:00");
    }

    // =========================================================================
    // Show track info
    // =========================================================================

    private void showTrack(int newTrackIndex) {
        // An index with no item is ignored and trackIndex stays unchanged, so callers can pass -1
        // or a stale index without effect.
        if (playlist == null) return;
        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null) return;

        trackIndex = newTrackIndex;

        String title = item.title;
        String description = item.description;
        String presentedBy = "";
        String presentationDate = "";

        // Publication dates are shown relative to now with one-minute resolution. A date that
        // cannot be parsed is shown as its raw string.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                CharSequence dateStr = DateUtils.getRelativeTimeSpanString(
                        date.getTime(), now.getTime(), 1000 * 60,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                presentationDate = dateStr.toString();
            } else {
                presentationDate = item.date;
            }
        }

        TextView textView;

        // Show title
        textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) textView.setText(title);

        // Show track X of Y
        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shown 1-based: trackIndex 0 in a playlist of 5 passes 1 and 5 to the x_of_y string.
            String positionString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(positionString);
                textView.setVisibility(android.view.View.VISIBLE);
            }
        } else {
            if (textView != null) textView.setVisibility(android.view.View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (presentationDate != null && presentationDate.length() > 0) {
            if (textView != null) {
                textView.setText(presentationDate);
                textView.setVisibility(android.view.View.VISIBLE);
            }
        } else {
            if (textView != null) textView.setVisibility(android.view.View.GONE);
        }

        textView = (TextView) findViewById(R.id.description_text);
        // A null description is shown as the no_description placeholder, while an empty one shows
        // nothing.
        if (textView != null) textView.setText(description == null ? getString(R.string.no_description) : description);

        textView = (TextView) findViewById(R.id.artist_heading);
        android.view.View divider = findViewById(R.id.artist_line);
        TextView artist = (TextView) findViewById(R.id.artist_text);
        // presentedBy stays empty in this method, so the artist heading, divider and text are
        // hidden.
        if (presentedBy.length() > 0) {
            if (textView != null) textView.setVisibility(android.view.View.VISIBLE);
            if (divider != null) divider.setVisibility(android.view.View.VISIBLE);
            if (artist != null) {
                artist.setText(presentedBy);
                artist.setVisibility(android.view.View.VISIBLE);
            }
        } else {
            if (textView != null) textView.setVisibility(android.view.View.GONE);
            if (divider != null) divider.setVisibility(android.view.View.GONE);
            if (artist != null) artist.setVisibility(android.view.View.GONE);
        }

        // Update cache status
        updateCacheStatus(item.uri);
        // The download bar stays visible only when the new track is the one downloading. Otherwise
        // a bar left from the previous track is hidden.
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // item.duration is in seconds and the bar in milliseconds. A 90-second item sets the
        // maximum to 90000.
        if (item.duration > 0) {
            showTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Restore saved seek position from the cache
        restoreSeekProgress(item.uri);

        updateGotoMenu();
        updateMenuItems();
        // Runs last so the service's live state overrides the cache-restored position and status
        // when this track is the one playing.
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceLookup.getName(this, podcastId)).append(")");
    }

    // =========================================================================
    // Player action
    // =========================================================================

    private void playTrack(PlayerType playType) {
        // Needs a playlist and a valid trackIndex. The service then receives this playlist, tagged
        // 2 and marked active. The item decides the path: local or asset, remote and downloaded,
        // remote streamed, or remote downloaded first.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        // Local file -> play directly without the cache
        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
            if (audioCache != null) audioCache.setLevel(item.uri, seekTo);
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAndBind(intent);
            return;
        }

        // Only unrestricted, downloadable items go through the cache
        if (!item.isRemote()) {
            return;
        }

        // No cache available
        if (audioCache == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // Downloaded file
        if (audioCache.isDownloaded(item.uri)) {
            Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
            audioCache.setLevel(item.uri, seekTo);
            CacheItem.CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
            showCacheStatus(status);
            startAndBind(intent);
            return;
        }

        // Stream
        if (playType == PlayerType.STREAM) {
            Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
            audioCache.setLevel(item.uri, seekTo);
            CacheItem.CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
            showCacheStatus(status);
            startAndBind(intent);
            return;
        }

        // In any other play mode, the file is downloaded first, but only when canDownload allows
        // it. A queued or downloading file therefore leads to nothing here.
        if (canDownload(item.uri)) {
            // Download and play the file
            String uri = item.uri;
            if (uri == null || uri.length() <= 0) return;
            // The seek position is stored before the download starts so that later playback can
            // resume from it. A download that fails to start, or missing external storage, is
            // reported with a toast.
            if (StorageUtils.isExternalStorageAvailable()) {
                int seekTo = getSeekPosition();
                audioCache.setLevel(item.uri, seekTo);
                boolean downloadIsStarted = audioCache.download(uri, true);
                if (!downloadIsStarted) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private SeekBar getSeekBar() {
        // Lazily re-finds the bar after onStop has cleared it. Returns null only if the layout has
        // no seek bar.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    private boolean isPlaylistActive() {
        // True when the service holds this playlist, whichever track it is on. Neither this check
        // nor isCurrentTrackPlaying looks at whether audio is actually playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * False without a cache. Otherwise any status except queued, downloading, downloaded or
     * playing allows a download, including NONE, CANCELLED and ERROR.
     */
    private boolean canDownload(String file) {
        if (audioCache == null) return false;
        CacheItem.CacheState state = audioCache.getStatus(file);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    private boolean isQueuedOrDownloading(String file) {
        if (audioCache == null) return false;
        CacheItem.CacheState state = audioCache.getStatus(file);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String file) {
        if (audioCache == null) return false;
        return audioCache.getStatus(file) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * An empty string never matches, so the "" that getCurrentFileUri returns when there is no
     * item cannot match any broadcast.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
    }

    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index, not against the service's.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Every caller compares against
     * it or passes it to the cache.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.uri;
        }
        return "";
    }

    /**
     * Position in the bar's units, or 0 when the layout has no bar. playTrack uses it as the start
     * point.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) return seekBar.getProgress();
        return 0;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(android.view.View.GONE);
    }

    /**
     * NONE when the cache is not bound, which showTrack treats as not downloading.
     */
    private CacheItem.CacheState getCacheState(String file) {
        if (audioCache != null) return audioCache.getStatus(file);
        return CacheItem.CacheState.NONE;
    }

    private void stopTitleBlink() {
        if (blinkTimer != null) blinkTimer.stop();
        // The time is left visible, so a stop in the hidden phase does not hide it.
        if (currentTimeText != null) currentTimeText.setVisibility(android.view.View.VISIBLE);
    }

    private void showStatusText(String text) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(text);
    }

    private void updateCacheStatus(String file) {
        if (audioCache != null) {
            CacheItem.CacheState status = audioCache.getStatus(file);
            showCacheStatus(status);
        }
    }

    private void startTitleBlink() {
        // Needs the time view to exist. After starting the timer, the text is forced visible so
        // the blink begins from a shown state.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(android.view.View.VISIBLE);
        }
    }

    private void pausePlayback() {
        // Acts only when the service is on this track. The cache is marked PAUSED before the PAUSE
        // intent is sent, so the status reads correctly even before the service replies.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCache != null) audioCache.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            Intent intent = new Intent("com.callara.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void applyIconColor(int color) {
        // 0xFFFFFFFF, which is -1 as an int, means the toolbar theme's text color is used. If the
        // theme attribute is missing, the previous iconColor stays. Any other value is used as is.
        if (color == 0xFFFFFFFF) {
            int themeToolbar = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeToolbar != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeToolbar));
            }
        } else {
            iconColor = color;
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(iconColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(iconColor);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(iconColor);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(iconColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(iconColor);
    }

    private void startAndBind(Intent serviceIntent) {
        // Started before binding so the service keeps running after this screen unbinds. It binds
        // only once. When already bound, the seek bar is refreshed right away instead of waiting
        // for a connection callback.
        startService(serviceIntent);
        if (!audioServiceBound) {
            audioBindPending = true;
            bindService(serviceIntent, audioServiceConnection,
                    BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private static void addMenuItem(ContextMenu menu, int id, int title) {
        // Skips an id that is already in the menu, so building the menu twice cannot duplicate an
        // entry.
        if (menu.findItem(id) == null) menu.add(0, id, 0, title);
    }

    private void syncWithService() {
        // Aligns the play and pause buttons, blink, bar and status with the service's current
        // state. It follows the same per-state steps as the STATE_CHANGED broadcast and runs when
        // a track is shown.
        if (audioService == null) return;
        // A track the service is not on shows as not playing.
        if (!isCurrentTrackPlaying()) {
            // A track the service is not on shows the play button and a steady time, whatever the
            // service is doing with another track.
            setPlayPauseVisible(false);
            stopTitleBlink();
            return;
        }
        setPlayPauseVisible(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startTitleBlink();
            String fileUri = getCurrentFileUri();
            CacheItem.CacheState status = resolveCacheStatus(fileUri, CacheItem.CacheState.PLAYING);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopTitleBlink();
            showCacheStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startTitleBlink();
            String fileUri = getCurrentFileUri();
            CacheItem.CacheState status = resolveCacheStatus(fileUri, CacheItem.CacheState.STOPPED);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startTitleBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()
                        && (audioCache == null || !audioCache.isDownloaded(item.uri))) {
                    showStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    private CacheItem.CacheState resolveCacheStatus(String fileUri, CacheItem.CacheState fallback) {
        // A cache status other than NONE wins. NONE, including the case with no bound cache,
        // yields the fallback.
        CacheItem.CacheState status = audioCache != null ? audioCache.getStatus(fileUri) : CacheItem.CacheState.NONE;
        if (status != CacheItem.CacheState.NONE) return status;
        return fallback;
    }

    private void setPlayPauseVisible(boolean playing) {
        // Looks up views that are still missing, then shows exactly one of the two buttons. The
        // container's click also follows the state, so tapping it pauses while playing and plays
        // otherwise.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        // Set the correct click listener based on playing state
        if (buttonsView != null) buttonsView.setOnClickListener(playing
                ? pauseClickListener : playClickListener);

        if (playButton != null) playButton.setVisibility(playing
                ? android.view.View.GONE : android.view.View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing
                ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    private void restoreSeekProgress(String uri) {
        // Does nothing without a bound cache, leaving the bar as it was. A saved position of zero
        // or below resets the bar to 0:00.
        if (audioCache != null) {
            int startTime = audioCache.getPosition(uri);
            // Without a saved position the bar starts at 0.
            if (startTime > 0 && getSeekBar() != null) {
                seekBar.setProgress(startTime);
                showCurrentTime(TimeFormatter.formatTime(startTime));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                showCurrentTime("0:00");
            }
        }
    }

    private void updateGotoMenu() {
        // The item is invalidated only when its visibility actually changes, which avoids
        // rebuilding the menu on every playing broadcast.
        if (gotoTrackMenuItem != null) {
            int currentVisibility = gotoTrackMenuItem.isVisible() ? android.view.View.VISIBLE : android.view.View.GONE;
            int newVisibility = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack()) ? android.view.View.VISIBLE : android.view.View.GONE;
            if (currentVisibility != newVisibility) {
                gotoTrackMenuItem.setVisible(newVisibility == android.view.View.VISIBLE);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY show an empty status line. Every other state shows its label from
            // getLabel.
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    private void showCurrentTime(String time) {
        if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(time);
    }

    private void showTotalTime(String time) {
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(time);
    }

    private void updateMenuItems() {
        // Visibility is recomputed from the cache, and the menu is invalidated only if at least
        // one item changed. Without a cache or a playlist, all three items are hidden.
        boolean changed = false;
        if (audioCache != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isStreaming = currentItem != null && currentItem.isRemote() && !audioCache.isDownloaded(uri);
            if (downloadMenuItem != null) {
                boolean visibility = isStreaming && canDownload(uri);
                if (downloadMenuItem.isVisible() != visibility) {
                    downloadMenuItem.setVisible(visibility);
                    changed = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                // Only an active download shows cancel here. onPrepareOptionsMenu also shows it
                // for queued files.
                boolean visibility = isStreaming && isDownloading(uri);
                if (cancelDownloadMenuItem.isVisible() != visibility) {
                    cancelDownloadMenuItem.setVisible(visibility);
                    changed = true;
                }
            }
            if (deleteMenuItem != null) {
                boolean visibility = audioCache.isDownloaded(getCurrentFileUri());
                if (deleteMenuItem.isVisible() != visibility) {
                    deleteMenuItem.setVisible(visibility);
                    changed = true;
                }
            }
        } else {
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                changed = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    // =========================================================================
    // AndromoActivity abstract methods
    // =========================================================================

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38359_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Decides through the shared helper whether the parent screen can be reached.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set the layout, so onCreate can find the view stub and
        // controls after super.onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int bgPrimary, int swatchColor) {
        // Backgrounds are repainted only for a primary color other than 0xFFFFFFFF. Icons are
        // tinted in every case, with a swatch of 0xFFFFFFFF falling back to the theme color in
        // applyIconColor.
        if (bgPrimary != 0xFFFFFFFF) {
            toolbarColor = bgPrimary;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(swatchColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container when the base class signals a delayed load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        // Runs on every return to the foreground. It resolves the playlist and track, reads the
        // play mode, binds the services, registers the receivers and refreshes the bar. onStop
        // undoes each of these except the playlist and the track.
        super.onStart();

        // Resolve playlist from manager if not already set
        if (playlist == null) {
            // The playlist persists across stop and start. The manager is consulted only while it
            // is still null.
            playlist = Podcast38359_PlaylistManager.getCurrentPlaylist();
        }
        // Show track: prefer saved track index (from restored state); else from intent
        if (playlist != null) {
            // A restored or previously shown index wins. The intent's TRACK_INDEX is used only
            // when no track has been shown yet.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrack != -1) showTrack(newTrack);
                }
            }
        }

        // Read every time the screen starts, so a change made on the preferences screen takes
        // effect on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Auto-bind to services if not already bound
        if (!audioServiceBound && !audioBindPending) {
            // Binds without starting. With BIND_AUTO_CREATE, the service is created if needed and
            // lives only while bound, unless a play command has already started it.
            audioBindPending = true;
            Intent intent = new Intent("com.callara.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection,
                    BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending) {
            // The cache service is started and bound, so it outlives this binding. When it is
            // already bound, only its files are set again.
            cacheBindPending = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.preloadFile("Podcast38359_cache.dat");
        }

        // Register service broadcast receivers
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Runs before either service may have connected. The connection callbacks call
        // updateSeekBar again once a service arrives.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Tears down everything onStart set up, so no receiver or binding outlives the visible
        // screen. Only the playlist and trackIndex survive into the next onStart.
        super.onStop();

        // Saved before audioCache is cleared further down.
        AudioCacheService.saveCache(this, audioCache);

        // Unbinds even when the bind is still pending and not yet connected, then clears both
        // flags so the next onStart binds again.
        if (audioServiceBound || audioBindPending) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }
        // The cache connection is unbound only when it has connected. Its pending flag is reset
        // only here as well.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCache = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so the next onStart and updateSeekBar look the views up again.
        statusText = null;
        seekBar = null;
    }
}
