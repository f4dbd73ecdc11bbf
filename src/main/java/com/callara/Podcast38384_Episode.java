/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: AudioService plays tracks, and AudioCacheService keeps per-URI
 * download status and saved positions. onStart takes the playlist from
 * Podcast38384_PlaylistManager, shows the track, binds both services and registers three local
 * broadcast receivers. onStop saves the cache, unbinds the services and unregisters the receivers.
 * Service callbacks and broadcasts are routed into a few refresh helpers (updateStatusText,
 * updateMenuItems, updateSeekBar, syncPlaybackState) that redraw the status line, seek bar,
 * play/pause buttons and menu items for the track at trackIndex. User actions from the buttons,
 * context menu and options menu either call a bound service directly or send it an action intent.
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

import com.callara.AudioService.PlaybackState;
import com.callara.CacheItem.CacheState;

import java.util.Date;

public class Podcast38384_Episode extends AndromoActivity {
    
    /**
     * -1 means not yet resolved; onCreate looks it up with ResourceLookup.getId only while it is
     * still -1, and showTrack passes it to ResourceLookup.getName.
     */
    int themeIndex = -1;
    
    // Private constants
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    /**
     * Context menu item ids, continuing from CONTEXT_DOWNLOAD_AND_PLAY above; onCreateContextMenu
     * adds items under these ids and onContextItemSelected switches on them, so each id must stay
     * distinct from the others.
     */
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;
    
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back
     * after the activity is recreated.
     */
    private static final String STATE_TRACK_INDEX = "Track";

    // Utility classes
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    
    // UI
    private BlinkTimer blinkTimer;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it is set before any receiver is registered.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Flipped by blinkRunnable on every tick; its current value decides whether that tick shows or
     * hides the current-time text.
     */
    private boolean blinkVisible;
    /**
     * Static, so one value is shared by every instance of this activity; both the context menu and
     * onPrepareOptionsMenu offer download entries only when it is true.
     */
    private static boolean downloadsEnabled;
    /**
     * These views are found lazily by their helpers and cached here; onStop clears statusText and
     * seekBar so they are looked up again after a restart.
     */
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Read by onCreateOptionsMenu: true keeps the share item and pins it to the toolbar, false
     * removes it from the menu.
     */
    private boolean showShareOption;
    /**
     * Last toolbar color that onToolbarSwatchReady received other than -1; it is painted behind
     * the controls and the episode header.
     */
    private int toolbarColor;
    /**
     * ARGB tint for the play and pause icons and the time, status, track and date texts;
     * applyIconColor replaces the constructor's default.
     */
    private int iconColor;
    
    /**
     * Only one of these two is visible at a time; updatePlayPauseButtons hides one and shows the
     * other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Captured in onCreateOptionsMenu and null until the options menu exists, so every helper that
     * touches them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    // State variables
    private int trackIndex;
    /**
     * The playlist the shown episode belongs to. trackIndex above is the item shown, with -1
     * meaning none, and it can differ from playlist.getCurrentIndex(), which follows the track the
     * service is on.
     */
    private Playlist playlist;
    /**
     * Starts as STREAM and is replaced in every onStart by PodcastPreferences.getDefaultPlayMode;
     * playTrack uses it to choose between streaming and downloading a remote item that is not
     * cached yet.
     */
    private PlayerType playerType;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The binding flags are set when bindService is called, and the bound flags when the
     * connection callback arrives; onStart binds only when both are false, so a bind still in
     * flight is not repeated.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * Non-null exactly while registered: onStart creates and registers each one only when it is
     * null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /**
     * Container around the play and pause buttons; updatePlayPauseButtons swaps its click listener
     * so tapping anywhere on it plays or pauses to match the visible button.
     */
    private View buttonsView;
    
    // Timer / Handler
    private final Handler handler = new Handler();
    
    /**
     * Created once and reused; updatePlayPauseButtons moves them between buttonsView states
     * instead of allocating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    // Constructor
    public Podcast38384_Episode() {
        // -1 marks that no track is shown yet; onStart, onCreate and updateGotoCurrentItem all
        // compare against it.
        trackIndex = -1;
        showShareOption = true;
        
        // blinkRunnable is a field initializer, and those run before the constructor body, so it
        // is already non-null when it is handed to BlinkTimer here.
        blinkTimer = new BlinkTimer(blinkRunnable);
        blinkVisible = false;
        
        playlist = null;
        playerType = PlayerType.STREAM;
        
        audioService = null;
        audioCacheService = null;
        cacheServiceBound = false;
        cacheServiceBinding = false;
        audioServiceBound = false;
        audioServiceBinding = false;
        audioReceiver = null;
        fileDownloaderReceiver = null;
        audioCacheServiceReceiver = null;
        
        gotoCurrentItem = null;
        
        statusText = null;
        downloadProgress = null;
        seekBar = null;
        currentTimeText = null;
        totalTimeText = null;
        buttonsView = null;
        
        // Default tint, used until applyIconColor runs from onCreate or onToolbarSwatchReady.
        iconColor = 0xDFFFFFFF;
    }
    
    /**
     * Reconciles this activity's playlist with the service's as soon as the binding completes,
     * then mirrors the service's position and paused state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceReference; if get() yields null the
            // callback returns at once and audioServiceBound stays false.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)(binder.serviceReference.get());
            if (audioService == null) {
                return;
            }
            
            // Set before the reconciliation below, because updateSeekBar and the other helpers
            // only need audioService to be non-null.
            audioServiceBound = true;
            
            // Get the latest state from the service
            updateSeekBar();
            
            // With a playlist of our own there are three cases: the service holds none or an empty
            // one, so it adopts ours; it holds the same playlist, so we switch to its instance; or
            // it holds a different one, which we replace only when it is not preparing, playing or
            // paused, so active playback of another list goes on.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // A player type of 2 is set together with every playlist this activity hands to
                    // the service.
                    audioService.playerType = 2;
                } else {
                    // Taking the service's instance means getCurrentIndex and playbackState read
                    // here follow what the service is actually doing, rather than a stale copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        // Different playlist
                        if (servicePlaylist.playbackState != PlaybackState.Preparing &&
                                servicePlaylist.playbackState != PlaybackState.Playing &&
                                servicePlaylist.playbackState != PlaybackState.Paused) {
                            // Service not currently playing a different playlist, so
                            // let's take over from it
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                
                // Asks for onPrepareOptionsMenu again so the go-to-current item reflects the
                // playlist the service now holds.
                supportInvalidateOptionsMenu();
                
                // If the service is paused on the track we are now viewing,
                // blink the current time
                if (audioService != null) {
                    // Example: the user paused track 3, left, and came back to track 3; the
                    // playlist's current index equals trackIndex, the service is Paused on the
                    // same item, so the time starts blinking to show the pause.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else {
                // See if the AudioService already has an active playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of our own, adopt the service's non-empty one only when this
                // activity class set it up: either the class name equals activityClassName exactly
                // or contains classNameFragment. The adopted list's current track is then shown.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    // Check playerType
                    if (audioService.getPlayerType() == 2) {
                        // See if activityClassName matches
                        String className = Podcast38384_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.activityClassName) || 
                            className.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the service connection is lost; clearing audioService sends
            // every helper that null-checks it down its fallback path.
            audioServiceBound = false;
            audioService = null;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)(binder.serviceReference.get());
            // Unlike the audio connection, this flag is set before the null check, so onStop
            // unbinds even when the reference came back null.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and preloads this podcast's own one;
                // AudioCacheServiceReceiver refreshes the menu when a LOADED broadcast names
                // either of these two files.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38384_cache.dat");
                
                // Update status message
                if (playlist != null) {
                    // Shows the cache status for the displayed track, then its saved position,
                    // unless the service is already on this track; in that case updateSeekBar
                    // supplies the live position instead.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                    
                        boolean isPlaying = false;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    isPlaying = true;
                                }
                            }
                        }
                        
                        if (!isPlaying) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete items depend on cache status, which only became
                    // readable now that the cache service is bound.
                    updateMenuItems();
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    
    final class PlayClickListener implements View.OnClickListener {
        
        @Override
        public void onClick(View clickedView) {
            // Uses the default play mode from preferences, so a remote episode that is not cached
            // is either streamed or queued for download.
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }
    
    final class PauseClickListener implements View.OnClickListener {
        
        @Override
        public void onClick(View clickedView) {
            // pausePlayback does nothing unless the service is on the shown track of this
            // playlist.
            pausePlayback();
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATE_CHANGED carries the new state name, the sender's player type and the item
            // being played.
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                // State is changing, enable or disable Play/Pause button
                String state = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                
                // Reacts only when the broadcast is for player type 2, names the item at the
                // playlist's current index, and that index is the shown track; anything else
                // resets the view to idle. Example: viewing track 2 while the service plays track
                // 5 takes the else branch, which zeroes the seek bar and shows the play button.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The state extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for any other string, including null.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    
                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                    
                    CacheState newState;
                    if (playbackState == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // Prefers the cache's own status for the file, such as DOWNLOADED or
                        // STREAMING, and shows PLAYING only when the cache reports NONE or is not
                        // bound.
                        newState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
                        updateStatusText(newState);
                        updateGotoCurrentItem();
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlinking();
                        newState = CacheState.PAUSED;
                        updateStatusText(newState);
                    } else if (playbackState == PlaybackState.Stopped) {
                        // Stopped clears the position shown; the cache keeps the saved position
                        // for the next start.
                        resetProgress();
                        stopBlinking();
                        newState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
                        updateStatusText(newState);
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlinking();
                        
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // While preparing, "buffering" is shown only for a remote item not yet
                            // in the cache, because local and cached files start without a network
                            // wait.
                            if (item != null && item.isRemote()) {
                                boolean downloaded = false;
                                if (audioCacheService != null) {
                                    downloaded = audioCacheService.isDownloaded(item.uri);
                                }
                                
                                if (!downloaded) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("com.callara.extra.FILE");
                // Position updates for any other file are ignored, and the shown position is also
                // stored in the cache so the resume point survives leaving this screen.
                if (isCurrentFile(fileUri)) {
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    
                    if (audioCacheService != null) {
                        // Stores the resume point for this URI on every tick, so a later
                        // restoreProgress shows where playback stopped.
                        audioCacheService.setLevel(fileUri, seekPosition);
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while the service holds this playlist;
                // showTrack ignores an index with no item, such as the -1 default.
                if (index != trackIndex && isPlaylistPlaying()) {
                    showTrack(index);
                }
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }
    
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All three FileDownloader actions are matched against the shown track's URI; a null
            // or empty URI never matches, because getCurrentFileUri returns "" only when there is
            // no item.
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Show download progress for file
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
                        // With a known total size the status line shows "x of y" and the progress
                        // bar; with an unknown size (0) only the bytes received so far are shown.
                        if (totalBytes > 0L) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, 
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                            
                            // Update status bar with new download progress
                            int pct = TimeFormatter.toProgressValue(progressBytes);
                            // ProgressBar takes int values, so both byte counts go through the
                            // same TimeFormatter.toProgressValue conversion before setMax and
                            // setProgress.
                            int total = TimeFormatter.toProgressValue(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(pct);
                                // The bar stays visible until progress reaches the total; for
                                // example 5 of 10 keeps it shown and 10 of 10 hides it.
                                downloadProgress.setVisibility(pct < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(
                                TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // Cancelled or failed downloads also hide the progress bar and refresh the
                        // menu, so Download is offered again where canStartDownload allows it.
                        updateStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = 
                            intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                        // The downloader's own message is shown when present; otherwise the
                        // generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, 
                                errorMessage));
                        } else {
                            updateStatusText(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null) {
                    // Once either cache file named in onServiceConnected has loaded, download
                    // status can be read, so the menu items are recomputed.
                    if (filename.equals("audio_cache.dat") || 
                        filename.equals("Podcast38384_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A new download of the shown file changes which of Download and Cancel can
                    // apply.
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || 
                "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Both actions mean the file is now available locally, so they are handled the
                // same way.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusText(CacheState.DOWNLOADED);
                        
                        // Records DOWNLOADED in the cache; when the service is on this track, the
                        // live player position is stored with it so the resume point is not lost.
                        if (audioCacheService != null && playlist != null) {
                            // -1 is the marker for no live position; it stays -1 when the service
                            // is unbound or on another track.
                            int playerPosition = -1;
                            if (audioService != null && isCurrentlyPlaying()) {
                                playerPosition = audioService.getCurrentPosition();
                            }
                            if (playerPosition != -1) {
                                audioCacheService.setLevelWithStatus(fromUri, playerPosition, CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                // Show the deleted status if it is the current file
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // Shows "deleted" for 4.5 seconds, then the delayed runnable puts back the
                        // normal status: PLAYING or PAUSED from the service when it is bound,
                        // otherwise the cache's status for the file.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        
                        // Give status message time to show, then take down
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                
                                @Override
                                public void run() {
                                    // The runnable reads the services when it fires, not when it
                                    // was posted, so a service unbound in the meantime falls
                                    // through to the cache branch or is skipped.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    
                                    // Refresh download menu items
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        // The toast confirms the deletion separately from the status line, which
                        // changes back after the delay.
                        Toast.makeText(Podcast38384_Episode.this, 
                            context.getString(R.string.downloaded_file_deleted), 
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Update status message for file if appropriate
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // Cancellation frees the file for a new download, so the menu is refreshed
                        // after the status.
                        updateStatusText(CacheState.CANCELLED);
                        
                        // Refresh download menu items
                        updateMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                // Update status message for file
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = 
                            intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                        // Same handling as the downloader error: the service's message when
                        // present, the generic label otherwise.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, 
                                errorMessage));
                        } else {
                            updateStatusText(CacheState.ERROR);
                        }
                        
                        // Refresh download menu items
                        updateMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update status message for file
                String fromUri = intent.getStringExtra("com.callara.extra.FILE");
                // STATUS_CHANGE names the file in the FILE extra, unlike the FROM_URI extra used
                // by the other cache actions.
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String status = intent.getStringExtra("com.callara.extra.STATUS");
                        if (status != null) {
                            // The status extra must be an exact CacheState constant name;
                            // Enum.valueOf throws for anything else.
                            CacheState newStatus = CacheState.valueOf(status);
                            updateStatusText(newStatus);
                            
                            // Refresh download menu items
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Looks the seek bar up only while the field is null; callers that get non-null back then use
     * the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    /**
     * Example: a streamed file the cache has no record of reports NONE, so the default is
     * returned; a file the cache reports as DOWNLOADED keeps that status. With the cache service
     * unbound the status stays NONE and the default wins.
     */
    private CacheState resolveCacheState(String uri, CacheState defaultIfNotFound) {
        CacheState status = CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        
        if (status == CacheState.NONE) {
            status = defaultIfNotFound;
        }
        return status;
    }
    
    private void applyIconColor(int setColor) {
        // -1 asks for the text color of the toolbar theme; if the theme attribute is missing
        // (resource id 0), the current iconColor is kept.
        if (setColor == -1) {
            // Try to determine best color to use from context
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            iconColor = setColor;
        }
        
        // The same color tints the two icons with SRC_IN and colors the five text views, so the
        // controls match the toolbar.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(iconColor);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }
    
    /**
     * Starts the AudioService and binds to it if not already bound.
     */
    private void startPlaybackService(Intent intent) {
        // Starting the service before binding lets it keep running after this activity unbinds in
        // onStop.
        startService(intent);
        
        // When already bound, onServiceConnected will not fire again, so the seek bar is refreshed
        // here instead.
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }
    
    /**
     * Adds an item only when no item with that id is in the menu yet, so the context menu never
     * holds two entries with one id.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int menuStringResourceId) {
        MenuItem item = menu.findItem(menuId);
        if (item == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, menuStringResourceId);
        }
    }
    
    private void updateStatusText(CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY blank the status line; every other state shows its label, for
            // example the PAUSED label after a pause.
            if (status != CacheState.STOPPED && 
                status != CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }
    
    /**
     * Sets free text such as buffering, download progress or an error message, as opposed to a
     * CacheState label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }
    
    /**
     * show == true means playback is active: the pause button is shown and a tap on the container
     * pauses; false shows play and a tap plays.
     */
    private void updatePlayPauseButtons(boolean show) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // The container's listener is swapped, while the buttons keep the fixed listeners set
            // in onCreate.
            buttonsView.setOnClickListener(show ? pauseClickListener : playClickListener);
        }
        
        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * False while the cache service is unbound. Otherwise any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, for example NONE, ERROR or CANCELLED, allows a new download.
     */
    private boolean canStartDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        
        CacheState status = audioCacheService.getStatus(fromUri);
        // Returns true only when the status is none of these four states.
        return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && 
            status != CacheState.DOWNLOADED && 
            status != CacheState.PLAYING);
    }
    
    /**
     * Returns without change when there is no playlist or no item at the index, so trackIndex
     * keeps its old value. Otherwise it fills title, position, date and description, then status,
     * duration and saved position, and finally the menu and playback state.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        // Set before the views are filled, because the helpers called below (getCurrentFileUri,
        // restoreProgress, syncPlaybackState) all read trackIndex.
        this.trackIndex = trackIndex;
        
        String title = item.title;
        String description = item.description;
        
        String dateText = "";
        // A parsable date is shown relative to now, with minute resolution and abbreviated units
        // and months; an unparsable one is shown as the raw string.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }
        
        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }
        
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // Passes trackIndex + 1 with the playlist size so the first item is numbered 1; for
            // example, index 0 of 12 passes 1 and 12.
            String trackTextValue = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackTextValue);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }
        
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }
        
        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description shows the no_description placeholder.
            descriptionView.setText((description == null ? getString(R.string.no_description) : description));
        }
        
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        
        String artistName = "";
        
        if (artistName.length() > 0) {
            // Artist name
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistName);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            // No artist name
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        
        // Update cacheState status
        updateStatusFor(item.uri);
        // The progress bar is left visible only while this track is downloading, so a bar left
        // over from the previous track is hidden.
        CacheState downloadState = getCacheState(item.uri);
        if (downloadState != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        
        // Set display duration
        if (item.duration > 0) {
            // The item's duration is in seconds, while the seek bar works in milliseconds; for
            // example 1800 s gives a maximum of 1,800,000.
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Shows the saved resume point first; syncPlaybackState below can replace it with the live
        // position when the service is on this track.
        restoreProgress(item.uri);
        
        updateGotoCurrentItem();
        updateMenuItems();
        // Brings the buttons, blinking and status line in line with the service for the newly
        // shown track.
        syncPlaybackState();
        
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceLookup.getName(this, themeIndex)).append(")");
    }
    
    /**
     * True whenever the service holds this same playlist, whether or not anything is playing and
     * whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * False while the cache service is unbound; a QUEUED file does not count here.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(fromUri);
        return (status == CacheState.DOWNLOADING);
    }
    
    /**
     * Compares the playlist's current index with the shown one, without consulting the service.
     */
    private boolean isCurrentTrack() {
        if (playlist != null) {
            return (playlist.getCurrentIndex() == trackIndex);
        } else {
            return false;
        }
    }
    
    /**
     * Like isDownloading, but also true for a file still waiting in the queue.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(fromUri);
        return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
    }
    
    /**
     * Is this activity's playlist's currently selected track playing in the
     * AudioService?
     */
    private boolean isCurrentlyPlaying() {
        // Checks the service's currentTrackIndex, so this is also true while the service is paused
        // or stopped on the shown track.
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return audioService.currentTrackIndex == trackIndex;
            }
        }
        return false;
    }
    
    /**
     * Is the given URI the currently selected file?
     */
    private boolean isCurrentFile(String fileUri) {
        // Null and empty URIs never match.
        if (fileUri != null && fileUri.length() > 0) {
            String currentFileUrl = getCurrentFileUri();
            return fileUri.equals(currentFileUrl);
        }
        return false;
    }
    
    /**
     * NONE when the cache service is unbound, otherwise whatever status it holds for the URL.
     */
    private CacheState getCacheState(String fileUrl) {
        CacheState state = CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(fileUrl);
        }
        return state;
    }
    
    /**
     * Acts only when the service is on the shown track of this playlist, so tapping pause on
     * another episode cannot pause the one that is playing.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
                audioService.currentTrackIndex == trackIndex) {
                if (audioCacheService != null) {
                    // PAUSED is recorded in the cache before the command goes out, so status reads
                    // see it even before the service reports back.
                    audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
                }
                
                // The pause is sent as an action intent through startService, not as a direct call
                // on the bound reference.
                Intent playIntent = new Intent("com.callara.audio.action.PAUSE", 
                    null, getApplicationContext(), AudioService.class);
                startService(playIntent);
            }
        }
    }
    
    /**
     * The seek bar's position, or 0 when there is none; playTrack sends it as the resume point.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }
    
    /**
     * Returns "" when there is no playlist or no item at trackIndex, so comparisons with broadcast
     * URIs then fail instead of matching.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }
    
    /**
     * Does nothing while the cache service is unbound, leaving the current text in place.
     */
    private void updateStatusFor(String fileUrl) {
        if (audioCacheService != null) {
            updateStatusText(audioCacheService.getStatus(fileUrl));
        }
    }
    
    /**
     * Looks the bar up lazily; unlike statusText, this field is not cleared in onStop.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * A positive saved position is shown; zero or less resets to 0:00. Nothing changes while the
     * cache service is unbound.
     */
    private void restoreProgress(String fileUrl) {
        if (audioCacheService != null) {
            int position = audioCacheService.getPosition(fileUrl);
            // getSeekBar sets the seekBar field when it finds the view, so the seekBar uses below
            // are reached only once it is non-null.
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }
    
    /**
     * Shown only when the service is bound, a track is shown, the service holds this playlist and
     * is on a different track, so the item lets the user jump to what is playing.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            boolean showItem = !(audioService == null) && 
                trackIndex != -1 && 
                isPlaylistPlaying() && !isCurrentTrack();
            if (isVisible != showItem) {
                gotoCurrentItem.setVisible(showItem);
                // The menu is invalidated only when the visibility actually changes.
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    private void setTotalTime(String timeStr) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeStr);
        }
    }
    
    /**
     * Recomputes Download, Cancel and Delete for the shown track; without a bound cache service or
     * a playlist, all three are hidden. Invalidating the menu leads to onPrepareOptionsMenu, which
     * recomputes the same items.
     */
    private void updateMenuItems() {
        boolean menuWasUpdated = false;
        
        if (audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            
            // Download and Cancel apply only to a remote item not yet in the cache; Delete applies
            // only to a remote item that is.
            boolean canDownload = 
                (item != null && item.isRemote() && !audioCacheService.isDownloaded(fileUrl));
        
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean showDownloadMenu = (canDownload && canStartDownload(fileUrl));
                if (isVisible != showDownloadMenu) {
                    downloadItem.setVisible(showDownloadMenu);
                    menuWasUpdated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean showCancelDownloadMenu = (canDownload && isDownloading(fileUrl));
                if (isVisible != showCancelDownloadMenu) {
                    cancelDownloadItem.setVisible(showCancelDownloadMenu);
                    menuWasUpdated = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean showDeleteMenu = (item != null && item.isRemote() && 
                    audioCacheService.isDownloaded(getCurrentFileUri()));
                if (isVisible != showDeleteMenu) {
                    deleteItem.setVisible(showDeleteMenu);
                    menuWasUpdated = true;
                }
            }
        } else {
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                if (isVisible) {
                    downloadItem.setVisible(false);
                    menuWasUpdated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                if (isVisible) {
                    cancelDownloadItem.setVisible(false);
                    menuWasUpdated = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                if (isVisible) {
                    deleteItem.setVisible(false);
                    menuWasUpdated = true;
                }
            }
        }
        
        // One invalidation covers any number of changed items and is skipped when nothing changed.
        if (menuWasUpdated) {
            supportInvalidateOptionsMenu();
        }
    }
    
    private void setCurrentTime(String timeStr) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeStr);
        }
    }
    
    /**
     * If the service is bound but not on this track, the view goes idle; if it is on this track,
     * the controls mirror its state as the STATE_CHANGED handler does. Nothing happens while the
     * service is unbound.
     */
    private void syncPlaybackState() {
        // isCurrentlyPlaying also checks that the playlist is the same one, so a different
        // playlist on the service counts as not on this track.
        if (audioService != null && !isCurrentlyPlaying()) {
            updatePlayPauseButtons(false);
            stopBlinking();
        } else if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            
            PlaybackState state = audioService.getPlaybackState();
            CacheState newState = CacheState.NONE;
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                newState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
                updateStatusText(newState);
            } else if (state == PlaybackState.Paused) {
                startBlinking();
                newState = CacheState.PAUSED;
                updateStatusText(newState);
            } else if (state == PlaybackState.Stopped) {
                // Stopped first zeroes the view and then shows the cache's saved position, so a
                // stopped track still shows where it would resume.
                resetProgress();
                restoreProgress(getCurrentFileUri());
                stopBlinking();
                newState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
                updateStatusText(newState);
            } else if (state == PlaybackState.Preparing) {
                stopBlinking();
                
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        boolean downloaded = false;
                        if (audioCacheService != null) {
                            downloaded = audioCacheService.isDownloaded(item.uri);
                        }
                        
                        if (!downloaded) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Only the view is zeroed; the cache's saved position is left as it was.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * When the service is prepared on this track, the seek bar shows its live duration and
     * position and a once-per-second refresh starts. Otherwise it shows the cache's saved
     * position. Each call also installs the listener for user drags and sets the play/pause
     * buttons.
     */
    private void updateSeekBar() {
        // Always looked up again rather than lazily, since onStop nulls the field and this runs
        // from onStart.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        boolean isPlaying;
        if (seekBar != null) {
            if (audioService != null) {
                boolean sameTrack = false;
                if (playlist != null) {
                    sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameTrack) {
                        sameTrack = audioService.currentTrackIndex == trackIndex;
                    }
                }
            
                // Live values are used only when the player is prepared and on the shown track;
                // otherwise duration and position would belong to another episode.
                if (audioService.isPrepared() && sameTrack) {
                    seekBar.setMax(audioService.getDuration());
                    
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    
                    isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Posting on the seek bar starts the progressUpdater chain, which reposts
                        // itself every second while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Not on this track: the saved position from the cache is shown; with no cache
                    // service or item the bar goes to zero.
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    
                    if (audioCacheService != null && item != null) {
                        String fileUrl = item.uri;
                        int seekPosition = audioCacheService.getPosition(fileUrl);
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.formatTime(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // The listener reacts only to user drags, not to the setProgress calls made by
                // this class.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean sameTrack = false;
                            if (playlist != null) {
                                sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (sameTrack) {
                                    sameTrack = audioService.currentTrackIndex == trackIndex;
                                }
                            }
                            // A drag seeks the player only when it is on this track, but the
                            // position is always stored in the cache, so the next play of this
                            // episode starts there.
                            if (sameTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            // Example: dragging to 120000 on a track that is not playing stores
                            // 120000 as its level, and playTrack later sends it as the seek
                            // position.
                            if (audioCacheService != null) {
                                audioCacheService.setLevel(getCurrentFileUri(), progress);
                            }
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The pause button is shown only when the service is playing the shown track.
                isPlaying = audioService.isPlaying();
                isPlaying = isPlaying && sameTrack;
                updatePlayPauseButtons(isPlaying);
            }
        }
    }
    
    /**
     * Refreshes the seek bar and time once per second and ends the chain when the seek bar is gone
     * (onStop nulls it), the service is unbound, or playback is neither playing nor paused.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public void run() {
            // Checks the field without looking the view up again, so clearing seekBar in onStop is
            // enough to end the chain.
            if (seekBar == null || 
                audioService == null ||
                !(audioService.isPlaying() || audioService.isPaused())) {
                return;
            }
            
            boolean sameTrack = false;
            if (playlist != null) {
                sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (sameTrack) {
                    sameTrack = audioService.currentTrackIndex == trackIndex;
                }
            }
            // While the service plays another track, the view is left alone but the chain keeps
            // running.
            if (sameTrack) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            
            // Reposts only while playing; after a pause the loop ends at this tick, and
            // updateSeekBar starts it again on the next Playing state.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    
    /**
     * Hands the current-time text over to blinkTimer, which was built around blinkRunnable.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    
    /**
     * Does nothing until currentTimeText has been looked up; when it runs, the text is forced
     * visible so a stop between ticks cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Toggles the visibility of the current time.
     */
    private Runnable blinkRunnable = new Runnable() {
        
        @Override
        public void run() {
            if (currentTimeText != null) {
                // With blinkVisible false, as the constructor sets it, the first tick hides the
                // text and the next one shows it again.
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };
    
    /**
     * Returns without action when there is no playlist or trackIndex is not a valid index. Local
     * files and live streams play at once; remote items play from the cache when downloaded,
     * otherwise they stream or download according to playerType. Each play request carries the
     * track index, player type 2 and the seek bar position.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        
        // Set up playlist in the AudioService if needed
        if (audioService != null) {
            // Hands the whole playlist to the service before the play intent, so the TRACK_INDEX
            // extra refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        
        // Local files and live streams need no cache, so they skip the download and cache branches
        // below.
        if (item.isLocalFile() || item.isLiveStream()) {
            // Play it directly
            Intent playIntent = new Intent("com.callara.audio.action.PLAY", 
                null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            
            // The same position goes to the cache, so the resume point is kept even if the play
            // request fails; for example a seek bar at 90000 starts playback at 1:30 and stores
            // 90000.
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setLevel(item.uri, seekPosition);
            }
            updateStatusText(CacheState.PLAYING);
            
            startPlaybackService(playIntent);
        } else if (item.isRemote()) {
            // Play from cache if downloaded
            if (audioCacheService != null) {
                // A cached copy is played through the same PLAY action; the status reads STREAMING
                // only when the service is still streaming this very file.
                if (audioCacheService.isDownloaded(item.uri)) {
                    // It's downloaded!
                    Intent playIntent = new Intent("com.callara.audio.action.PLAY", 
                        null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                    audioCacheService.setLevel(item.uri, seekPosition);
                    // isCurrentFile compares the service's current item with the shown track, so
                    // another episode's streaming state does not change this label.
                    boolean isStreaming = (audioService != null) && 
                        isCurrentFile(audioService.getCurrentItem().uri) && 
                        audioService.isStreaming();
                    updateStatusText(isStreaming ? CacheState.STREAMING : CacheState.PLAYING);
                    
                    startPlaybackService(playIntent);
                } else {
                    // It's not downloaded yet.
                    
                    // Stream it if the user selected PLAY
                    if (playerType == PlayerType.STREAM) {
                        // Streaming path: same PLAY action, with the status showing PLAYING only
                        // if the service is already playing a cached copy of this file.
                        Intent playIntent = new Intent("com.callara.audio.action.PLAY", 
                            null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        
                        int seekPosition = getSeekPosition();
                        playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                        audioCacheService.setLevel(item.uri, seekPosition);
                        // Here the default label is STREAMING, the opposite of the downloaded
                        // branch above.
                        boolean isPlaying = (audioService != null) && 
                            isCurrentFile(audioService.getCurrentItem().uri) && 
                            audioService.isPlayingCachedFile();
                        updateStatusText(isPlaying ? CacheState.PLAYING : CacheState.STREAMING);
                        
                        startPlaybackService(playIntent);
                    } else {
                        // Start a download (if download not already started)
                        if (canStartDownload(item.uri)) {
                            // Download path: runs only when canStartDownload allows it, the URI is
                            // non-empty and external storage is available; each failure shows its
                            // own toast.
                            String fileUrl = item.uri;
                            if (fileUrl != null && fileUrl.length() > 0) {
                                // Without external storage a toast is shown and no download is
                                // attempted.
                                if (!StorageUtils.isExternalStorageAvailable()) {
                                    Toast.makeText(this, 
                                        R.string.error_external_storage_not_available, 
                                        Toast.LENGTH_LONG).show();
                                } else {
                                    audioCacheService.setLevel(item.uri, 
                                        getSeekPosition());
                                    // download returns false when it cannot start, which is
                                    // reported to the user here.
                                    if (!audioCacheService.download(fileUrl, true)) {
                                        Toast.makeText(this, 
                                            R.string.error_unable_to_start_download, 
                                            Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Could not access cache
                Toast.makeText(this, R.string.error_unable_to_access_cache, 
                    Toast.LENGTH_LONG).show();
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title for analytics, taken from the same string resource as the toolbar title.
        return getString(R.string.Podcast38384_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared navigationHelper under the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each case returns true so the base class does not handle the item again; unknown ids go
        // to super.
        switch (item.getItemId()) {
        
        case CONTEXT_PLAY:
            playTrack(playerType);
            getActivityTitleForAnalytics();
            return true;
            
        case CONTEXT_STREAM:
            playTrack(PlayerType.STREAM);
            getActivityTitleForAnalytics();
            return true;
            
        // Download works bound or not: a direct call when the cache service is bound, otherwise a
        // DOWNLOAD intent with AUTOPLAY false that also starts the service.
        case CONTEXT_DOWNLOAD:
            // Start download if not already downloading
            if (audioCacheService != null) {
                // Passes false where the playTrack download path passes true.
                audioCacheService.download(getCurrentFileUri(), false);
            } else {
                Intent downloadIntent =  new Intent("com.callara.AudioCache.action.DOWNLOAD", 
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;
            
        case CONTEXT_CANCEL_DOWNLOAD:
            // Cancel download if not already downloaded (or downloading)
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;
            
        // Download-and-play builds a PendingIntent that plays this track once the download is
        // done; the cache service gets it through startDownload or, when unbound, through the
        // AUTOPLAY_INTENT extra.
        case CONTEXT_DOWNLOAD_AND_PLAY:
            // Download then play after downloaded
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // A fresh request code from IdGenerator keeps each PendingIntent distinct,
                    // since Android reuses a PendingIntent whose request code and intent match an
                    // existing one.
                    int requestCode = IdGenerator.nextId();
                    PendingIntent playPendingIntent = Podcast38384.createPlayPendingIntent(
                        this, playlist, trackIndex, audioItem.title, requestCode);
                    // The bound path passes the PendingIntent directly; the unbound path below
                    // packs the same data into extras.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(getCurrentFileUri(), false, 
                            true, playPendingIntent);
                    } else {
                        Intent downloadIntent =  new Intent("com.callara.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                        downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                    }
                    getActivityTitleForAnalytics();
                }
            }
            return true;
            
        case CONTEXT_PAUSE:
            if (isCurrentlyPlaying()) {
                pausePlayback();
            }
            return true;
            
        case CONTEXT_STOP:
            // Stop and rewind act only when the service holds this playlist, which also guarantees
            // audioService is non-null for the seekTo call.
            if (isPlaylistPlaying()) {
                Intent stopIntent = new Intent("com.callara.audio.action.STOP", 
                    null, getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
            return true;
            
        case CONTEXT_REWIND:
            // Rewinds the service and the cached level of the playlist's current item, which may
            // not be the shown one; the seek bar is zeroed only when the shown track is the one on
            // the service.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                // Also rewind cache data
                if (audioCacheService != null && playlist != null) {
                    // Uses the playlist's current item, the one the service is on, rather than the
                    // shown track.
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setLevel(currentItem.uri, 0);
                    }
                }
                
                if (getSeekBar() != null) {
                    // Zeroes the view only when the shown track is the one that was rewound.
                    if (isCurrentlyPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;
            
        case CONTEXT_DELETE:
            if (audioCacheService != null) {
                audioCacheService.deleteDownload(getCurrentFileUri());
            } else {
                Intent deleteIntent =  new Intent("com.callara.AudioCache.action.DELETE", 
                    null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                startService(deleteIntent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only views and listeners are set up here; services and receivers are handled in onStart
        // and onStop.
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart, which uses it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Toolbar title
        setToolbarTitle(R.string.Podcast38384_activity_title);
        
        // Controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates the episode controls into the stub; with View.NO_ID as inflated id the inflated
        // root keeps the id from its own layout. If inflation yields nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Play, pause and their container get fixed click listeners and are registered for a
        // long-press context menu built by onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
        
        // Resolved only once per instance.
        if (themeIndex == -1) {
            themeIndex = ResourceLookup.getId(this, 
                "com.callara.Podcast38384");
        }
        
        // Restores the shown track after recreation; it is displayed here only if a playlist is
        // already set, otherwise onStart shows it once the playlist is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(STATE_TRACK_INDEX);
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        
        // Takes the track index from the launching intent and the playlist from the manager, then
        // shows it.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38384_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 derives the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyIconColor(-1);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, 
        ContextMenu.ContextMenuInfo menuInfo) {
        // Only the header is set while the cache service or playlist is missing, so the menu then
        // has no items.
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu == null) {
            return;
        }
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        // Returning here leaves just the header, since every item below depends on cache status.
        if (audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        
        // Remote items not yet cached get download, cancel, stream, pause and stop options; cached
        // or local items get play, pause and stop. Rewind and Delete are added in both cases.
        boolean canDownload = 
            (item != null && item.isRemote() && 
                !audioCacheService.isDownloaded(getCurrentFileUri()));
        if (canDownload) {
            // Download options also need downloadsEnabled and a status that canStartDownload
            // accepts.
            if (downloadsEnabled) {
                if (canStartDownload(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD_AND_PLAY, 
                        R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD, 
                        R.string.audio_context_menu_download);
                }
            }
            
            // Cancel is offered while the file is queued or downloading.
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, CONTEXT_CANCEL_DOWNLOAD, 
                    R.string.audio_context_menu_cancel_download);
            }
            
            String fileUri = getCurrentFileUri();
            boolean canPlay = false;
            if (audioCacheService != null) {
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused; for example NONE offers it and DOWNLOADING does not.
                CacheState state = audioCacheService.getStatus(fileUri);
                canPlay = !(state == CacheState.STREAMING || state == CacheState.DOWNLOADING || 
                        state == CacheState.DOWNLOADED || state == CacheState.PLAYING || 
                        state == CacheState.PAUSED);
            }
            if (canPlay) {
                addMenuItemIfMissing(menu, CONTEXT_STREAM, 
                    R.string.audio_context_menu_stream);
            }
            // Pause needs the service playing the shown track; Stop also accepts a paused one.
            if (isCurrentlyPlaying() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, CONTEXT_PAUSE, 
                    R.string.audio_context_menu_pause);
            }
            if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, CONTEXT_STOP, 
                    R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            // With the service unbound, isCurrentlyPlaying returns false, so showPlay is true
            // without reading audioService.
            boolean showPlay = false;
            // Play is shown unless the service is playing the shown track.
            showPlay = !isCurrentlyPlaying() || !audioService.isPlaying();
            if (showPlay) {
                addMenuItemIfMissing(menu, CONTEXT_PLAY, 
                    R.string.audio_context_menu_play);
            }
        } else {
            // Same Play rule as above, with Pause and Stop added by the service's state on the
            // shown track.
            boolean showPlay = false;
            showPlay = !isCurrentlyPlaying() || !audioService.isPlaying();
            if (showPlay) {
                addMenuItemIfMissing(menu, CONTEXT_PLAY, 
                    R.string.audio_context_menu_play);
            }
            if (isCurrentlyPlaying() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, CONTEXT_PAUSE, 
                    R.string.audio_context_menu_pause);
            }
            if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, CONTEXT_STOP, 
                    R.string.audio_context_menu_stop);
            }
        }
        
        // Rewind appears only when the view is past the start; the field may be null after onStop,
        // which hides it.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, CONTEXT_REWIND, 
                R.string.audio_context_menu_rewind);
        }
        
        // Delete appears whenever the file is cached, whatever branch was taken above.
        if (audioCacheService.isDownloaded(getCurrentFileUri())) {
            addMenuItemIfMissing(menu, CONTEXT_DELETE, 
                R.string.audio_context_menu_delete);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stores the four item references that updateMenuItems, updateGotoCurrentItem and
        // onPrepareOptionsMenu change later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // findItem returns null for items the menu resource lacks, and every user of these fields
        // checks for that.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // Share is pinned to the toolbar and given a share icon when enabled, otherwise removed.
        if (showShareOption) {
            MenuItem menuShare = menu.findItem(R.id.share);
            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Set the share icon
                menuShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // With share removed, its case in onOptionsItemSelected can never be reached.
            menu.removeItem(R.id.share);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same content layout as onCreate once the base class signals a
        // delayed load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }
    
    @Override
    public void onDestroy() {
        // Stops the blink ticks so none touch the views after the activity is destroyed.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Stores the new intent so a later onStart reads its TRACK_INDEX.
            setIntent(intent);
            // Takes the manager's current playlist when it has one; otherwise the old playlist
            // stays.
            Playlist intentPlaylist = Podcast38384_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }
            // A missing TRACK_INDEX (-1) leaves the current track shown.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        
        // Every case returns directly except preferences, which breaks out of the switch to the
        // startActivity call below.
        switch (item.getItemId()) {
        case R.id.cancel_download:
            // Cancel download if not already downloaded (or downloading)
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;
            
        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteDownload(getCurrentFileUri());
            } else {
                Intent deleteIntent =  new Intent("com.callara.AudioCache.action.DELETE", 
                    null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                startService(deleteIntent);
            }
            return true;
            
        case R.id.download:
            // Start download if not already downloading
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentFileUri(), false);
            } else {
                Intent downloadIntent =  new Intent("com.callara.AudioCache.action.DOWNLOAD", 
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;
            
        case R.id.goto_current_track:
            if (playlist != null) {
                // Jumps the page to the track the playlist is on; -1 means none and gives a toast
                // instead.
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    // Update current page
                    showTrack(currentTrackIndex);
                    return true;
                }
                
                // No current track
                Toast.makeText(this, R.string.no_current_track, 
                    Toast.LENGTH_LONG).show();
                return true;
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
                return true;
            }
            
        case R.id.preferences:
            // The only case that reaches the shared startActivity after the switch.
            intent = new Intent(this, PodcastPreferences.class);
            break;
            
        case R.id.rewind:
            // Same as the context menu rewind: the service and the cache level of the playlist's
            // current item go back to 0, and the view only when the shown track is current.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                // Also rewind cache data
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setLevel(currentItem.uri, 0);
                    }
                }
                
                if (getSeekBar() != null) {
                    if (isCurrentlyPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;
            
        case R.id.share:
            String listeningTo = "";
            
            // The window title is the fallback text when there is no playlist.
            String pageTitle = getTitle().toString();
            if (playlist != null) {
                AudioItem currentTrack = playlist.getItem(trackIndex);
                if (currentTrack != null) {
                    String title = currentTrack.title;
                    String artistName = currentTrack.artist;
                    String albumName = currentTrack.album;
                    String dateString = currentTrack.date;
                    boolean haveArtist = artistName != null && artistName.length() > 0;
                    boolean haveAlbum = albumName != null && albumName.length() > 0;
                    boolean haveDate = dateString != null && dateString.length() > 0;
                    // Builds "title (artist, album, date) " and appends the URI; a missing part is
                    // left out, and a date DateParser cannot read is skipped.
                    if (haveArtist || haveAlbum || haveDate) {
                        title += " (";
                        if (haveArtist) {
                            title += artistName;
                            if (haveAlbum) {
                                title += ", " + albumName;
                            }
                            if (haveDate) {
                                Date dateValue = DateParser.parse(dateString);
                                if (dateValue != null) {
                                    title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), 
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (haveAlbum) {
                            title += albumName;
                            if (haveDate) {
                                Date dateValue = DateParser.parse(dateString);
                                if (dateValue != null) {
                                    title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), 
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (haveDate) {
                            Date dateValue = DateParser.parse(dateString);
                            if (dateValue != null) {
                                title += DateUtils.formatDateTime(this, dateValue.getTime(), 
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        title += ")";
                    }
                    title += " ";
                    // The space placed before it separates the description from the URI.
                    listeningTo = title + currentTrack.uri;
                }
                // With a playlist, the built text replaces the window title.
                pageTitle = listeningTo;
            }
            
            // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, pageTitle));
            startActivity(shareIntent);
            return true;
            
        case R.id.stop:
            if (isPlaylistPlaying()) {
                Intent stopIntent = new Intent("com.callara.audio.action.STOP", 
                    null, getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
            return true;
            
        default:
            return super.onOptionsItemSelected(item);
        }
        
        // Reached only from the preferences case; every other case has already returned.
        startActivity(intent);
        return true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is shown only when the service holds this playlist and its current index
        // is set and differs from the shown track.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // currentIndex != -1 hides the item when the playlist has no current track.
                gotoCurrentItem.setVisible(samePlaylist && 
                    currentIndex != -1 && 
                    currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        
        // Unlike updateMenuItems, this also needs downloadsEnabled, so with downloads disabled all
        // three items are hidden here regardless of cache status.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = 
                (item != null && item.isRemote() && 
                    !audioCacheService.isDownloaded(fileUrl));
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canStartDownload(fileUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && 
                    audioCacheService.isDownloaded(getCurrentFileUri()));
            }
        } else {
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
        // Only the track index is saved; the playlist is fetched again from
        // Podcast38384_PlaylistManager in onStart.
        outState.putInt(STATE_TRACK_INDEX, trackIndex);
    }
    
    @Override
    public void onStart() {
        // The track is shown before the services are bound, so onServiceConnected has a playlist
        // and trackIndex to reconcile against.
        super.onStart();
        
        // Restore playlist from the playlist manager
        if (playlist == null) {
            // Kept only when the activity has no playlist yet; onNewIntent replaces it when a new
            // one is available.
            playlist = Podcast38384_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored or earlier trackIndex wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }
        
        // Reread on every start so a change made in the preferences screen takes effect on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // The audio service is only bound here, not started; playback later starts it through
        // startPlaybackService.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // Bind to the audio service
            Intent intent = new Intent("com.callara.audio.action.START", 
                    null, getApplicationContext(), AudioService.class);
            // PLAYER_TYPE 2 goes with the START action as it does with every PLAY intent.
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound with BIND_IMPORTANT; if it is already bound,
        // the two cache files are selected again as in onServiceConnected.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", 
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // Starting it first lets it outlive this binding, for example to finish a download
            // after onStop.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Runs when already bound; while a bind is still in flight, onServiceConnected does
            // this selection instead.
            if (cacheServiceBound) {
                if (audioCacheService != null) {
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.preloadFile("Podcast38384_cache.dat");
                }
            }
        }
        
        // Register service receivers
        // Audio service
        if (audioReceiver == null) {
            // Categories and actions must match what the services broadcast, or the receivers
            // never fire.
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
        
        // File downloader service
        if (fileDownloaderReceiver == null) {
            // DOWNLOADED is also in this filter, besides the progress, cancel and error actions.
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
        
        // AudioCache service
        if (audioCacheServiceReceiver == null) {
            // Eight cache actions: the receiver handles DOWNLOADED with ALREADY_IN_CACHE, and each
            // of the rest in its own branch.
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        
        // audioService is always null at this point, because onStop clears it and the bind
        // callbacks arrive later on the main thread; the call only finds the seek bar again, and
        // onServiceConnected calls it once more.
        updateSeekBar();
    }
    
    @Override
    public void onStop() {
        // The cache is saved first, while the audioCacheService reference is still set.
        super.onStop();
        
        // Save the cache state
        AudioCacheService.saveCache(this, audioCacheService);
        
        // Unbind from the services
        if (audioServiceBound || audioServiceBinding) {
            // Unbinds if bound or still binding, so a pending bind is dropped too, and resets both
            // flags so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        
        // The cache connection is unbound only once bound; clearing the reference makes every
        // helper take its cache-unbound path.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        
        // Unregister service receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        // Clear other references
        statusText = null;
        // Clearing seekBar also ends the progressUpdater chain at its next tick.
        seekBar = null;
    }
    
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        // -1 means no toolbar color: the backgrounds keep their layout colors, but the icon color
        // is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            
            LinearLayout playControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playControls != null) {
                playControls.setBackgroundColor(this.toolbarColor);
            }
            
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        // A -1 icon color makes applyIconColor derive the tint from the toolbar theme.
        applyIconColor(iconColor);
    }
    
    @Override
    protected void setContentView() {
        // The base activity calls this to set the layout; the ViewStub and the views looked up in
        // onCreate come from it.
        setContentView(R.layout.audio_episode_main);
    }
}
