/*
 * Shows one episode of a podcast playlist and controls its playback and its offline download. In
 * onStart the screen binds to AudioService and AudioCacheService and registers three receivers on
 * the local broadcast manager. In onStop it unbinds both services and unregisters the receivers.
 * The shown episode is chosen by playlist and trackIndex. Most checks compare these with the audio
 * service's playlist and currentTrackIndex, so only this track's live state drives the seek bar,
 * the play/pause buttons and the status text. Taps and menu items send intents or direct calls to
 * the services, and the services answer with broadcasts that update the views. The cache service
 * also stores each episode's last position and cache state, which the seek bar falls back to when
 * the player is elsewhere.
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

public class Podcast38361_Episode extends AndromoActivity {

    /**
     * This flag gates the download entries in both the context menu and onPrepareOptionsMenu. It
     * is private and static, and only this initializer assigns it, so while it is false those
     * entries are never offered from either menu.
     */
    private static boolean showDownloadOptions = false;
    /**
     * This helper is shared by every instance and is only used by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentReachabilityChecker = new AndromoActivity.NavigationHelper();
    /**
     * The value stays -1 until onCreate looks it up by name through ResourceLookup; showTrack uses
     * it to name this screen.
     */
    int activityIndex = -1;
    /**
     * This flag is true only between a successful onServiceConnected and either
     * onServiceDisconnected or onStop, and it always changes together with audioService.
     */
    private boolean audioServiceConnected;
    /**
     * The field is null whenever the audio service is not bound, so every caller checks it before
     * use, directly or through helpers such as isPlaylistPlayingHere.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private boolean cacheServiceConnected;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The blink runnable flips this on each tick to decide whether the current-time text is shown
     * or hidden.
     */
    private boolean blinkVisible;
    /**
     * The toolbar swatch sets this, and it is painted behind the controls and the header.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist is taken from Podcast38361_PlaylistManager, or replaced by the service's own
     * instance when the service reports the same playlist. trackIndex indexes into it.
     */
    private Playlist playlist;
    /**
     * These four items are cached in onCreateOptionsMenu. They stay null until the menu is built,
     * which is why every visibility update checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * These ids are for context menu entries only. addMenuItemIfAbsent and onContextItemSelected
     * use them, and the options menu uses its own resource ids instead.
     */
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_NO_PLAY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_STREAM = 14;
    private static final int MENU_PLAY_DEFAULT = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;
    /**
     * This connection decides, when the player binds, whether this screen's playlist or the
     * service's playlist is the one both will use.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder carries a reference to the service. A null result leaves
        // audioServiceConnected false, so the screen keeps acting as unbound.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            AudioService audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast38361_Episode.this.audioService = audioService;
            if (audioService == null) {
                return;
            }
            Podcast38361_Episode.this.audioServiceConnected = true;
            Podcast38361_Episode.this.refreshSeekBar();
            // When this screen already has a playlist, it hands it to the service if the service
            // has none, has an empty one, or holds another playlist that is not preparing, playing
            // or paused. A playlist that is busy elsewhere is therefore never replaced from here.
            if (Podcast38361_Episode.this.playlist != null) {
                Playlist remotePlaylist = Podcast38361_Episode.this.audioService.getPlaylist();
                if (remotePlaylist != null && remotePlaylist.size() != 0) {
                    if (!Podcast38361_Episode.this.playlist.isSamePlaylist(remotePlaylist)) {
                        if (remotePlaylist.playbackState != AudioService.PlaybackState.Preparing && remotePlaylist.playbackState != AudioService.PlaybackState.Playing && remotePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            Podcast38361_Episode.this.audioService.setPlaylist(Podcast38361_Episode.this.playlist);
                            Podcast38361_Episode.this.audioService.playerType = 2;
                        }
                    } else {
                        // The service holds the same playlist, so the screen adopts the service's
                        // instance. Current index and playback state are then read from one shared
                        // object.
                        Podcast38361_Episode.this.playlist = remotePlaylist;
                    }
                } else {
                    Podcast38361_Episode.this.audioService.setPlaylist(Podcast38361_Episode.this.playlist);
                    Podcast38361_Episode.this.audioService.playerType = 2;
                }
                // The goto-current-track item depends on whether the service now shares this
                // playlist, so the menu is rebuilt.
                Podcast38361_Episode.this.supportInvalidateOptionsMenu();
                // If the service is paused on the item this screen shows, the time text resumes
                // blinking, just as a Paused state broadcast would make it do.
                if (Podcast38361_Episode.this.audioService != null && Podcast38361_Episode.this.playlist.getCurrentIndex() == Podcast38361_Episode.this.trackIndex && Podcast38361_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = Podcast38361_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(Podcast38361_Episode.this.audioService.getCurrentItem())) {
                        Podcast38361_Episode.this.startBlinking();
                    }
                }
            } else {
                // Without a playlist of its own, the screen takes the service's playlist only if
                // it was set with player type 2 and its recorded activity class name equals this
                // class, or this class name contains its class-name fragment. Then it shows the
                // service's current track.
                Playlist remotePlaylist2 = Podcast38361_Episode.this.audioService.getPlaylist();
                if (remotePlaylist2 != null && remotePlaylist2.size() > 0 && Podcast38361_Episode.this.audioService.getPlayerType() == 2) {
                    String className = Podcast38361_Episode.this.getClass().getName();
                    if (className.equals(remotePlaylist2.activityClassName) || className.contains(remotePlaylist2.classNameFragment)) {
                        Podcast38361_Episode.this.playlist = remotePlaylist2;
                        Podcast38361_Episode.this.showTrack(Podcast38361_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the live reference and the connected flag are cleared. audioServiceBinding keeps
        // its value, and onStop uses that value to decide whether to unbind.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast38361_Episode.this.audioServiceConnected = false;
            Podcast38361_Episode.this.audioService = null;
        }
    };
    /**
     * This flag is set as soon as bindService is requested. Together with audioServiceConnected it
     * stops onStart from binding twice, and it lets onStop unbind while a connection is still
     * pending.
     */
    private boolean audioServiceBinding;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unlike the audio connection, the connected flag is set even when the reference
            // resolves to null. The null check that follows guards the calls.
            Podcast38361_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast38361_Episode.this.cacheServiceConnected = true;
            if (Podcast38361_Episode.this.audioCacheService != null) {
                // These two calls point the cache service at its shared cache file and preload
                // this podcast's own file. onStart repeats them when the service is already
                // connected, and the cache receiver reacts to LOADED for either name.
                Podcast38361_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Podcast38361_Episode.this.audioCacheService.preloadFile("Podcast38361_cache.dat");
                if (Podcast38361_Episode.this.playlist != null) {
                    AudioItem itemAtIndex = Podcast38361_Episode.this.playlist.getItem(Podcast38361_Episode.this.trackIndex);
                    if (itemAtIndex != null) {
                        Podcast38361_Episode.this.updateStatusFor(itemAtIndex.uri);
                        // The cached position is restored only when the player is not on this
                        // exact track. Otherwise refreshSeekBar and progressUpdater show the live
                        // position and this call would overwrite it.
                        if (Podcast38361_Episode.this.audioService == null || (!Podcast38361_Episode.this.playlist.isSamePlaylist(Podcast38361_Episode.this.audioService.getPlaylist()) || Podcast38361_Episode.this.audioService.currentTrackIndex != Podcast38361_Episode.this.trackIndex)) {
                            Podcast38361_Episode.this.restoreCachedProgress(itemAtIndex.uri);
                        }
                    }
                    // Cache status is known only now, so the download, cancel and delete items are
                    // recomputed.
                    Podcast38361_Episode.this.updateMenuItemVisibility();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast38361_Episode.this.cacheServiceConnected = false;
            Podcast38361_Episode.this.audioCacheService = null;
        }
    };
    /**
     * This flag plays the same role for the cache service as audioServiceBinding does for the
     * player. onStop resets it only when the connection has arrived.
     */
    private boolean cacheServiceBinding;
    /**
     * A value of -1 means no track is shown. showTrack sets it only for an index the playlist
     * resolves, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When this is false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean showShareButton = true;
    /**
     * The field starts as STREAM and is overwritten from PodcastPreferences in every onStart. The
     * play button and the plain Play context entry pass it to startPlayback.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The handler is created with the activity, so the delayed status restore after a deletion
     * runs on the thread that created it.
     */
    private final Handler handler = new Handler();
    // Toggles the current time text to make it blink
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast38361_Episode.this.currentTimeText != null) {
                // Each tick flips between visible and invisible, which keeps layout space so
                // the row does not jump.
                if (Podcast38361_Episode.this.blinkVisible) {
                    Podcast38361_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Podcast38361_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Podcast38361_Episode.this.blinkVisible = !Podcast38361_Episode.this.blinkVisible;
            }
        }
    });
    /**
     * This is the color used for the play and pause icons and the text rows. applyTint replaces
     * it, except when called with -1 and no toolbar theme attribute resolves, in which case this
     * initial value is kept.
     */
    private int tintColor = -536870913;
    /**
     * One instance of each listener exists. updatePlayPauseButtons swaps them on the buttons row,
     * while onCreate fixes them on the individual buttons.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * The updater polls the player once a second while it plays. It moves the seek bar only when
     * the player is on this playlist and this track, but it keeps rescheduling itself as long as
     * the player plays any track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast38361_Episode.this.seekBar != null && Podcast38361_Episode.this.audioService != null) {
                // Nothing runs when the player is stopped or preparing, and the loop ends there.
                // refreshSeekBar restarts it.
                if (Podcast38361_Episode.this.audioService.isPlaying() || Podcast38361_Episode.this.audioService.isPaused()) {
                    boolean isCurrent = false;
                    boolean samePlaylist = Podcast38361_Episode.this.playlist != null && Podcast38361_Episode.this.playlist.isSamePlaylist(Podcast38361_Episode.this.audioService.getPlaylist());
                    if (samePlaylist && Podcast38361_Episode.this.audioService.currentTrackIndex == Podcast38361_Episode.this.trackIndex) {
                        isCurrent = true;
                    }
                    if (isCurrent) {
                        int position = Podcast38361_Episode.this.audioService.getCurrentPosition();
                        // Positions are in milliseconds. A player at 65000 sets the bar to 65000
                        // and the text to formatTime(65000), while 0 or a negative value shows as
                        // 0:00.
                        if (position > 0) {
                            Podcast38361_Episode.this.seekBar.setProgress(position);
                            Podcast38361_Episode.this.setCurrentTime(TimeFormatter.formatTime(position));
                        } else {
                            Podcast38361_Episode.this.seekBar.setProgress(0);
                            Podcast38361_Episode.this.setCurrentTime("0:00");
                        }
                    }
                    // The runnable is posted on the seek bar itself. A paused player gets one last
                    // update and then the loop stops.
                    if (Podcast38361_Episode.this.audioService.isPlaying()) {
                        Podcast38361_Episode.this.seekBar.postDelayed(Podcast38361_Episode.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each cache broadcast is matched against getCurrentFile by its FROM_URI or FILE extra, and
     * empty values are rejected first. Events for other episodes therefore leave this screen
     * unchanged.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED carries a cache file name rather than an episode URI. It is matched against
            // the two names used by the cache connection and onStart.
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38361_cache.dat"))) {
                    Podcast38361_Episode.this.updateMenuItemVisibility();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38361_Episode.this.getCurrentFile())) {
                    Podcast38361_Episode.this.updateMenuItemVisibility();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38361_Episode.this.getCurrentFile())) {
                    Podcast38361_Episode.this.hideDownloadProgress();
                    Podcast38361_Episode.this.updateMenuItemVisibility();
                    Podcast38361_Episode.this.updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    Podcast38361_Episode.this.storeCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38361_Episode.this.getCurrentFile())) {
                    Podcast38361_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast38361_Episode.this.handler != null) {
                        Podcast38361_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (Podcast38361_Episode.this.audioService != null) {
                                    if (Podcast38361_Episode.this.audioService.isPlaying()) {
                                        Podcast38361_Episode.this.updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (Podcast38361_Episode.this.audioService.isPaused()) {
                                        Podcast38361_Episode.this.updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (Podcast38361_Episode.this.audioCacheService != null) {
                                        Podcast38361_Episode.this.updateStatusText(Podcast38361_Episode.this.audioCacheService.getStatus(Podcast38361_Episode.this.getCurrentFile()));
                                    }
                                } else if (Podcast38361_Episode.this.audioCacheService != null) {
                                    Podcast38361_Episode.this.updateStatusText(Podcast38361_Episode.this.audioCacheService.getStatus(Podcast38361_Episode.this.getCurrentFile()));
                                }
                                Podcast38361_Episode.this.updateMenuItemVisibility();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast38361_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38361_Episode.this.getCurrentFile())) {
                    Podcast38361_Episode.this.updateStatusText(CacheItem.CacheState.CANCELLED);
                    Podcast38361_Episode.this.updateMenuItemVisibility();
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38361_Episode.this.getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast38361_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast38361_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    Podcast38361_Episode.this.updateMenuItemVisibility();
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.callara.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(Podcast38361_Episode.this.getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.callara.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
                        Podcast38361_Episode.this.updateStatusText(state);
                        Podcast38361_Episode.this.updateMenuItemVisibility();
                    }
                }
            }
        }
    }

    /**
     * This receiver handles player broadcasts. State changes are applied only for this track, and
     * position and track changes are applied only for this file and playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The state is applied only when the broadcast has player type 2, carries an item,
            // this playlist's current index equals trackIndex, and that item matches. In every
            // other case the screen goes back to idle: progress at 0:00, play button shown,
            // blinking stopped.
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                if (playerType != 2 || Podcast38361_Episode.this.playlist == null || currentItem == null || Podcast38361_Episode.this.playlist.getCurrentIndex() != Podcast38361_Episode.this.trackIndex || !currentItem.isSameAs(Podcast38361_Episode.this.playlist.getCurrentItem())) {
                    Podcast38361_Episode.this.resetProgress();
                    Podcast38361_Episode.this.updatePlayPauseButtons(false);
                    Podcast38361_Episode.this.stopBlinking();
                    return;
                }
                // STATE must name a PlaybackState constant. valueOf throws for any other string,
                // including a missing extra.
                Podcast38361_Episode.this.updatePlaybackState(AudioService.PlaybackState.valueOf(stateString));
                if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                    Podcast38361_Episode.this.updateGotoItemVisibility();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.callara.extra.FILE");
                if (Podcast38361_Episode.this.isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (Podcast38361_Episode.this.getSeekBar() != null) {
                        Podcast38361_Episode.this.seekBar.setProgress(position);
                        Podcast38361_Episode.this.setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (Podcast38361_Episode.this.audioCacheService != null) {
                        Podcast38361_Episode.this.audioCacheService.setLevel(file, position);
                    }
                }
            } else if (!"com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                    int newTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                    // The screen follows the service to a new track of this playlist, unless that
                    // track is already shown.
                    if (newTrackIndex != Podcast38361_Episode.this.trackIndex && Podcast38361_Episode.this.isPlaylistPlayingHere()) {
                        Podcast38361_Episode.this.showTrack(newTrackIndex);
                    }
                } else if ("com.callara.broadcast.ERROR".equals(action) && Podcast38361_Episode.this.audioService != null) {
                    Podcast38361_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * This receiver handles the downloader's progress, cancel and error broadcasts for this
     * episode. DOWNLOADED is in its filter but matches none of its branches; completion arrives
     * through the cache receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String errorUri;
            String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38361_Episode.this.getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
                    long progressTotal = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
                    // With a known total, both a status line of bytes done and total and the
                    // progress bar are shown. When the total is 0 (unknown), only the bytes so far
                    // are shown and the bar is left as it was.
                    if (progressTotal > 0) {
                        Podcast38361_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, progressTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // toProgressValue turns each long byte count into the int that
                        // updateDownloadProgress and ProgressBar take.
                        Podcast38361_Episode.this.updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(progressTotal));
                    } else {
                        Podcast38361_Episode.this.setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast38361_Episode.this.updateMenuItemVisibility();
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri2 = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri2 != null && fromUri2.length() > 0 && fromUri2.equals(Podcast38361_Episode.this.getCurrentFile())) {
                    Podcast38361_Episode.this.updateStatusText(CacheItem.CacheState.CANCELLED);
                    Podcast38361_Episode.this.hideDownloadProgress();
                    Podcast38361_Episode.this.updateMenuItemVisibility();
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action) && (errorUri = intent.getStringExtra("com.callara.extra.FROM_URI")) != null && errorUri.length() > 0 && errorUri.equals(Podcast38361_Episode.this.getCurrentFile())) {
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Podcast38361_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    Podcast38361_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                }
                Podcast38361_Episode.this.hideDownloadProgress();
                Podcast38361_Episode.this.updateMenuItemVisibility();
            }
        }
    }

    /**
     * This listener is attached to the pause button and to the buttons row while playing. It
     * pauses only when the player is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            Podcast38361_Episode.this.pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            // A tap plays in the mode chosen in preferences; the context menu can force STREAM
            // instead.
            Podcast38361_Episode.this.startPlayback(Podcast38361_Episode.this.playerMode);
            Podcast38361_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The result is false without a cache service. Otherwise it is true for every state except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so CANCELLED, ERROR or NONE allow a new
     * download.
     */
    private boolean canDownload(String remoteUri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = this.audioCacheService.getStatus(remoteUri);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) ? false : true;
    }

    /**
     * This compares the playlist's own current index, not the player's currentTrackIndex. It stays
     * meaningful only while the playlist is shared with the service.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Only DOWNLOADING counts; a QUEUED download returns false here, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String remoteUri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = this.audioCacheService.getStatus(remoteUri);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Despite the name, this is true whenever the player holds this playlist at this index,
     * whatever its playback state. Callers add isPlaying or isPaused checks when the state
     * matters.
     */
    private boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * This is true for any track of this playlist, which is enough for Stop, Rewind and following
     * track changes.
     */
    private boolean isPlaylistPlayingHere() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isQueuedOrDownloading(String remoteUri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = this.audioCacheService.getStatus(remoteUri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * The cache is marked PAUSED before the PAUSE intent goes out, so a status read in between
     * already shows the pause. A player on another track is left alone.
     */
    private void pausePlayback() {
        boolean isCurrent = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
        if (isCurrent) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * The seek bar is looked up again because onStop clears it. The position comes from the player
     * when it is prepared and on this track, and from the cache's stored position otherwise. The
     * drag listener and the buttons are then set up afresh.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isCurrent = (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && this.audioService.currentTrackIndex == this.trackIndex;
            if (this.audioService.isPrepared() && isCurrent) {
                // The player's duration replaces the maximum that showTrack derived from the
                // feed's duration, so the bar matches what is actually loaded.
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getCurrentPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                // The once-a-second updater starts only while playing. A paused player gets just
                // this single refresh.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // When the player is elsewhere, the last position the cache stored for this
                // episode is shown. Without a cache service or an item the bar drops to 0, and the
                // time text is left as it was.
                AudioItem itemAtIndex = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
                if (this.audioCacheService != null && itemAtIndex != null) {
                    int lastKnownPosition = this.audioCacheService.getPosition(itemAtIndex.uri);
                    if (lastKnownPosition > 0) {
                        this.seekBar.setProgress(lastKnownPosition);
                        setCurrentTime(TimeFormatter.formatTime(lastKnownPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }
            // A user drag seeks the player only when it is on this track. In every case it updates
            // the time text and stores the position as the cache level, and startPlayback later
            // reads it back through getSeekPosition as SEEK_TO.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast38361_Episode.this.audioService != null) {
                        boolean onThisTrack = (Podcast38361_Episode.this.playlist != null && Podcast38361_Episode.this.playlist.isSamePlaylist(Podcast38361_Episode.this.audioService.getPlaylist())) && Podcast38361_Episode.this.audioService.currentTrackIndex == Podcast38361_Episode.this.trackIndex;
                        if (onThisTrack) {
                            Podcast38361_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast38361_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));
                        if (Podcast38361_Episode.this.audioCacheService != null) {
                            Podcast38361_Episode.this.audioCacheService.setLevel(Podcast38361_Episode.this.getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when the player is playing this track; a player on
            // another track leaves the play button visible.
            boolean isPlaying = this.audioService.isPlaying() && isCurrent;
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * The seek bar and time text go back to 0:00. The bar is looked up again if onStop had cleared
     * it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The view is looked up lazily and cached; nothing is written if the layout has no such view.
     * setStatusMessage and setTotalTime follow the same pattern.
     */
    private void setCurrentTime(String timeString) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(timeString);
        }
    }

    private void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    private void setTotalTime(String timeString) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(timeString);
        }
    }

    /**
     * BlinkTimer drives the runnable that toggles the time text's visibility.
     */
    private void startBlinking() {
        if (this.statusBlinker != null) {
            this.statusBlinker.start();
        }
    }

    /**
     * Stopping also forces the text visible, because the last tick may have left it invisible.
     * Nothing happens if the time view was never found.
     */
    private void stopBlinking() {
        if (this.statusBlinker != null && this.currentTimeText != null) {
            this.statusBlinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts this track. Local and resource items and live streams play at once. A downloaded remote item plays
     * from the cache. Otherwise STREAM mode streams the item, and any other mode queues a download
     * that starts with playback set.
     */
    private void startPlayback(PlayerType mode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // The service gets this playlist and is marked active before the PLAY intent, so the
            // intent's TRACK_INDEX refers to the right list. When the service is not yet bound,
            // the intent alone carries the index.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }
            AudioItem itemAtIndex = this.playlist.getItem(this.trackIndex);
            if (itemAtIndex != null) {
                // Local files, assets and live streams need no cache, so they play at once from
                // the seek bar's position.
                if (itemAtIndex.isLocalFile() || itemAtIndex.isAsset() || itemAtIndex.isLiveStream()) {
                    Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.callara.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    // The seek bar's progress is both sent as SEEK_TO and stored as the cache
                    // level. A bar dragged to 30000 therefore starts playback at 30000 ms.
                    int seekPosition4 = getSeekPosition();
                    intent.putExtra("com.callara.extra.SEEK_TO", seekPosition4);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setLevel(itemAtIndex.uri, seekPosition4);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindService(intent);
                } else if (!itemAtIndex.isLiveStream() && itemAtIndex.isRemote()) {
                    // A remote item without a bound cache service only shows a toast, and nothing
                    // plays.
                    if (this.audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else if (this.audioCacheService.isDownloaded(itemAtIndex.uri)) {
                        Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.callara.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        int seekPosition2 = getSeekPosition();
                        intent.putExtra("com.callara.extra.SEEK_TO", seekPosition2);
                        this.audioCacheService.setLevel(itemAtIndex.uri, seekPosition2);
                        // A downloaded file is labelled STREAMING only when the player is already
                        // on this file and reports that it streams; otherwise it is labelled
                        // PLAYING.
                        updateStatusText((this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAndBindService(intent);
                    } else if (mode == PlayerType.STREAM) {
                        Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.callara.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        int seekPosition3 = getSeekPosition();
                        intent.putExtra("com.callara.extra.SEEK_TO", seekPosition3);
                        this.audioCacheService.setLevel(itemAtIndex.uri, seekPosition3);
                        updateStatusText((this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingCachedFile()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAndBindService(intent);
                    } else if (canDownload(itemAtIndex.uri)) {
                        String uri = itemAtIndex.uri;
                        if (uri != null && uri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // The current position is stored before the download is queued
                                // with playback enabled. A false return from download shows a
                                // toast.
                                this.audioCacheService.setLevel(itemAtIndex.uri, getSeekPosition());
                                if (!this.audioCacheService.download(uri, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                // The return skips the storage toast below, which shows only when
                                // external storage is missing.
                                return;
                            }
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * The service is started as well as bound, so it keeps running after this screen unbinds. If
     * it is already connected, the seek bar refreshes now; otherwise onServiceConnected does it
     * once the binding arrives.
     */
    private void startAndBindService(Intent newService) {
        startService(newService);
        if (!this.audioServiceConnected) {
            this.audioServiceBinding = true;
            bindService(newService, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshSeekBar();
    }

    /**
     * Saves the state together with the service's current position if the service is playing or
     * paused on this track; otherwise only the state is saved, so the stored position is kept.
     */
    private void storeCacheState(String file, CacheItem.CacheState status) {
        // Nothing is stored without a file, a cache service or a playlist. A position of -1 means
        // the player is not on this track.
        if (file != null && this.audioCacheService != null && this.playlist != null) {
            int position;
            if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                position = this.audioService.getCurrentPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                this.audioCacheService.setLevelWithStatus(file, position, status);
                return;
            }
            this.audioCacheService.setStatus(file, status);
        }
    }

    /**
     * The bar hides itself once progress reaches max. For example, 500 of 1000 shows it, and 1000
     * of 1000 sets it to GONE.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The item should show when the player holds this playlist but its current index is not the
     * shown track. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItemVisibility() {
        if (this.gotoCurrentTrackItem != null) {
            boolean currentlyVisible = this.gotoCurrentTrackItem.isVisible();
            boolean willBeVisible = this.audioService != null && this.trackIndex != -1 && isPlaylistPlayingHere() && !isCurrentTrack();
            if (currentlyVisible != willBeVisible) {
                this.gotoCurrentTrackItem.setVisible(willBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * All three download-related items are recomputed, and the menu is invalidated at most once.
     * That invalidation leads to onPrepareOptionsMenu, which applies its own rule, including the
     * showDownloadOptions flag.
     */
    private void updateMenuItemVisibility() {
        boolean invalidate = false;
        if (this.audioCacheService != null && this.playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem itemAtIndex = this.playlist.getItem(this.trackIndex);
            // Only a remote item that is not yet downloaded can be downloaded or cancelled. Local
            // items never show either entry.
            boolean canBeDownloaded = itemAtIndex != null && itemAtIndex.isRemote() && !this.audioCacheService.isDownloaded(currentFile);
            if (this.downloadItem != null) {
                boolean isVisible = this.downloadItem.isVisible();
                boolean willBeVisible = canBeDownloaded && canDownload(currentFile);
                if (isVisible != willBeVisible) {
                    this.downloadItem.setVisible(willBeVisible);
                    invalidate = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean isVisible2 = this.cancelDownloadItem.isVisible();
                // Cancel appears only while DOWNLOADING; onPrepareOptionsMenu also counts QUEUED.
                boolean willBeVisible2 = canBeDownloaded && isDownloading(currentFile);
                if (isVisible2 != willBeVisible2) {
                    this.cancelDownloadItem.setVisible(willBeVisible2);
                    invalidate = true;
                }
            }
            if (this.deleteItem != null) {
                boolean isVisible3 = this.deleteItem.isVisible();
                boolean willBeVisible3 = this.audioCacheService.isDownloaded(getCurrentFile());
                if (isVisible3 != willBeVisible3) {
                    this.deleteItem.setVisible(willBeVisible3);
                    invalidate = true;
                }
            }
        } else {
            // Without a cache service or playlist, every visible item is hidden.
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                invalidate = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The result is the shown track's URI, or an empty string when no track resolves. The
     * receivers and isCurrentFile compare broadcast URIs against it.
     */
    private String getCurrentFile() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * The value is the seek bar's progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Empty and null values never match, even when getCurrentFile itself returns an empty string.
     */
    private boolean isCurrentFile(String compareTo) {
        return compareTo != null && compareTo.length() > 0 && compareTo.equals(getCurrentFile());
    }

    /**
     * The result is NONE without a cache service, which resolveCacheStatus then replaces with its
     * fallback.
     */
    private CacheItem.CacheState getCacheStatus(String currentFile) {
        if (this.audioCacheService != null) {
            return this.audioCacheService.getStatus(currentFile);
        }
        return CacheItem.CacheState.NONE;
    }

    private void updateStatusFor(String currentFile) {
        if (this.audioCacheService != null) {
            updateStatusText(this.audioCacheService.getStatus(currentFile));
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its label, so idle episodes
     * show no text.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. The whole buttons row acts as a
     * toggle, and its listener is swapped to match.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            // While playing, a tap anywhere on the row pauses; otherwise it plays.
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * This handles the same four states as syncWithService, but for a broadcast state that has
     * already passed the this-track check.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            refreshSeekBar();
            stopBlinking();
            // While playing, a cache state such as DOWNLOADED or STREAMING wins over the generic
            // label. PLAYING is used only when the cache reports NONE.
            updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            updateStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (this.playlist != null) {
                AudioItem itemAtIndex = this.playlist.getItem(this.trackIndex);
                if (itemAtIndex != null && itemAtIndex.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(itemAtIndex.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only positions above 0 are applied; a missing cache entry puts the seek bar at 0.
     */
    private void restoreCachedProgress(String currentFile) {
        if (this.audioCacheService != null) {
            int lastKnownPosition = this.audioCacheService.getPosition(currentFile);
            if (lastKnownPosition > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(lastKnownPosition);
                setCurrentTime(TimeFormatter.formatTime(lastKnownPosition));
            } else if (getSeekBar() != null) {
                this.seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * A color of -1 asks for the text color of the toolbar theme. With no theme attribute found,
     * the previous tintColor is applied. Any other value becomes the new tint for the icons and
     * text rows.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int toolbarThemeResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.tintColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.tintColor);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.tintColor);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.tintColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.tintColor);
        }
    }

    /**
     * A swatch of -1 leaves the control and header backgrounds unchanged. The menu color always
     * goes through applyTint.
     */
    @Override
    protected void onToolbarSwatchReady(int tint_color, int menu_color) {
        if (tint_color != -1) {
            this.toolbarColor = tint_color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTint(menu_color);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same manager instance is used later to register and unregister all three receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38361_activity_title);
        // The controls layout is placed into the stub; an inflated id of NO_ID keeps the layout's own
        // ids, which later findViewById calls use.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub is replaced by the controls layout. If inflation returns nothing, the stub
        // is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Both buttons get click listeners and are registered for the context menu, so a long
        // press opens the audio menu built in onCreateContextMenu.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        // The lookup runs once per instance, and showTrack uses the result to name this screen.
        if (this.activityIndex == -1) {
            this.activityIndex = ResourceLookup.getId(this, "com.callara.Podcast38361");
        }
        // The saved track index is restored here. onStart, which runs after onCreate, shows that
        // track once the playlist is fetched.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast38361_PlaylistManager.getSharedPlaylist();
                showTrack(trackIndex);
            }
        }
        // The ad goes into the contentAdLayout container, and onDelayedAdLoad loads into the same
        // container.
        LinearLayout view = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, view);
        // The volume keys change the music stream's volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 takes the initial tint from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyTint(-1);
    }

    /**
     * The screen is filled for the track at newTrackIndex. An index the playlist does not resolve
     * leaves the screen and trackIndex unchanged.
     */
    private void showTrack(int newTrackIndex) {
        AudioItem track;
        if (this.playlist != null && (track = this.playlist.getItem(newTrackIndex)) != null) {
            this.trackIndex = newTrackIndex;
            String title = track.title;
            String description = track.description;
            String dateString = "";
            // A parseable date becomes a relative span measured to the minute, such as a few hours
            // or days ago. An unparseable date is shown as written, and a missing one hides the
            // date row.
            if (track.date != null && track.date.length() > 0) {
                Date date = DateParser.parse(track.date);
                Date now = new Date();
                if (date != null) {
                    dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    dateString = track.date;
                }
            }
            TextView titleView = (TextView) findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(title);
            }
            TextView trackView = (TextView) findViewById(R.id.track_text);
            if (this.trackIndex != -1 && this.playlist != null) {
                // The position is shown 1-based, so index 0 of a 12-item playlist passes 1 and 12
                // to the x_of_y string.
                String trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                if (trackView != null) {
                    trackView.setText(trackText);
                    trackView.setVisibility(View.VISIBLE);
                }
            } else if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
            TextView dateView = (TextView) findViewById(R.id.date_text);
            if (dateString == null || dateString.length() <= 0) {
                if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
            } else {
                if (dateView != null) {
                    dateView.setText(dateString);
                    dateView.setVisibility(View.VISIBLE);
                }
            }
            TextView descriptionView = (TextView) findViewById(R.id.description_text);
            if (descriptionView != null) {
                // A null description is replaced by the no_description string; an empty one is
                // shown as it is.
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                descriptionView.setText(description);
            }
            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistView = (TextView) findViewById(R.id.artist_text);
            if ("".length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText("");
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            // The status line shows this episode's cache state. The progress bar stays only if
            // that state is DOWNLOADING.
            updateStatusFor(track.uri);
            if (getCacheStatus(track.uri) != CacheItem.CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }
            // The feed's duration is in seconds, while the bar works in milliseconds. A duration
            // of 90 sets max to 90000, and a duration of 0 leaves max and total unchanged.
            if (track.duration > 0) {
                setTotalTime(TimeFormatter.formatSeconds(track.duration));
                if (getSeekBar() != null) {
                    this.seekBar.setMax(track.duration * 1000);
                }
            }
            // The stored position is shown first. syncWithService may then replace it with the
            // live one when the player is playing this track.
            restoreCachedProgress(track.uri);
            // Menu visibility and player state depend on the new trackIndex, so they are refreshed
            // after it is set.
            updateGotoItemVisibility();
            updateMenuItemVisibility();
            syncWithService();
            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(ResourceLookup.getName(this, this.activityIndex)).append(")");
        }
    }

    /**
     * Applies the service's current state to this screen. It does nothing while the service is not
     * bound, and a track the service is not on shows as not playing.
     */
    private void syncWithService() {
        if (this.audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
            AudioService.PlaybackState status = this.audioService.getPlaybackState();
            if (status == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                stopBlinking();
                updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (status == AudioService.PlaybackState.Paused) {
                startBlinking();
                updateStatusText(CacheItem.CacheState.PAUSED);
            } else if (status == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (status == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (this.playlist != null) {
                    AudioItem itemAtIndex = this.playlist.getItem(this.trackIndex);
                    if (itemAtIndex != null && itemAtIndex.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(itemAtIndex.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * The cache state wins whenever it is not NONE. With no cache entry, for example, PLAYING
     * comes back as passed in.
     */
    private CacheItem.CacheState resolveCacheStatus(String currentFile, CacheItem.CacheState fallback) {
        CacheItem.CacheState resolved = getCacheStatus(currentFile);
        return resolved != CacheItem.CacheState.NONE ? resolved : fallback;
    }

    /**
     * The menu is built fresh on each long press. There are three branches: a remote file that is
     * not downloaded, no bound player, and everything else. Rewind and Delete are added after any
     * of them, and nothing is added without a cache service and a playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem itemAtIndex = this.playlist.getItem(this.trackIndex);
            // Not-yet-downloaded remote files get no plain Play entry. They get Stream, Download
            // (only when showDownloadOptions is true) and Cancel, as their state allows.
            if (itemAtIndex != null && itemAtIndex.isRemote() && !this.audioCacheService.isDownloaded(getCurrentFile())) {
                if (showDownloadOptions && canDownload(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, MENU_DOWNLOAD_NO_PLAY, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String currentFile = getCurrentFile();
                boolean canStream = false;
                if (this.audioCacheService != null) {
                    CacheItem.CacheState state = this.audioCacheService.getStatus(currentFile);
                    // Streaming is offered only from idle states: NONE, QUEUED, CANCELLED, ERROR
                    // and the like. It is withheld while already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfAbsent(menu, MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                if (!isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, MENU_PLAY_DEFAULT, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, MENU_PLAY_DEFAULT, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered whenever the bar is past 0. This is true even for a cached
            // position while the player is elsewhere, in which case the action does nothing.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            if (this.audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItemIfAbsent(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * An item is added only when its id is not yet present, so repeated calls never duplicate an
     * entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuItemId, int stringResourceId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, stringResourceId);
        }
    }

    /**
     * Cases that break fall through to the analytics call and return true. Every other handled
     * case returns true at once, and unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PlayerType player;
        switch (item.getItemId()) {
            // The download is queued with autoplay and a PendingIntent that will play this track,
            // built with a fresh request id. The direct call is used when bound; otherwise a
            // DOWNLOAD intent with the same extras starts the cache service.
            case MENU_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem currentTrack = this.playlist.getItem(this.trackIndex);
                    if (currentTrack != null) {
                        int requestId = IdGenerator.nextId();
                        PendingIntent autoPlayIntent = Podcast38361.buildPendingPlayIntent(this, this.playlist, this.trackIndex, currentTrack.title, requestId);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                        downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                // This is reached when there is no playlist or no item at trackIndex, so nothing
                // is downloaded.
                return true;
            case MENU_DOWNLOAD_NO_PLAY:
                // This downloads without autoplay, either directly or through a DOWNLOAD intent
                // with AUTOPLAY false.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFile(), false);
                    return true;
                }
                Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Stream forces STREAM mode whatever the preference; Play uses the preferred mode.
            case MENU_PLAY_STREAM:
                player = PlayerType.STREAM;
                startPlayback(player);
                break;
            case MENU_PLAY_DEFAULT:
                player = this.playerMode;
                startPlayback(player);
                break;
            case MENU_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                if (isPlaylistPlayingHere()) {
                    Intent stopIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                    return true;
                }
                return true;
            // The player seeks to 0 as long as it holds this playlist, even on another track. The
            // cache level of the playlist's current item is cleared, and the bar resets only when
            // that item is the shown track.
            case MENU_REWIND:
                if (isPlaylistPlayingHere()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            case MENU_DELETE:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteDownload(getCurrentFile());
                    return true;
                }
                Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                startService(deleteIntent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Each start re-fetches the playlist, shows the track, reloads the play mode, binds both
     * services and registers receivers. Each step is guarded so that nothing is done twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast38361_PlaylistManager.getSharedPlaylist();
        }
        if (this.playlist != null) {
            // trackIndex survives from savedInstanceState or an earlier start. Otherwise the
            // TRACK_INDEX extra of the launching intent picks the track.
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The player is bound without being started. It is started only when playback begins,
        // through startAndBindService.
        if (!this.audioServiceConnected && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent audioIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // When it is already connected, only its cache files are reselected.
        if (!this.cacheServiceConnected && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceConnected && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast38361_cache.dat");
        }
        // Each receiver is created only when absent. onStop unregisters and clears all three, so
        // each start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter cacheServiceFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheServiceFilter);
            }
        }
        // The services usually connect later, so here this mostly finds the seek bar. The
        // connection callbacks redo the refresh.
        refreshSeekBar();
    }

    /**
     * The cache is saved while its service is still referenced, and only then are the services
     * unbound. The views are cleared so the lazy lookups find them again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCache(this, this.audioCacheService);
        // Unbinding also covers a bind that is still pending, which is why audioServiceBinding is
        // checked too.
        if (this.audioServiceConnected || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            this.audioServiceConnected = false;
            this.audioServiceBinding = false;
            this.audioService = null;
        }
        // The cache connection is unbound only once it has connected. cacheServiceBinding is reset
        // only in that case.
        if (this.cacheServiceConnected) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceConnected = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * onCreate reads this value back under the same "Track" key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The blink timer would otherwise keep running and hold this screen.
        if (this.statusBlinker != null) {
            this.statusBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * A reused screen takes the newest shared playlist, if there is one, and shows the track named
     * in the new intent. Without a TRACK_INDEX extra the shown track stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast38361_PlaylistManager.getSharedPlaylist();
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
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
        return getString(R.string.Podcast38361_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Stop and Rewind act only when the player holds this playlist. Delete and Download use the
     * bound cache service, or fall back to service intents. The other items navigate or share.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (isPlaylistPlayingHere()) {
                    Intent intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistPlayingHere()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteDownload(getCurrentFile());
                } else {
                    Intent serviceIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // This jumps to the playlist's current index. A toast reports either no current track
            // (index -1) or no playlist at all.
            case R.id.goto_current_track: {
                int strResourceId;
                if (this.playlist != null) {
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    }
                    strResourceId = R.string.no_current_track;
                } else {
                    strResourceId = R.string.error_no_playlist;
                }
                Toast.makeText(this, strResourceId, Toast.LENGTH_LONG).show();
                return true;
            }
            // The share text is built as title, then artist, album and date in parentheses, then
            // the URI. With an artist and a parseable date but no album it reads title (artist,
            // date) uri. The date is formatted as an abbreviated calendar date, and an unparseable
            // date is left out.
            case R.id.share: {
                String message = "";
                String shareText = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem itemAtIndex = this.playlist.getItem(this.trackIndex);
                    if (itemAtIndex != null) {
                        String details = itemAtIndex.title;
                        String artist = itemAtIndex.artist;
                        String album = itemAtIndex.album;
                        String pubDate = itemAtIndex.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            details = details + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date2 = DateParser.parse(pubDate);
                                    if (date2 != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date3 = DateParser.parse(pubDate);
                                if (date3 != null) {
                                    details = details + DateUtils.formatDateTime(this, date3.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            details = details + ")";
                        }
                        message = details + " " + itemAtIndex.uri;
                    }
                    shareText = message;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text is wrapped in the listening_to string and sent as plain text to
                // any app that accepts ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                return true;
            }
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The four items that other methods show and hide are cached here. Share is either pinned as
     * an always-shown action with its own icon or removed entirely.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share stays an action button on the toolbar.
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

    /**
     * Goto is shown only when the player holds this playlist and the playlist's current index is
     * set and differs from the shown track. The download items appear only when
     * showDownloadOptions is true and a cache service and playlist exist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean relatedPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int itemIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(relatedPlaylist && itemIndex != -1 && itemIndex != this.trackIndex);
            }
        }
        if (showDownloadOptions && this.audioCacheService != null && this.playlist != null) {
            String currentMediaItem = getCurrentFile();
            AudioItem itemAtIndex = this.playlist.getItem(this.trackIndex);
            boolean canBeDownloaded = itemAtIndex != null && itemAtIndex.isRemote() && !this.audioCacheService.isDownloaded(currentMediaItem);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(canBeDownloaded && canDownload(currentMediaItem));
            }
            if (this.cancelDownloadItem != null) {
                // Unlike updateMenuItemVisibility, Cancel here also shows for a QUEUED download.
                this.cancelDownloadItem.setVisible(canBeDownloaded && isQueuedOrDownloading(currentMediaItem));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.audioCacheService.isDownloaded(getCurrentFile()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The ad is reloaded into the same contentAdLayout container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
