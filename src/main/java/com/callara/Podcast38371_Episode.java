/*
 * An Android screen for one podcast episode from a playlist: it shows the episode's text, play and
 * pause buttons, a seek bar and a status line, and offers download, cancel, delete, share and
 * rewind actions. onStart loads the playlist and track and binds to two services: AudioService for
 * playback and AudioCacheService for downloads and saved positions. It also registers three local
 * broadcast receivers, and onStop undoes all of this. Playback and cache events arrive through the
 * receivers and change the views only when they concern the episode at currentTrackIndex.
 * loadTrack fills the views for an index, and syncPlaybackState then matches the controls to the
 * service.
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

public class Podcast38371_Episode extends AndromoActivity {

    /**
     * Handles cache-service broadcasts. Every branch except LOADED acts only when the broadcast's
     * URI extra equals getCurrentUrl(), so events for other episodes are ignored. The length
     * checks mean an empty extra never matches, even when getCurrentUrl() returns "" because no
     * item is loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED carries a cache file name instead of a URI. Only the two files this activity
            // selects and preloads (in cacheConnection and onStart) trigger a menu refresh.
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");

                if (filename != null && (
                        filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast38371_cache.dat"))) {

                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callara.extra.FROM_URI");

                // DOWNLOADING only refreshes the menu entries; the status text and progress bar
                // are updated from FileDownloaderReceiver's PROGRESS broadcasts instead.
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(Podcast38371_Episode.this.getCurrentUrl())) {
                    Podcast38371_Episode.this.updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: hide the progress bar,
                // refresh the menu, show the DOWNLOADED label and record the new state in the
                // cache.
                String fromUrl = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(Podcast38371_Episode.this.getCurrentUrl())) {
                    Podcast38371_Episode.this.hideProgressBar();
                    Podcast38371_Episode.this.updateMenuItems();
                    Podcast38371_Episode.this.updateStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Record the position with the new state so the downloaded copy resumes where
                    // playback is. -1 means the service is not on this episode, and then only the
                    // state is stored.
                    if (cacheService != null && playlist != null) {
                        int position = -1;

                        // audioService is dereferenced only after isPlayingCurrentTrack() has
                        // returned true, and that requires a non-null service; the short-circuit
                        // && keeps this line from running with no service bound.
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            position = audioService.getCurrentPosition();
                        }

                        if (position != -1) {
                            cacheService.setLevelWithStatus(fromUrl, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38371_Episode.this.getCurrentUrl())) {
                    // The deleted message is shown at once and replaced 4500 ms later. The
                    // runnable reads the service fields when it runs, not now, so if onStop has
                    // cleared both services by then, only the menu is refreshed.
                    Podcast38371_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));

                    if (Podcast38371_Episode.this.handler != null) {
                        Podcast38371_Episode.this.handler.postDelayed(new Runnable() {
                            public void run() {
                                // The replacement status prefers the live playback state (PLAYING
                                // or PAUSED) and falls back to the cache's status for the current
                                // URL. After a delete, that cache status no longer says
                                // DOWNLOADED.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        Podcast38371_Episode.this.updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        Podcast38371_Episode.this.updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        Podcast38371_Episode.this.updateStatusText(cacheService.getStatus(Podcast38371_Episode.this.getCurrentUrl()));
                                    }
                                } else {
                                    if (cacheService != null) {
                                        Podcast38371_Episode.this.updateStatusText(cacheService.getStatus(Podcast38371_Episode.this.getCurrentUrl()));
                                    }
                                }

                                Podcast38371_Episode.this.updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast is shown for every matching DELETED broadcast, whether or not the
                    // delayed status update later finds a service to read from.
                    Toast.makeText(Podcast38371_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38371_Episode.this.getCurrentUrl())) {
                    Podcast38371_Episode.this.updateStatusText(CacheItem.CacheState.CANCELLED);
                    Podcast38371_Episode.this.updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38371_Episode.this.getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message from the service is shown through the
                        // error_message format string. Without one, the generic ERROR label is
                        // used instead.
                        Podcast38371_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast38371_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                    }

                    Podcast38371_Episode.this.updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.callara.extra.FILE");

                // STATUS_CHANGE names the episode in the FILE extra, not FROM_URI, but the same
                // rule applies: it must equal the current URL exactly.
                if (file != null && file.length() > 0 && file.equals(Podcast38371_Episode.this.getCurrentUrl())) {
                    String status = intent.getStringExtra("com.callara.extra.STATUS");

                    if (status != null) {
                        // valueOf requires the extra to be the exact name of a CacheState
                        // constant; any other non-null string makes it throw
                        // IllegalArgumentException inside onReceive.
                        CacheItem.CacheState newState = CacheItem.CacheState.valueOf(status);
                        Podcast38371_Episode.this.updateStatusText(newState);
                        Podcast38371_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the playback service onto this screen: play/pause buttons, blinking time, status
     * label, seek position and the track shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callara.extra.STATE");
                int type = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                AudioItem item = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

                // Any state change that is not about the shown episode resets the controls to
                // idle. That covers player types other than 2, no playlist or item, a current
                // index different from currentTrackIndex, or an item that isSameAs rejects. For
                // example, if this screen shows track 3 while the service plays track 5, the bar
                // goes to 0:00 and the play button appears.
                if (type != 2 || playlist == null || item == null ||
                    playlist.getCurrentIndex() != Podcast38371_Episode.this.currentTrackIndex ||
                    !item.isSameAs(playlist.getCurrentItem())) {

                    Podcast38371_Episode.this.resetProgress();
                    Podcast38371_Episode.this.updatePlayPauseButtons(false);
                    Podcast38371_Episode.this.stopBlinking();

                    return;
                }

                // The STATE extra must be present and name a PlaybackState constant: valueOf
                // throws NullPointerException on null and IllegalArgumentException on an unknown
                // name.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                CacheItem.CacheState newState;

                // The pause button appears only for Playing; Paused, Stopped and Preparing all
                // show the play button.
                Podcast38371_Episode.this.updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);

                if (audioState == AudioService.PlaybackState.Playing) {
                    Podcast38371_Episode.this.setupSeekBar();
                    Podcast38371_Episode.this.stopBlinking();
                    // resolveCacheStatus lets the cache's own status win. PLAYING is shown only
                    // when the cache reports NONE, so an episode with a cache state such as
                    // DOWNLOADED keeps that label while it plays.
                    newState = Podcast38371_Episode.this.resolveCacheStatus(Podcast38371_Episode.this.getCurrentUrl(), CacheItem.CacheState.PLAYING);
                } else if (audioState == AudioService.PlaybackState.Paused) {
                    // Paused is the only state that starts the blinking of the current time; every
                    // other branch stops it.
                    Podcast38371_Episode.this.startBlinking();
                    newState = CacheItem.CacheState.PAUSED;
                } else if (audioState == AudioService.PlaybackState.Stopped) {
                    Podcast38371_Episode.this.resetProgress();
                    Podcast38371_Episode.this.stopBlinking();
                    newState = Podcast38371_Episode.this.resolveCacheStatus(Podcast38371_Episode.this.getCurrentUrl(), CacheItem.CacheState.STOPPED);
                } else if (audioState == AudioService.PlaybackState.Preparing) {
                    // Buffering is shown only for a remote item that is not already in the cache.
                    // The early return skips updateStatusText, so the buffering text is not
                    // overwritten by a state label.
                    Podcast38371_Episode.this.stopBlinking();

                    if (Podcast38371_Episode.this.playlist != null) {
                        AudioItem currentItem = Podcast38371_Episode.this.playlist.getItem(Podcast38371_Episode.this.currentTrackIndex);

                        if (currentItem != null && currentItem.isRemote()) {
                            if (Podcast38371_Episode.this.cacheService == null || !Podcast38371_Episode.this.cacheService.isDownloaded(currentItem.uri)) {
                                Podcast38371_Episode.this.setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    return;
                } else {
                    // Any other playback state changes nothing beyond the buttons already set
                    // above.
                    return;
                }

                Podcast38371_Episode.this.updateStatusText(newState);

                if (audioState == AudioService.PlaybackState.Playing) {
                    // The go-to-current-track menu item is rechecked only when playback starts,
                    // because that is when the service's index may have moved away from the shown
                    // track.
                    Podcast38371_Episode.this.updateGotoItemVisibility();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in the seek bar's unit: loadTrack sets the
                // bar's max to duration seconds × 1000, and the same value is formatted by
                // TimeFormatter.formatTime.
                String file = intent.getStringExtra("com.callara.extra.FILE");

                if (Podcast38371_Episode.this.matchesCurrentFile(file)) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

                    if (Podcast38371_Episode.this.getSeekBar() != null) {
                        Podcast38371_Episode.this.seekBar.setProgress(position);
                        Podcast38371_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                    // Remember the position for this episode
                    if (Podcast38371_Episode.this.cacheService != null) {
                        // Each position broadcast is also stored in the cache for this URL.
                        // restoreProgress and setupSeekBar read it back, so reopening the episode
                        // resumes near where playback was.
                        Podcast38371_Episode.this.cacheService.setLevel(file, position);
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                // -1 is the default when the extra is missing. The displayed episode follows the
                // service only while the service holds this same playlist, so a track change in
                // some other playlist leaves this screen alone.
                int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);

                // Follow the service to its new track
                if (trackIndex != Podcast38371_Episode.this.currentTrackIndex && isPlaylistActive()) {
                    Podcast38371_Episode.this.loadTrack(trackIndex);
                }
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                if (Podcast38371_Episode.this.audioService != null) {
                    // The ERROR label is shown only while the playback service is bound, and no
                    // URI check is made here.
                    Podcast38371_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Click handler installed on the pause button and, while playing, on the whole buttons area.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Podcast38371_Episode.this.pauseCurrentTrack();
        }
    }

    /**
     * Click handler for play; it starts playback in playMode, which onStart reads from the podcast
     * preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Podcast38371_Episode.this.launchAudioService(Podcast38371_Episode.this.playMode);

            String title = getActivityTitleForAnalytics();
        }
    }
    /**
     * Resource id of the podcast, -1 until onCreate resolves it through ResourceLookup; loadTrack
     * uses it to build the activity type text.
     */
    int podcastId = -1;
    /**
     * Static flag gating the download entries. While it is false, onPrepareOptionsMenu hides
     * download, cancel and delete, and onCreateContextMenu omits items 11 and 12.
     */
    private static boolean downloadEnabled;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private int toolbarColor;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
     * item.
     */
    private boolean showShareAction = true;

    /**
     * Visibility phase for the blinking current-time text; statusBlinker flips it on every tick.
     */
    private boolean statusBlinkOn;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;

    private AudioService audioService;
    /**
     * audioServiceConnected becomes true only after a successful onServiceConnected.
     * audioBindPending marks a bind already requested, so onStart does not bind twice. onStop
     * clears both, so the next onStart binds again.
     */
    private boolean audioServiceConnected;
    private boolean audioBindPending;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private AudioCacheService cacheService;
    /**
     * Same connected/pending pair for the cache service. cacheBindPending is set in onStart and
     * cleared only in onStop.
     */
    private boolean cacheServiceConnected;
    private boolean cacheBindPending;

    private Playlist playlist;
    /**
     * -1 means no episode is loaded yet. loadTrack sets it only after the playlist returns an item
     * for the index.
     */
    private int currentTrackIndex = -1;
    /**
     * STREAM until onStart replaces it with the preference value. It only affects remote items
     * that are not cached.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * References taken in onCreateOptionsMenu. They stay null until the options menu exists, so
     * every use checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentTrackItem;

    /**
     * Created with the activity, so it posts to the thread that built the activity; the DELETED
     * branch uses it for the delayed status reset.
     */
    private final Handler handler = new Handler();

    /**
     * Default colour for the player icons and texts. applyTint replaces it with the toolbar
     * theme's text colour or a swatch-derived colour.
     */
    private int tintColor = 0xDFFFFFFF;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles this screen's playlist with the one the playback service already holds when the
     * binding completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder exposes the service through a reference. If get() yields nothing, the
            // connection is not marked as connected and no UI work happens.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            audioServiceConnected = true;
            setupSeekBar();

            if (playlist != null) {
                // Three outcomes when both sides have a playlist. If they are equivalent, this
                // screen adopts the service's instance so both share one current index. If they
                // differ and the service's is idle, the service receives this one with player type
                // 2. If the service's playlist is preparing, playing or paused, it is left
                // untouched.
                Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Use AudioService's non-null playlist if it is equivalent
                        playlist = audioPlaylist;
                    } else if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            audioPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {

                        // Use this activity's playlist if the service's one is not active
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to item and download entries depend on the service and playlist that were
                // just reconciled, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // On reconnecting to a service that is paused on this same track, the current time
                // starts blinking again. Without this, a paused episode would look stopped after
                // returning to the screen.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {

                    AudioItem audioItem = playlist.getCurrentItem();

                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        // Show the paused track by blinking its current time
                        Podcast38371_Episode.this.startBlinking();
                    }
                }
            } else {
                // With no playlist of its own, this screen adopts the service's playlist only when
                // the player type is 2 and the playlist was made for this class. That means an
                // exact class name match or the name containing classNameFragment. It then shows
                // the service's current track.
                Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist != null && audioPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {

                    String activityClassName = Podcast38371_Episode.this.getClass().getName();

                    if (activityClassName.equals(audioPlaylist.activityClassName) ||
                            activityClassName.contains(audioPlaylist.classNameFragment)) {

                        playlist = audioPlaylist;
                        Podcast38371_Episode.this.loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service process goes away unexpectedly; clearing the reference makes
        // every later check treat the service as unbound.
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unlike the audio connection, the connected flag is set even if the reference yields
            // null; every use of cacheService still checks it for null.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceConnected = true;

            if (cacheService != null) {
                // audio_cache.dat is made the active cache file and this podcast's own file is
                // preloaded. The receiver's LOADED branch reacts to either name.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast38371_cache.dat");

                if (Podcast38371_Episode.this.playlist != null) {
                    AudioItem audioItem = Podcast38371_Episode.this.playlist.getItem(Podcast38371_Episode.this.currentTrackIndex);

                    if (audioItem != null) {
                        // Status comes from the cache before the position is restored, so the
                        // label appears even when the service owns the position.
                        Podcast38371_Episode.this.updateCacheStatus(audioItem.uri);

                        // audioService.getPlaylist() runs only when audioService is non-null,
                        // because of the short-circuit &&.
                        boolean isAudioPlaylist = (Podcast38371_Episode.this.audioService != null &&
                                Podcast38371_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                Podcast38371_Episode.this.audioService.currentTrackIndex == Podcast38371_Episode.this.currentTrackIndex);

                        // Only restore the saved position if the audio service is not handling this track
                        if (!isAudioPlaylist) {
                            Podcast38371_Episode.this.restoreProgress(audioItem.uri);
                        }
                    }

                    // Menu entries are refreshed only when a playlist exists; updateMenuItems
                    // itself would hide everything without one.
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    /**
     * Each tick shows the current-time text when the flag is on and hides it when off, then flips
     * the flag, so the text alternates. stopBlinking makes it visible again when blinking ends.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (Podcast38371_Episode.this.currentTimeText != null) {
                if (Podcast38371_Episode.this.statusBlinkOn) {
                    Podcast38371_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Podcast38371_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
                }

                Podcast38371_Episode.this.statusBlinkOn = !Podcast38371_Episode.this.statusBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reschedules itself on the seek bar only
     * while isPlaying(), so after a pause it runs one last time and stops. setupSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused()) {
                // The bar is moved only when the service is on this screen's playlist and track;
                // otherwise the loop keeps running but leaves the bar alone.
                boolean isAudioPlaylist = (Podcast38371_Episode.this.playlist != null &&
                        Podcast38371_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == Podcast38371_Episode.this.currentTrackIndex);

                if (isAudioPlaylist) {
                    int currPos = audioService.getCurrentPosition();

                    // A position of 0 or less, for example before the player has started, shows
                    // the bar at the start and "0:00".
                    if (currPos > 0) {
                        seekBar.setProgress(currPos);
                        setCurrentTimeText(TimeFormatter.formatTime(currPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows download progress for the current episode from the downloader's broadcasts, using the
     * same URI match as the cache receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(Podcast38371_Episode.this.getCurrentUrl())) {
                    long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                    // A total of 0 means the size is unknown. The else branch then shows only the
                    // bytes received so far and leaves the bar untouched.
                    long totalSize = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);

                    if (totalSize > 0) {
                        Podcast38371_Episode.this.setStatusMessage(TimeFormatter
                                .formatProgress(context, progress, totalSize,
                                        context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both counts pass through the same toProgressValue conversion, so the
                        // bar's max and progress are on one scale.
                        int progressKb = TimeFormatter.toProgressValue(progress);
                        int totalSizeKb = TimeFormatter.toProgressValue(totalSize);

                        if (Podcast38371_Episode.this.downloadProgress == null) {
                            Podcast38371_Episode.this.downloadProgress = ((ProgressBar) findViewById(R.id.download_progress));
                        }
                        if (Podcast38371_Episode.this.downloadProgress != null) {
                            Podcast38371_Episode.this.downloadProgress.setMax(totalSizeKb);
                            Podcast38371_Episode.this.downloadProgress.setProgress(progressKb);

                            // The bar stays visible while progress is below the total and
                            // disappears once they are equal. For example, converted values of 500
                            // of 1000 keep it shown, and 1000 of 1000 hide it.
                            Podcast38371_Episode.this.downloadProgress.setVisibility((progressKb < totalSizeKb) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        Podcast38371_Episode.this.setStatusMessage(TimeFormatter
                                .formatBytes(context, progress,
                                        context.getString(R.string.downloading_x_bytesize)));
                    }

                    Podcast38371_Episode.this.updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38371_Episode.this.getCurrentUrl())) {
                    Podcast38371_Episode.this.updateStatusText(CacheItem.CacheState.CANCELLED);
                    Podcast38371_Episode.this.hideProgressBar();
                    Podcast38371_Episode.this.updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38371_Episode.this.getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast38371_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast38371_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                    }

                    Podcast38371_Episode.this.hideProgressBar();
                    Podcast38371_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Looks the view up only once; the cached reference lasts until onStop clears it and a later
     * call finds the view again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        }

        return this.seekBar;
    }

    /**
     * Prefers the cache's status and uses the given state only when the cache has none. Example:
     * with the cache bound and reporting DOWNLOADED, a PLAYING request returns DOWNLOADED. With no
     * cache bound, NONE is replaced by the passed PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState currentItemState) {
        CacheItem.CacheState newState;

        if (cacheService != null) {
            newState = cacheService.getStatus(file);
        } else {
            newState = CacheItem.CacheState.NONE;
        }

        // Fall back to the given state when the cache has none
        if (newState == CacheItem.CacheState.NONE) {
            newState = currentItemState;
        }

        return newState;
    }

    /**
     * -1 asks for the toolbar theme's text colour. If the theme attribute is not found, the
     * previous tintColor stays. The colour is applied to the play and pause icons with SRC_IN, so
     * only their shape keeps its form, and to the five texts of the player area.
     */
    private void applyTint(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = defaultColor;
        }

        ImageView playImage = ((ImageView) findViewById(R.id.play));
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = ((ImageView) findViewById(R.id.pause));
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = ((TextView) findViewById(R.id.time_current));
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(tintColor);
        }

        TextView statusText = ((TextView) findViewById(R.id.status_text));
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView timeTotalText = ((TextView) findViewById(R.id.time_total));
        if (timeTotalText != null) {
            timeTotalText.setTextColor(tintColor);
        }

        TextView trackText = ((TextView) findViewById(R.id.track_text));
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = ((TextView) findViewById(R.id.date_text));
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Picks how to start the current track, in this order. A local or bundled file, or a live
     * stream, plays directly. A cacheable remote item plays from the cache if cached; otherwise it
     * streams in STREAM mode; otherwise it is downloaded if canDownload allows. Items that are
     * neither local nor remote start nothing.
     */
    private void launchAudioService(PlayerType playerType) {
        // Nothing happens without a playlist or with an index the playlist rejects.
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            if (audioService != null) {
                // The service receives this playlist and is marked active with player type 2
                // before any intent is sent; STATE_CHANGED broadcasts for this screen are accepted
                // only for that type.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(currentTrackIndex);

            if (audioItem != null) {
                if (!audioItem.isLocalFile() && !audioItem.isAsset() && !audioItem.isLiveStream()) {
                    // Only remote items get past this point; an item that is neither local, asset
                    // nor live stream but also not remote starts nothing.
                    if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                        if (cacheService != null) {
                            if (cacheService.isDownloaded(audioItem.uri)) {
                                // A cached copy plays first, starting from the seek bar's
                                // position, which is also saved to the cache. The label is
                                // STREAMING only if the service is already on this URL and still
                                // streaming it; otherwise it is PLAYING.
                                Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.callara.extra.TRACK_INDEX", currentTrackIndex);
                                playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                                cacheService.setLevel(audioItem.uri, seekPosition);
                                updateStatusText(audioService != null
                                        && matchesCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(playIntent);
                                return;
                            }

                            if (playerType == PlayerType.STREAM) {
                                // In STREAM mode an uncached item plays over the network from the
                                // bar's position. The label is PLAYING only when the service is
                                // already on this URL and playing a cached file; otherwise it is
                                // STREAMING.
                                Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.callara.extra.TRACK_INDEX", currentTrackIndex);
                                playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                                cacheService.setLevel(audioItem.uri, seekPosition);
                                updateStatusText(audioService != null
                                        && matchesCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingCachedFile()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(playIntent);
                                return;
                            }

                            // Otherwise a download is started when canDownload allows, after
                            // saving the bar's position so the downloaded copy can resume there.
                            // If canDownload refuses, for example because the item is already
                            // queued, nothing happens and no message is shown.
                            if (canDownload(audioItem.uri)) {
                                String url = audioItem.uri;

                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setLevel(audioItem.uri, getSeekProgress());

                                        // download returning false means the cache service did not
                                        // start it, and the user is told with a toast.
                                        if (!cacheService.download(url, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }

                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // A remote item cannot be played or downloaded without the cache
                            // service, so only an error toast appears.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files, assets and live streams play directly from the bar's position.
                    // The position is saved only if the cache service is bound.
                    Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.callara.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setLevel(audioItem.uri, seekPosition);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                }
            }
        }
    }

    /**
     * startService keeps the service running beyond this screen's binding. A bind is requested
     * only when not yet connected; otherwise the seek bar is set up at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!audioServiceConnected) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Context menus can be rebuilt on the same menu, so an entry is added only when its id is not
     * present yet.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int stringResId) {
        MenuItem menuItem = menu.findItem(id);

        if (menuItem == null) {
            menu.add(0, id, 0, stringResId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from
     * CacheState.getLabel.
     */
    private void updateStatusText(CacheItem.CacheState newState) {
        if (statusText == null) {
            this.statusText = ((TextView) findViewById(R.id.status_text));
        }
        if (statusText != null) {
            if (newState == CacheItem.CacheState.STOPPED || newState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(newState.getLabel(this));
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. The surrounding buttons area gets the matching
     * listener, so a tap anywhere on it toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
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

    private boolean canDownload(String fromUrl) {
        if (cacheService == null) {
            return false;
        }

        // Any state other than the four listed allows a download, including NONE, STREAMING,
        // PAUSED, CANCELLED and ERROR. Without a cache service no download is allowed.
        CacheItem.CacheState state = cacheService.getStatus(fromUrl);

        // Allow a download only if the item is not already queued, downloading,
        // downloaded or playing
        return !(state == CacheItem.CacheState.QUEUED ||
        state == CacheItem.CacheState.DOWNLOADING ||
        state == CacheItem.CacheState.DOWNLOADED ||
        state == CacheItem.CacheState.PLAYING);
    }

    /**
     * Shows the episode at index. If the playlist returns no item, nothing changes, including
     * currentTrackIndex.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                currentTrackIndex = index;

                String title = audioItem.title;
                String description = audioItem.description;

                String date = "";

                // A parseable date becomes a relative span with minute resolution and abbreviated
                // units and months. A date that DateParser cannot parse is shown as the raw
                // string.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date publicationDateTime;

                    publicationDateTime = DateParser.parse(audioItem.date);

                    Date now = new Date();

                    if (publicationDateTime != null) {
                        date = DateUtils.getRelativeTimeSpanString(publicationDateTime.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                .toString();
                    } else {
                        date = audioItem.date;
                    }
                }

                String artist;
                // The artist is set to the empty string here, so the artist heading, line and text
                // are hidden by the branch below.
                artist = "";

                TextView titleText = ((TextView) findViewById(R.id.title_text));
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = ((TextView) findViewById(R.id.track_text));
                // Track numbers shown are 1-based: index 2 in a 10-item playlist formats x_of_y
                // with 3 and 10.
                if (currentTrackIndex != -1 && playlist != null) {
                    String trackString = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());

                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = ((TextView) findViewById(R.id.date_text));
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descText = ((TextView) findViewById(R.id.description_text));
                if (descText != null) {
                    // A null description is replaced by the no_description text; an empty one is
                    // shown as is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }

                    descText.setText(description);
                }

                TextView artistHeading = ((TextView) findViewById(R.id.artist_heading));
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = ((TextView) findViewById(R.id.artist_text));

                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                updateCacheStatus(audioItem.uri);

                // The download bar stays only while the cache reports DOWNLOADING for this
                // episode; any other state hides it.
                if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideProgressBar();
                }

                // duration is in seconds and the bar works in milliseconds, so 1800 seconds gives
                // a max of 1,800,000 and a total label from formatSeconds(1800). A duration of 0
                // leaves the previous max and total in place.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Restored after the max is set, so the saved position is not clamped to it.
                restoreProgress(audioItem.uri);

                // The menu entries and the control state are recomputed last, after
                // currentTrackIndex and the views describe the new episode.
                updateGotoItemVisibility();
                updateMenuItems();
                syncPlaybackState();

                String activityTitle = getActivityTitleForAnalytics();
                String activityType = "Podcast (" + ResourceLookup.getName(this, podcastId) + ")";
            }
        }
    }

    /**
     * True whenever the service holds an equivalent playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getStatus(url);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown one. After onServiceConnected
     * adopts the service's playlist instance, that index is the service's.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getStatus(url);

        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown index.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrackIndex);
    }

    /**
     * null and empty names never match, even when no episode is loaded and getCurrentUrl() returns
     * "".
     */
    private boolean matchesCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(Podcast38371_Episode.this.getCurrentUrl());
    }

    private CacheItem.CacheState getCacheState(String fromUrl) {
        if (cacheService != null) {
            return cacheService.getStatus(fromUrl);
        }

        return CacheItem.CacheState.NONE;
    }

    /**
     * The cache is marked PAUSED before the PAUSE intent goes out. When the service is on a
     * different track, or none is bound, nothing is sent.
     */
    private void pauseCurrentTrack() {
        boolean isAudioPlaylist = (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrackIndex);

        if (isAudioPlaylist) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }

            Intent showIntent = new Intent(
                    "com.callara.audio.action.PAUSE",
                    null, getApplicationContext(), AudioService.class);
            startService(showIntent);
        }
    }

    /**
     * 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int progress = 0;

        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }

        return progress;
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            this.statusText = ((TextView) findViewById(R.id.status_text));
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at currentTrackIndex.
     */
    private String getCurrentUrl() {
        String currentUrl = "";

        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);

            if (audioItem != null) {
                currentUrl = audioItem.uri;
            }
        }
        return currentUrl;
    }

    private void updateCacheStatus(String fromUrl) {
        if (cacheService != null) {
            updateStatusText(cacheService.getStatus(fromUrl));
        }
    }

    private void hideProgressBar() {
        if (downloadProgress == null) {
            this.downloadProgress = ((ProgressBar) findViewById(R.id.download_progress));
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A saved position of 0 or less puts the bar back at the start.
     */
    private void restoreProgress(String file) {
        // Without a cache service the bar and time text are left as they are.
        if (cacheService != null) {
            int savedPosition = cacheService.getPosition(file);

            if (savedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * The item is visible when a service holds this playlist, an episode is loaded and the
     * playlist's current index differs from the shown one. The menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null
                    && currentTrackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrack();

            if (visible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            this.totalTimeText = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache. Without a cache service
     * or playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        if (cacheService == null || playlist == null) {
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

            if (invalidate) {
                supportInvalidateOptionsMenu();
            }

            return;
        }

        String fromUrl = getCurrentUrl();
        AudioItem audioItem = playlist.getItem(currentTrackIndex);

        boolean hasAudioFile = (audioItem != null) && audioItem.isRemote();
        // Example: a remote episode whose cache status is DOWNLOADING is not downloaded yet, so
        // download is hidden (canDownload refuses DOWNLOADING), cancel is shown, and delete is
        // hidden. Once downloaded, only delete is shown.
        boolean canDownloadFile = hasAudioFile && !cacheService.isDownloaded(fromUrl);

        if (downloadItem != null) {
            boolean visible = downloadItem.isVisible();
            boolean newVisible = canDownloadFile && canDownload(fromUrl);

            if (visible != newVisible) {
                downloadItem.setVisible(newVisible);
                invalidate =  true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean visible = cancelDownloadItem.isVisible();
            boolean newVisible = canDownloadFile && isDownloading(fromUrl);

            if (visible != newVisible) {
                cancelDownloadItem.setVisible(newVisible);
                invalidate =  true;
            }
        }
        if (deleteItem != null) {
            boolean visible = deleteItem.isVisible();
            boolean newVisible = hasAudioFile && cacheService.isDownloaded(getCurrentUrl());

            if (visible != newVisible) {
                deleteItem.setVisible(newVisible);
                invalidate =  true;
            }
        }

        // onPrepareOptionsMenu runs after this invalidation and sets the same items again by its
        // own rules, including downloadEnabled.
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            this.currentTimeText = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Same mapping as AudioServiceReceiver's STATE_CHANGED branch, but it reads the service's
     * current state on demand, for example after loadTrack. Stopped also puts the bar back at the
     * saved position.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        // When the service is on another track or playlist, this episode is shown idle.
        if (!isPlayingCurrentTrack()) {
            updatePlayPauseButtons(false);
            stopBlinking();
            return;
        }

        boolean audioPlaying = audioService.isPlaying();
        updatePlayPauseButtons(audioPlaying);

        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        CacheItem.CacheState newState;

        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            newState = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            newState = CacheItem.CacheState.PAUSED;
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            // The bar is reset and then given the saved position, so a stopped episode resumes
            // from where it was last recorded.
            resetProgress();
            restoreProgress(getCurrentUrl());
            stopBlinking();
            newState = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(currentTrackIndex);

                if (currentItem != null && currentItem.isRemote()) {
                    if (cacheService == null || !cacheService.isDownloaded(currentItem.uri)) {
                        // Buffering is shown only for remote items not yet downloaded, and the
                        // return keeps that text on screen.
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }

            return;
        } else {
            return;
        }

        updateStatusText(newState);
    }

    /**
     * Looks the bar up if needed; the time text is reset even when no bar is found.
     */
    private void resetProgress() {
        if (seekBar == null) {
            this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the view up every time rather than using getSeekBar, then picks the source of the
     * position. If the service is not prepared or is on another track, the saved cache position is
     * used. Otherwise the service's duration and live position are used, and the once-a-second
     * updater starts while playing.
     */
    private void setupSeekBar() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isAudioPlaylist = (playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == currentTrackIndex);

        if (!audioService.isPrepared() || !isAudioPlaylist) {
            AudioItem audioItem = null;

            if (playlist != null) {
                audioItem = playlist.getItem(currentTrackIndex);
            }

            if (cacheService != null && audioItem != null) {
                int savedPosition = cacheService.getPosition(audioItem.uri);

                if (savedPosition > 0) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                // With no cache service or no item, the bar goes to 0 but the time text keeps its
                // previous value.
                seekBar.setProgress(0);
            }
        } else {
            // Here the max comes from the service's own duration, replacing the value loadTrack
            // derived from the item's duration.
            seekBar.setMax(audioService.getDuration());
            int currPos = audioService.getCurrentPosition();

            if (currPos > 0) {
                seekBar.setProgress(currPos);
                setCurrentTimeText(TimeFormatter.formatTime(currPos));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. They seek the service only when it plays this track, but
                // the new position is always shown and saved to the cache. A drag while stopped
                // therefore sets where the next play starts, through getSeekProgress.
                if (fromUser && audioService != null) {
                    boolean isAudioPlaylist = (playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == currentTrackIndex);

                    if (isAudioPlaylist) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.formatTime(progress));

                    // Remember the chosen position for this episode
                    if (cacheService != null) {
                        cacheService.setLevel(getCurrentUrl(), progress);
                    }
                }
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {}

            public final void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // The pause button appears only when the service is playing this exact track.
        updatePlayPauseButtons(audioService.isPlaying() && isAudioPlaylist);
    }

    private void startBlinking() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Stopping also forces the time text visible, so blinking never ends in the hidden phase. It
     * does nothing until the text view has been looked up.
     */
    private void stopBlinking() {
        if (statusBlinker != null && currentTimeText != null) {
            statusBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Title used by the click and menu handlers and by loadTrack.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38371_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names from a string array resource, used as the parent screens of this one.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The parent is reachable only when the shared navigation helper says so for the "material"
     * style.
     */
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The ids handled here are the ones onCreateContextMenu adds: 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (11): {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        // Each download-and-play request uses a request code from
                        // IdGenerator.nextId(), so its PendingIntent is kept apart from earlier
                        // ones with the same intent.
                        int requestCode = IdGenerator.nextId();

                        PendingIntent autoplayIntent = Podcast38371.createPlayPendingIntent(
                                this, playlist, currentTrackIndex,
                                audioItem.title, requestCode);

                        // With the cache service bound, the download starts directly. Otherwise a
                        // DOWNLOAD intent carries the URI, the autoplay flag and the pending
                        // intent, so the service can start playback itself when the file is ready.
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUrl(), false, true, autoplayIntent);
                        } else {
                            Intent downloadService = new Intent(
                                    "com.callara.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadService.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                            downloadService.putExtra("com.callara.extra.AUTOPLAY", true);
                            downloadService.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(downloadService);
                        }

                        getActivityTitleForAnalytics();
                    }

                    return true;
                }

                return true;
            }
            case (12): {
                if (cacheService != null) {
                    // Plain download without autoplay, again through the bound service or, when
                    // unbound, a DOWNLOAD intent with AUTOPLAY false.
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    Intent downloadService = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    downloadService.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    downloadService.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(downloadService);
                }

                return true;
            }
            case (13): {
                if (cacheService != null) {
                    // Cancel works only while the cache service is bound; otherwise the choice
                    // does nothing.
                    cacheService.cancelDownload(getCurrentUrl());
                }

                return true;
            }
            case (14): {
                // Stream forces STREAM mode regardless of the saved preference, while play at 15
                // uses playMode.
                launchAudioService(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }
            case (15): {
                launchAudioService(playMode);
                getActivityTitleForAnalytics();
                return true;
            }
            case (16): {
                // Pause is sent only when the service is on this exact track.
                if (isPlayingCurrentTrack()) {
                    pauseCurrentTrack();
                }
                return true;
            }
            case (17): {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                            "com.callara.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case (18): {
                // Rewind seeks the service to 0 and clears the saved position of the playlist's
                // current item, which is the service's track. The bar is reset only when that
                // track is the one on screen.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setLevel(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }
            case (19): {
                if (cacheService != null) {
                    // Delete goes through the bound service, or through a DELETE intent when
                    // unbound. The DELETED broadcast then updates the status and menu.
                    cacheService.deleteDownload(getCurrentUrl());
                } else {
                    Intent downloadService = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadService.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    startService(downloadService);
                }

                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38371_activity_title);

        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep its own
        // id, and the stub is hidden if inflation yields no view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View view = controlsStub.inflate();

            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause get click listeners and, like the buttons area, a context menu on long
        // press.
        if (playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = ResourceLookup.getId(this, "com.callara.Podcast38371");
        }

        if (savedInstanceState != null) {
            // The index saved under "Track" in onSaveInstanceState comes back here, and onStart
            // then loads that track.
            currentTrackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
        }

        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38371_PlaylistManager.getCurrentPlaylist();

                loadTrack(trackIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The first tint comes from the toolbar theme; onToolbarSwatchReady may tint again later.
        applyTint(-1);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // The header is set for every menu, but no entries are added until both the cache service
        // and a playlist are available.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(currentTrackIndex);

        boolean hasAudioFile = (audioItem != null) && audioItem.isRemote();
        boolean canDownloadFile = hasAudioFile && !cacheService.isDownloaded(getCurrentUrl());

        // This branch covers remote episodes not yet cached: download entries, cancel while queued
        // or downloading, stream, and pause or stop when the service plays this track.
        if (canDownloadFile) {
            if (downloadEnabled && canDownload(getCurrentUrl())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUrl())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            boolean canStream = false;

            if (cacheService != null) {
                String fromUri = getCurrentUrl();
                CacheItem.CacheState state = cacheService.getStatus(fromUri);

                // Stream is offered only from states where nothing is using the episode yet. For
                // example NONE, QUEUED, CANCELLED or ERROR allow it; STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING and PAUSED do not.
                canStream = (state != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED);
            }

            if (canStream) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // For cached or non-remote episodes, play appears unless this track is already
                // playing, pause only while it plays, and stop while it plays or is paused.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind is offered only when the bar is past the start.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete appears for any episode the cache reports as downloaded, whichever branch ran
        // above.
        if (cacheService.isDownloaded(getCurrentUrl())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let updateMenuItems and onPrepareOptionsMenu change visibility without
        // searching the menu each time.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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
            menu.removeItem(R.id.share);
        }

        // The base class receives the inflater and menu for its own items.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent replaces the stored one, so later getIntent calls see its TRACK_INDEX. The
     * manager's current playlist is adopted when present, and a track is loaded only when the
     * extra is given.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist activePlaylist = Podcast38371_PlaylistManager.getCurrentPlaylist();

            if (activePlaylist != null) {
                playlist = activePlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }

                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentUrl());
                } else {
                    Intent downloadService = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadService.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    startService(downloadService);
                }

                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    Intent downloadService = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    downloadService.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    downloadService.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(downloadService);
                }

                return true;
            case R.id.goto_current_track: {
                int errorMessageId = R.string.error_no_playlist;

                if (playlist != null) {
                    // The playlist's own current index is used; after onServiceConnected adopts
                    // the service's instance, that is the track the service is on. loadTrack then
                    // sets the field.
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);

                        return true;
                    }

                    errorMessageId = R.string.no_current_track;
                }

                // Without a playlist the toast says so; with one but no current index it reports
                // that there is no current track.
                Toast toast = Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG);
                toast.show();

                return true;
            }
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            // Same rewind steps as context item 18.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setLevel(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            case R.id.share: {
                String message = "";
                String activityTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);

                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String publicationDateTime = audioItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasPubDate = (publicationDateTime != null && publicationDateTime.length() > 0);

                        // Builds "title (details) uri". Example: title Ep 5, artist A, album B and
                        // a parseable date give "Ep 5 (A, B, <date>) <uri>". With none of the
                        // three, the text is "Ep 5 <uri>". A date that cannot be parsed is left
                        // out of the parentheses.
                        if (hasArtist || hasAlbum || hasPubDate) {
                            message += title + " (";

                            if (hasArtist) {
                                message += artist;

                                if (hasAlbum) {
                                    message += ", " + album;
                                }
                                if (hasPubDate) {
                                    Date publicationDate = DateParser.parse(publicationDateTime);

                                    if (publicationDate != null) {
                                        message += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                message += album;

                                if (hasPubDate) {
                                    Date publicationDate = DateParser.parse(publicationDateTime);

                                    if (publicationDate != null) {
                                        message += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date publicationDate = DateParser.parse(publicationDateTime);

                                if (publicationDate != null) {
                                    message += DateUtils.formatDateTime(this, publicationDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            message += ")";
                        } else {
                            message += title;
                        }

                        message += " ";
                        message += audioItem.uri;
                    }

                    activityTitle = message;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text, or the screen title when there is no playlist, is wrapped in the
                // listening_to string and offered to any app that accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));

                startActivity(intent);

                return true;
            }
            case R.id.stop:
                // Stop is sent only when the service holds this playlist, even if it is on another
                // track of it.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to item is visible when the service holds this playlist and its current index is
        // set and differs from the shown track.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int audioCurrentTrackIndex = playlist.getCurrentIndex();
                boolean newItemState = playlistActive && audioCurrentTrackIndex != -1 &&
                        audioCurrentTrackIndex != currentTrackIndex;

                gotoCurrentTrackItem.setVisible(newItemState);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download entries need downloadEnabled, a bound cache and a playlist. Unlike
        // updateMenuItems, cancel here is also shown while the episode is only queued.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String fromUri = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(currentTrackIndex);

            boolean hasAudioFile = audioItem != null && audioItem.isRemote();
            boolean notInCache = !cacheService.isDownloaded(fromUri);
            boolean canDownloadFile = hasAudioFile && notInCache;

            if (downloadItem != null) {
                downloadItem.setVisible(canDownloadFile && canDownload(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownloadFile && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(hasAudioFile && cacheService.isDownloaded(getCurrentUrl()));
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

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track" for onCreate to read back after the activity is recreated.
        outState.putInt("Track", currentTrackIndex);
    }

    /**
     * Order matters here. The track is loaded first, then the services are bound, and the
     * receivers are registered. setupSeekBar runs last, once the views show the episode.
     */
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast38371_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex = currentTrackIndex;

            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences takes effect when the user
        // comes back.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the playback service if needed without starting
        // it; it is started only when playback begins, through startAudioService.
        if (!this.audioServiceConnected && !this.audioBindPending) {
            audioBindPending = true;

            Intent intent = new Intent("com.callara.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. When it is still connected from before,
        // only the cache file selection is repeated.
        if (!cacheServiceConnected && !cacheBindPending) {
            cacheBindPending = true;

            Intent startCacheService = new Intent(
                    "com.callara.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(startCacheService);
            bindService(startCacheService, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38371_cache.dat");
        }

        // Each receiver is registered once per start; onStop unregisters it and sets the field to
        // null so the next start registers a fresh one.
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

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();

            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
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

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        setupSeekBar();
    }

    public void onStop() {
        super.onStop();

        // The cache is saved before cacheService is cleared below.
        AudioCacheService.saveCache(this, cacheService);

        // Unbinding also happens while a bind is only pending, so a bind requested just before
        // stopping does not stay open.
        if (audioServiceConnected || audioBindPending) {
            unbindService(audioConnection);

            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheServiceConnected) {
            unbindService(cacheConnection);

            cacheServiceConnected = false;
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

        if (statusBlinker != null) {
            statusBlinker.stop();
        }

        // Dropping these view references makes the next onStart look the views up again.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * A swatch of -1 leaves the backgrounds of the controls and header alone. Either way,
     * applyTint receives defaultColor, and -1 there again means the toolbar theme's text colour.
     */
    protected void onToolbarSwatchReady(int subjectSwatch, int defaultColor) {
        if (subjectSwatch != -1) {
            toolbarColor = subjectSwatch;

            LinearLayout musicControlsLayout =
                    ((LinearLayout) findViewById(R.id.music_controls));

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout =
                    ((LinearLayout) findViewById(R.id.episode_header));

            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTint(defaultColor);
    }

    /**
     * The main layout, which contains the ViewStub that onCreate fills with the episode controls.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
