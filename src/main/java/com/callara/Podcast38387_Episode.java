/*
 * Shows one episode of a podcast playlist and controls its playback and offline copy through two
 * bound services: an audio player and an audio cache. onStart takes the playlist from
 * Podcast38387_PlaylistManager, picks the track from saved state or the intent's TRACK_INDEX
 * extra, binds both services and registers three local broadcast receivers; onStop saves the cache
 * and undoes all of it. Buttons, the context menu and the options menu send intents or direct
 * calls to the services. The receivers and service connections feed state back into the seek bar,
 * play/pause buttons, status text and menu visibility. Most methods compare playlist and
 * trackIndex with the service's playlist and currentTrackIndex to decide whether an event concerns
 * the shown episode.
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

public class Podcast38387_Episode extends AndromoActivity {

    // Ids of the context menu items added at runtime
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Gates the Download and Download-and-play context entries and the download, cancel and delete
     * options items in onPrepareOptionsMenu. As a static boolean it starts false, and while it is
     * false those entries stay hidden. updateMenuItems does not read it, but the
     * onPrepareOptionsMenu pass that its invalidate call triggers does.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private AudioService audioService;
    /**
     * True from the bindService call in onStart or startAndBindAudio until onStop.
     * onServiceConnected does not clear it, so together with audioServiceBound it keeps onStart
     * from binding a second time while a bind is pending.
     */
    private boolean audioServiceBinding;
    /**
     * Set only when the binder yields a non-null service, and cleared on disconnect or in onStop.
     */
    private boolean audioServiceBound;
    /**
     * The visibility the next blink tick applies to the current time text; each tick flips it, so
     * the text alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Last non -1 swatch color applied to the controls and header backgrounds in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * May be replaced by the audio service's own Playlist instance in onServiceConnected, so that
     * the activity and the service then read the same current index and playback state.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container of the play and pause buttons. setPlayPauseVisibility swaps its click listener so
     * a tap anywhere on it plays or pauses.
     */
    private View buttonsView;
    /**
     * These views are looked up lazily and cached. onStop resets statusText and seekBar to null so
     * they are looked up again after the activity restarts.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private AudioCacheService audioCacheService;
    /**
     * Set as soon as the connection reports, even when the service reference turns out null, so
     * onStop still unbinds.
     */
    private boolean cacheServiceBound;
    /**
     * Set when onStart calls bindService for the cache and cleared only in onStop.
     */
    private boolean cacheServiceBinding;

    /**
     * Resource id found by name in onCreate. It stays -1 until then and is passed to
     * ResourceLookup.getName in showTrack.
     */
    int podcastCode = -1;
    /**
     * Index of the displayed episode within playlist, or -1 when none is shown. It is saved under
     * the "Track" key and compared against the service's current track index throughout.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu puts the share item in the toolbar; when false it removes the
     * item.
     */
    private boolean shareEnabled = true;
    /**
     * Reloaded from PodcastPreferences on every onStart. In playWithMode, STREAM plays a remote
     * track at once, and any other mode downloads it first when canDownload allows.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created with the activity, so its posts run on the main thread. It carries the delayed
     * status restore after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Default text and icon tint until applyThemeColor replaces it from the toolbar theme or the
     * swatch.
     */
    private int textColor = 0xdfffffff;

    /**
     * Single instances, so setPlayPauseVisibility can switch the buttons view between them without
     * creating listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Non-null exactly while registered: onStart creates and registers each one, and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, so every visibility update
     * checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Toggles the visibility of the current time text while blinking
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs on each blinker tick. The null check matters because currentTimeText is only found
        // lazily through setCurrentTime.
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Plays in the preference-based play mode. The analytics title it fetches afterwards is not
     * used further.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on this episode; pausePlayback checks that itself.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Receives the audio service's local broadcasts about playback state, position, track change
     * and errors, and mirrors them into the controls only when they concern the displayed episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED"
                    .equals(action)) {
                final String state = intent
                        .getStringExtra("com.callara.extra.STATE");
                // A missing extra reads as 0, which fails the player type check below, so the
                // event is treated as foreign.
                final int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                final AudioItem item = intent
                        .getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                // The event counts as ours only when the service uses player type 2, the
                // playlist's current index is the shown track, and the broadcast item matches the
                // playlist's current item. Any other case falls to the else branch, which resets
                // the controls to idle.
                if (playerType == 2
                        && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist.getCurrentItem()
                )) {
                    final String fileUri = getCurrentFileUri();
                    // Playing shows the pause button, restarts the once-per-second progress loop
                    // through updateSeekBar and stops blinking. The status prefers the cache
                    // state, for example DOWNLOADED, and falls back to PLAYING only when the cache
                    // reports NONE.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        setPlayPauseVisibility(true);
                        updateSeekBar();
                        stopBlinking();
                        setStatusText(resolveCacheState(fileUri, CacheState.PLAYING));
                    } else {
                        setPlayPauseVisibility(false);
                        // Paused blinks the current time and shows PAUSED regardless of the cache
                        // state.
                        if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
                            startBlinking();
                            setStatusText(CacheState.PAUSED);
                        } else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
                            // Stopped rewinds the displayed progress to 0:00 and shows the cache
                            // state, or STOPPED, which setStatusText blanks.
                            resetProgress();
                            stopBlinking();
                            setStatusText(resolveCacheState(fileUri, CacheState.STOPPED));
                        } else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {
                            stopBlinking();
                            if (playlist != null) {
                                final AudioItem track = playlist.getItem(trackIndex);
                                if (track != null) {
                                    if (track.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(track.uri))) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                            return;
                        } else {
                            // Any other state ends handling here as well, leaving the controls as
                            // they are.
                            return;
                        }
                    }

                    // Only Playing, Paused and Stopped reach this point, and of these only Playing
                    // refreshes the goto-current-track item.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {

                        // Reset some of the playlist menu item titles
                        updateGotoMenuItem();
                    }
                } else {
                    // The event is about another player, track or item, so this episode's controls
                    // go back to idle.
                    resetProgress();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Position updates are keyed by file uri rather than track index; isCurrentFile
                // also rejects an empty uri.
                final String fileUri = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    final int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    // If the episode is currently visible, update the seek bar and current time display.
                    if (getSeekBar() != null) {
                        // The position is in the same unit as the seek bar maximum and is shown
                        // through TimeFormatter.formatTime.
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    // Update the status of this item in the cache
                    if (audioCacheService != null) {
                        // Saving the position as the item's level lets restoreProgress resume from
                        // it later.
                        audioCacheService.setLevel(fileUri, position);
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
            } else if ("com.callara.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // A missing index reads as -1, which differs from any shown track but is then
                // handed to showTrack. showTrack returns early when playlist.getItem yields null.
                final int position = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);

                // The display follows the service to a new track only while the service plays this
                // activity's playlist.
                if (position != trackIndex && isPlaylistActive()) {
                    // Update the episode display to the new track number
                    showTrack(position);
                }
            } else if ("com.callara.broadcast.ERROR"
                    .equals(action)) {
                // The status shows ERROR only while the audio service is bound; the broadcast
                // carries no file, so it is not matched against the shown episode.
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives raw download progress, cancel and error broadcasts, and applies only those whose
     * FROM_URI equals the shown episode's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.callara.extra.FROM_URI");
                // The length check keeps an empty uri from matching the empty string that
                // getCurrentFileUri returns when no track is shown.
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())
                        ) {
                    final long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);

                    // A total of 0 means the size is unknown. The status then shows only the bytes
                    // received so far and leaves the progress bar as it was.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes ints, so both byte counts go through the same
                        // conversion before serving as max and progress.
                        final int intProgress = TimeFormatter.toProgressValue(progressBytes);
                        final int intTotal = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(intTotal);
                            downloadProgress.setProgress(intProgress);
                            // The bar stays visible until progress reaches the total. For example,
                            // converted values 5 of 10 keep it shown, and 10 of 10 hide it.
                            downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Each progress tick also recomputes the download, cancel and delete options
                    // items, because the cache status changes during a download.
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())
                        ) {
                    // A cancelled download shows CANCELLED, hides the byte progress bar and offers
                    // Download again through the menu refresh.
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())
                        ) {
                    final String errorMessage = intent
                            .getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown inside the error_message
                    // string; otherwise the generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives audio cache broadcasts: cache file loaded, download queued or done, deletion,
     * cancel, error and status changes. Except for LOADED, each one is filtered by the shown
     * episode's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED"
                    .equals(action)) {

                final String cacheFilename = intent
                        .getStringExtra("com.callara.extra.FILENAME");
                if (cacheFilename != null) {
                    // These are the two cache files this activity selects and preloads when the
                    // cache service connects. A load of either can change which menu items apply.
                    if (cacheFilename.equals("audio_cache.dat")
                            || cacheFilename.equals("Podcast38387_cache.dat")) { // is this our file?
                        updateMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())
                        ) {
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED"
                    .equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE"
                            .equals(action)) {
                // Finishing a download and finding the file already cached are handled alike: the
                // progress bar is hidden, the menu refreshed and the status set to DOWNLOADED.
                final String fromUri = intent
                        .getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())
                        ) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    // fromUri is already known to be non-empty here. Unless the service is on
                    // this track, the position is -1, so only the status is written and the saved
                    // listening level is kept.
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        int playbackPos = -1;
                        // isPlayingCurrentTrack implies audioService is non-null, so its current
                        // position can be read here.
                        if (isPlayingCurrentTrack()) {
                            playbackPos = audioService.getCurrentPosition();
                        }
                        if (playbackPos != -1) {
                            audioCacheService.setLevelWithStatus(fromUri, playbackPos, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())
                        ) {
                    // The deleted message is temporary; the posted runnable below replaces it with
                    // the regular status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // Restore the regular status text after a short delay
                        Runnable changeMessageRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // The runnable re-reads state when it runs rather than when it is
                                // posted. Playing wins over paused, and the cache status is used
                                // otherwise or when no audio service is bound.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        };
                        // The delay is 4500 ms. If the services are unbound by then, the runnable
                        // still refreshes the menu, which hides the cache items because no cache
                        // service is bound.
                        handler.postDelayed(changeMessageRunnable, 4500);
                    }
                    // A long toast confirms the deletion in addition to the temporary status text.
                    Toast.makeText(Podcast38387_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())
                        ) {
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())
                        ) {
                    final String errorMessage = intent
                            .getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    // Same handling as the downloader error: a non-empty message is shown,
                    // otherwise the ERROR label, and the menu is refreshed.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                // This action carries the file under the FILE extra rather than FROM_URI.
                final String fromUri = intent
                        .getStringExtra("com.callara.extra.FILE");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUri())
                        ) {
                    final String stateString = intent
                            .getStringExtra("com.callara.extra.STATUS");
                    if (stateString != null) {
                        // The STATUS extra is parsed with CacheState.valueOf, so it must hold the
                        // exact name of a CacheState constant.
                        final CacheState state =
                                CacheState.valueOf(stateString);
                        setStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles the audio service connection and reconciles this activity's playlist with the one
     * the service holds.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service) {
            // The binder holds a reference to the service. When it yields null, the connection is
            // ignored and audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // Refresh the seek bar from the service state
            updateSeekBar();

            // Update current episode playlist
            if (playlist != null) {
                // The service's playlist wins when it is the same playlist, so both share one
                // instance. When the service holds another playlist, this activity's playlist
                // replaces it only if that one is not preparing, playing or paused. An empty or
                // missing service playlist is always replaced.
                final Playlist currentPlaylist = audioService.getPlaylist();
                // If the service holds the same playlist, use the service's instance.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Taking the service's instance keeps the current index and playback state in
                    // step with the service.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                    } else if (!(
                            currentPlaylist.playbackState == PlaybackState.Preparing
                                    || currentPlaylist.playbackState == PlaybackState.Playing
                                    || currentPlaylist.playbackState == PlaybackState.Paused)
                    ) {
                        // Not playing or paused - update the service playlist to be this activity's playlist.
                        audioService.setPlaylist(playlist);
                        // Another playlist that is stopped is replaced, so a later PLAY intent's
                        // track index refers to this activity's playlist.
                        audioService.playerType = 2;
                    }
                } else {
                    // If the service's playlist is empty, give it this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Update the menu to reflect the playlist status
                supportInvalidateOptionsMenu();

                // On reconnecting while the service is paused on this episode, the time display
                // resumes blinking as if a Paused broadcast had arrived.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == PlaybackState.Paused) {
                    // If the paused item is this episode, blink the current time.
                    AudioItem episode = playlist.getCurrentItem();
                    if (episode != null && episode.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // No associated playlist for this activity
                final Playlist clientPlaylist = audioService.getPlaylist();
                if (clientPlaylist != null && clientPlaylist.size() > 0) {
                    // Adopt the service's playlist if it was created for this activity class
                    if (audioService.getPlayerType() == 2) {
                        final String className = Podcast38387_Episode.this.getClass().getName();
                        if (className.equals(clientPlaylist.activityClassName)
                                || className.contains(clientPlaylist.classNameFragment)) {
                            playlist = clientPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // The service reference is cleared so every audioService null check treats the service
            // as gone until it reconnects.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service) {
            // Handles the cache service connection, then shows the shown track's cached status and
            // position.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService == null) {
                return;
            }
            // Selects the main cache file and preloads this podcast's own file. onStart repeats
            // both calls when the service is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38387_cache.dat"); // preload a custom file
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    updateStatusFor(track.uri);
                    // If the service is already playing or preparing to play this track, the play position will be updated
                    if (audioService == null || (
                            !playlist.isSamePlaylist(audioService.getPlaylist())
                                    || audioService.currentTrackIndex != trackIndex)) {
                        restoreProgress(track.uri);
                    }
                }
                updateMenuItems();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Skips ids already in the menu, so branches of onCreateContextMenu that both offer the same
     * entry never add it twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuItemId, int stringResourceId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, stringResourceId);
        }
    }

    /*
     *  Return the seek bar that holds the playback progress, if it exists, otherwise returns
     *  a null. If necessary, attempt to assign the variable before returning.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's status for the file and falls back to the given playback state only when
     * the cache has no entry or no cache service is bound. For example, a downloaded file that is
     * playing shows DOWNLOADED, and an uncached one shows PLAYING.
     */
    private CacheState resolveCacheState(String fileUri, CacheState playbackState) {
        CacheState cacheState = audioCacheService != null ?
                audioCacheService.getStatus(fileUri) : CacheState.NONE;
        if (cacheState != CacheState.NONE) return cacheState;
        return playbackState;
    }

    /**
     * A color of -1 means "use the toolbar theme's text color". If that theme attribute is absent,
     * the previous textColor is kept. The result tints the play and pause icons and the time,
     * status, track and date texts.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            textColor = color;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * The service is always started, so it keeps playing after this activity unbinds. It is bound
     * only when not yet bound, and onServiceConnected then refreshes the seek bar. When already
     * bound, the refresh happens here directly.
     */
    private void startAndBindAudio(Intent audioServiceIntent) {
        startService(audioServiceIntent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Service already bound...
            // Update current state of audio service
            updateSeekBar();
        }
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its label.
     */
    private void setStatusText(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to play the shown track: local files and assets play directly, and a remote
     * track plays its downloaded copy when one exists. Otherwise a remote track streams in STREAM
     * mode, or in other modes starts a download that plays when done. An invalid track index does
     * nothing.
     */
    private void playWithMode(PlayerType mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            // The playlist is pushed to a bound service before the PLAY intent, so the TRACK_INDEX
            // extra refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        final AudioItem track = playlist.getItem(trackIndex);
        if (track == null) {
            return;
        }
        if (track.isLocalFile() || track.isAsset()) {
            // Local media is played directly
            Intent audioServiceIntent = new Intent("com.callara.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            audioServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            // Playback starts where the seek bar stands, and the same position is saved as the
            // item's level. For example, a bar dragged to 30000 before pressing play starts there.
            final int seekPosition = getSeekPosition();
            audioServiceIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setLevel(track.uri, seekPosition);
            }
            setStatusText(CacheState.PLAYING);
            startAndBindAudio(audioServiceIntent);
            return;
        }
        // Items that are neither local nor remote are silently ignored. No cache service means
        // no stream or download can start, so a toast is shown.
        if (!track.isRemote()) {
            return;
        }
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioCacheService.isDownloaded(track.uri)) {
            // Play the downloaded copy
            Intent audioServiceIntent = new Intent("com.callara.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            audioServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            final int seekPosition = getSeekPosition();
            audioServiceIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
            audioCacheService.setLevel(track.uri, seekPosition);
            // If the service is already streaming this very file, the status keeps saying
            // STREAMING; otherwise it says PLAYING.
            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
            startAndBindAudio(audioServiceIntent);
            return;
        }
        if (mode == PlayerType.STREAM) {
            Intent audioServiceIntent = new Intent("com.callara.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            audioServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            final int seekPosition = getSeekPosition();
            audioServiceIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
            audioCacheService.setLevel(track.uri, seekPosition);
            // Mirror of the case above: STREAMING unless the service is already playing this file
            // from the cache.
            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
            startAndBindAudio(audioServiceIntent);
            return;
        }
        // Non-stream modes only start a download when the file is not queued, downloading,
        // downloaded or playing. Otherwise the request ends here without a message.
        if (canDownload(track.uri)) {
            // Download the file and play it when done
            final String fileUri = track.uri;
            if (fileUri != null && fileUri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setLevel(track.uri, getSeekPosition());
                    // The true flag here differs from the false that the Download menu items pass.
                    // A false return from download is reported with a toast.
                    if (!audioCacheService.download(fileUri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Without external storage no download is attempted, and the user is told why.
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Passing true shows pause and hides play; passing false does the reverse. The button
     * container's click action follows the same choice.
     */
    private void setPlayPauseVisibility(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        // A click on the button area pauses while playing and plays otherwise
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /*
     *  Return true if the file hasn't been queued, isn't in active download,
     *  isn't already downloaded and isn't playing.
     */
    private boolean canDownload(String fileUri) {
        // Without a bound cache service nothing counts as downloadable. States such as NONE,
        // STREAMING, PAUSED or ERROR return true.
        if (audioCacheService == null) return false;
        final CacheState state = audioCacheService.getStatus(fileUri);
        return state != CacheState.QUEUED
                && state != CacheState.DOWNLOADING
                && state != CacheState.DOWNLOADED
                && state != CacheState.PLAYING;
    }

    /**
     * Switches the display to the given track: it sets trackIndex, fills title, position, date,
     * description and artist views, then restores status, progress, menus and live playback state.
     * A number with no matching item leaves everything unchanged.
     */
    private void showTrack(int trackNo) {
        if (playlist == null) return;
        final AudioItem track = playlist.getItem(trackNo);
        if (track == null) return;

        // trackIndex changes only after the item is known to exist, so all later lookups in this
        // method use the new track.
        trackIndex = trackNo;

        String title = track.title;
        String date = track.date;
        String author = "";
        String description = track.description;

        String dateAdapted = "";
        // A parsable publication date is shown as an abbreviated relative span, with minutes as
        // the smallest unit. An unparsable one is shown as the raw string, and an empty one hides
        // the date view.
        if (date != null && date.length() > 0) {
            final Date pubDateParsed = DateParser.parse(date);
            final Date nowDate = new Date();
            if (pubDateParsed != null) {
                dateAdapted = DateUtils.getRelativeTimeSpanString(
                        pubDateParsed.getTime(),
                        nowDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateAdapted = date;
            }
        }

        // Update the title text
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        // Update the track text
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position text is 1-based. For example, index 0 in a 12-item playlist reads as 1
            // of 12.
            final String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        // Update the date text
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateAdapted != null && dateAdapted.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateAdapted);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        // Update the description text
        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            descriptionTextView.setText(description != null ?
                    description : getString(R.string.no_description));
        }

        // Hide or show the author text, if available
        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView authorTextView = (TextView) findViewById(R.id.artist_text);
        // author is set to the empty string above, so this takes the else branch and hides the
        // artist heading, line and text.
        if (author.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (authorTextView != null) {
                authorTextView.setText(author);
                authorTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (authorTextView != null) {
                authorTextView.setVisibility(View.GONE);
            }
        }

        updateStatusFor(track.uri);

        // Update the download progress bar
        final CacheState state = getCacheState(track.uri);
        // The byte progress bar stays only while the cache reports DOWNLOADING; the downloader
        // receiver makes it visible again on the next progress tick.
        if (state != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // track.duration is in seconds and is scaled by 1000 for the seek bar maximum. A duration
        // of 90 gives a maximum of 90000, the same unit as the positions shown with formatTime.
        if (track.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(track.duration));

            // If the total time is known, prepare the seekbar for playing this track.
            if (getSeekBar() != null) {
                seekBar.setMax(track.duration * 1000);
            }
        }

        // The saved position is shown first. syncPlaybackState then overrides it with the live
        // state when the service is on this track.
        restoreProgress(track.uri);

        // Reset some of the playlist menu item titles
        updateGotoMenuItem();

        updateMenuItems();
        syncPlaybackState();

        final String activityTitle = getActivityTitleForAnalytics();
        final String subActivityTitle = "Podcast ("
                + ResourceLookup.getName(this, podcastCode)
                + ")";
    }

    /**
     * True when a bound service holds the same playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) return false;
        final CacheState state = audioCacheService.getStatus(fileUri);
        return state == CacheState.DOWNLOADING;
    }

    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used for the context menu's Cancel entry, which also covers a download still waiting in the
     * queue.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) return false;
        final CacheState state = audioCacheService.getStatus(fileUri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * True when the bound service is on this playlist and this track, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Empty or null uris never match, even though getCurrentFileUri can return an empty string.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0
                && fileUri.equals(getCurrentFileUri());
    }

    private CacheState getCacheState(String fileUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileUri);
        } else {
            return CacheState.NONE;
        }
    }

    /**
     * Pausing only applies when the service is on this episode. The cache is marked PAUSED before
     * the PAUSE intent is sent to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex
                ) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
            }
            Intent audioIntent = new Intent("com.callara.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(audioIntent);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void setStatusMessage(String strMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(strMessage);
        }
    }

    /**
     * Returns an empty string rather than null when there is no playlist or no item at trackIndex.
     * Callers compare against this, which is why the receivers reject empty uris.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.uri;
        }
        return "";
    }

    /**
     * Leaves the status untouched when no cache service is bound; cacheConnection calls this again
     * once it connects.
     */
    private void updateStatusFor(String podcastUri) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(podcastUri));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Without a bound cache service the seek bar and time text are left unchanged.
     */
    private void restoreProgress(String uri) {
        // Restore past progress if available
        if (audioCacheService != null) {
            // Only a positive saved position moves the seek bar past the start. 0 or no entry
            // shows the start.
            final int position = audioCacheService.getPosition(uri);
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
     * Shows the goto-current-track item only while the service plays this playlist on a different
     * track. The menu is invalidated only when the visibility actually flips.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            boolean old = gotoCurrentTrackItem.isVisible();
            boolean newVal = audioService != null && trackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack();
            if (old != newVal) {
                gotoCurrentTrackItem.setVisible(newVal);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String strTime) {
        // update status bar text
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(strTime);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility without waiting for onPrepareOptionsMenu,
     * and invalidates the menu only if something changed. Without a cache service or playlist all
     * three are hidden.
     */
    private void updateMenuItems() {
        if (audioCacheService == null || playlist == null) {
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
            return;
        }
        boolean changed = false;
        final String fileUri = getCurrentFileUri();
        final AudioItem track = playlist.getItem(trackIndex);
        // Download and cancel require a streamable track that is not downloaded. Delete requires
        // a streamable track that is downloaded.
        final boolean canDownload = track != null && track.isRemote()
                && !audioCacheService.isDownloaded(fileUri);
        if (downloadItem != null) {
            final boolean menuValue = downloadItem.isVisible();
            // Download needs a remote track that is not downloaded and is not queued, downloading
            // or playing.
            final boolean newMenuValue = canDownload && canDownload(fileUri);
            if (menuValue != newMenuValue) {
                downloadItem.setVisible(newMenuValue);
                changed = true;
            }
        }
        if (cancelDownloadItem != null) {
            final boolean menuValue = cancelDownloadItem.isVisible();
            // Here Cancel follows DOWNLOADING only. The onPrepareOptionsMenu pass that the
            // invalidation triggers recomputes it with QUEUED included.
            final boolean newMenuValue = canDownload && isDownloading(fileUri);
            if (menuValue != newMenuValue) {
                cancelDownloadItem.setVisible(newMenuValue);
                changed = true;
            }
        }
        if (deleteItem != null) {
            final boolean menuValue = deleteItem.isVisible();
            final boolean newMenuValue = track != null && track.isRemote() && audioCacheService.isDownloaded(fileUri);
            if (menuValue != newMenuValue) {
                deleteItem.setVisible(newMenuValue);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String strTime) {
        // update status bar text
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(strTime);
        }
    }

    /**
     * This applies the service's current state to the controls after a track is shown. It mirrors
     * the STATE_CHANGED handling but does not check the player type.
     */
    private void syncPlaybackState() {
        // Without a bound service, nothing is synced and the restored display stays as it is.
        if (audioService == null) return;
        if (!isPlayingCurrentTrack()) {
            setPlayPauseVisibility(false);
            stopBlinking();
            return;
        }

        setPlayPauseVisibility(audioService.isPlaying());
        final PlaybackState currentState = audioService.getPlaybackState();
        if (currentState == PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
        } else {
            if (currentState == PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheState.PAUSED);
            } else if (currentState == PlaybackState.Stopped) {
                // After the reset, the saved position is restored again, so a stopped track shows
                // where it was left rather than 0:00 when the cache has a position.
                resetProgress();
                restoreProgress(getCurrentFileUri());
                stopBlinking();
                setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
            } else if (currentState == PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    // As with the broadcast, "buffering" appears only for a remote track that has
                    // no downloaded copy.
                    if (track != null && track.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(track.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                    return;
                }
            }
        }
    }

    /**
     * Sets the seek bar to 0 and the time to 0:00 but leaves the maximum, total time and saved
     * level alone.
     */
    private void resetProgress() {
        // Reset progress
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the seek bar from the bound service and attaches its drag listener. When the
     * service is prepared on this track, it shows the live duration and position and starts the
     * once-per-second progressUpdater while playing. Otherwise it shows the cached position.
     * Nothing happens without both a seek bar and a bound service.
     */
    private void updateSeekBar() {

        // The view is looked up on every call rather than taken from the cached field, which
        // onStop may have cleared.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = samePlaylist &&
                    audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && sameTrack
            ) {
                // The live duration replaces the maximum that showTrack derived from the feed's
                // duration, since the player knows the actual length.
                seekBar.setMax(audioService.getDuration());
                final int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                final int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Keep updating content as long as media is playing
                if (audioService.isPlaying()) {
                    // The first progress tick is posted on the seek bar, and progressUpdater
                    // reposts itself while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem track = null;
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && track != null) {
                    // When the player is not on this track, the seek bar shows the saved listening
                    // level. For example, a level of 45000 shows 45000 and its formatted time,
                    // while 0 or no entry shows 0:00.
                    int position = audioCacheService.getPosition(track.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or a track, only the bar is reset; the current time
                    // text keeps its previous value.
                    seekBar.setProgress(0);
                }
            }

            // Each call installs a new listener that replaces the previous one; only
            // onProgressChanged acts.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(final SeekBar seekBar,
                                              final int progress, final boolean fromUser) {
                    // User drags always update the time text and the saved level. The player seeks
                    // only when it is on this track, so a drag on another track sets where the
                    // next play will start through getSeekPosition.
                    if (fromUser && audioService != null) {
                        if ((playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                        ) && audioService.currentTrackIndex == trackIndex
                                ) {
                            audioService.seekTo(progress
                            );
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setLevel(getCurrentFileUri(), progress);
                        }
                    }
                }
            });

            // If the player is playing and matches the currently playing track for this activity,
            // Enable the Pause button so it can be used
            setPlayPauseVisibility(audioService.isPlaying() && sameTrack);
        }
    }

    /**
     * Starts the shared BlinkTimer; while it runs, its runnable alternates the current time's
     * visibility.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until currentTimeText has been found. Otherwise it stops the timer and forces
     * the text visible, so it never stays hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once per second while the service plays. It returns without rescheduling when seekBar
     * was cleared in onStop, when no service is bound, or when the player is neither playing nor
     * paused, so the loop ends on its own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar == null ||
                    // Don't update during latent playback preparation
                    audioService == null
                    || !(audioService.isPlaying() || audioService.isPaused())
            ) return;

            // Don't update if there is no playlist available or if the wrong track is playing
            boolean samePlaylist = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = samePlaylist &&
                    audioService.currentTrackIndex == trackIndex;
            // While another track plays, the loop keeps rescheduling but leaves this episode's
            // seek bar alone.
            if (sameTrack) {
                int position = audioService.getCurrentPosition();
                // Update content
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            // Keep updating content as long as media is playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title resource shared by the toolbar title set in onCreate and the analytics hooks.
        return getString(R.string.Podcast38387_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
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
        // Parent activities come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared helper with the "material" key.
        return navigationHelper.isReachable(this,
                "material"
        );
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

    /**
     * Runs the context menu actions offered by onCreateContextMenu. Every handled id returns true,
     * and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case MENU_STREAM:
                // Stream forces STREAM mode even when the preference would download first.
                playWithMode(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                return true;
            case MENU_PLAY:
                playWithMode(playMode);

                getActivityTitleForAnalytics();
                return true;
            case MENU_PAUSE:
                // Pause is re-checked here because the service may have moved on since the menu
                // was built.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP: {
                if (isPlaylistActive()) {
                    // Stop goes to the service as an intent and applies only while it plays this
                    // playlist.
                    Intent audioServiceIntent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(audioServiceIntent);
                }
                return true;
            }
            case MENU_REWIND: {
                if (isPlaylistActive()) {
                    // isPlaylistActive guarantees a bound service here. The saved level is reset
                    // for the playlist's current item, while the visible seek bar is reset only
                    // when that item is the shown track.
                    audioService.seekTo(0);

                    // Update the cached position
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case MENU_DOWNLOAD: {
                // A download without autoplay. When the cache service is not bound, it is started
                // with a DOWNLOAD intent carrying the uri and AUTOPLAY false.
                if (audioCacheService != null) {
                    // Download but do not play
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    // If the audio cache service is not loaded, start it in any case,
                    // then have it perform the download via its intent handling
                    Intent audioCacheServiceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    audioCacheServiceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    audioCacheServiceIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(audioCacheServiceIntent);
                }
                return true;
            }
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Builds a pending intent that plays this track of this playlist, using a
                        // new id from IdGenerator. It is handed to the cache service, directly or
                        // in the intent's AUTOPLAY_INTENT extra, for use when the download
                        // finishes.
                        PendingIntent autoplayIntent = Podcast38387.createPlayPendingIntent(
                                Podcast38387_Episode.this,
                                playlist, trackIndex, track.title, IdGenerator.nextId());
                        if (audioCacheService != null) {
                            // Download and use the specified autoplay intent when the
                            // download finished playing
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            // If the audio cache service is not loaded, start it in any case,
                            // then have it perform the download via its intent handling
                            Intent audioCacheServiceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            audioCacheServiceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                            audioCacheServiceIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                            audioCacheServiceIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(audioCacheServiceIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    // Cancel needs a bound cache service; without one this item does nothing.
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case MENU_DELETE: {
                if (audioCacheService != null) {
                    // Deletion works with or without a bound cache service; without one it is sent
                    // as a DELETE intent.
                    audioCacheService.deleteDownload(getCurrentFileUri());
                } else {
                    // If the audio cache service is not loaded, start it in any case,
                    // then have it perform the deletion via its intent handling
                    Intent audioCacheServiceIntent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    audioCacheServiceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    startService(audioCacheServiceIntent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the controls, wires the buttons and their context menus, and looks up podcastCode. It
     * then restores trackIndex from saved state and applies the theme color. When playlist has not
     * been set yet, showing the track is left to onStart, which loads the playlist and shows
     * trackIndex.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Podcast38387_activity_title);

        // Inflate the controls view and assign its click listener
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            // Inflate the content view
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play, pause and the container all open the same context menu, so a long press
            // anywhere on the controls offers the playback actions.
            playButton.setOnClickListener(playClickListener);
            // Register for context menu for these items
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            // Register for context menu for these items
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        // Register for context menu for these items
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Look up the podcast resource id for this class
        if (podcastCode == -1) {
            // Looked up only while still -1, so a value set earlier is kept.
            podcastCode = ResourceLookup.getId(this,
                    "com.callara.Podcast38387");
        }

        if (savedInstanceState != null) {
            // Start from where the user left off
            trackIndex = savedInstanceState.getInt("Track");

            // Update the episode display to the current track number
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Look at any parameters passed to this task
        // and attempt to extract a podcast playlist track index
        if (playlist != null && trackIndex == -1
        ) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                final int trackToSelect =
                        intent.getIntExtra("TRACK_INDEX", -1);
                // The requested track indexes the manager's current playlist, which replaces the
                // field before showTrack runs.
                playlist = Podcast38387_PlaylistManager.getCurrentPlaylist();
                // Update the episode display to the track number requested by the Intent
                showTrack(trackToSelect);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad layout; onDelayedAdLoad repeats this.
        AdLoader.loadAd(this, layout);

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyThemeColor(-1);
    }

    /**
     * Builds the long-press menu from current state. A remote track without a download offers
     * download, cancel, stream, pause and stop as they apply. Other tracks offer play, plus pause
     * and stop when a service is bound. Rewind and delete depend on progress and on a downloaded
     * copy.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or playlist only the header is shown, because every entry
        // depends on the cached status.
        if (audioCacheService == null || playlist == null) return;

        final AudioItem track = playlist.getItem(trackIndex);
        if (track != null && track.isRemote()
                && !audioCacheService.isDownloaded(getCurrentFileUri())) {
            // Streamable file that is not downloaded yet
            if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, MENU_DOWNLOAD_AND_PLAY,
                        R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, MENU_DOWNLOAD,
                        R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD,
                        R.string.audio_context_menu_cancel_download);
            }

            // Add the Stream item, except when:
            //      - streaming or already downloading or playing or paused this file
            final String fileUri = getCurrentFileUri();
            final CacheState state;
            // canStream is false when the file is streaming, downloading, downloaded, playing or
            // paused. For example, NONE or ERROR offers Stream.
            final boolean canStream = audioCacheService != null
                    && (state = audioCacheService.getStatus(fileUri)) != CacheState.STREAMING
                    && state != CacheState.DOWNLOADING
                    && state != CacheState.DOWNLOADED
                    && state != CacheState.PLAYING
                    && state != CacheState.PAUSED;
            if (canStream) {
                addMenuItemIfAbsent(menu, MENU_STREAM,
                        R.string.audio_context_menu_stream);
            }

            // Add the Pause item only if the player is playing media
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, MENU_PAUSE,
                        R.string.audio_context_menu_pause);
            }

            // Add the Stop item only if the player is playing or paused
            if ((isPlayingCurrentTrack() && (audioService.isPlaying()
                    || audioService.isPaused()))) {
                addMenuItemIfAbsent(menu, MENU_STOP,
                        R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            // Add the Play item only if the player is not playing
            if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                addMenuItemIfAbsent(menu, MENU_PLAY,
                        R.string.audio_context_menu_play);
            }
        } else {
            // Add the Play item only if the player is not playing
            if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                addMenuItemIfAbsent(menu, MENU_PLAY,
                        R.string.audio_context_menu_play);
            }

            // Add the Pause item only if the player is playing media
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, MENU_PAUSE,
                        R.string.audio_context_menu_pause);
            }

            // Add the Stop item only if the player is playing or paused
            if ((isPlayingCurrentTrack() && (audioService.isPlaying()
                    || audioService.isPaused()))) {
                addMenuItemIfAbsent(menu, MENU_STOP,
                        R.string.audio_context_menu_stop);
            }
        }

        // Offer rewinding only if playback has progressed
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, MENU_REWIND,
                    R.string.audio_context_menu_rewind);
        }

        // Delete is offered for any downloaded file, including the local and downloaded branches
        // above.
        if (audioCacheService.isDownloaded(getCurrentFileUri())) {
            addMenuItemIfAbsent(menu, MENU_DELETE,
                    R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inflates the options menu and keeps references to the items that other methods show or hide
     * later. Share is pinned to the toolbar with its icon or removed, and the superclass finishes
     * with the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Determine if the Share item(s) should be shown
        if (shareEnabled) {
            // Make it appear in the toolbar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // The blinker is stopped so its runnable no longer toggles views after the activity is
        // gone.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Reuses this activity for a new request. setIntent lets later onStart calls read the same
     * extras. The manager's current playlist replaces the field only when it exists, and the
     * display moves only when a track index is given.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            final Playlist currentPlaylist = Podcast38387_PlaylistManager.getCurrentPlaylist();
            // Use the manager's current playlist, if there is one
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            final int trackToSelect =
                    intent.getIntExtra("TRACK_INDEX", -1);

            if (trackToSelect != -1) {
                // Update the episode display to the track number requested by the Intent
                showTrack(trackToSelect);
            }
        }
    }

    /**
     * Handles the options menu. Handled items return true, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                // As in the context menu, Stop is sent only while the service plays this playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    // The playlist's current index is the track the service is on; -1 means none,
                    // which is reported with a toast.
                    int playlistTrack = playlist.getCurrentIndex();

                    // Update the podcast display to the current absolute track number
                    if (playlistTrack != -1) {
                        showTrack(playlistTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.download: {
                // Same download path as the context menu's Download: no autoplay, and an intent
                // when the cache service is not bound.
                if (audioCacheService != null) {
                    // Download but do not play
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    // If the audio cache service is not loaded, start it in any case,
                    // then have it perform the download via its intent handling
                    Intent audioCacheServiceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    audioCacheServiceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    audioCacheServiceIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(audioCacheServiceIntent);
                }
                break;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFileUri());
                } else {
                    // If the audio cache service is not loaded, start it in any case,
                    // then have it perform the deletion via its intent handling
                    Intent audioCacheServiceIntent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    audioCacheServiceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    startService(audioCacheServiceIntent);
                }
                break;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    // Same rewind as the context menu: isPlaylistActive guarantees a bound
                    // service, and the seek bar is reset only when the service is on the shown
                    // track.
                    audioService.seekTo(0);

                    // Update the cached position
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }
            case R.id.share: {
                // The shared text is the episode title, then an optional parenthesis of artist,
                // album and formatted date, then the uri. For example, title "Intro" with artist
                // "Host" and album "Season 1" but no date gives "Intro (Host, Season 1) " followed
                // by the uri. An unparsable date is left out, although the parenthesis still
                // opens.
                String shareText = "";

                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        String episodeTitle = episode.title;
                        String author = episode.artist;
                        boolean hasAuthor = author != null && author.length() > 0;
                        String subtitle = episode.album;
                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        String pubDate = episode.date;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        if (hasAuthor || hasSubtitle || hasPubDate) {
                            episodeTitle += " (";
                            if (hasAuthor) {
                                episodeTitle += author;
                                if (hasSubtitle) {
                                    episodeTitle += ", " + subtitle;
                                }
                                if (hasPubDate) {
                                    final Date pubDateParsed = DateParser.parse(pubDate);
                                    if (pubDateParsed != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this,
                                                pubDateParsed.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                        );
                                    }
                                }
                            } else if (hasSubtitle) {
                                episodeTitle += subtitle;
                                if (hasPubDate) {
                                    final Date pubDateParsed = DateParser.parse(pubDate);
                                    if (pubDateParsed != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this,
                                                pubDateParsed.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                        );
                                    }
                                }
                            } else if (hasPubDate) {
                                final Date pubDateParsed = DateParser.parse(pubDate);
                                if (pubDateParsed != null) {
                                    episodeTitle += DateUtils.formatDateTime(this,
                                            pubDateParsed.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                    );
                                }
                            }
                            episodeTitle += ")";
                        }
                        shareText = episodeTitle + " " + episode.uri;
                    }
                    // With a playlist, the title becomes shareText even when no episode is found,
                    // which leaves it empty. Without a playlist, the activity title is shared.
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Enable the Goto Current Track menu item only if the current playlist
        // represents a different episode and has a valid current track.
        if (gotoCurrentTrackItem != null) {
            // Goto-current-track appears only when the service holds this playlist and its current
            // index is valid and differs from the shown track.
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist &&
                        currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Enable download / cancel items only if not already downloaded
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            final String fileUri = getCurrentFileUri();
            final AudioItem track = playlist.getItem(trackIndex);
            final boolean canDownload = track != null && track.isRemote()
                    && !audioCacheService.isDownloaded(fileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(track != null && track.isRemote() && audioCacheService.isDownloaded(fileUri));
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
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under "Track" for onCreate to read back; -1 is saved when no track is shown.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Sets up everything that onStop undoes. It loads the playlist and shows the restored or
     * requested track, then reads the play mode. It binds both services, registers the three
     * receivers, and finally refreshes the seek bar from any service already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read the current content from the manager
        if (playlist == null) {
            playlist = Podcast38387_PlaylistManager.getCurrentPlaylist();
        }

        // Update the episode display
        if (playlist != null) {
            int trackToSelect = -1;
            // A restored trackIndex takes priority over the intent's TRACK_INDEX, so returning to
            // the screen keeps the episode that was last shown.
            if (trackIndex != -1) {
                // Update the podcast display to the current absolute track number
                trackToSelect = trackIndex;
                showTrack(trackToSelect);
            } else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    // Get the requested track index from the extra intent parameter
                    trackToSelect =
                            intent.getIntExtra("TRACK_INDEX", -1);

                    // Select the requested episode
                    if (trackToSelect != -1) {
                        showTrack(trackToSelect);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the audio service
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            int playerType = 2;
            // The audio service is only bound here, not started; startAndBindAudio starts it when
            // playback begins.
            Intent audioServiceIntent = new Intent("com.callara.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", playerType);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheServiceIntent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound so it keeps running between bindings.
            // BIND_IMPORTANT raises its priority while this activity is bound.
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent,
                    cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
            );
        } else if (cacheServiceBound && audioCacheService != null) {
            // When the cache service stayed bound, its cache files are selected again, since
            // cacheConnection runs only on a new connection.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38387_cache.dat"); // preload a custom file
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            // The filters include CATEGORY_DEFAULT, so the broadcasts they match must carry no
            // other category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.callara.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Update current state of audio service
        updateSeekBar();
    }

    /**
     * Tears down in a fixed order. The cache is saved while the cache service reference is still
     * set, then both services are unbound and the receivers are unregistered. Clearing statusText
     * and seekBar also ends progressUpdater, which returns when seekBar is null.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.saveCache(this, audioCacheService);

        // The audio binding is undone even if it never connected, and both of its flags are
        // cleared so the next onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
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

        statusText = null;
        seekBar = null;
    }

    /**
     * A swatch of -1 leaves the backgrounds unchanged. The text color is passed on either way, and
     * applyThemeColor treats -1 as "use the toolbar theme's text color".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // Update the controls layout background
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Update controls image and text to harmonize with the color
        applyThemeColor(swatchTextColor);
    }

}
