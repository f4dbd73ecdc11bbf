/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, seek, download, cancel, delete and share it. onStart fetches the playlist from the
 * playlist manager, binds to the audio service and the audio cache service, and registers three
 * local broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers. showTrack fills the header views, restores the saved position and then calls
 * syncWithService. The receivers keep the seek bar, status text, play/pause buttons and menu items
 * in step with playback and download events. Nearly every method reads the shared playlist,
 * trackIndex and the two service references, and service work is skipped or sent as a startService
 * intent while a reference is null.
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

import com.callara.AudioService.PlaybackState;
import com.callara.CacheItem.CacheState;

import java.util.Date;

/**
 * A class representing the Podcast Episode activity for a Podcast app
 * 
 */
public class Podcast38372_Episode extends AndromoActivity {
    /**
     * Resource id of the podcast, looked up by name in onCreate while it is still -1; showTrack
     * uses it to build a screen name from the podcast's resource name.
     */
    int podcastId = -1;
    /**
     * 0-based index into playlist of the episode on screen, or -1 before one is shown. Only
     * showTrack (for an existing item) and the saved-state restore in onCreate assign it. Many
     * checks compare it with the service's currentTrackIndex to decide whether this screen shows
     * the track the service is on.
     */
    private int trackIndex = -1;
    /**
     * Playlist this screen reads from. When the service already holds an equal playlist, the
     * service's own instance replaces it, so index changes the service makes are visible here.
     */
    private Playlist playlist;
    /**
     * Gates the Download and Download-and-play context items and the download, cancel and delete
     * options-menu items. This class only reads it.
     */
    private static boolean downloadsEnabled;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false,
     * the item is removed from the menu.
     */
    private boolean shareEnabled = true;
    // Menu items
    private MenuItem gotoCurrentItem;
    /**
     * Options-menu items are captured in onCreateOptionsMenu and stay null until the menu is
     * inflated, so every method that toggles them checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Visibility the blink runnable applies to the current-time text on its next tick; it is
     * flipped after each tick.
     */
    private boolean blinkVisible;
    /**
     * True from the audio connection's onServiceConnected until onStop or a disconnect; used with
     * autoBindRequested to avoid binding twice.
     */
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Set just before bindService is called for the audio service, before any connection arrives.
     * This stops onStart and startAudioService from binding a second time, and it makes onStop
     * unbind even when the connection never completed.
     */
    private boolean autoBindRequested;

    /**
     * Play mode used by the play button and context item 15; onStart reloads it from the podcast
     * preferences each time.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Handler bound to the thread that creates the activity; here it only delays restoring the
     * status text after a deletion broadcast.
     */
    private final Handler handler = new Handler();
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    private TextView statusText;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private ProgressBar downloadProgress;

    /**
     * Bound cache service, or null until cacheConnection connects and again after onStop; most
     * cache actions fall back to startService intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set when onStart starts and binds the cache service, so later onStart calls do not repeat
     * the start while the bind is pending; onStop clears it only when the bind had completed.
     */
    private boolean cacheStartRequested;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private int toolbarColor;
    /**
     * ARGB colour applied to the play/pause icons and to the current time, status, total time,
     * track and date texts; applyToolbarColor replaces it with a theme or swatch colour.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Reconciles this screen's playlist with the service's when the audio service connects. If
     * this screen has a playlist, it is pushed to the service unless the service is busy with a
     * different one. If it has none, it adopts the service's playlist when that playlist was made
     * for this activity type.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the local service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service. If get() yields null, the connection
            // is ignored and serviceBound stays false.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // The seek bar is brought in line with the service before the playlists are compared,
            // so the position and play/pause buttons reflect the service's current state.
            updateSeekBar();
            // Enqueue the list and track index
            if (playlist != null) {
                Playlist oldList = audioService.getPlaylist();
                // An empty service playlist counts as no playlist, so this screen's list is
                // installed without starting playback.
                if (oldList != null && oldList.size() != 0) {
                    if (playlist.isSamePlaylist(oldList)) {
                        // Same playlist - no need to update
                        playlist = oldList;
                    }
                    else {
                        // A service that is preparing, playing or paused on a different playlist
                        // keeps that playlist. Only an idle service is given this one, together
                        // with player type 2, the value used throughout this class.
                        if (oldList.playbackState == PlaybackState.Preparing || oldList.playbackState == PlaybackState.Playing || oldList.playbackState == PlaybackState.Paused) {
                            // The service is busy with another playlist.
                            // Don't want to stomp on the current playlist, so just ignore this one.
                        }
                        else {
                            // Service's playlist is idle - replace it with this one
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    // Set the playlist, but don't start playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current item's visibility depends on whether the playlists match, so
                // the options menu is rebuilt after the reconciliation.
                supportInvalidateOptionsMenu();
                // When the playlist's current index is this screen's track, the paused indicator
                // is switched on only if the service is paused on that same item. stopBlink starts
                // the timer that flashes the current time.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // An episode is selected, let's see if the service is paused
                    if (audioService.state == PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        // It's the current episode, and the service is paused
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            // It's the paused item, not a new one
                            stopBlink();
                        }
                    }
                }
            }
            else {
                // Without a playlist of its own, the activity adopts the service's non-empty
                // playlist only when the service's player type is 2 and the playlist's class name
                // matches this class, fully or through its name fragment. It then shows the
                // service's current track.
                Playlist remotePlaylist = audioService.getPlaylist();
                if (remotePlaylist != null && remotePlaylist.size() > 0) {
                    // Grab the service playlist if it uses this player type
                    if (audioService.getPlayerType() == 2) {
                        String thisClassName = Podcast38372_Episode.this.getClass().getName();
                        if (thisClassName.equals(remotePlaylist.activityClassName)) {
                            // Check the classname to verify that it's this activity type
                            playlist = remotePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                        else if (thisClassName.contains(remotePlaylist.classNameFragment)) {
                            // Or a part of the class name
                            playlist = remotePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the references are cleared here; the binding itself is released in onStop.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * True when the service holds the same playlist and its currentTrackIndex equals trackIndex.
     * It does not check whether audio is actually playing; callers combine it with isPlaying or
     * isPaused.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares the playlist's own current index with the displayed track, without asking the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Toggles the current-time text on each tick of the blink timer. For example, with
     * blinkVisible true the text is shown and the flag becomes false, so the next tick hides it.
     * Ticks after onStop find currentTimeText still set, because onStop does not clear that field.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText == null) {
                return;
            }
            if (blinkVisible) {
                currentTimeText.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeText.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });
    /**
     * Reports whether a download may be offered. Any cache state other than QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING gives true; for example NONE or CANCELLED give true. Without a bound
     * cache service it gives false, which hides the download options.
     */
    private boolean isDownloadable(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getStatus(filename);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    /**
     * True only for QUEUED or DOWNLOADING; decides whether Cancel download appears in the context
     * and options menus.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getStatus(filename);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Same playlist in the service and here, whatever the track. Stop and rewind act on the
     * service's playlist even when another of its tracks is playing.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Narrower than isQueuedOrDownloading: updateMenuItems uses it, so that path shows the cancel
     * item only while bytes are actually being fetched.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getStatus(filename);
        return state == CacheState.DOWNLOADING;
    }

    /**
     * A null or empty filename never matches. A broadcast without a file is therefore ignored even
     * when no track is shown and getCurrentFile returns an empty string.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * Runs one second after each post while the service plays and reposts itself on the seek bar.
     * The loop ends when the service is paused or stopped, or when seekBar is null after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int currentPosition;
            if (seekBar == null) {
                return;
            }

            if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                // The position is copied only when the service is on this playlist and track.
                // Otherwise the bar keeps the position restored from the cache.
                if (isMatch) {
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                
                // Reposting depends only on the service playing, not on the match, so the loop
                // keeps ticking while another track plays.
                if (audioService.isPlaying()) {
                    // Still playing; repost in 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Starts the audio service and binds to it.
     * 
     * @param serviceIntent The original service intent.
     */
    private void startAudioService(Intent serviceIntent) {
        // Start the service so it runs separate from any bound activities
        startService(serviceIntent);
    
        // Bind to the service so we can interact with it while running
        if (!serviceBound) {
            // The bind is marked as requested before bindService so that onStart will not issue a
            // second bind. If already bound, only the seek bar is refreshed.
            autoBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Might have to update the slider
            updateSeekBar();
        }
    }

    /**
     * Adds a menu item to a context menu, if its not already present.
     * 
     * @param menu The context menu to modify.
     * @param id The id of the menu item.
     * @param titleResourceId The resource id of the title string.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResourceId) {
        // The check keeps one entry per id when the same id is added twice while the menu is being
        // built.
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
        }
    }

    /**
     * Gets the currently playing file.
     * 
     * @return The current filename.
     */
    private String getCurrentFile() {
        // Returns the uri of the displayed item, which need not be what the service is playing. It
        // returns an empty string when there is no playlist or trackIndex names no item, and every
        // filename comparison treats that as no match.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38372_activity_title);
    }

    /**
     * Gets the seek bar from the view.
     * 
     * @return The seek bar control.
     */
    private SeekBar getSeekBar() {
        // Lazily looks up the bar. onStop clears the field, so the first call after a restart
        // finds the view again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the cache state of a file, falling back to a default if the service is not available
     * or the file has no state.
     * 
     * @param filename The filename for which to get status.
     * @param none The default value to return if no state is known.
     * @return The cache state of the file.
     */
    private CacheState resolveCacheState(String filename, CacheState none) {
        // Prefers the cache's status over the fallback unless it is NONE. For example, in the
        // Playing branch a file whose status is STREAMING shows STREAMING, while NONE or an
        // unbound cache service shows the PLAYING fallback.
        if (audioCacheService != null) {
            CacheState result = audioCacheService.getStatus(filename);
            if (result != CacheState.NONE) {
                return result;
            }
        }
        return none;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Class names of the activities treated as this screen's parents, read from a string-array
        // resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();
    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper whether a parent screen is reachable from this
        // activity for the "material" style.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles ids 11 to 19, which onCreateContextMenu adds. Actions that need the cache
        // service fall back to starting it with an intent carrying the file uri as FROM_URI when
        // it is not bound. Any other id goes to the base class.
        Intent serviceIntent;
        int id = item.getItemId();
        switch (id) {
            // Builds a pending play intent for this playlist and track with a fresh notification
            // id, so playback can start when the download completes.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        // Set up an auto-start intent for when the download is available
                        int notificationId = IdGenerator.nextId();
                        final PendingIntent playIntent = Podcast38372.buildPendingPlayIntent(this, playlist, trackIndex, playItem.title, notificationId);

                        // With no bound cache service, the download goes through startService with
                        // the uri, the autoplay flag and the pending intent as extras. The bound
                        // path passes the same data to startDownload.
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                            serviceIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Download
                // A plain download: autoplay is false on the intent path, and download is called
                // with false on the bound path.
                if (audioCacheService == null) {
                    serviceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                else {
                    audioCacheService.download(getCurrentFile(), false);
                }
                break;
            // Cancelling needs the bound service; with none, the choice is ignored.
            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            // Streams regardless of the preferred play mode, unlike id 15 and the play button,
            // which use streamMode.
            case 14:
                // Stream the file
                playItem(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Play in default player mode
                playItem(streamMode);
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the service is on this playlist and track, matching the condition
            // under which the menu offers Pause.
            case 16:
                if (isPlayingCurrent()) {
                    // Pause playback
                    pausePlayback();
                }
                break;
            // Stop goes to the service as an intent and applies to the service's current track of
            // this playlist, not only the displayed one.
            case 17:
                if (isPlaylistActive()) {
                    // Stop playback
                    serviceIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                break;
            // Rewinds the service and resets the cache's saved level for the playlist's current
            // item. The on-screen bar and time are zeroed only when the service is on the
            // displayed track, so another track's view keeps its restored position.
            case 18:
                if (isPlaylistActive()) {
                    // Rewind to the start
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }
    
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // Delete goes through the bound service if present, otherwise through a DELETE intent
            // with the file uri.
            case 19: // Delete
                if (audioCacheService == null) {
                    serviceIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                else {
                    audioCacheService.deleteDownload(getCurrentFile());
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }	

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the episode controls, wires the play, pause and buttons views to click
        // listeners and context menus, and resolves podcastId. It then picks up a saved or intent
        // track index and loads the ads. Service binding waits for onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38372_activity_title);

        // The controls stub is pointed at the episode controls layout before inflation. View.NO_ID
        // as the inflated id lets the inflated view keep the id from its own layout, and a null
        // inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set click listener
        if (playButton == null) {
            // Long-pressing the play button, the pause button or the buttons area opens the
            // context menu built in onCreateContextMenu.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = ResourceLookup.getId(this, "com.callara.Podcast38372");
        }

        // Check for an existing playlist and the current track index
        if (savedInstanceState != null) {
            // Restores the index written under the "Track" key in onSaveInstanceState. The track
            // is shown here only if a playlist is already present; otherwise onStart shows it once
            // the shared playlist is fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // See if we were called with an index value
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38372_PlaylistManager.getSharedPlaylist();
                showTrack(trackIndex);
            }
        }

        // Load the ads
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the ad container in the content layout; onDelayedAdLoad repeats this for ads
        // loaded later.
        AdLoader.loadAd(this, layout);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor to take the tint from the toolbar theme until a swatch colour
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
    
        // If cache, add additional options...
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // The else branch covers local, embedded and live items, remote items already
            // downloaded, and an out-of-range index.
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    // Download and play | Download
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    // Cancel download
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

    			// Streaming is offered unless the file is already streaming, downloading,
    			// downloaded, playing or paused; for example QUEUED or NONE allow it.
    			String filename = getCurrentFile();
                // Stream
    			boolean allowStream = false;
                if (audioCacheService != null) {
                    CacheState status = audioCacheService.getStatus(filename);
                    if (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED) {
                        allowStream = true;
                    }
                }
                if (allowStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the service to be on this track and playing; Stop also accepts
                // paused.
                if (isPlayingCurrent() && audioService != null && audioService.isPlaying()) {
                    // Pause
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    // Stop
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // Play
                if (audioService == null) {
                    // With no bound service, isPlayingCurrent() returns false, so the condition
                    // short-circuits before audioService is dereferenced and Play is always added.
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        // Pause
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        // Stop
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // The base class finishes the menu from the same inflater; its flag argument is passed as
        // true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad again into the same container once the base class signals the delayed load.
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // The track may have changed, so let's see what we've got
            Playlist playlist = Podcast38372_PlaylistManager.getSharedPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent serviceIntent;
        // Handle item selection
        switch (item.getItemId()) {
        // Same rewind as context item 18: the service seeks to 0, the current item's cached level
        // is zeroed, and the UI is reset only when the service is on this track.
        case R.id.rewind:
            if (isPlaylistActive()) {
                // Rewind to the start
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setLevel(currentItem.uri, 0);
                    }
                }

                if (getSeekBar() != null && isPlayingCurrent()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        case R.id.download:
            if (audioCacheService == null) {
                serviceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                serviceIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                startService(serviceIntent);
            }
            else {
                audioCacheService.download(getCurrentFile(), false);
            }
            return true;
        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFile());
            }
            return true;
        case R.id.delete:
            if (audioCacheService == null) {
                serviceIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                startService(serviceIntent);
            }
            else {
                audioCacheService.deleteDownload(getCurrentFile());
            }
            return true;
    	case R.id.stop:
			if (isPlaylistActive()) {
				// Stop playback
				serviceIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
            return true;
    	// Jumps to the playlist's current track. For example, current index 3 shows track 3 with
    	// no toast, index -1 toasts no_current_track, and a missing playlist toasts
    	// error_no_playlist.
    	case R.id.goto_current_track:
    		int currentTrack = -1;
    		int titleStringId = R.string.no_current_track;
    		boolean found = false;
    		if (playlist != null) {
    			currentTrack = playlist.getCurrentIndex();
    			if (currentTrack == -1) {
    				titleStringId = R.string.no_current_track;
    			}
    			else {
    				showTrack(currentTrack);
    				found = true;
    			}
    		}
    		else {
    			titleStringId = R.string.error_no_playlist;
    		}
    		if (!found) {
    			Toast.makeText(this, titleStringId, Toast.LENGTH_LONG).show();
    		}
    		return true;

        // Builds the share text from the displayed item's title, artist, album and date, followed
        // by its uri. For example, title "Ep 5", artist "Host", an empty album and a date that
        // parses give "Ep 5 (Host, <abbreviated date>) <uri>". With only an album "Extra" and no
        // date it becomes "Ep 5 (Extra) <uri>".
        case R.id.share:
            String text = "";
            String pageName = getTitle().toString();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                	String title = audioItem.title;
                	String artist = audioItem.artist;
                	String subTitle = audioItem.album;
                	String dateString = audioItem.date;
                	boolean hasArtist = artist != null && artist.length() > 0;
                	boolean hasSubTitle = subTitle != null && subTitle.length() > 0;
                	boolean hasDate = dateString != null && dateString.length() > 0;
                	if (hasArtist || hasSubTitle || hasDate) {
	                	title += " (";
	                	if (hasArtist) {
	                		title += artist;
		                	if (hasSubTitle) {
		                		title += ", " + subTitle;
		                	}
			                if (hasDate) {
			            		// A date that DateParser cannot parse is left out instead of shown
			            		// raw, unlike showTrack, which falls back to the raw string.
			            		Date date = DateParser.parse(dateString);
			            		if (date != null) {
			                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
			            		}
			                }
	                	}
	                	else if (hasSubTitle) {
	                		title += subTitle;
			                if (hasDate) {
			            		Date date = DateParser.parse(dateString);
			            		if (date != null) {
			                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
			            		}
			                }
	                	}
		                else if (hasDate) {
		            		Date date = DateParser.parse(dateString);
		            		if (date != null) {
		                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		            		}
		                }
	                	title += ")";
                	}
                	text = title + " " + audioItem.uri;
                }
                // With a playlist present, the built text replaces the page title as the shared
                // subject.
                pageName = text;
            }
            
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // The result is wrapped in the listening_to format string and sent as plain text
            // through the system share chooser.
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, pageName));
            startActivity(share);
            return true;

        case R.id.preferences:
            Intent i = new Intent(this, PodcastPreferences.class);
            startActivity(i);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            int onTrack = -1;
            boolean isPlaylist = false;
            
            if (playlist != null && audioService != null) {
                isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                onTrack = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlaylist && onTrack != -1 && onTrack != trackIndex);
            }
            else {
                gotoCurrentItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // The delete item is shown whenever the file is downloaded.
            boolean valid = item != null && item.isRemote() && !audioCacheService.isDownloaded(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(valid && isDownloadable(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(valid && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                // Delete depends only on the file being downloaded, even for items where valid is
                // false.
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Serialize the current track index
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the playlist from the PlaylistManager
        Intent startIntent;
        if (playlist == null) {
            playlist = Podcast38372_PlaylistManager.getSharedPlaylist();
        }

        // Show the selected track
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                // No track index, see if we have one on the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on each start so a change made in the preferences screen applies when returning
        // here.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started, and the intent carries player type 2.
        // Playback later starts it through startAudioService.
        if (!serviceBound && !autoBindRequested) {
            autoBindRequested = true;
            // Bind to the audio service
            startIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after this activity
        // unbinds. BIND_IMPORTANT is added to the auto-create flag.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            // Call start service
            startIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else {
            // Load the file info
            if (cacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38372_cache.dat");
            }
        }

        // Register the broadcast receivers, if needed
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Update the progress slider
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Releases everything onStart acquired. The cache is saved first, while audioCacheService
        // still refers to the bound service.
        super.onStop();

        // Save the cache, unbind the services and unregister broadcast listeners
        AudioCacheService.saveCache(this, audioCacheService);
        // Unbinds when a bind was requested even if it never connected, and clears both flags so
        // the next onStart binds again.
        if (serviceBound || autoBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            autoBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (blinkHelper != null) {
            // Stops the blink timer so it does not keep toggling the time text while the screen is
            // hidden.
            blinkHelper.stop();
        }

        // Clearing seekBar ends the progress loop, which returns when seekBar is null. Both views
        // are looked up again on next use.
        statusText = null;
        seekBar = null;
    }

    /**
     * Current bar position used as the SEEK_TO start and as the saved cache level when playback
     * begins; 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * Pauses playback of the current track.
     */
    private void pausePlayback() {
        // Pauses only when the service is on this playlist and track. The cache is marked PAUSED
        // before the PAUSE intent is sent to the service.
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }
                
                Intent serviceIntent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Lazily finds the current-time view, and quietly does nothing if the layout has none.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * Sets the status to display the specified state name.
     * 
     * @param cacheState The cache state to display.
     */
    private void setStatusState(CacheState cacheState) {
        // STOPPED and READY blank the status line; any other state shows its label, for example
        // PAUSED shows the paused label.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Sets the status message.
     *
     * @param status The status message.
     */
    private void setStatusMessage(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    private void setTotalTime(String length) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(length);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the whole buttons area's click at
     * the matching listener. For example, true hides play, shows pause, and makes a tap on the
     * area pause.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Plays in the preferred mode; the same instance serves the play button and the buttons area
     * while nothing plays.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
        	playItem(streamMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Resets the progress to 0 and playback time to 0:00.
     */
    private void resetProgress() {
        // Zeroes the bar and time without consulting the cache; syncWithService follows it with
        // restoreProgress, while the STATE_CHANGED receiver does not.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void restoreProgress(String filename) {
        // Only acts with a bound cache service. For example, a saved position of 30000 sets the
        // bar to 30000 and the time to its formatted value, while 0 or below returns to 0:00.
        if (audioCacheService != null) {
            int position = audioCacheService.getPosition(filename);
            // A saved position of 0 or below puts the bar back at the start.
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
            else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Plays the current track, either from the cache, by streaming, or by starting a download.
     * 
     * @param playerType The play mode to use.
     */
    private void playItem(PlayerType playerType) {
        // Does nothing for a missing playlist or invalid index. Otherwise it hands the playlist to
        // the service, marks it active, and picks a source: local, embedded and live items play
        // directly; remote items play from the cache when downloaded, stream in STREAM mode, or
        // otherwise start a download.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist goes to the service before any PLAY intent so that the intent's
            // TRACK_INDEX refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local and embedded items and live streams skip the cache entirely and are played
                // straight away. Remote items go through the cache: downloaded first, then
                // streamed, then downloaded before play.
                if (!item.isLocalFile() && !item.isAsset() && !item.isLiveStream()) {
                    // Items that are neither local, embedded nor remote fall through without any
                    // action or message.
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            // A downloaded file plays from the cache starting at the bar's
                            // position. The status reads STREAMING only if the service is already
                            // streaming this same file, otherwise PLAYING.
                            if (audioCacheService.isDownloaded(item.uri)) {
                                // Play the downloaded file
                                Intent serviceIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                serviceIntent.putExtra("com.callara.extra.SEEK_TO", position);
                                audioCacheService.setLevel(item.uri, position);
                                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                startAudioService(serviceIntent);
                                return;
                            }
                            // In STREAM mode an undownloaded file streams from its remote uri. The
                            // status shows PLAYING only if the service is already playing a cached
                            // copy of this file.
                            if (playerType == PlayerType.STREAM) {
                                // Stream the file
                                Intent serviceIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                serviceIntent.putExtra("com.callara.extra.SEEK_TO", position);
                                audioCacheService.setLevel(item.uri, position);
                                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
                                startAudioService(serviceIntent);
                                return;
                            }
                            // In the other mode the file is downloaded first, with true as
                            // download's second argument, after saving the start position. An item
                            // that is not downloadable, such as one already QUEUED or DOWNLOADING,
                            // leads to no action.
                            if (isDownloadable(item.uri)) {
                                // Download the file before playing it
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    // External storage must be available before a download is
                                    // attempted; otherwise a toast explains why nothing started.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setLevel(item.uri, getSeekPosition());
                                        if (!audioCacheService.download(url, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // Play the item directly
                    Intent serviceIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    serviceIntent.putExtra("com.callara.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setLevel(item.uri, position);
                    }
                    setStatusState(CacheState.PLAYING);
                    startAudioService(serviceIntent);
                }
            }
        }
    }

    /**
     * This starts the blink timer, and the runnable above toggles the current time on
     * and off. This method is used while playback is paused.
     */
    private void stopBlink() {
        // Starts the blink timer that flashes the current time; the paused paths call it.
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops the blink timer and leaves the time visible. It does nothing while currentTimeText has
     * not been looked up yet.
     */
    private void startBlink() {
        if (blinkHelper != null && currentTimeText != null) {
            blinkHelper.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again on every call. When the service is prepared on this playlist and
     * track, it copies duration and position and starts the one-second loop if playing. Otherwise
     * it restores the cache's saved level. It then installs the seek listener and sets the
     * play/pause buttons.
     */
    private void updateSeekBar() {
        // Get the slider
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean same = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isMatch = same && audioService.currentTrackIndex == trackIndex;

        // The maximum is taken from the service's duration before the progress is set, so the
        // position is not clamped to an older, smaller maximum.
        if (audioService.isPrepared() && isMatch) {
            // The service is playing the same playlist as we are and is on the current track
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getCurrentPosition();
            if (position > 0) {
                // Update the position
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            if (audioService.isPlaying()) {
                // Post an update of the progress slider
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            // Not on this track, so the bar shows the position saved in the cache for the
            // displayed file; for example a saved 45000 shows 45000 and its formatted time.
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && audioItem != null) {
                int level = audioCacheService.getPosition(audioItem.uri);
                if (level > 0) {
                    // Restore position
                    seekBar.setProgress(level);
                    setCurrentTime(TimeFormatter.formatTime(level));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                // Without the cache or an item, only the bar is zeroed; the time text keeps
                // whatever it showed.
                seekBar.setProgress(0);
            }
        }
        // Set the change listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar player, int progress, boolean fromUser) {
                // A user drag seeks the service only when it is on this track, but the time text
                // and the saved cache level are updated either way. A later play therefore starts
                // from the dragged position.
                if (fromUser && audioService != null) {
                    boolean isMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    if (isMatch) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));

                    // If using cache, save the position
                    if (audioCacheService != null) {
                        audioCacheService.setLevel(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to do here
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing to do here
            }
        });
    
        // Update the play controls
        setPlayPauseVisibility(audioService.isPlaying() && isMatch);
        
    }

    /**
     * The listener object for the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // When the cache service connects, the cache data files are loaded and the status line is
        // refreshed. The saved position is restored unless the audio service is on this track, in
        // which case the live position from updateSeekBar is left alone. The download menu items
        // are then recomputed.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the local service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Load the file info
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38372_cache.dat");
                if (playlist != null) {
                    boolean restoredPosition = false;
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshCacheState(audioItem.uri);
                        // Is it playing?
                        restoredPosition = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!restoredPosition) {
                            // Not playing it, make sure we restore the position if possible
                            restoreProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the references are cleared; cacheStartRequested stays set, so onStart does not
            // start the service again until onStop resets it.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Shows goto-current when the service holds this playlist and the playlist's current index
     * differs from the displayed track. The menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            boolean shouldShow = audioService != null && trackIndex != -1 && (isPlaylistActive() && !isCurrentTrack());
            if (isVisible != shouldShow) {
                gotoCurrentItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the options menu only if
     * one of them changed, so repeated progress broadcasts do not rebuild it. Without the cache
     * service or playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                // Delete
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        else {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel are meaningful only for remote items not yet downloaded. For
            // example, a remote file in DOWNLOADING shows cancel and hides download.
            boolean valid = item != null && item.isRemote() && !audioCacheService.isDownloaded(filename);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldShow = valid && isDownloadable(filename);
                if (isVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldShow = valid && isDownloading(filename);
                if (isVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldShow = audioCacheService.isDownloaded(getCurrentFile());
                if (isVisible != shouldShow) {
                    // Delete
                    deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Lazily finds the download progress bar and hides it.
     */
    private void hideProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Raw cache status with no fallback; NONE when the cache service is not bound.
     */
    private CacheState getCacheState(String currentFile) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(currentFile);
        }
        return CacheState.NONE;
    }

    /**
     * Leaves the status line untouched when the cache service is not bound.
     */
    private void refreshCacheState(String filename) {
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getStatus(filename);
            setStatusState(status);
        }
    }

    /**
     * Updates to display information about the specified track.
     *
     * @param trackIndex The 0-based index of the pre-selected track.
     */
    private void showTrack(int trackIndex) {
        // Out-of-range indices are ignored, leaving trackIndex and the views unchanged. The index
        // is stored before any view is filled, so the helpers called below see the new track.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                final String title = audioItem.title;
                final String summary = audioItem.description;
                
                // Date
                String date = "";
                // Parsed dates are shown relative to now at minute granularity with abbreviations.
                // An unparseable date string is shown as it is.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date trackDate = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if (trackDate != null) {
                        // Show relative date/time
                        date = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        date = audioItem.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                // Labels the track with 1-based numbering; for example index 0 in a playlist of 5
                // is formatted with 1 and 5.
                if (this.trackIndex != -1 && playlist != null) {
                    // Set the track text
            		String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide the track text
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide the date text
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string, but an empty one is
                    // shown as empty text.
                    if (summary == null) {
                        descriptionText.setText(R.string.no_description);
                    }
                    else {
                        descriptionText.setText(summary);
                    }
                }
                
                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // Show artist fields if populated
                String artist = "";
                boolean valid = artist.length() > 0;
                if (valid) {
                    // Show credits
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        // Artist text
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide credits
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Show the status, restore existing seek position
                refreshCacheState(audioItem.uri);
                CacheState cacheStatus = getCacheState(audioItem.uri);
                if (cacheStatus != CacheState.DOWNLOADING) {
                    hideProgress();
                }
                // A positive duration is multiplied by 1000 for the bar's maximum, so a duration
                // of 90 becomes 90000. A duration of 0 or less leaves the previous maximum and
                // total time in place.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Restored after the maximum is set, so the position is not clamped to the old one.
                restoreProgress(audioItem.uri);

                // Adjust menu items
                updateGotoItem();
                // Menus are updated for the new track before syncWithService adjusts the buttons,
                // blink and status to the service's state.
                updateMenuItems();
                syncWithService();
                
        		getActivityTitleForAnalytics();
        		String screenName = "Podcast (" + ResourceLookup.getName(this, podcastId) + ")";
            }
        }
    }

    /**
     * Aligns the play/pause buttons, blink and status with the service. When the service is not on
     * this track, it only stops blinking and shows the play button. Otherwise it branches on the
     * playback state, with the same cases as the STATE_CHANGED broadcast handler.
     */
    private void syncWithService() {
        if (audioService != null) {
            setPlayPauseVisibility(audioService.isPlaying() && isPlayingCurrent());
            if (!isPlayingCurrent()) {
                startBlink();
                return;
            }
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                setStatusState(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
            }
            else if (state == PlaybackState.Paused) {
                stopBlink();
                setStatusState(CacheState.PAUSED);
            }
            else if (state == PlaybackState.Stopped) {
                // The bar is zeroed and then set back to the cache's saved position, so a stopped
                // track shows where it was left.
                resetProgress();
                restoreProgress(getCurrentFile());
                startBlink();
                setStatusState(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
            }
            else if (state == PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * -1 takes the text colour of the theme's toolbar theme. If the theme has none, tintColor
     * keeps its previous value. The tint is then applied to the play/pause icons with SRC_IN and
     * to the time, status, track and date texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                tintColor = color;
            }
        }
        else {
            tintColor = color;
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    protected void setContentView() {
        // Sets the episode layout, called by the base class.
        setContentView(R.layout.audio_episode_main);
    }
    
    /**
     * Handles the audio service's local broadcasts: state changes, position updates, track changes
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state
                final String state = intent.getStringExtra("com.callara.extra.STATE");
                // A state change is applied in detail only for player type 2, when the playlist's
                // current index is this track and the broadcast's item is that same item. Any
                // other state change resets the bar and shows play.
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                
                boolean doSync = true;
                if (playerType == 2 && playlist != null && currentItem != null) {
                    boolean isCurrent = playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
                    if (isCurrent) {
                        // PlaybackState.valueOf requires the STATE extra to name one of its
                        // constants exactly.
                        setPlayPauseVisibility(PlaybackState.valueOf(state) == PlaybackState.Playing);
                        PlaybackState playState = PlaybackState.valueOf(state);
                        if (playState == PlaybackState.Playing) {
                            updateSeekBar();
                            startBlink();
                            setStatusState(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                        }
                        else if (playState == PlaybackState.Paused) {
                            stopBlink();
                            setStatusState(CacheState.PAUSED);
                        }
                        else if (playState == PlaybackState.Stopped) {
                            resetProgress();
                            startBlink();
                            setStatusState(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                        }
                        else if (playState == PlaybackState.Preparing) {
                            startBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                        if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                            updateGotoItem();
                        }
                        
                        doSync = false;
                    }
                }

                // Reached when the broadcast is for another player, another item or no playlist.
                // The bar is zeroed, play is shown and blinking stops.
                if (doSync) {
                    resetProgress();
                    setPlayPauseVisibility(false);
                    startBlink();
                }
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the displayed file move the bar and time and are saved as
                // the file's cached level. Updates for other files are ignored.
                String filename = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    // If using cache, save the position
                    if (audioCacheService != null) {
                        audioCacheService.setLevel(filename, position);
                    }
                }
            }
            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do here
            }
            else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                // Show the new track
                int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it plays this playlist and the
                // index differs from the one on screen.
                if (trackIndex != Podcast38372_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.callara.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheState.ERROR);
                }
            }
        }
    }

    
    /**
     * Handles file downloader broadcasts for the displayed file: progress, cancellation and
     * errors. Broadcasts for other files are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    long downloadedBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows downloaded of total and the bar tracks
                    // both values. With total 0, only the downloaded amount is shown and the bar
                    // is untouched.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        setProgress(TimeFormatter.toProgressValue(downloadedBytes), TimeFormatter.toProgressValue(totalBytes));
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    setStatusState(CacheState.CANCELLED);
                    hideProgress();
                    updateMenuItems();
                }
            }
            else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        setStatusState(CacheState.ERROR);
                    }
                    hideProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Sets the progress bar state to the specified values.
     *
     * @param value The current progress.
     * @param max The maximum progress (the progress bar is hidden once value reaches it).
     */
    private void setProgress(int value, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(value);
            // The bar disappears once the value reaches the maximum; for example 50 of 100 is
            // visible, while 100 of 100 is hidden.
            downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles the audio cache's local broadcasts about cache files loading and about downloads,
     * deletions, cancellations, errors and status changes for the displayed file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache data files this screen preloads trigger a menu refresh.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast38372_cache.dat")) {
                        // Refresh the menu items for the current track
                        updateMenuItems();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Refresh the menu download options if the file matches
                String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.length() > 0 && filename.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Enable menu item states
                final String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    // A finished or already-cached download hides the bar, refreshes the menus and
                    // shows DOWNLOADED. It also records the service's live position if the service
                    // is on this track and playing or paused.
                    if (filename.length() > 0 && filename.equals(getCurrentFile())) {
                        hideProgress();
                        updateMenuItems();
                        setStatusState(CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            int position = -1;
                            // Save the position if the audio service is playing or paused on this file
                            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                                position = audioService.getCurrentPosition();
                            }

                            // A position of -1 means the service is not on this file, so only the
                            // DOWNLOADED status is recorded and the saved level is kept.
                            if (position != -1) {
                                audioCacheService.setLevelWithStatus(filename, position, CacheState.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setStatus(filename, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                // Show a message, then restore the status and menu item states
                final String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.length() > 0 && filename.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The "deleted" message stays for 4500 ms. Then the status shows
                            // PLAYING or PAUSED from the service, otherwise the cache's status,
                            // and the menus are refreshed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatusState(CacheState.PAUSED);
                                        }
                                        else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast38372_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Enable menu item states
                String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.length() > 0 && filename.equals(getCurrentFile())) {
                        setStatusState(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                // Enable menu item states
                String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.length() > 0 && filename.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else {
                            setStatusState(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // If tracking the item, update the status
                String filename = intent.getStringExtra("com.callara.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.length() > 0 && filename.equals(getCurrentFile())) {
                        String statusStr = intent.getStringExtra("com.callara.extra.STATUS");
                        if (statusStr != null) {
                            // CacheState.valueOf requires the STATUS extra to name one of its
                            // constants exactly.
                            CacheState status = CacheState.valueOf(statusStr);
                            setStatusState(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }

    }
}
