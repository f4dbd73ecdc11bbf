/*
 * Drives one podcast episode screen: it shows one item of a Playlist, lets the user play, pause,
 * stream, download or delete it, and keeps its controls in step with AudioService for playback and
 * AudioCacheService for file status and saved positions. onStart fetches the playlist, binds both
 * services and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters, so the service fields may be null. The shown index currentTrack is the shared key:
 * getCurrentFile maps it to the item's uri, and the receivers drop broadcasts about other files,
 * playlists or tracks.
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

import com.callara.CacheItem.CacheState;

import java.util.Date;

/**
 * Activity for one episode. Its state lives in fields shared by the lifecycle methods, the three
 * receivers and the two ServiceConnection callbacks, which all run on the main thread.
 */
public class Podcast_1586779681_ab4d3232dc_Episode extends AndromoActivity {
    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Ids 11 to 19 identify the context-menu entries added in onCreateContextMenu and matched in
     * onContextItemSelected; the options menu uses resource ids instead, so the two sets are
     * handled in separate switches.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_FILE = 19;

    // Id of this activity
    int resourceId = -1;

    // The current track to play
    private int currentTrack = -1;

    /**
     * When true, onCreateOptionsMenu forces the share action onto the toolbar; when false it
     * removes the share item from the menu.
     */
    private boolean showShareAction = true;

    // Default player type
    private PlayerType playerType = PlayerType.STREAM;

    // The playlist of tracks to play
    private Playlist playlist;

    /**
     * The Connected flags are set in the ServiceConnection callbacks and the Pending flags when
     * bindService is called. onStart checks both so a second bind is not requested while one is in
     * flight, and onStop clears them after unbinding.
     */
    private boolean serviceConnected;
    private boolean cacheConnected;
    private boolean audioBindPending;
    private boolean cacheBindPending;

    // Audio service to actually play media
    private AudioService audioService;

    // Audio cache service to download, delete and store cached info
    private AudioCacheService cacheService;

    // Handler for delayed status updates
    private final Handler handler = new Handler();

    // Seek bar display
    private SeekBar seekBar;
    /**
     * The text and progress views are looked up lazily by the show methods and cached here; onStop
     * nulls statusText and seekBar so the next lookup finds them again.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * Play and pause are never both visible: setPlaying shows exactly one of them and points
     * buttonsView's click at the matching listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // Menu items
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Blinks the current time display while paused
    private boolean blinkOn;
    /**
     * Each tick toggles the current-time text between visible and invisible, giving a blink while
     * paused; startBlinking and stopBlinking drive the timer, and stopBlinking leaves the text
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Before the time view has been looked up the tick does nothing, and blinkOn keeps its
            // value.
            if (timeCurrent != null) {
                if (blinkOn)
                    timeCurrent.setVisibility(View.VISIBLE);
                else
                    timeCurrent.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Runs on the seek bar's message queue. Each run refreshes the bar once and reposts itself
        // a second later only while the service is still playing, so a pause or stop ends the
        // chain after one last update.
        @Override
        public void run() {
            // Nothing is drawn unless the service has a track loaded in the playing or paused
            // state.
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // The position is applied only when the service holds this playlist and its track
                // index is the shown track, so playback of another episode never moves this bar.
                boolean audioTrackLoaded = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == currentTrack;

                if (audioTrackLoaded) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of 0 or less resets the bar and shows 0:00 instead of being
                    // formatted.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        showCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Local broadcast manager and receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Receivers for the three broadcast groups. onStart creates and registers each one only when
     * its field is null, and onStop unregisters and nulls them, so each is registered at most once
     * per start.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Click listeners for play and pause buttons
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // To apply theming to custom controls
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * toolbarTint colours the play and pause icons and the time, status, track and date texts in
     * applyToolbarColor; toolbarColor holds the last vibrant swatch, used as the background of the
     * controls and the header.
     */
    private int toolbarColor;

    // Navigation helper
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Gates the download entries: onCreateContextMenu adds the download items, and
     * onPrepareOptionsMenu shows the download, cancel and delete items, only while this is true.
     */
    private static boolean downloadsEnabled;

    /**
     * SeekBar helper
     *
     * @return SeekBar
     */
    private SeekBar getSeekBar() {
        // Finds the bar on first use. Returns null when the layout has no seek bar, so callers
        // check the result before touching seekBar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A BroadcastReceiver specifically for receiving broadcast messages from
     * the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Routes AudioService broadcasts by action. Each branch first checks that the broadcast
         * concerns this screen's playlist, track or file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

                // The state is acted on only when the sender's player type is 2, the value this
                // activity writes into playerType and the PLAYER_TYPE extra, the playlist's
                // current index is the shown track, and the reported item matches the playlist's
                // current item. Any other state change resets this screen to the idle look.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == currentTrack && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The state extra is assumed to hold an AudioService.PlaybackState name. valueOf
                    // throws on a null or unknown name, so the sender must always include it.
                    boolean playing = AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing;
                    setPlaying(playing);

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateSeekBar();

                        stopBlinking();

                        // While playing, the file's cached status is shown if it has one, such as
                        // DOWNLOADED; otherwise PLAYING is shown.
                        CacheState status = getStatusOrDefault(getCurrentFile(), CacheState.PLAYING);
                        showStatus(status);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        // Paused blinks the time and shows PAUSED without touching the bar, so the
                        // paused position stays visible.
                        startBlinking();

                        showStatus(CacheState.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        // Stopped resets the bar to 0:00 and shows the cached status. When the
                        // status is NONE the default STOPPED is used, which showStatus draws as an
                        // empty line.
                        resetProgress();

                        stopBlinking();
                        CacheState status = getStatusOrDefault(getCurrentFile(), CacheState.STOPPED);
                        showStatus(status);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        // Preparing shows the buffering text only for a remote item that isn't
                        // downloaded; local and downloaded files keep whatever status is already
                        // on screen.
                        stopBlinking();

                        // Show buffering if we're not playing a downloaded file
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrack);
                            if (item != null && item.isRemote()) {
                                boolean downloaded = cacheService != null && cacheService.isDownloaded(item.uri);
                                if (!downloaded) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Refresh the "go to current track" item when playing
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Not mine, reset state
                    resetProgress();
                    // Another playlist or track is active, so this screen falls back to the play
                    // button with a zeroed, non-blinking time.
                    setPlaying(false);
                    stopBlinking();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by file uri rather than by track index. The new
                // position moves the bar and is saved with setLevel, so it is restored when the
                // episode is shown again.
                String file = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        showCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    // Remember for later
                    if (cacheService != null) {
                        cacheService.setLevel(file, seekPosition);
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing for now
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);

                // A track change in the service moves this screen to the new track only while this
                // playlist is the one loaded in the service, and only when it differs from the
                // shown track.
                if (trackIndex != currentTrack && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // The ERROR branch reads no extras, so the error label is shown whichever track
                // failed, as long as the audio service is bound.
                if (audioService != null) {
                    showStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * A BroadcastReceiver specifically for receiving broadcast messages from
     * the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Routes AudioCacheService broadcasts. Every action except LOADED carries a file uri in an
         * extra and is ignored unless that uri equals getCurrentFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (fileName != null) {
                    // Only loads of the shared cache file or this podcast's cache file affect the
                    // menu; these are the two names passed to setCurrentFile and preloadFile.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast_1586779681_ab4d3232dc_cache.dat")) {
                        refreshMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                // getCurrentFile returns an empty string when no track is shown. The length check
                // keeps an empty uri from matching it.
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        refreshMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE both leave the file stored, so they share one
                // handler.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Once the file is stored, the progress bar is hidden, the menu drops
                        // download and gains delete, and DOWNLOADED is shown.
                        hideDownloadProgress();

                        refreshMenuItems();
                        showStatus(CacheState.DOWNLOADED);

                        // Preserve seek position
                        if (cacheService != null && playlist != null) {
                            // If the service is playing or paused on this track, its live position
                            // is stored together with the new status, so a later restore resumes
                            // there; otherwise only the status changes and the saved position is
                            // kept. isPlayingCurrentTrack also guarantees that audioService is
                            // non-null for the calls that follow.
                            int currentPosition = isPlayingCurrentTrack()
                                    && (audioService.isPlaying() || audioService.isPaused())
                                    ? audioService.getCurrentPosition() : -1;

                            if (currentPosition != -1) {
                                cacheService.setLevelWithStatus(fromUri, currentPosition, CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                // Update menu as soon as possible
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The deleted message is shown at once. After 4500 ms it is replaced by
                        // the real state: PLAYING or PAUSED from the service if it is active,
                        // otherwise the cache status of whatever track is shown by then.
                        showStatusText(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            showStatus(cacheService.getStatus(getCurrentFile()));
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            showStatus(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }

                                    refreshMenuItems();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast_1586779681_ab4d3232dc_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showStatus(CacheState.CANCELLED);

                        refreshMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

                        // A non-empty error message from the cache is shown through the
                        // error_message format; otherwise the generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showStatus(CacheState.ERROR);
                        }

                        refreshMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.callara.extra.FILE");

                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.callara.extra.STATUS");
                        if (status != null) {
                            // The extra must be the name of a CacheState constant; valueOf throws
                            // IllegalArgumentException for any other string.
                            CacheState newStatus = CacheState.valueOf(status);
                            showStatus(newStatus);

                            refreshMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns whether a file can be downloaded
     *
     * @param file A filename or URL
     * @return true or false
     */
    private boolean canDownload(String file) {
        // Without a bound cache service nothing is downloadable. Otherwise any status except
        // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, so NONE, CANCELLED, ERROR,
        // STREAMING and PAUSED all do.
        if (cacheService == null)
            return false;

        CacheState status = cacheService.getStatus(file);

        return (status != CacheState.QUEUED
                && status != CacheState.DOWNLOADING
                && status != CacheState.DOWNLOADED
                && status != CacheState.PLAYING);
    }

    /**
     * Returns whether a file is currently downloading
     *
     * @param file A filename or URL
     * @return true or false
     */
    private boolean isDownloading(String file) {
        // An unbound cache counts as NONE, which gives false. Queued files also give false here,
        // unlike in isQueuedOrDownloading.
        CacheState status = cacheService != null ? cacheService.getStatus(file) : CacheState.NONE;

        return (status == CacheState.DOWNLOADING);
    }

    /**
     * Returns whether the currently-playing track is the same
     * track as the one display on-screen right now.
     *
     * @return true or false
     */
    private boolean isCurrentTrack() {
        // Compares the playlist's own current index with the shown track. Once onServiceConnected
        // adopts the service's Playlist instance, that index follows the service's playback.
        return playlist == null ? false : playlist.getCurrentIndex() == currentTrack;
    }

    /**
     * Returns whether the currently-loaded playlist is the same
     * playlist currently shown in this Activity.
     *
     * @return true or false
     */
    private boolean isPlaylistActive() {
        // True only when both the service and a playlist exist and the service holds this same
        // playlist, whatever track it is on.
        return (audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Returns whether a file is queued for download or downloading
     *
     * @param file A filename or URL
     * @return true or false
     */
    private boolean isQueuedOrDownloading(String file) {
        // Used where a cancel is offered, so a queued download can be cancelled as well as a
        // running one.
        CacheState status = cacheService != null ? cacheService.getStatus(file) : CacheState.NONE;

        return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
    }

    /**
     * Returns whether the AudioService is currently playing the
     * current playlist and track.
     *
     * @return true or false
     */
    private boolean isPlayingCurrentTrack() {
        // Stricter than isCurrentTrack: it reads the service's own currentTrackIndex and also
        // requires the service to hold this playlist. A true result implies audioService is
        // non-null, which callers rely on before calling into the service.
        if (audioService != null && playlist != null) {
            return (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == currentTrack) ?
                    true : false;
        } else {
            return false;
        }
    }

    /**
     * Returns whether a file is the current track
     *
     * @param file The file to test
     * @return true or false
     */
    private boolean isCurrentFile(String file) {
        // Null and empty names never match, so broadcasts that lack a file are ignored.
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }

    /**
     * Returns the current file
     *
     * @return A filename or URL
     */
    private String getCurrentFile() {
        // Returns the empty string when there is no playlist or getItem finds no item for
        // currentTrack.
        String file = "";

        AudioItem item;

        if (playlist != null) {
            item = playlist.getItem(currentTrack);
            if (item != null) {
                file = item.uri;
            }
        }

        return file;
    }

    /**
     * A BroadcastReceiver specifically for receiving broadcast messages related
     * to downloading files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles download progress, cancel and error broadcasts for the shown file. Each branch
         * ends with refreshMenuItems so the download and cancel entries follow the new state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // With a known total, the text shows formatted progress of the total and
                        // the bar is filled. A total of 0, from a missing extra or an unknown
                        // size, shows only the bytes received and leaves the bar as it was.
                        long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
                        if (totalSize > 0) {
                            showStatusText(TimeFormatter.formatProgress(context, progress, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                            showDownloadProgress(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(totalSize));
                        } else {
                            showStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        refreshMenuItems();
                    }
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancel shows CANCELLED, hides the bar and lets download be offered again.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showStatus(CacheState.CANCELLED);

                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showStatus(CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            }
        }
    }


    /**
     * Connection to the audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when bindService completes. It reconciles this screen's playlist with the one the
        // service already holds before drawing anything that depends on it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference. If get() returns null,
            // serviceConnected stays false and nothing else happens.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            serviceConnected = true;

            updateSeekBar();

            // An empty service takes this playlist. A matching playlist replaces this screen's
            // instance, so both share the same object. A different list is replaced only when it
            // is not preparing, playing or paused, so opening an episode never interrupts playback
            // from another playlist.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                } else if ((serviceList.playbackState != AudioService.PlaybackState.Preparing &&
                        serviceList.playbackState != AudioService.PlaybackState.Playing &&
                        serviceList.playbackState != AudioService.PlaybackState.Paused)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to-current and download items depend on the service's playlist, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // If the service is paused on the item shown here, blinking resumes; onStop
                    // stopped it when the screen left the foreground.
                    if (playlist.getCurrentIndex() == currentTrack) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            AudioItem loadedItem = playlist.getCurrentItem();

                            if (loadedItem != null && loadedItem.isSameAs(currentItem)) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else {
                // Playlist is null
                // Get audio playlist from the service
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // With no playlist of its own yet, the screen adopts the service's playlist when
                // the service's player type is 2 and that playlist records this activity class,
                // matched by full name or by containing the stored name fragment. It then shows
                // the track the service is on.
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
                    // Peek at audio service run mode
                    int playMode = audioService.getPlayerType();
                    if (playMode == 2) {
                        // Check that it's us. If so, make it ours.
                        String ourActivityName = Podcast_1586779681_ab4d3232dc_Episode.this.getClass().getName();
                        String activityName = audioServicePlaylist.activityClassName;
                        String activityFragment = audioServicePlaylist.classNameFragment;
                        if (ourActivityName.equals(activityName) || ourActivityName.contains(activityFragment)) {
                            playlist = audioServicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the connection flag and reference are cleared; the receivers stay registered
            // until onStop.
            serviceConnected = false;

            audioService = null;
        }
    };

    /**
     * Connection to AudioCacheService, which holds the status and saved position of each file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheConnected = true;

            if (cacheService != null) {
                // Points the cache at the shared data file and preloads this podcast's file; a
                // LOADED broadcast for either name refreshes the menu.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1586779681_ab4d3232dc_cache.dat");

                if (playlist != null) {
                    // Look up cached status for this item
                    AudioItem item = playlist.getItem(currentTrack);

                    if (item != null) {
                        updateStatus(item.uri);

                        // A saved position is restored only when the service is not on this track,
                        // so an older stored value does not overwrite the live position drawn by
                        // updateSeekBar.
                        boolean isSameTrack = (audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == currentTrack);

                        if (!isSameTrack)
                            restoreProgress(item.uri);
                    }

                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;

            cacheService = null;
        }
    };

    /**
     * Initialize UI elements. Called once when loading the view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Show title
        setToolbarTitle(R.string.Podcast_1586779681_ab4d3232dc_activity_title);

        // The controls layout is inflated into the music_controls stub. setInflatedId(NO_ID) lets
        // the inflated root keep the id from its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            // Registering the buttons for a context menu makes a long press open
            // onCreateContextMenu.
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

        // resourceId is looked up once by name and read later in showTrack.
        if (resourceId == -1) {
            resourceId = ResourceLookup.getId(this, "com.callara.Podcast_1586779681_ab4d3232dc");
        }

        // Restore our state, if any
        if (savedInstanceState != null) {
            // currentTrack is restored from the bundle written in onSaveInstanceState. If no
            // playlist is set yet, onStart shows the track once it has fetched one.
            currentTrack = savedInstanceState.getInt("Track");

            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }

        // Use explicit track index if we receive one
        if (playlist != null && currentTrack == -1) {
            // The TRACK_INDEX extra picks the track only when none was restored, and the playlist
            // is refreshed from the manager first.
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1586779681_ab4d3232dc_PlaylistManager.getCurrentPlaylist();

                showTrack(track);
            }
        }

        // Look for content ad frame
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Enable volume control when audio playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyToolbarColor take the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Ads that load late are placed into the same content ad frame that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Show current track in playlist.
     *
     * @param trackIndex Track number to display
     */
    private void showTrack(int trackIndex) {
        // Draws every field of the item at trackIndex and makes it the current track. An index
        // with no item leaves currentTrack and the screen unchanged.
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Remember for later
        currentTrack = trackIndex;

        String title = item.title;
        String description = item.description;
        String date = "";

        // A parseable date is shown relative to now at minute resolution with abbreviated units
        // and month; an unparseable date is shown as the raw string.
        if (item.date != null && item.date.length() > 0) {
            Date parsedDate = DateParser.parse(item.date);
            Date now = new Date();
            if (parsedDate != null) {
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(
                ), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        // Set item title
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        // Track current/last track
        TextView trackView = (TextView) findViewById(R.id.track_text);
        // The counter is one-based: index 0 of a 10-item playlist formats x_of_y with 1 and 10.
        if (currentTrack != -1 && playlist != null) {
            String trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }

        // Publication date
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }

        // Description, with "no description" support
        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            descriptionView.setText((description == null) ? getString(R.string.no_description) : description);
        }

        // Artist info
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        // artistInformation is an empty string here, so the else branch runs and the artist
        // heading, line and text are hidden.
        String artistInformation = "";
        if (artistInformation.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);

            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);

            if (artistText != null) {
                artistText.setText(artistInformation);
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

        // Look up cached status for this item
        updateStatus(item.uri);

        // But hide progress if it's not downloading
        boolean isDownloading = getCacheStatus(item.uri) == CacheState.DOWNLOADING;

        // The download bar stays only while the cache reports DOWNLOADING; progress broadcasts
        // redraw it.
        if (!isDownloading)
            hideDownloadProgress();

        // Look up duration for this item
        if (item.duration > 0) {
            // item.duration is in seconds and the bar counts milliseconds: a 90 second item gives
            // a maximum of 90000.
            showTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Restore any saved progress for this track
        restoreProgress(item.uri);

        // These run after restoreProgress, so if the service is playing this track, updateSeekBar
        // inside refreshPlaybackState replaces the saved position with the live one. Menu state
        // and the play and pause controls also depend on the new track.
        updateGotoItem();
        refreshMenuItems();

        // Make sure pause button is visible if we're playing
        refreshPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceLookup.getName(this, resourceId)).append(")");
    }

    /**
     * Shows go-to-current only when the service is bound, a track is shown, this playlist is
     * loaded in the service, and the playlist's current index differs from the shown track. The
     * menu is invalidated only when visibility changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean visible;
            boolean oldVisible = gotoCurrentItem.isVisible();

            boolean isActive = audioService != null && currentTrack != -1;

            visible = isActive &&
                    isPlaylistActive() && !isCurrentTrack();

            if (oldVisible != visible) {
                gotoCurrentItem.setVisible(visible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows or hides the download, cancel and delete menu items
     * to match the cache state of the current file.
     */
    private void refreshMenuItems() {
        // Keeps the download, cancel and delete items in line with the cache. changed records
        // whether any visibility flipped, so supportInvalidateOptionsMenu runs at most once per
        // call.
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrack);
            // An item counts as downloadable only while it isn't stored yet; the delete item needs
            // a remote item that is stored.
            boolean downloadable = (item != null && item.isRemote())
                    && !cacheService.isDownloaded(currentFile);

            if (downloadItem != null) {
                // Cancel is offered here only while the status is DOWNLOADING, whereas
                // onPrepareOptionsMenu also offers it for QUEUED.
                boolean visible = downloadable && canDownload(currentFile);
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = downloadable && isDownloading(currentFile);
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        } else {
            // Without a cache service or a playlist all three items are hidden.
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
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates the controls to match the state of the AudioService.
     */
    private void refreshPlaybackState() {
        // Handles state the same way as the STATE_CHANGED receiver, but reads it directly from the
        // service. showTrack calls it so the screen catches up with state that changed while no
        // receiver was listening.
        if (isPlayingCurrentTrack()) {
            setPlaying(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheState status;
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();

                stopBlinking();
                status = getStatusOrDefault(getCurrentFile(), CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                status = CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped also restores the file's saved position after resetting the bar to 0:00.
                resetProgress();
                restoreProgress(getCurrentFile());
                stopBlinking();
                status = getStatusOrDefault(getCurrentFile(), CacheState.STOPPED);
            } else {
                if (state == AudioService.PlaybackState.Preparing) {
                    stopBlinking();

                    if (playlist != null) {
                        // Look up cached status for this item
                        AudioItem item = playlist.getItem(currentTrack);
                        if (item != null) {
                            if (item.isRemote()) {
                                boolean downloaded = (cacheService != null && cacheService.isDownloaded(item.uri));
                                if (!downloaded) {
                                    String buffering = getString(R.string.buffering);
                                    showStatusText(buffering);
                                }
                            }
                        }
                    }
                }
                // Preparing and any other state return without calling showStatus, so the
                // buffering text or the previous status stays.
                return;
            }

            showStatus(status);
        } else {
            // When the service is not on this track, the screen shows the play button with a
            // steady time.
            setPlaying(false);
            stopBlinking();
        }
    }

    /**
     * Helper method to return the cached status, if known,
     * or a default CacheState if not.
     *
     * @param file    A file name or URL.
     * @param default_ Default CacheState.
     * @return CacheState
     */
    private CacheState getStatusOrDefault(String file, CacheState default_) {
        // Example: a DOWNLOADED file returns DOWNLOADED; a file whose status is NONE, or any file
        // while the cache is unbound, returns default_.
        CacheState status = cacheService != null ? cacheService.getStatus(file) : CacheState.NONE;
        if (status != CacheState.NONE)
            return status;

        return default_;
    }

    /**
     * Same lookup as getStatusOrDefault, with NONE as the result when nothing is known.
     */
    private CacheState getCacheStatus(String file) {
        CacheState status = cacheService != null ? cacheService.getStatus(file) : CacheState.NONE;

        return status;
    }

    /**
     * Start streaming or demand play for current track.
     *
     * @param playerType Whether to stream or download before playing
     */
    private void startPlayback(PlayerType playerType) {
        // Sanity checks
        if (playlist == null)
            return;

        // A currentTrack that the playlist rejects returns without sending anything.
        if (!playlist.isValidIndex(currentTrack))
            return;

        // The service receives this playlist and is marked active before the item type is checked,
        // so this happens even on paths where no play intent follows.
        if (audioService != null) {
            // Playlist is requested before checks to ensure there's at least something to play
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            audioService.setActive(true);
        }

        // Indicate we're playing
        AudioItem item = playlist.getItem(currentTrack);
        if (item != null) {
            // If it's a local file, we play it demand
            if (item.isLocalFile() || item.isLiveStream()) {
                // Local files and live streams play straight away. The bar's position goes into
                // SEEK_TO and is also saved with setLevel.
                Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();
                intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                if (cacheService != null) {
                    cacheService.setLevel(item.uri, seekPosition);
                }

                showStatus(CacheState.PLAYING);

                startAndBind(intent);
            } else {
                // We play it demand if it's a non-downloadable object or already cached
                if (!item.isLocalFile() && item.isRemote()) {
                    // Remote items need the cache. A stored copy plays from the cache, the stream
                    // mode plays over the network, and otherwise the file is downloaded first with
                    // autoplay, if canDownload allows it and external storage is present.
                    if (cacheService != null) {
                        boolean downloaded = cacheService.isDownloaded(item.uri);

                        if (downloaded) {
                            Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                            cacheService.setLevel(item.uri, seekPosition);

                            // The label is STREAMING only if the service is already on this file
                            // and streaming it; otherwise it is PLAYING.
                            boolean isStreaming = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming());

                            showStatus(isStreaming ? CacheState.STREAMING : CacheState.PLAYING);

                            startAndBind(intent);
                        } else if (playerType == PlayerType.STREAM) {
                            // Stream if requested
                            Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                            cacheService.setLevel(item.uri, seekPosition);

                            // The reverse of the case above: PLAYING only if the service is
                            // already on this file and playing it from the cache, otherwise
                            // STREAMING.
                            boolean isCached = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingCachedFile());
                            showStatus(isCached ? CacheState.PLAYING : CacheState.STREAMING);

                            startAndBind(intent);
                        } else {
                            // Or see if it's downloadable
                            if (canDownload(item.uri)) {
                                String localFilename = item.uri;
                                if (localFilename != null && localFilename.length() > 0) {
                                    // Downloads need external storage
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // Download, then play automatically
                                        cacheService.setLevel(item.uri, getSeekPosition());

                                        // A false result from download shows the unable-to-start
                                        // toast and changes nothing else.
                                        boolean started = cacheService.download(localFilename, true);
                                        if (!started) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // No SD card, show error
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // A remote item can't be played, streamed or downloaded from here until
                        // the cache is bound; the toast reports that.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Helper routine to start audio service in the right player
     * type.
     */
    private void startAndBind(Intent intent) {
        // Start service so it doesn't die
        this.startService(intent);

        // If not already connected, attempt to do so
        if (!serviceConnected) {
            // The same play intent is used for binding, so the bind reaches the service that
            // startService just started. audioBindPending lets onStop unbind even if the
            // connection has not arrived yet.
            Intent bindIntent = intent;

            audioBindPending = true;
            this.bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Service already there
            updateSeekBar();
        }
    }

    /**
     * Show status display and in what style
     *
     * @param status Current CacheState
     */
    private void showStatus(CacheState status) {
        // STOPPED and READY clear the text; any other state shows its label from
        // CacheState.getLabel.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheState.STOPPED &&
                    status != CacheState.READY) {
                String statusTextString = status.getLabel(this);
                statusText.setText(statusTextString);
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Show text for playback status
     *
     * @param statusTextString Text to display in status display
     */
    private void showStatusText(String statusTextString) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusTextString);
        }
    }

    /**
     * Shows the cached status of a file
     *
     * @param file A filename or URL
     */
    private void updateStatus(String file) {
        // Nothing is shown while the cache is unbound; the cacheConnection callback calls this
        // again once it connects.
        if (cacheService != null) {
            showStatus(cacheService.getStatus(file));
        }
    }

    /**
     * Helper to restore saved progress from setting
     * back to position in cache.
     *
     * @param file Absolute path of file to restore.
     */
    private void restoreProgress(String file) {
        // The saved position is in milliseconds, the unit the seek bar uses, so it is applied
        // directly. A positive value with no seek bar on screen changes nothing.
        if (cacheService != null) {
            // Restore position
            int seekPosition = cacheService.getPosition(file);
            // Only positive saved positions are applied; 0 resets the bar.
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                showCurrentTime(TimeFormatter.formatTime(seekPosition));
            } else if (seekPosition <= 0) {
                resetProgress();
            }
        }
    }

    /**
     * Resets the progress UI
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        showCurrentTime("0:00");
    }

    /**
     * Returns the bar's progress in milliseconds, or 0 when there is no seek bar; startPlayback
     * sends it as the SEEK_TO start point.
     */
    private int getSeekPosition() {
        int seekPosition = 0;

        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }

        return seekPosition;
    }

    /**
     * Show total time display
     *
     * @param time Total time string.
     */
    private void showTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * Show current displayed time
     *
     * @param time Current time string to display
     */
    private void showCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Starts blinking the current time display
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking and leaves the current time display visible
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update seekbar track position
     */
    private void updateSeekBar() {
        // Always looks the bar up again instead of trusting the cached field, then draws either
        // the service's live position or the saved one. Without a bound service nothing beyond the
        // lookup happens.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                // playlistTracks is 1 when the service holds this playlist and 0 otherwise;
                // audioTrackLoaded adds the check that the service is on the shown track.
                int playlistTracks = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) ? 1 : 0;
                boolean audioTrackLoaded = (playlistTracks == 1 && audioService.currentTrackIndex == currentTrack);

                // Live values are read only once the service has prepared this track; before that,
                // the saved position is drawn instead.
                if (audioService.isPrepared() && audioTrackLoaded) {
                    // Max is in milliseconds
                    seekBar.setMax(audioService.getDuration());

                    int currentPosition = audioService.getCurrentPosition();
                    String currentPositionText;
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        currentPositionText = TimeFormatter.formatTime(currentPosition);
                        showCurrentTime(currentPositionText);
                    } else {
                        seekBar.setProgress(0);
                        currentPositionText = "0:00";
                        showCurrentTime(currentPositionText);
                    }

                    // Here the total time comes from the service and replaces the value drawn from
                    // the item's declared duration; a duration of 0 or less shows 0:00.
                    int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration > 0) {
                        durationText = TimeFormatter.formatTime(duration);
                    }
                    showTotalTime(durationText);

                    // Starts the once-a-second progressUpdater chain while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Otherwise the bar shows the position saved in the cache for the shown item,
                    // or 0 when the cache or the item is missing.
                    AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
                    // Otherwise, get current track from cache, if found
                    if (cacheService != null && item != null) {
                        int seekPosition = cacheService.getPosition(item.uri);
                        String seekPositionText;

                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            seekPositionText = TimeFormatter.formatTime(seekPosition);
                            showCurrentTime(seekPositionText);
                        } else {
                            seekBar.setProgress(0);
                            seekPositionText = "0:00";
                            showCurrentTime(seekPositionText);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // The listener is replaced on each call. Only drags by the user act on it: they
                // seek the service when it is on this track, update the time text, and save the
                // position with setLevel for later restores, all only while the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                int playlistTracks;
                                playlistTracks = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) ? 1 : 0;
                                boolean audioTrackLoaded = (playlistTracks == 1 && audioService.currentTrackIndex == currentTrack);

                                if (audioTrackLoaded) {
                                    // Seek
                                    audioService.seekTo(progress);
                                }

                                // Update
                                showCurrentTime(TimeFormatter.formatTime(progress));

                                // Remember for later
                                if (cacheService != null) {
                                    cacheService.setLevel(getCurrentFile(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Show pause button only if this track is playing
                boolean playing = true;

                // The pause button appears only if the service is playing and is on this track.
                if (!audioService.isPlaying() || !audioTrackLoaded)
                    playing = false;

                setPlaying(playing);
            }
        }
    }

    /**
     * Click listener for play button.
     *
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Play uses the player type read from preferences in onStart.
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Click listener for pause button.
     *
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Pause is sent only when the service holds this playlist on the shown track. The cache
     * records PAUSED first, so status lookups during the pause already see it.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());

            if (isActive && audioService.currentTrackIndex == currentTrack) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }

                // The PAUSE request goes through startService; the resulting state change comes
                // back as a STATE_CHANGED broadcast that updates the controls.
                Intent intent = new Intent("com.callara.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);

                this.startService(intent);
            }
        }
    }

    /**
     * Looks up any missing control views, then swaps between play and pause. buttonsView's own
     * click does the opposite of the current state: pause while playing, play otherwise.
     */
    private void setPlaying(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Show download progress
     *
     * @param progressKb Downloaded size
     * @param totalKb Total size
     */
    private void showDownloadProgress(int progressKb, int totalKb) {
        // Example: 250 of 1000 shows the bar a quarter full; 1000 of 1000, or any progress at or
        // above the total, hides it.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(totalKb);
            downloadProgress.setProgress(progressKb);
            boolean doneDownloading = progressKb >= totalKb;
            downloadProgress.setVisibility(doneDownloading ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Hide download progress
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * To handle when the activity is restarted from a savedInstanceState
     *
     * @param savedInstanceState Bundle containing parameters saved in onSaveInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The track index is restored in onCreate from the same bundle, so nothing more is done
        // here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * To save current UI state
     *
     * @param outState Bundle passed in to receive the state information.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Remember current track
        outState.putInt("Track", currentTrack);
    }

    /**
     * Each start fetches the playlist, picks the track, re-reads the play mode preference, binds
     * both services and registers the receivers; onStop undoes the bindings and registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            // See if we have a playlist loaded yet
            playlist = Podcast_1586779681_ab4d3232dc_PlaylistManager.getCurrentPlaylist();
        }

        // A fresh screen picks its track from the TRACK_INDEX extra, and a missing extra (-1)
        // shows nothing; a restored or already-shown track is redrawn from currentTrack.
        if (playlist != null && currentTrack == -1) {
            // Otherwise, use extras from start intent
            Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        } else if (playlist != null && currentTrack != -1) {
            showTrack(currentTrack);
        }

        // The preference is re-read on every start, so a change made in PodcastPreferences applies
        // when the screen returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind and startup audio service if not already open or bound
        if (!serviceConnected && !audioBindPending) {
            audioBindPending = true;

            // The audio service is bound with a START action but not started, so only the binding
            // keeps it alive until a play command starts it.
            Intent intent = new Intent("com.callara.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind and load audio cache service
        if (!cacheConnected && !cacheBindPending) {
            cacheBindPending = true;

            Intent intent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            this.startService(intent);   // so not auto-closed by binding finish
            this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
            // When the cache is still bound, only its files are selected and preloaded again.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1586779681_ab4d3232dc_cache.dat");
        }

        // Add listener for audio service events
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Add listener for file download service progress events
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        // Add listener for cache service events
        if (cacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
            }
        }

        // Draws whatever is known right away; the connection callbacks redraw once the services
        // arrive.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The cache is saved first, while cacheService is still set, and then services and receivers
     * are released.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save cache contents
        AudioCacheService.saveCache(this, cacheService);

        // The audio connection is unbound even when the bind is only pending, since bindService
        // was already called for it.
        if (serviceConnected || audioBindPending) {
            unbindService(audioConnection);
            serviceConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        // And from cache service
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindPending = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Blinking starts again when the service reconnects paused on this track
        stopBlinking();

        // Drop cached view references
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adds an item only if its id isn't there yet, so the branches of onCreateContextMenu can
     * request the same item more than once without duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Context menu helper
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from the current state of both services; with no cache
        // service or no playlist, only the header title is set.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null) {
            if (playlist != null) {
                // Enable or disable items based on state
                AudioItem item = playlist.getItem(currentTrack);

                // Downloadable menu items
                if (item != null && item.isRemote()) {
                    // For a remote file not yet stored, the menu offers the download entries when
                    // allowed, cancel while queued or downloading, and stream unless the file is
                    // already streaming, downloading, stored, playing or paused.
                    boolean isDownloaded = cacheService.isDownloaded(getCurrentFile());
                    if (!isDownloaded) {
                        if (downloadsEnabled && canDownload(getCurrentFile())) {
                            addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                        }

                        if (isQueuedOrDownloading(getCurrentFile())) {
                            addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                        }

                        String currentFile = getCurrentFile();

                        CacheState status = cacheService != null ? cacheService.getStatus(currentFile) : CacheState.NONE;
                        boolean streamable = cacheService != null
                                && status != CacheState.STREAMING
                                && status != CacheState.DOWNLOADING
                                && status != CacheState.DOWNLOADED
                                && status != CacheState.PLAYING
                                && status != CacheState.PAUSED;

                        if (streamable) {
                            addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                        }

                        // Pause is offered while this track plays; stop while it plays or is
                        // paused.
                        if (isPlayingCurrentTrack()) {
                            if (audioService.isPlaying()) {
                                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                            }
                        }

                        if (isPlayingCurrentTrack()) {
                            if (audioService.isPlaying() || audioService.isPaused()) {
                                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                            }
                        }
                    } else {
                        // Downloaded, offer to play it
                        if (audioService == null) {
                            // With no service, isPlayingCurrentTrack is false, so the condition
                            // short-circuits and Play is always offered.
                            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                                addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                            }
                        } else {
                            // Stored remote files offer Play unless this track is already playing,
                            // plus Pause and Stop for the active track.
                            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                                addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                            }

                            if (isPlayingCurrentTrack()) {
                                if (audioService.isPlaying()) {
                                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                                }
                            }

                            if (isPlayingCurrentTrack()) {
                                if (audioService.isPlaying() || audioService.isPaused()) {
                                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                                }
                            }
                        }
                    }
                } else {
                    // Local and other non-remote items get the same Play, Pause and Stop choices
                    // as stored files.
                    if (audioService == null) {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                        }

                        if (isPlayingCurrentTrack()) {
                            if (audioService.isPlaying()) {
                                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                            }
                        }

                        if (isPlayingCurrentTrack()) {
                            if (audioService.isPlaying() || audioService.isPaused()) {
                                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                            }
                        }
                    }
                }

                // Rewind is offered only when the bar shows a position above zero.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }

                // Delete is offered for any stored file, checked apart from the remote branch.
                boolean isDownloaded = cacheService.isDownloaded(getCurrentFile());
                if (isDownloaded) {
                    addMenuItem(menu, MENU_DELETE_FILE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Context menu helper
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each handled case returns true; other ids go to the superclass.
        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        // A new request code from IdGenerator gives each autoplay PendingIntent
                        // its own identity, so an earlier PendingIntent is not reused for this
                        // download.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast_1586779681_ab4d3232dc.createPlayPendingIntent(this, playlist, currentTrack,
                                audioItem.title, requestCode);

                        if (cacheService != null) {
                            // With the cache bound, the download starts directly. Otherwise the
                            // same request goes as a DOWNLOAD intent carrying the autoplay flag
                            // and the PendingIntent to run when it finishes.
                            cacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.callara.extra.AUTOPLAY", true);
                            intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);

                            this.startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);

                    this.startService(intent);
                }

                return true;

            case MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }

                return true;

            // Stream forces PlayerType.STREAM whatever the preference; Play uses the preferred
            // type.
            case MENU_STREAM:
                startPlayback(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                return true;

            case MENU_PLAY:
                startPlayback(playerType);

                getActivityTitleForAnalytics();
                return true;

            case MENU_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }

                return true;

            case MENU_STOP: {
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            }

            case MENU_REWIND:
                if (isPlaylistActive()) {
                    // The service rewinds whatever track it is on, and zero is saved for the
                    // playlist's current item; the shown bar is reset only if that item is also
                    // the shown track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem curItem = playlist.getCurrentItem();
                        if (curItem != null)
                            cacheService.setLevel(curItem.uri, 0);
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                }

                return true;

            case MENU_DELETE_FILE:
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());

                    this.startService(intent);
                }

                return true;

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * When we receive a new intent, usually via a notification from the AudioService
     */
    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, such as the one in onStart, read this intent's
        // extras.
        if (intent != null) {
            // if this activity is resumed, intent is set so that passed Bundles are not lost
            setIntent(intent);

            // The manager's playlist replaces the shown one only if it exists, and a TRACK_INDEX
            // of -1 keeps the current track.
            Playlist selectedPlaylist = Podcast_1586779681_ab4d3232dc_PlaylistManager.getCurrentPlaylist();
            if (selectedPlaylist != null) {
                this.playlist = selectedPlaylist;
            }

            // Use explicit track index if we receive one
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Runs again after each supportInvalidateOptionsMenu call, so visibility set here overrides
     * earlier changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show or hide
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                int playlistTracks = playlist.isSamePlaylist(audioService.getPlaylist()) ? 1 : 0;
                int playlistTrackNumber = playlist.getCurrentIndex();
                // Go-to-current appears when the service holds this playlist and the playlist's
                // current index is a real track other than the shown one.
                boolean isPlaying = (playlistTracks == 1 && playlistTrackNumber != -1 && playlistTrackNumber != currentTrack);

                gotoCurrentItem.setVisible(isPlaying);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // The download items follow the rules of refreshMenuItems, except that downloadsEnabled
        // must also be true and cancel is shown for queued files too; otherwise all three are
        // hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrack);
            boolean downloadable = (item != null && item.isRemote())
                    && !cacheService.isDownloaded(currentFile);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile()));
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        final boolean handled = true;

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save for later
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        // The saved items stay null until this runs, which is why every visibility update checks
        // them for null first.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share item
            menu.removeItem(R.id.share);
        }

        // The superclass variant that takes the inflater and the handled flag finishes the menu
        // setup.
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    /**
     * Secondary click handler for action bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            // Jumps to the playlist's current track, or explains by toast why it can't: there is
            // no playlist, or there is no current track (-1).
            case R.id.goto_current_track:
                int currentIndex = -1;
                int message = -1;

                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        message = R.string.no_current_track;
                    }
                } else {
                    message = R.string.error_no_playlist;
                }

                if (currentIndex == -1 && message != -1) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                return true;

            // Shares a line built from the shown item: the title, then optional artist, album and
            // date in parentheses, then the uri, all formatted into listening_to.
            case R.id.share:
                String title = getTitle().toString();

                // Without a playlist the activity title is shared; with a playlist but no item at
                // the shown index, the title is empty.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        boolean useArtist, useAlbum, useDate;

                        title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        // Example: title T, artist A, no album and a parseable date give "T (A,
                        // <short date>) <uri>"; with only an album, "T (Album) <uri>"; with none
                        // of the three, "T <uri>".
                        useArtist = artist != null && artist.length() > 0;
                        useAlbum = album != null && album.length() > 0;
                        useDate = date != null && date.length() > 0;

                        if (useArtist || useAlbum || useDate) {
                            title += " (";

                            if (useArtist) {
                                title += artist;

                                if (useAlbum) {
                                    title += ", " + album;
                                }

                                if (useDate) {
                                    Date publication = DateParser.parse(date);
                                    if (publication != null) {
                                        title += ", " + DateUtils.formatDateTime(this, publication.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (useAlbum) {
                                title += album;

                                if (useDate) {
                                    Date publication = DateParser.parse(date);
                                    if (publication != null) {
                                        title += ", " + DateUtils.formatDateTime(this, publication.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (useDate) {
                                // An unparseable date on its own leaves empty parentheses: "T ()
                                // <uri>".
                                Date pubdate = DateParser.parse(date);
                                if (pubdate != null) {
                                    title += DateUtils.formatDateTime(this, pubdate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        title += " ";
                        title += audioItem.uri;
                    } else {
                        title = "";
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;

            // Same rewind as the context menu: the service seeks to 0, zero is saved for its
            // current item, and the bar resets if the shown track is the one playing.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem curItem = playlist.getCurrentItem();
                        if (curItem != null)
                            cacheService.setLevel(curItem.uri, 0);
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                }

                return true;

            // Stop goes as a STOP intent through startService whenever this playlist is loaded,
            // whatever track is playing.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;

            // Delete, download and cancel use the bound cache when present. Delete and download
            // fall back to intents, so they work before the cache connects; cancel does nothing
            // without it.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());

                    this.startService(intent);
                }

                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);

                    this.startService(intent);
                }

                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }

                return true;

            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Return child activity type as a string. Use this helper
     * to distinguish between the different activity types.
     *
     * @return A string containing the activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics for this screen.
        return "Podcast Episode";
    }

    /**
     * Return child activity title (for analytics)
     *
     * @return Activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Podcast_1586779681_ab4d3232dc_activity_title);
    }

    /**
     * Override this method to indicate that the layout for this
     * child activity has a toolbar.
     *
     * @return boolean
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Override this method to indicate that this is a detail
     * child activity.
     *
     * @return boolean
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * @return The string array resource to use for loading parent classes
     * from the manifest file. Override if the default implementation
     * doesn't work for you.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * If parent is reachable, then we also need to show the menu item
     * to navigate to it.
     *
     * @return true If we can reach the parent activity
     */
    @Override
    protected boolean isParentReachable() {
        // Return true if parent is known to be available
        boolean reachable = navigationHelper.isReachable(this, "material");
        return reachable;
    }

    /**
     * Override if you want to control whether or not we restrict color
     * to white only. This helps with reading custom toolbar backgrounds.
     *
     * @return boolean
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // For this activity, we don't restrict custom window color.
        return false;
    }

    /**
     * Override onBackPressed to finish activity when back
     * button is pressed.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Allows a custom background color on an activity by overriding
     * toolbar colors, AppBar colors and other display elements.
     * <p/>
     * We override this method so we can update the following elements.
     * Play/Pause buttons image filter
     * Track info text colors
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int text) {
        // Update our custom backgrounds
        if (vibrant != -1) {
            // A vibrant value of -1 leaves the backgrounds alone; any other value becomes the
            // background of the controls and the episode header.
            toolbarColor = vibrant;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's text colour tints the controls; -1 makes applyToolbarColor fall back to the
        // theme.
        applyToolbarColor(text);
    }

    /**
     * With -1, the tint is the text colour of the toolbar theme, and if the theme attribute is
     * unset the previous tint is kept; any other value is used as the tint directly. The tint
     * colours the play and pause icons through SRC_IN, which keeps each icon's shape and replaces
     * its colour, and also the time, status, track and date texts.
     */
    private void applyToolbarColor(int color) {
        // Look up theme
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                toolbarTint = foregroundColor;
            }
        } else
            toolbarTint = color;

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTint);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarTint);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarTint);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarTint);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTint);
        }
    }
}
