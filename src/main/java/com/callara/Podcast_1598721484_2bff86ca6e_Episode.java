/*
 * Shows one podcast episode from the playlist that Podcast_1598721484_2bff86ca6e_PlaylistManager
 * provides, and lets the user play, pause, stop, seek, rewind, download, cancel, delete and share
 * it. The shared state is the displayed track: playlist plus trackIndex, with getCurrentFile
 * deriving its URI. Every broadcast handler and menu check compares against that track before
 * touching the UI. onStart loads the playlist, shows the track, binds AudioService, starts and
 * binds AudioCacheService and registers three local broadcast receivers; onStop saves the cache,
 * unbinds and unregisters them, so views are only updated between those calls. The service
 * connection callbacks arrive after onStart returns, then reconcile the playlist and resync the
 * seek bar, status text and menu.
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
 * Detail screen for one episode. Player commands go to AudioService with player type 2 and the
 * track index. Most download commands call the bound AudioCacheService and fall back to an intent
 * to that service when it is not bound.
 */
public class Podcast_1598721484_2bff86ca6e_Episode extends AndromoActivity {

    // Whether the download menu items are offered
    private static boolean downloadEnabled;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Starts the displayed track in playMode, which onStart reloads from PodcastPreferences, so a
     * change of the default mode applies on the next visit.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * pausePlayback acts only when the service holds this playlist and is on the displayed track,
     * so a tap while another episode plays does nothing.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) { pausePlayback(); }
    }

    // Broadcast receiver for receiving status updates from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the intent action. Each branch acts only when the broadcast concerns the
         * displayed track, matched by track index and item for state changes and by file URI for
         * positions.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.callara.extra.STATE");
                // A missing player type reads as 0. Only type 2 can match below; that is the type
                // this activity sets on the service and puts in its PLAY intents.
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                boolean matchesCurrentTrack = false;
                if ((playerType == 2) && (playlist != null) && (currentItem != null)) {
                    // Both checks are needed: the service's playlist index must be the displayed
                    // trackIndex, and the broadcast item must be the same item as the playlist's
                    // current one.
                    matchesCurrentTrack = (playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()));
                }
                if (matchesCurrentTrack) {
                    // stateName must be the name of a PlaybackState constant; Enum.valueOf throws
                    // for a null or unknown name, and it is parsed again in each comparison below.
                    setPlayingState(AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        setupProgressTracking();
                        startBlink();
                        // resolveCacheStatus lets a known cache state win over the PLAYING
                        // default; for example a cached episode reports its cache state instead,
                        // and PLAYING is used only when the cache state is NONE or the cache
                        // service is unbound.
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Paused) {
                        // Stopping the blink leaves the current time visible while paused; the
                        // cache status is not consulted, so the label is always PAUSED here.
                        stopBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Stopped) {
                        // A stopped track returns the seek bar to 0:00 and blinks the time text,
                        // and the status falls back to STOPPED, which setStatusText shows as
                        // blank.
                        resetProgress();
                        startBlink();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Preparing) {
                        // The buffering message is set only for a remote item that the cache has
                        // not downloaded; a local or cached file keeps its current status text.
                        startBlink();
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if ((trackItem != null) && trackItem.isRemote()) {
                                boolean isTrackCached = (audioCacheService != null) && audioCacheService.isDownloaded(trackItem.uri);
                                if (!isTrackCached)
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        // Runs only on Playing, after the status update, so the goto item is
                        // recomputed once the service has moved to a track.
                        updateGotoTrackItem();
                    }
                } else {
                    // A state change for another track, another player type or a null item makes
                    // this screen look idle: position 0:00, play button shown, time blinking.
                    resetProgress();
                    setPlayingState(false);
                    startBlink();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILE");
                // Positions are matched by file URI, not index, so an update for another file is
                // ignored.
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPosition);
                        // The seek bar is in milliseconds: showTrack sets its maximum to the
                        // duration in seconds times 1000, and positions from the service are
                        // formatted with TimeFormatter.formatTime.
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    // Storing the position as the file's level lets setupProgressTracking and
                    // restoreDownloadProgress show it again after the service stops or the screen
                    // is reopened.
                    if (audioCacheService != null)
                        audioCacheService.setLevel(filename, seekPosition);
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                int currentTrack = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                // A missing index reads as -1. The view follows the service to its new track only
                // while the service holds this playlist, so another podcast's track changes are
                // ignored.
                if ((currentTrack != trackIndex) && isPlaylistCurrentlyPlaying())
                    showTrack(currentTrack);
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null)
                    setStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }

    // Broadcast receiver for receiving status updates from the file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles progress, cancel and error broadcasts from the downloader. Each is applied
            // only when its FROM_URI equals the displayed file.
            String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                // The non-empty check matters because getCurrentFile returns an empty URI when no
                // track is shown; without it an empty FROM_URI would be taken as the displayed
                // file.
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    long downloaded = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
                    // With a known size the status reads "x of y" and the progress bar is shown.
                    // With a total of 0 or less only the byte count is shown and the bar keeps its
                    // previous state.
                    if (total > 0) {
                        setStatusMessage(
                            TimeFormatter.formatProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize))
                        );
                        // Both counts go through the same TimeFormatter.toProgressValue
                        // conversion, so the bar's progress and maximum stay in the same unit.
                        int downloadedKb = TimeFormatter.toProgressValue(downloaded);
                        int totalKb = TimeFormatter.toProgressValue(total);
                        showDownloadProgress(downloadedKb, totalKb);
                    } else {
                        setStatusMessage(
                            TimeFormatter.formatBytes(context, downloaded, context.getString(R.string.downloading_x_bytesize))
                        );
                    }
                    // Called on every progress broadcast; updateMenuItems invalidates the options
                    // menu only when a visibility actually flips, so this stays cheap.
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    // Once a download is cancelled the bar is hidden, and the menu may offer
                    // Download again.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    // A non-empty error text from the downloader is shown through the
                    // error_message format; otherwise the generic ERROR label of the cache state
                    // is used.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // Broadcast receiver for receiving status updates from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to cache service broadcasts. All actions except LOADED are filtered to the
            // displayed file by URI, or by FILE for STATUS_CHANGE.
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (fileName != null) {
                    // LOADED counts only for the two cache files that the cache connection names
                    // in setCurrentFile and preloadFile; either one triggers a menu refresh,
                    // because the menu checks read from the cache.
                    boolean bufferLoaded =
                        (fileName.equals("audio_cache.dat")) ||
                        (fileName.equals("Podcast_1598721484_2bff86ca6e_cache.dat"));
                    if (bufferLoaded)
                        updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile()))
                    updateMenuItems();
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    // Reached for a fresh download and for a file that was already cached: the bar
                    // is hidden, the menu drops Download and shows Delete, and the status reads
                    // DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    if ((audioCacheService != null) && (playlist != null)) {
                        // A level of -1 means no playback position of this track is known; then
                        // only the status is set, so any stored level is kept.
                        int level = -1;
                        // isPlayingCurrentTrack checks that audioService is non-null, so the calls
                        // to isPlaying, isPaused and getCurrentPosition are safe to evaluate only
                        // after it.
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                            level = audioService.getCurrentPosition();
                        if (level != -1)
                            audioCacheService.setLevelWithStatus(uri, level, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms, then the runnable replaces it with
                    // the current state; handler is the activity's own Handler, so the runnable
                    // runs on the thread that created it.
                    if (handler != null) {
                        // Reset the status after 4.5 seconds
                        handler.postDelayed(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    // Priority order: playing, then paused, then the cache status
                                    // of the file displayed when the runnable runs, which may
                                    // differ from the deleted one if the track changed meanwhile.
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        else if (audioCacheService != null)
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    // The menu refresh runs after the delay too, so the Delete
                                    // item hides and Download reappears once the reset happens.
                                    updateMenuItems();
                                }
                            },
                            4500L
                        );
                    }
                    // The toast is shown at once, independent of the delayed status reset.
                    Toast.makeText(Podcast_1598721484_2bff86ca6e_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILE");
                if ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.callara.extra.STATUS");
                    if (status != null) {
                        // STATUS must be the name of a CacheState constant; Enum.valueOf throws
                        // for an unknown name, while a null status is skipped by the check above.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        setStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * -1 until onCreate looks up the ID for the class name through ResourceLookup; showTrack uses
     * it for the name it builds.
     */
    int activityId = -1;

    /**
     * Last toolbar swatch color, used as the background of the controls and the episode header.
     */
    private int toolbarColor;
    /**
     * applyTint replaces this value when it gets a title text color or a toolbar theme attribute
     * resolves; otherwise this value stays.
     */
    private int tintColor = -536870913; // default tint until the toolbar colors are known
    /**
     * The displayed playlist. It stays null until the playlist manager or the audio service
     * provides one, and the audio connection may swap it for the service's own instance of the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * Index of the displayed item in playlist; -1 means none. showTrack sets it only after finding
     * the item, and onSaveInstanceState keeps it under "Track".
     */
    private int trackIndex = -1;
    /**
     * How the play button plays an uncached remote episode; STREAM streams it, other modes
     * download it first.
     */
    private PlayerType playMode = PlayerType.STREAM;

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1598721484_2bff86ca6e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Obtained in onCreate and used to register and unregister all three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The receiver fields double as registration flags: non-null between registration in onStart
     * and unregistration in onStop, so onStart never registers one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Flipped on each tick of blinkController to make the current time text blink.
     */
    private boolean blinkVisible;

    // UI elements
    private View buttonsView;
    /**
     * The view fields are filled lazily by findViewById in the setters and getters; onStop clears
     * statusText and seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;

    // Options menu items
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Whether the share action is shown
    private boolean showShareOption = true;

    // Media Player
    private AudioService audioService;
    /**
     * Set before bindService and cleared in onStop; together with audioServiceConnected it stops
     * onStart from binding a second time while a bind is pending.
     */
    private boolean audioServiceBinding;
    private boolean audioServiceConnected;
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags for the cache service; cacheServiceConnected is set in its connection
     * callback even when the service reference is null.
     */
    private boolean cacheServiceBinding;
    private boolean cacheServiceConnected;

    /**
     * Created with the activity, so the delayed status reset posted on it runs on the activity's
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * The parent screen is reachable when the shared navigation helper allows it for the
     * "material" style.
     */
    @Override
    protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Builds the view: inflates the controls, wires buttons and context menus, reads the saved
     * track index and loads the banner ad. Services and receivers are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Podcast_1598721484_2bff86ca6e_activity_title);

        // Inflate the controls view
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId with View.NO_ID makes the inflated view keep the ID from the
        // episode_controls layout instead of taking one from the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Configure UI elements
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Remember our own activity ID
        if (activityId == -1)
            activityId = ResourceLookup.getId(this, "com.callara.Podcast_1598721484_2bff86ca6e");

        // Restore previous playlist and track selection, if any
        if (savedInstanceState != null) {
            // Reads back what onSaveInstanceState stored. onStart shows this index once it has
            // loaded the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        // Without a restored index, the index comes from the TRACK_INDEX extra of the launching
        // intent; -1 if absent.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1598721484_2bff86ca6e_PlaylistManager.getCurrentPlaylist();
                showTrack(currentTrack);
            }
        }

        // Load any banner ads
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the banner into contentLayout; onDelayedAdLoad repeats this call.
        AdLoader.loadAd(this, contentLayout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // -1 asks applyTint to take the text color from the toolbar theme, because no swatch has
        // arrived yet.
        applyTint(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index is saved; the playlist is fetched again from the playlist manager in
        // onStart.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Order matters: the playlist and track are set before binding, so the connection callbacks
     * and receivers compare against the right track, and setupProgressTracking runs last with
     * whatever is bound by then.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Keeps a playlist already set by onNewIntent or by an earlier start; it is fetched only
        // when none is held.
        if (playlist == null)
            playlist = Podcast_1598721484_2bff86ca6e_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            // Show the new track
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (currentTrack != -1)
                        showTrack(currentTrack);
                }
            }
        }

        // Reload the default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the audio service
        if (!audioServiceConnected && !audioServiceBinding) {
            // The service is only bound here, with BIND_AUTO_CREATE. It keeps running past onStop
            // only if something has also started it, as startAndBindAudioService does.
            audioServiceBinding = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the audio cache service
        if (!cacheServiceConnected && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service and its downloads outlive the unbind
            // in onStop; BIND_WAIVE_PRIORITY keeps this binding from raising the service's process
            // priority.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
        } else if (cacheServiceConnected && (audioCacheService != null)) {
            // When the cache service is still connected, the two cache files are selected again,
            // as the connection callback does on first bind.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1598721484_2bff86ca6e_cache.dat");
        }

        // Set up broadcast receivers for UI update notifications from services
        if (audioServiceReceiver == null) {
            // CATEGORY_DEFAULT is added to each filter, so broadcasts carrying that category still
            // match.
            IntentFilter playerFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.callara.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // If the audio service is not bound yet this only looks up the seek bar; the connection
        // callback calls it again once the service arrives.
        setupProgressTracking();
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
    public void onStop() {
        super.onStop();

        // Runs before the unbind below, while audioCacheService still refers to the bound service.
        AudioCacheService.saveCache(this, audioCacheService);

        // The flags are reset so the next onStart binds again; a bind still pending here is
        // undone too.
        if (audioServiceConnected || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }

        // The cache connection is undone only once connected; its flags and reference are reset at
        // the same time.
        if (cacheServiceConnected) {
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Unregister for broadcast notifications
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear references to old UI elements
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before teardown so its runnable no longer toggles the time text.
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls in onStart read this intent's TRACK_INDEX
            // instead of the first one.
            setIntent(intent);

            Playlist newPlaylist = Podcast_1598721484_2bff86ca6e_PlaylistManager.getCurrentPlaylist();
            // A null result keeps the current playlist, so a new intent without a managed playlist
            // still shows the old list.
            if (newPlaylist != null)
                playlist = newPlaylist;

            // Show the correct track
            int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX extra the displayed track is left unchanged.
            if (currentTrack != -1)
                showTrack(currentTrack);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load any banner ads
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // An rgb of -1 leaves the backgrounds unchanged; the tint is applied either way.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }
        // Passing the title color directly skips the theme lookup in applyTint, unless it is
        // itself -1.
        applyTint(titleTextColor);
    }

    /**
     * Tints the play and pause icons and the header texts. -1 means use the text color of the
     * toolbar theme; if no theme is set, the last tint is kept.
     */
    private void applyTint(int titleTextColor) {
        // Set the icon button text tint color
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                tintColor = titleTextColor;
            }
        } else
            tintColor = titleTextColor;

        // SRC_IN paints the tint over the icon's opaque pixels, so the play and pause glyphs take
        // the toolbar text color.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Keeps references to the download, cancel, delete and goto items, so updateMenuItems and
     * updateGotoTrackItem can toggle them without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Cache the menu items
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is forced into the toolbar as an action with the share
        // icon.
        if (!showShareOption) {
            menu.removeItem(R.id.share);
        } else {
            // Show the share item as an action
            int shareMenuItemResId = R.id.share;
            MenuItem item = menu.findItem(shareMenuItemResId);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The base class gets the inflater and the menu to finish setup; its result is what this
        // method returns.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on each invalidate. For example, if the service plays index 4 of this playlist
        // while index 2 is shown, Goto is visible; on index 2, or with another playlist, it is
        // hidden.
        if (gotoCurrentTrackItem != null) {
            // Show the "goto" item if this playlist is loaded in the service and its current track isn't the one displayed
            boolean isPlaylistCurrentlyPlaying = (playlist != null) && (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrack = isPlaylistCurrentlyPlaying ? playlist.getCurrentIndex() : -1;
            boolean currentTrackChanged = (currentTrack != -1) && (currentTrack != trackIndex);
            gotoCurrentTrackItem.setVisible(
                isPlaylistCurrentlyPlaying &&
                currentTrackChanged
                );
        }

        // Download items appear only when downloads are enabled, the cache service is bound and a
        // playlist is loaded; otherwise all three are hidden.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String fileName = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isRemoteItem = (currentItem != null) && currentItem.isRemote();
            // canDownload is false for a file already downloaded; the delete item below is shown
            // for a downloaded remote file.
            boolean canDownload = isRemoteItem && !audioCacheService.isDownloaded(fileName);
            // Download needs an uncached remote file whose cache state is not queued, downloading,
            // downloaded or playing; Cancel needs one that is queued or downloading.
            if (downloadItem != null)
                downloadItem.setVisible(
                    canDownload && isDownloadable(fileName)
                );
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(
                    canDownload && isQueuedOrDownloading(fileName)
                );
            if (deleteItem != null)
                deleteItem.setVisible(
                    isRemoteItem && audioCacheService.isDownloaded(getCurrentFile())
                    );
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

    /**
     * Builds the long-press menu from the current cache and playback state. Items use the fixed
     * IDs 11 to 19 that onContextItemSelected handles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The base class is called first; the remaining steps need a menu and return early without
        // one.
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Add menu items as appropriate
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            // A remote episode that is not cached can be downloaded or streamed
            boolean remoteNotCached = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFile());
            // A remote, uncached episode can be downloaded, with or without autoplay, cancelled,
            // streamed, paused or stopped, depending on its cache state and whether it is the
            // track playing.
            if (remoteNotCached) {
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                CacheItem.CacheState cacheStatus = getCacheStatus(getCurrentFile());
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused; for example NONE or CANCELLED allow it.
                boolean canStream = ((cacheStatus != CacheItem.CacheState.STREAMING) &&
                    (cacheStatus != CacheItem.CacheState.DOWNLOADING) &&
                    (cacheStatus != CacheItem.CacheState.DOWNLOADED) &&
                    (cacheStatus != CacheItem.CacheState.PLAYING) &&
                    (cacheStatus != CacheItem.CacheState.PAUSED)
                );
                if (canStream)
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            } else if (audioService == null) {
                // The audio service is not initialized yet -- Allow play
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            } else {
                // Allow play and pause if playing the currently selected episode
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                // Allow stop if playback is in progress
                if (isPlayingCurrentTrack() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Allow rewind to beginning if the current track is not at 0:00
            if ((seekBar != null) && (seekBar.getProgress() > 0))
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            // Allow delete if the file is in the cache
            if (audioCacheService.isDownloaded(getCurrentFile()))
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item only when the menu has none with this ID, so one state that meets two
     * conditions still gives one entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null)
            menu.add(Menu.NONE, id, 0, titleResId);
    }

    /**
     * Handles the context menu IDs set in onCreateContextMenu; any other ID goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code from IdGenerator keeps each autoplay PendingIntent
                        // distinct, so an earlier download's pending intent is not reused.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast_1598721484_2bff86ca6e.createAutoplayIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null)
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        else {
                            // Without a bound cache service the same download with autoplay is
                            // requested by an intent carrying the URI, the autoplay flag and the
                            // pending intent.
                            intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.callara.extra.AUTOPLAY", true);
                            intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Plain download: false is passed as the second argument and AUTOPLAY is false, as
                // the options menu Download does.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel needs the bound service; with none the request is dropped.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case 14:
                // Forces streaming regardless of playMode.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause takes effect only for the track the service is playing; pausePlayback
                // checks this again.
                if (isPlayingCurrentTrack())
                    pausePlayback();
                return true;
            case 17:
                // Stop is sent while the service holds this playlist, even if it plays another of
                // its tracks.
                if (isPlaylistCurrentlyPlaying()) {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistCurrentlyPlaying()) {
                    // The service seeks to 0 and the playlist's current item gets level 0 in the
                    // cache. The seek bar resets only when that item is the one displayed.
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setLevel(currentItem.uri, 0);
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // Delete goes through the bound service, or through a DELETE intent with the URI
                // when it is not bound.
                if (audioCacheService != null)
                    audioCacheService.deleteDownload(getCurrentFile());
                else {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Options menu actions; several repeat the matching context menu cases with the same
        // service calls.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Goto shows the playlist's current index. A toast tells apart no playlist and a
                // playlist with no current track.
                int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : -1;
                if (currentTrack != -1)
                    showTrack(currentTrack);
                else {
                    int messageResId = (playlist != null) ? R.string.no_current_track : R.string.error_no_playlist;
                    Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    return true;
                }
                return true;
            case R.id.rewind:
                if (isPlaylistCurrentlyPlaying()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setLevel(currentItem.uri, 0);
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistCurrentlyPlaying()) {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteDownload(getCurrentFile());
                else {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.share:
                String shareMessage = "";
                // The activity title is shared when no playlist is loaded. With a playlist, the
                // episode text built below replaces it.
                String title = getTitle().toString();
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String episodeTitle = trackItem.title;
                        String location = trackItem.artist;
                        String region = trackItem.album;
                        String pubDate = trackItem.date;
                        boolean hasLocation = (location != null) && (location.length() > 0);
                        boolean hasRegion = (region != null) && (region.length() > 0);
                        boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
                        // The text is "T (A, B, D) U": title, artist, album, the formatted date
                        // and the URI, with absent parts dropped. For example, artist and date
                        // only give "T (A, D) U".
                        if (hasLocation || hasRegion || hasDate) {
                            episodeTitle = episodeTitle + " (";
                            if (hasLocation) {
                                episodeTitle = episodeTitle + location;
                                if (hasRegion)
                                    episodeTitle = episodeTitle +", " + region;
                                if (hasDate) {
                                    // A date that DateParser cannot read is left out, and with no
                                    // artist or album that leaves "T () U".
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        episodeTitle = episodeTitle +", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasRegion) {
                                episodeTitle = episodeTitle + region;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        episodeTitle = episodeTitle +", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                    episodeTitle = episodeTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            episodeTitle = episodeTitle + ")";
                        }
                        episodeTitle = episodeTitle +" ";
                        episodeTitle = episodeTitle + trackItem.uri;
                        shareMessage = episodeTitle;
                    }
                    title = shareMessage;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as plain text, so the
                // user can choose any app that accepts ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base handling, so back always closes this screen rather than
        // leaving it to the base class's back behaviour.
        finish();
        super.onBackPressed();
    }

    /**
     * Created at construction, before onCreate, so onCreate and setPlayingState can attach them to
     * the buttons.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    // The audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose reference can yield null, and all the following
            // work is skipped in that case.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if (audioService != null) {
                audioServiceConnected = true;
                setupProgressTracking();
                if (playlist != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    // Three cases. If the service is empty, it takes this playlist as player type
                    // 2. If it holds the same playlist, its instance is adopted so current index
                    // and state are shared. If it holds another one, it is replaced only while not
                    // preparing, playing or paused.
                    boolean haveExistingPlaylist = (existingPlaylist != null) && (existingPlaylist.size() != 0);
                    if (!haveExistingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                    } else {
                        AudioService.PlaybackState state = existingPlaylist.playbackState;
                        boolean canInterruptPlayback = (state != AudioService.PlaybackState.Preparing) &&
                                                    (state != AudioService.PlaybackState.Playing) &&
                                                    (state != AudioService.PlaybackState.Paused);
                        if (canInterruptPlayback) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    // The goto item depends on the playlist the service now holds, so the menu is
                    // rebuilt.
                    supportInvalidateOptionsMenu();

                    if (audioService != null) {
                        // If the service is paused on the displayed item, the time text stops
                        // blinking and stays visible.
                        if ((playlist != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
                                // The displayed item is paused in the audio service
                                stopBlink();
                            }
                        }
                    }
                } else {
                    // Without a playlist of its own, the screen adopts the service's non-empty
                    // type 2 playlist when that playlist names this activity class, exactly or by
                    // fragment, and shows its current track.
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                        String className = Podcast_1598721484_2bff86ca6e_Episode.this.getClass().getName();
                        if (className.equals(audioServicePlaylist.activityClassName) || className.contains(audioServicePlaylist.classNameFragment)) {
                            playlist = audioServicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the references and flag are reset; the binding flag is left for onStop.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The connected flag is set even when the reference is null, so onStop still unbinds.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and preloads this podcast's file; their LOADED
                // broadcasts refresh the menu.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1598721484_2bff86ca6e_cache.dat");
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String currentFile = trackItem.uri;
                        updateStatusForFile(currentFile);
                        // The stored position is restored only when the service is not on this
                        // track; while it is, setupProgressTracking and progressUpdater show the
                        // live position.
                        boolean isAudioServicePlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                        if (!isAudioServicePlaying)
                            restoreDownloadProgress(currentFile);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    //
    // Misc.
    //

    private Runnable progressUpdater;
    {
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (seekBar != null) {
                    if (audioService != null) {
                        // Update the current time and the progress bar
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            // Only the displayed track moves the bar; when another track plays,
                            // the bar is left alone but the chain keeps running.
                            boolean isEpisodePlaylistCurrentlyPlaying = (playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex);
                            if (isEpisodePlaylistCurrentlyPlaying) {
                                int seekPosition = audioService.getCurrentPosition();
                                // A position of 0 or less, such as before the player starts, shows
                                // 0:00.
                                if (seekPosition > 0) {
                                    seekBar.setProgress(seekPosition);
                                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                                } else {
                                    seekBar.setProgress(0);
                                    setCurrentTime("0:00");
                                }
                            }
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Returns the cache state of the file, or defaultValue when it is NONE or the cache is
     * unbound. For example, a downloaded file gives DOWNLOADED and an unknown one gives the
     * default.
     */
    private CacheItem.CacheState resolveCacheStatus(String filePath, CacheItem.CacheState defaultValue) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
            status = audioCacheService.getStatus(filePath);
        return (status != CacheItem.CacheState.NONE) ? status : defaultValue;
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps its last value.
     */
    private void updateStatusForFile(String filename) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(filename);
            setStatusText(status);
        }
    }

    /**
     * Restores the playback position stored as the file's cache level. getSeekBar is called in the
     * condition so the seekBar field is set before it is used; with no position above 0 the view
     * returns to 0:00.
     */
    private void restoreDownloadProgress(String filename) {
        if (audioCacheService != null) {
            int position = audioCacheService.getPosition(filename);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Goto is wanted when a track is shown, the service holds this playlist and the playlist's
     * current index is another track. The menu is invalidated only when that visibility flips.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean isVisible = (audioService != null) &&
                                (trackIndex != -1) &&
                                isPlaylistCurrentlyPlaying() &&
                                !isCurrentTrack();
            if (wasVisible != isVisible) {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * STOPPED and READY blank the text; every other state shows its label. Any free text from
     * setStatusMessage is overwritten.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            if ((status != CacheItem.CacheState.STOPPED) &&
                (status != CacheItem.CacheState.READY))
                statusText.setText(status.getLabel(this));
            else
                statusText.setText("");
        }
    }

    /**
     * The bar hides itself once progress reaches the total. For example, 512 of 1024 stays
     * visible, while 1024 of 1024 is hidden.
     */
    private void showDownloadProgress(int progressKb, int totalKb) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(totalKb);
            downloadProgress.setProgress(progressKb);
            downloadProgress.setVisibility((progressKb < totalKb) ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Free-text status such as buffering, download progress or an error; the next setStatusText
     * call replaces it.
     */
    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Looks the seek bar up only when the field is null, so after onStop it is found again on the
     * next call.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * 0 without a seek bar, so playTrack then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Applies the same state handling as the STATE_CHANGED broadcast, but reads the state from the
     * service; showTrack calls it so a newly shown track matches current playback.
     */
    private void syncPlaybackState() {
        if (isPlayingCurrentTrack()) {
            setPlayingState(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                setupProgressTracking();
                startBlink();
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                startBlink();
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if ((trackItem != null) && trackItem.isRemote()) {
                        boolean isTrackCached = (audioCacheService != null) && audioCacheService.isDownloaded(trackItem.uri);
                        if (!isTrackCached)
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        } else if (audioService != null) {
            // For a track other than the one playing, only the button and blink reset here; the
            // position is left as restoreDownloadProgress set it.
            setPlayingState(false);
            startBlink();
        }
    }

    private void startAndBindAudioService(Intent intent) {
        // Starting the service keeps it running after onStop unbinds. It is bound only if not
        // connected yet; otherwise the progress display is refreshed at once.
        startService(intent);
        if (!audioServiceConnected) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupProgressTracking();
        }
    }

    // Plays the displayed track; remote episodes are played from the cache, streamed or downloaded
    private void playTrack(PlayerType mode) {
        // Nothing happens without a playlist or with an index the playlist rejects.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex))
            return;
        // The PLAY intents below carry only the track index, player type and seek position, so the
        // bound service is first handed this playlist and made active.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
            return;

        // Local files, resources and live streams play at once from the seek bar position.
        if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream()) {
            Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            // The seek bar position is both the start point and the stored level, so a later visit
            // restores it.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
                audioCacheService.setLevel(audioItem.uri, seekPosition);
            setStatusText(CacheItem.CacheState.PLAYING);
            startAndBindAudioService(intent);
            return;
        }

        // Items that are not remote are not played here.
        if (audioItem.isLiveStream() || !audioItem.isRemote())
            return;

        // Remote episodes need the cache service to tell whether a downloaded copy exists; without
        // it a toast is shown and nothing plays.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A downloaded episode is played from the seek position. The status reads STREAMING only
        // when the service is already streaming this same file.
        if (audioCacheService.isDownloaded(audioItem.uri)) {
            Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
            audioCacheService.setLevel(audioItem.uri, seekPosition);
            boolean streaming = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
            setStatusText(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAndBindAudioService(intent);
            return;
        }

        // In stream mode the status reads PLAYING only when the service is already playing a
        // cached copy of this file; otherwise STREAMING.
        if (mode == PlayerType.STREAM) {
            Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
            audioCacheService.setLevel(audioItem.uri, seekPosition);
            boolean playingLocal = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile();
            setStatusText(playingLocal ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAndBindAudioService(intent);
            return;
        }

        // Download the episode and play it when done
        if (isDownloadable(audioItem.uri)) {
            String uri = audioItem.uri;
            if ((uri != null) && (uri.length() > 0)) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setLevel(audioItem.uri, getSeekPosition());
                    if (!audioCacheService.download(uri, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Blinks only once currentTimeText has been looked up; setCurrentTime or an earlier call fills
     * that field.
     */
    private void startBlink() {
        if ((blinkController != null) && (currentTimeText != null)) {
            blinkController.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the timer and leaves the time text visible, whatever the last blink tick set.
     */
    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeText != null)
            currentTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * The seek bar and the time text are reset separately, so either can be missing without
     * blocking the other.
     */
    private void resetProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Each tick of the timer shows or hides the current time text in turn, driven by blinkVisible.
     */
    private BlinkTimer blinkController = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if (currentTimeText != null) {
                    int newVisibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                    currentTimeText.setVisibility(newVisibility);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Swaps the visible play and pause buttons and makes a tap on the buttons area do the opposite
     * of the current state.
     */
    private void setPlayingState(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Always looks the seek bar up afresh. It shows live duration and position when the service is
     * prepared on the displayed track, or else the position stored in the cache. It then installs
     * the seek listener and sets the buttons.
     */
    private void setupProgressTracking() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean isEpisodePlaylistCurrentlyPlaying = (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && isEpisodePlaylistCurrentlyPlaying) {
                // The maximum comes from the service, in the same unit as getCurrentPosition,
                // replacing the one showTrack derived from the item's duration.
                seekBar.setMax(audioService.getDuration());

                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                setTotalTime((totalTime > 0) ? TimeFormatter.formatTime(totalTime) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-per-second progressUpdater chain only while playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem trackItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (trackItem != null)) {
                    int position = audioCacheService.getPosition(trackItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or item only the bar returns to 0; the time text is
                    // left unchanged.
                    seekBar.setProgress(0);
                }
            }
            SeekBar.OnSeekBarChangeListener seekBarChangeListener =
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the updater and
                        // receivers, so only a drag by the user seeks.
                        if (fromUser && (audioService != null)) {
                            boolean isCurrentEpisodePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                            // The service seeks only when it is on the displayed track. The new
                            // level is stored either way, so the next play starts from the dragged
                            // point.
                            if (isCurrentEpisodePlaylist)
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.formatTime(progress));

                            if (audioCacheService != null) {
                                String uri = getCurrentFile();
                                audioCacheService.setLevel(uri, progress);
                            }
                        }
                    }

                    // required methods
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                };
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            // The pause button shows only while the service plays this exact track.
            setPlayingState((audioService.isPlaying() && isEpisodePlaylistCurrentlyPlaying));
        }
    }

    /**
     * Fills every field of the episode view for the given index. An index with no item leaves the
     * screen and trackIndex unchanged.
     */
    private void showTrack(int index) {
        // Show the track
        if (playlist == null)
            return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null)
            return;

        // Assigned before any lookup below, because getCurrentFile, the status and the menu checks
        // all read trackIndex.
        trackIndex = index;
        String title = audioItem.title;
        String description = audioItem.description;
        String pubDate = audioItem.date;
        String pubDateString = "";
        if ((pubDate != null) && (pubDate.length() > 0)) {
            Date date = DateParser.parse(pubDate);
            Date nowDate = new Date();
            // A parsable date becomes an abbreviated span relative to now with minute resolution;
            // an unparsable one is shown as given.
            if (date != null)
                pubDateString = DateUtils.getRelativeTimeSpanString(date.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else {
                pubDateString = pubDate;
            }
        }

        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);
        textView = (TextView)findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null)) {
            // The position is 1-based: index 0 in a playlist of 5 shows as 1 of 5.
            String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null)
            textView.setVisibility(View.GONE);

        textView = (TextView)findViewById(R.id.date_text);
        if ((pubDateString != null) && (pubDateString.length() > 0)) {
            if (textView != null) {
                textView.setText(pubDateString);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null)
            textView.setVisibility(View.GONE);
        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null)
            textView.setText((description != null) ? description : getString(R.string.no_description));

        TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null) artistLineView.setVisibility(View.GONE);
            if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }

        String path = audioItem.uri;
        updateStatusForFile(path);

        CacheItem.CacheState downloadStatus = getCacheStatus(path);
        // The download bar from a previous track is hidden unless this file is still downloading.
        if (!(downloadStatus == CacheItem.CacheState.DOWNLOADING)) {
            hideDownloadProgress();
        }
        if (audioItem.duration > 0) {
            String totalTime = TimeFormatter.formatSeconds(audioItem.duration);
            // The item's duration is in seconds: 1800 shows as the formatted total and sets the
            // bar maximum to 1,800,000.
            setTotalTime(totalTime);
            SeekBar seekBar = getSeekBar();
            if (seekBar != null)
                seekBar.setMax(audioItem.duration * 1000);
        }
        // Restores the stored position after the maximum is set, so the progress is not clamped to
        // an old maximum.
        restoreDownloadProgress(path);

        updateGotoTrackItem();
        updateMenuItems();

        // Reset the UI sync to the audio service's playback state
        syncPlaybackState();

        getActivityTitleForAnalytics();
        String activityNameForAnalyticsWithType = "Podcast (" + ResourceLookup.getName(this, activityId) + ")";
    }

    // Manage the file download menu items
    private boolean isDownloadable(String fileName) {
        // True only when the cache service is bound and the file is not queued, downloading,
        // downloaded or playing; NONE, CANCELLED and ERROR allow a download.
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return ((status != CacheItem.CacheState.QUEUED) &&
                (status != CacheItem.CacheState.DOWNLOADING) &&
                (status != CacheItem.CacheState.DOWNLOADED) &&
                (status != CacheItem.CacheState.PLAYING)
                );
    }

    /**
     * False while the cache service is unbound; a queued file does not count.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * False while unbound; true for a file waiting in the queue or already transferring.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean isCurrentFile(String filename) {
        // A null or empty name never matches, so broadcasts without a file are ignored.
        return ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentFile()));
    }

    private boolean isCurrentTrack() {
        // Compares the playlist's own current index, which follows the service once the service's
        // instance has been adopted.
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isPlaylistCurrentlyPlaying() {
        // True when the service holds this playlist, whichever of its tracks is current;
        // isPlayingCurrentTrack also requires the displayed track.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPlayingCurrentTrack() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    private CacheItem.CacheState getCacheStatus(String filePath) {
        // NONE while the cache service is unbound, so callers treat an unknown cache like an
        // uncached file.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
            status = audioCacheService.getStatus(filePath);
        return status;
    }

    /**
     * The URI of the displayed item, or an empty string when no playlist or item exists; broadcast
     * handlers compare incoming URIs with it.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null)
                return currentItem.uri;
        }
        return "";
    }

    /**
     * Recomputes the Download, Cancel and Delete visibilities and invalidates the menu only when
     * one of them flips, since it runs on every progress broadcast.
     */
    private void updateMenuItems() {
        boolean updated = false;
        boolean canDownload = false;

        if ((audioCacheService != null) && (playlist != null)) {
            String fileName = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isRemoteItem = (currentItem != null) && currentItem.isRemote();
            canDownload = isRemoteItem && !audioCacheService.isDownloaded(fileName);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newState = canDownload && isDownloadable(fileName);
                if (newState != visible) {
                    downloadItem.setVisible(newState);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel here shows only for an active transfer; a queued file does not count.
                boolean newState = canDownload && isDownloading(fileName);
                if (newState != visible) {
                    cancelDownloadItem.setVisible(newState);
                    updated = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newState = isRemoteItem && audioCacheService.isDownloaded(getCurrentFile());
                if (newState != visible) {
                    deleteItem.setVisible(newState);
                    updated = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    updated = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    // canDownload is still false in this branch, so this hides the item.
                    deleteItem.setVisible(canDownload);
                    updated = true;
                }
            }
        }

        if (updated)
            supportInvalidateOptionsMenu();
    }

    private void pausePlayback() {
        // Acts only when the service plays the displayed track; the cache gets PAUSED first, then
        // the service receives the PAUSE intent.
        if (((audioService != null) && (playlist != null)) &&
             (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex))) {
            if (audioCacheService != null) {
                String currentFile = getCurrentFile();
                audioCacheService.setStatus(currentFile, CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

}
