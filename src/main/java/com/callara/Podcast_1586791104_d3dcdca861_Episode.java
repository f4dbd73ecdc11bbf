/*
 * Shows one podcast episode from the current playlist and controls its playback and offline copy
 * through two bound services: an audio service that plays tracks and a cache service that keeps
 * download status and saved positions per URI. onStart loads the playlist and the track to show,
 * reads the play mode, binds both services and registers three local broadcast receivers. onStop
 * saves the cache, unbinds and unregisters them, so the service fields can be null whenever the
 * screen is not started. After connecting, the audio service connection reconciles this screen's
 * playlist with the service's. syncWithService and the receivers then keep the buttons, seek bar,
 * times, status text and menus in step with the services. User actions reach a service by a direct
 * call when it is bound, or else by an intent sent with startService.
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
 * Podcast Episode.
 */
public class Podcast_1586791104_d3dcdca861_Episode extends AndromoActivity {
    /** Bundle saved state: track index. */
    private static final String STATE_TRACK_INDEX = "Track";

    /** Context menu item: play and download audio. */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    /** Context menu item: download audio (without playing). */
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    /** Context menu item: cancel download. */
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    /** Context menu item: stream current track (do not use offline version). */
    private static final int CONTEXT_MENU_STREAM = 14;
    /** Context menu item: play. */
    private static final int CONTEXT_MENU_PLAY = 15;
    /** Context menu item: pause. */
    private static final int CONTEXT_MENU_PAUSE = 16;
    /** Context menu item: stop. */
    private static final int CONTEXT_MENU_STOP = 17;
    /** Context menu item: rewind. */
    private static final int CONTEXT_MENU_REWIND = 18;
    /** Context menu item: delete. */
    private static final int CONTEXT_MENU_DELETE = 19;

    /** Whether the download options are offered; this screen never enables them. */
    private static boolean canDownload;

    /** Static parent reachability checker. */
    private static AndromoActivity.NavigationHelper parentReachabilityChecker =
            new AndromoActivity.NavigationHelper();

    /** Resource index of this podcast. */
    int sourceId = -1;

    /**
     * Track index.
     *
     * When this is -1, the track to display is taken from the "TRACK_INDEX" intent extra.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu keeps the share item, shows it as an always-visible action
     * and gives it the share icon; when false, the item is removed from the menu.
     */
    private boolean shareEnabled = true;
    /** Mode used for playing and streaming, read from the podcast preferences in onStart(). */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created while the activity is being constructed; AudioCacheServiceReceiver uses it to post
     * the delayed status refresh after a downloaded file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
     * them, so onCreate must run before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts.
     * applyToolbarColor replaces it with the toolbar theme's text color or with the swatch overlap
     * color.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Each listener is created once and reused, so updatePlayPauseButtons can swap the buttons
     * view's click handler between play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /** Most recently selected playlist. */
    private Playlist playlist;
    /**
     * Bound audio service. It is null until onServiceConnected runs and again after
     * onServiceDisconnected or onStop, so callers check it or call helpers that do.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and a disconnect or onStop; startAudioService uses it
     * to decide between binding and refreshing the seek bar.
     */
    private boolean audioServiceConnected;
    /**
     * Set as soon as bindService is requested, so onStart does not request a second binding while
     * one is pending. Only onStop clears it, together with the unbind.
     */
    private boolean audioServiceBinding;
    /**
     * Runs on binding to decide whose playlist wins: this screen's playlist, the one already
     * loaded in the service, or, when this screen has none, the service's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. If that reference yields null, the
            // connection is ignored and audioServiceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;

            // Done before the playlist checks, so the seek bar gets its max, position, listener
            // and button state from the newly available service.
            setupSeekBar();

            // Check to see if we need to sync with the audio service, or load it up with our new playlist
            if (playlist != null) {
                // Three cases follow: the service has no playlist and takes ours; it has the same
                // playlist and we adopt its instance; or it has a different one, which is replaced
                // only when idle.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // The service has no playlist loaded yet, so give it ours
                    audioService.setPlaylist(playlist);
                    // 2 is the player type this screen also puts in every PLAY and START intent,
                    // and the one AudioServiceReceiver requires in STATE_CHANGED broadcasts.
                    audioService.playerType = 2;
                } else {
                    // Adopting the service's instance means getCurrentIndex and the item state
                    // reflect what the service is actually playing.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // We're viewing the current playlist, so let's sync up with the current track
                        playlist = currentPlaylist;
                    } else {
                        // A different playlist is replaced only when the service is not preparing,
                        // playing or paused. Playback of that other playlist therefore continues,
                        // and this screen keeps its own playlist, which isPlaylistActive then
                        // reports as not active.
                        if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && currentPlaylist.playbackState != AudioService.PlaybackState.Playing
                                && currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Invoke onPrepareOptionsMenu
                supportInvalidateOptionsMenu();

                // The time text stops blinking only when the viewed track is the playlist's
                // current track and the paused service holds that same item; every other case
                // keeps its blink state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                            stopTextBlink();
                        }
                    }
                }
            } else {
                // We have no playlist at the moment, so load up the current playlist (if there is one)
                Playlist currentPlaylist = audioService.getPlaylist();
                // With no playlist here, the service's playlist is adopted only when it is
                // non-empty, was loaded with player type 2, and names this class exactly or by a
                // contained fragment.
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // If this is the current playlist, then just go ahead with it!
                        String episodeSetClassName = Podcast_1586791104_d3dcdca861_Episode.this.getClass().getName();
                        // The class name test accepts either an exact match with activityClassName
                        // or any name containing classNameFragment.
                        if (episodeSetClassName.equals(currentPlaylist.activityClassName)
                                || episodeSetClassName.contains(currentPlaylist.classNameFragment)) {
                            // Adopting the service playlist also picks the track: loadTrack shows
                            // the playlist's current index.
                            playlist = currentPlaylist;
                            // Now load track
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Runs when the service connection is lost unexpectedly. Clearing the reference makes
        // every null check treat the service as unbound until Android reconnects.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /** Progress seek bar. */
    private SeekBar seekBar;
    /**
     * The views below are looked up lazily on first use. onStop clears statusTextView so that it
     * is looked up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusTextView;
    private ProgressBar downloadProgressBar;

    /** Blinking text timer. */
    private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until setCurrentTimeText has looked up the time view;
            // startTextBlink also refuses to start without it.
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each tick, so consecutive ticks alternate between shown and
                // hidden.
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /** Toggle variable used by blinking text runnable. */
    private boolean textBlinkVisible;

    /** Goto Menu Item */
    private MenuItem gotoCurrentTrackItem;
    /** Download Menu Items */
    private MenuItem downloadItem;
    /**
     * Set from the inflated options menu in onCreateOptionsMenu. They stay null until then, and
     * updateMenuItems skips any that are null.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Update progress message.
     *
     * This runnable is responsible for updating the current position in the track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Only bother to do this if we have a seekbar and an audio service
            if (seekBar != null && audioService != null) {
                // Only display the current progress if the audio is being played or paused
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // The bar is updated only when this screen shows the service's playlist and
                    // the service's current index equals the viewed index; for any other track the
                    // bar keeps its stored position.
                    boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = sameList && audioService.currentTrackIndex == trackIndex;

                    if (currentTrack) {
                        // Positions are in milliseconds, the same unit as the seek bar; a
                        // non-positive position resets the bar and shows 0:00.
                        int currentPosition = audioService.getCurrentPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00"); //$NON-NLS-1$
                        }
                    }

                    // Reposts itself one second later only while playing. A pause or stop ends the
                    // chain, and setupSeekBar starts it again when playback is seen.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Broadcast receivers for the audio service, the file downloader and the cache service. */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created and registered in onStart and set back to null in onStop, so a null field means
     * registration is still needed.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /** Cache service. */
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onStop or a disconnect; it is set even when the binder
     * held no service.
     */
    private boolean cacheServiceConnected;
    /**
     * Set when onStart binds; it is cleared only in onStop's connected branch, which prevents
     * repeated bind requests in the meantime.
     */
    private boolean cacheServiceBinding;
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio service; here the connected flag is set before the
            // null check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                // Set up the cache files
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1586791104_d3dcdca861_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Now that the cache is reachable, the status text can be filled in for
                        // the viewed track.
                        refreshCacheStatus(item.uri);

                        // The stored position is restored only when the audio service is not on
                        // this track; otherwise setupSeekBar already shows the service's live
                        // position.
                        boolean sameList = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;

                        if (!sameList) {
                            restoreDownloadProgress(item.uri);
                        }
                    }

                    // Menu visibility depends on cache state, so it is recomputed as soon as the
                    // cache is bound.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /** Handles clicks on the play button. */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
            super();
        }

        @Override
        public final void onClick(View v) {
            // playMode holds the preference read in onStart, or STREAM before the first onStart.
            playEpisode(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /** Handles clicks on the pause button. */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
            super();
        }

        @Override
        public final void onClick(View v) {
            // pausePlayback does nothing unless the service is on the viewed track of this
            // playlist.
            pausePlayback();
        }
    }

    /**
     * Looked up lazily; onCreate attaches click listeners and registers them for context menus.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The container around the buttons; its click listener is swapped between play and pause by
     * updatePlayPauseButtons.
     */
    private View buttonsView;

    /** Gets the seek bar. */
    private SeekBar getSeekBar() {
        // Looks the view up once and caches it. onStop nulls the field, so the first call after a
        // restart looks it up again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /** Gets the status for the URI, or the given status if the cache has none. */
    private CacheItem.CacheState getStatusOrDefault(String uri, CacheItem.CacheState actualStatus) {
        // The cache's status wins unless it is NONE or the cache is unbound. For example, NONE
        // with a default of PLAYING returns PLAYING, while DOWNLOADED is returned as it is.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = actualStatus;
        }
        return status;
    }

    /** Applies the given color (or the toolbar theme's color for -1) to the playback controls. */
    private void applyToolbarColor(int textColor) {
        // -1 asks for the toolbar theme's text color. If the theme attribute is missing, the
        // resource id is 0 and iconColor keeps its previous value.
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                iconColor = textColor;
            }
        } else {
            iconColor = textColor;
        }

        // Play and Pause buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and paints it in iconColor; a missing view is skipped.
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // The time, status, track and date texts get the same color, so they match the icons.
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /** Starts the Audio Service. */
    private void startAudioService(Intent intent) {
        // The service is started as well as bound, so it keeps running after onStop unbinds. A new
        // binding is requested only when not connected; otherwise the seek bar is refreshed from
        // the live service.
        startService(intent);
        if (!audioServiceConnected) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /** Adds a menu item to the context menu - only if it is missing. */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int titleResId) {
        // Any context menu entry id is added once, even when several checks would add it.
        MenuItem item = menu.findItem(menuId);
        if (item == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, titleResId);
        }
    }

    /** Updates the status text. */
    private void showStatus(CacheItem.CacheState status) {
        // The view is looked up lazily because onStop clears the field.
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }

        if (statusTextView != null) {
            // STOPPED and READY clear the status text; every other state shows the label supplied
            // by the state itself.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusTextView.setText(""); //$NON-NLS-1$
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Starts an episode.
     *
     * @param playMode Play-back mode (stream or play).
     */
    private void playEpisode(PlayerType playMode) {
        // Nothing happens without a playlist or with a trackIndex outside it, such as the initial
        // -1.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Make sure the audio service knows about the playlist
        if (audioService != null) {
            // The service is handed this playlist before any PLAY intent, so the TRACK_INDEX extra
            // refers to the same list; setActive(true) is called on the service at the same time.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local and embedded files and live streams play directly; remote items go through the
            // cache below.
            if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
                // Start the audio service playing the current track
                Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                // Each PLAY intent carries the track index, player type 2 and the seek bar's
                // progress in milliseconds as the start position.
                intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                if (audioCacheService != null) {
                    // The start position is also stored in the cache for this URI, so
                    // restoreDownloadProgress shows it after a restart.
                    audioCacheService.setLevel(item.uri, seekTo);
                }
                // The status is shown at once, before the service broadcasts its own state change.
                showStatus(CacheItem.CacheState.PLAYING);
                startAudioService(intent);
            } else if (!item.isLiveStream() && item.isRemote()) {
                if (audioCacheService != null) {
                    // A remote item that is already downloaded plays through the same PLAY intent,
                    // whatever the play mode.
                    if (audioCacheService.isDownloaded(item.uri)) {
                        // Start the audio service playing the current track
                        Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                        audioCacheService.setLevel(item.uri, seekTo);
                        // STREAMING is shown only when the service's current item is this file and
                        // it is still being streamed; otherwise the status is PLAYING.
                        if (audioService != null && (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())) {
                            showStatus(CacheItem.CacheState.STREAMING);
                        } else {
                            showStatus(CacheItem.CacheState.PLAYING);
                        }
                        startAudioService(intent);
                    } else if (playMode == PlayerType.STREAM) {
                        // Go ahead and stream
                        Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        // In stream mode a remote item that is not downloaded is sent to the audio
                        // service, which plays it from its URI.
                        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                        audioCacheService.setLevel(item.uri, seekTo);
                        // The mirror case of the downloaded branch: PLAYING is shown if the
                        // service already plays this file from the cache, STREAMING otherwise.
                        if (audioService != null && (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile())) {
                            showStatus(CacheItem.CacheState.PLAYING);
                        } else {
                            showStatus(CacheItem.CacheState.STREAMING);
                        }
                        startAudioService(intent);
                    } else {
                        // Make sure the file is downloadable...(if it's queued or being downloaded, or
                        // was already downloaded, then don't download it again.)
                        if (isDownloadable(item.uri)) {
                            // In any other play mode the file is downloaded instead, but only when
                            // it is not already queued, downloading, downloaded or playing.
                            String uri = item.uri;
                            if (uri != null && uri.length() > 0) {
                                // A download needs external storage; without it a toast is shown
                                // and nothing is queued.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setLevel(uri, getSeekPosition());
                                    // The current seek position is stored first so that playback
                                    // can later start there. This path passes true where the
                                    // download menu items pass false.
                                    boolean success = audioCacheService.download(uri, true);
                                    if (!success) {
                                        // download reports failure through its boolean result,
                                        // which is shown as a toast.
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    // A remote item cannot be streamed or downloaded here without the cache
                    // service, so the user is told instead.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** Changes the play/pause button states. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Buttons are looked up lazily. Exactly one of play and pause is visible: pause while
        // playing, play otherwise.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            // A tap on the surrounding area does what the visible button does: pause while
            // playing, play otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /** Check to see if a file can be downloaded. */
    private boolean isDownloadable(String uri) {
        // Unbound cache means nothing is downloadable, which hides the download items.
        if (audioCacheService == null) {
            return false;
        }

        // Any other status counts as downloadable, for example NONE, CANCELLED or ERROR.
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
    }

    /** Loads information for the selected track on this page. */
    private void loadTrack(int selectedItem) {
        // With no playlist, or an index that has no item, the call returns before trackIndex
        // changes, so the previous track stays displayed.
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(selectedItem);
        if (item == null) {
            return;
        }

        // trackIndex changes only after the item exists, so getCurrentUri and every later check
        // refer to a real item.
        this.trackIndex = selectedItem;

        String trackTitle = item.title;
        String description = item.description;

        String recordedText = ""; //$NON-NLS-1$
        // A parseable date is shown relative to now, rounded to minutes, with abbreviated units
        // and month. An unparseable date is shown as the raw string; a missing date hides the
        // line.
        if (item.date != null && item.date.length() > 0) {
            Date pubDate = DateParser.parse(item.date);
            Date now = new Date();
            if (pubDate != null) {
                recordedText = DateUtils.getRelativeTimeSpanString(
                                pubDate.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                        .toString();
            } else {
                recordedText = item.date;
            }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(trackTitle);
        }

        TextView trackCountTextView = (TextView) findViewById(R.id.track_text);
        int currentTrack = this.trackIndex;
        // The count is 1-based, so index 0 in a 12-item playlist is passed to the string as 1 and
        // 12.
        if (currentTrack != -1 && playlist != null) {
            int numTracks = playlist.size();
            String trackText = getString(R.string.x_of_y, currentTrack + 1, numTracks);
            if (trackCountTextView != null) {
                trackCountTextView.setText(trackText);
                trackCountTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackCountTextView != null) {
                trackCountTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        // The date view is shown only when there is text to put in it.
        if (recordedText != null && recordedText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(recordedText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A missing description shows the no_description string rather than an empty view.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            descriptionView.setText(description);
        }

        TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        String artistNotes = ""; //$NON-NLS-1$
        // The notes string is set to empty just above, so the else branch runs and the artist
        // heading, line and text are hidden.
        if (artistNotes.length() > 0) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artistNotes);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // The status text comes from the cache only when it is bound; otherwise the old text
        // stays.
        refreshCacheStatus(item.uri);

        CacheItem.CacheState status = getCacheStatus(item.uri);
        // The download bar stays visible only while this track is downloading, and the
        // FileDownloaderReceiver PROGRESS handler then updates it.
        if (status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Duration is in seconds and the bar works in milliseconds, so 1800 seconds gives a max of
        // 1,800,000. With no duration the previous max and total text remain.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

            // Set seek bar max
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Restored after the max is set, so the position is not clamped to the old one.
        restoreDownloadProgress(item.uri);

        // Menus and buttons are refreshed after trackIndex changes, since each depends on whether
        // the viewed track is the service's current one.
        updateGotoMenuItem();
        updateMenuItems();

        // Brings the buttons, blink state and status text in line with the service for the newly
        // shown track.
        syncWithService();

        getActivityTitleForAnalytics();
        String pageTitle = "Podcast (" + ResourceLookup.getName(this, sourceId)
                + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Check to see if the playlist is the same as the one being played */
    private boolean isPlaylistActive() {
        // True only when the service is bound and plays from a playlist that isSamePlaylist treats
        // as this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Check to see if a file is currently in the process of downloading. */
    private boolean isDownloading(String uri) {
        // Narrower than isQueuedOrDownloading: a queued file returns false here.
        if (audioCacheService == null) {
            return false;
        }

        return (audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
    }

    /** Check to see if the viewed track is the same as the current selected track. */
    private boolean isCurrentTrack() {
        // Compares against this playlist's own current index, which is the service's current index
        // only after the service's instance has been adopted.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /** Check to see if a file has been queued or is in the process of downloading. */
    private boolean isQueuedOrDownloading(String uri) {
        // Decides whether the context menu offers cancel download.
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }

    /** Check to see if the track currently being displayed is the service's current track. */
    private boolean isCurrentTrackPlaying() {
        // Requires both the same playlist and the service's current index equal to the viewed
        // index. When the service is unbound it is false and the callers' later audioService calls
        // are not evaluated.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    /** Check to see if we are working with the current file. */
    private boolean isCurrentFile(String uri) {
        // Empty or null URIs never match, so the empty string that getCurrentUri returns without
        // an item can't count as current.
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
    }

    /** Pause playback. */
    private void pausePlayback() {
        // Pausing is applied only when the service is on the viewed track, so the pause button
        // can't pause a different track.
        if (audioService != null && playlist != null) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = sameList && audioService.currentTrackIndex == trackIndex;
            if (sameList && sameTrack) {
                String uri = getCurrentUri();
                if (audioCacheService != null) {
                    // The cache is marked PAUSED before the service is told, so status lookups
                    // already report the paused state.
                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                }

                // Sent with startService instead of a direct call, so the service handles it the
                // same way as any other PAUSE action.
                Intent pauseIntent = new Intent("com.callara.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * NONE is the answer whenever the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns 0 when the seek bar view can't be found, which starts playback from the beginning.
     */
    private int getSeekPosition() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * Sets free text, such as a download progress message, that has no matching cache state.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(statusMessage);
        }
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentUri() {
        String uri = ""; //$NON-NLS-1$
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    /**
     * Only the cache supplies a status here; when it is unbound, the text on screen is left
     * unchanged.
     */
    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            showStatus(status);
        }
    }

    /**
     * Looked up lazily; the view is hidden, not removed, so a later PROGRESS broadcast can show it
     * again.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    private void restoreDownloadProgress(String uri) {
        if (audioCacheService != null) {
            // A positive stored position replaces the seek bar and time; 0 puts them back at the
            // start.
            int progress = audioCacheService.getPosition(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * Before the options menu is created the item is null and nothing can be updated.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem == null) {
            return;
        }

        boolean wasVisible = gotoCurrentTrackItem.isVisible();
        boolean visible = false;
        // Visible only when the service plays this playlist but the viewed track is not the
        // playlist's current one.
        if (audioService != null && trackIndex != -1) {
            if (isPlaylistActive() && !isCurrentTrack()) {
                visible = true;
            }
        }
        // The menu is invalidated only on an actual change, which avoids rebuilding it on every
        // broadcast.
        if (wasVisible != visible) {
            gotoCurrentTrackItem.setVisible(visible);
            supportInvalidateOptionsMenu();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Recomputes the download, cancel and delete items. Any change calls
     * supportInvalidateOptionsMenu, after which onPrepareOptionsMenu, with its own canDownload
     * check, sets their final visibility.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            boolean downloadableFile = false;
            AudioItem item = playlist.getItem(trackIndex);
            // Only a remote file that is not cached yet counts as downloadable; the delete check
            // below requires a remote file that is cached.
            if (item != null && item.isRemote()) {
                if (!audioCacheService.isDownloaded(uri)) {
                    downloadableFile = true;
                }
            }

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                // Download needs both a file that is not downloaded and a status that allows it,
                // so a queued or downloading file hides the item.
                boolean visible = (downloadableFile && isDownloadable(uri));
                if (wasVisible != visible) {
                    downloadItem.setVisible(visible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Cancel appears only while the cache reports DOWNLOADING for this URI.
                boolean visible = (downloadableFile && isDownloading(uri));
                if (wasVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                // Delete applies only to a remote item whose downloaded copy exists.
                boolean visible = (item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentUri()));
                if (wasVisible != visible) {
                    deleteItem.setVisible(visible);
                    invalidate = true;
                }
            }
        } else {
            // Without the cache or a playlist all three items are hidden, and the menu is
            // invalidated only if one was showing.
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
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looked up lazily; its null state also gates the text blinker.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Matches the display with the audio service so the user is always
    // seeing the correct information for the current playlist and track.
    private void syncWithService() {
        // A bound service that is not on the viewed track shows this track as stopped: play button
        // visible and time steady.
        if (audioService != null && !isCurrentTrackPlaying()) {
            updatePlayPauseButtons(false);
            stopTextBlink();
        } else if (audioService != null) {
            // On the viewed track the buttons follow isPlaying, and each playback state then sets
            // blink, progress and status.
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                // Playing also restarts the seek bar setup, which resumes the one-second progress
                // updates.
                setupSeekBar();
                startTextBlink();
                String uri = getCurrentUri();
                // The cache's own status is preferred, so a file the cache reports as streaming
                // shows STREAMING rather than the PLAYING fallback.
                CacheItem.CacheState status = getStatusOrDefault(uri, CacheItem.CacheState.PLAYING);
                showStatus(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopTextBlink();
                // Paused shows a steady time with the PAUSED label.
                showStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped shows the stored position, or 0:00, before the status is shown.
                resetProgress();
                // A stopped track falls back to its stored position, so the bar shows where the
                // track was left rather than always 0:00.
                restoreDownloadProgress(getCurrentUri());
                startTextBlink();
                String uri = getCurrentUri();
                // STOPPED clears the text in showStatus unless the cache holds a more specific
                // state such as DOWNLOADED.
                CacheItem.CacheState status = getStatusOrDefault(uri, CacheItem.CacheState.STOPPED);
                showStatus(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                // While preparing, a remote file that is not downloaded shows buffering; a local
                // file or one in the cache shows no message.
                startTextBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    // Resets the progress (seek bar and timings).
    private void resetProgress() {
        // Used when a track stops, so the bar and time don't keep the last playback position.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00"); //$NON-NLS-1$
    }

    // Set up the seek bar using the information from the audio service.
    private void setupSeekBar() {
        // Always looked up again rather than cached, so the call works after onStop cleared the
        // field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = sameList && audioService.currentTrackIndex == trackIndex;
            // The live duration and position are used only when the service has prepared the
            // viewed track; otherwise the stored cache position is shown.
            if (audioService.isPrepared() && sameTrack) {
                // Service duration is in milliseconds and becomes the bar max, replacing the item
                // duration set in loadTrack.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00"); //$NON-NLS-1$
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTimeText("0:00"); //$NON-NLS-1$
                }

                // Starts the progress updater chain; it keeps reposting itself for as long as the
                // service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // Off the current track the bar shows the position stored in the cache, or 0:00
                // when none is stored or the cache is unbound.
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getPosition(item.uri);
                    if (position > 0) {
                        // Use the cached position to set the progress
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00"); //$NON-NLS-1$
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Set up the seek behavior
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only react when the user has changed the position.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count, so setProgress calls from the updater and the
                    // receivers don't feed back into seeks.
                    if (fromUser && audioService != null) {
                        boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = sameList && audioService.currentTrackIndex == trackIndex;

                        // Dragging seeks the service only when it is on the viewed track; for
                        // other tracks the new position is only displayed and stored.
                        if (sameTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            // The position is stored per URI so the next play of this track starts
                            // at the dragged point.
                            audioCacheService.setLevel(getCurrentUri(), progress);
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

            // Uses the sameTrack computed above, so the pause button shows only while the service
            // plays the viewed track.
            updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
        }
    }

    private void stopTextBlink() {
        // Stopping also forces the time visible, since the blinker may have left it hidden.
        if (textBlinker != null) {
            textBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTextBlink() {
        // Starts only when the time view exists; the view is shown first, so it starts visible.
        if (textBlinker != null && currentTimeView != null) {
            textBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586791104_d3dcdca861_activity_title);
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
        // Parent activities for up navigation come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling, so the activity closes even when that
        // handling would do something else.
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PlayerType playerType;

        // Cases that return exit at once. STREAM, PLAY, and DOWNLOAD_AND_PLAY when an item exists
        // break out instead and reach the common tail below.
        switch (item.getItemId()) {
            case CONTEXT_MENU_PAUSE:
                // Pause only if the service is on the viewed track, otherwise the entry does
                // nothing.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case CONTEXT_MENU_STOP:
                // Stop is sent only when the service plays this playlist, whichever track is
                // current.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case CONTEXT_MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    // Bound cache downloads directly without autoplay; otherwise the same request
                    // goes as a DOWNLOAD intent with AUTOPLAY false.
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    // Cancelling needs the bound cache; there is no intent fallback.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each request gets a new id, so a pending intent built for an earlier
                        // download does not stand in for this one.
                        int requestCode = IdGenerator.nextId();
                        // The pending intent plays this playlist at trackIndex when the download
                        // completes; it is passed to the cache directly or as AUTOPLAY_INTENT in
                        // the fallback intent.
                        PendingIntent pendingIntent = Podcast_1586791104_d3dcdca861.createPlayPendingIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.callara.extra.AUTOPLAY", true);
                            intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            case CONTEXT_MENU_STREAM:
                // Forces streaming regardless of the preferred play mode.
                playerType = PlayerType.STREAM;
                playEpisode(playerType);
                break;

            case CONTEXT_MENU_PLAY:
                // Play uses the preferred mode, so a remote item that is not downloaded may be
                // downloaded instead of played.
                playerType = playMode;
                playEpisode(playerType);
                break;

            case CONTEXT_MENU_REWIND:
                if (isPlaylistActive()) {
                    // Rewind resets the service, the stored position of the playlist's current
                    // item, and the bar only if the viewed track is that current one.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setLevel(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00"); //$NON-NLS-1$
                    }
                }
                return true;

            case CONTEXT_MENU_DELETE:
                // Bound cache deletes directly; otherwise the same request is sent as a DELETE
                // intent.
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                // Ids not listed above go to the base class.
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break, and the method returns true for them.
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first and the layout must exist by the time the stub, buttons and
        // other views are looked up below.
        super.onCreate(savedInstanceState);

        // Get the LocalBroadcastManager instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586791104_d3dcdca861_activity_title);

        // Load the music controls from the view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with the episode controls; with View.NO_ID the inflated layout keeps
        // its own id. If inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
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
            // Registering play, pause and the surrounding buttons area means a long-press on any
            // of them opens the menu built by onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Look up the resource index of this podcast
        if (sourceId == -1) {
            // Looked up once; loadTrack uses this index when it builds the page title.
            sourceId = ResourceLookup.getId(this, "com.callara.Podcast_1586791104_d3dcdca861"); //$NON-NLS-1$
        }

        if (savedInstanceState != null) {
            // A restored index is shown by onStart, whose loadTrack call uses trackIndex when it
            // isn't -1.
            trackIndex = savedInstanceState.getInt(STATE_TRACK_INDEX);
            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int theTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    // Retrieve the current playlist (so we can sync up with the
                    // audio service if we need to.)
                    playlist = Podcast_1586791104_d3dcdca861_PlaylistManager.getCurrentPlaylist();

                    loadTrack(theTrackIndex);
                }
            }
        }

        // Load the content ad(s)
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // We want the user to hear the volume adjustment sound if they adjust the volume using this page
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Built on each long-press from the current cache and service state; menu ids are the
        // CONTEXT_MENU constants.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist only the header is shown.
        if (audioCacheService != null && playlist != null) {
            boolean downloadableFile = false;

            AudioItem item = playlist.getItem(trackIndex);
            // A remote item without a downloaded copy gets the download, stream and playback
            // entries; local, asset and downloaded items get the play, pause and stop set.
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
                downloadableFile = true;
            }

            if (downloadableFile) {
                // canDownload is false on this screen, so download and download-and-play entries
                // are not added.
                if (canDownload && isDownloadable(getCurrentUri())) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentUri();
                boolean isStreamable = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(uri);
                    // Streaming is offered only when the cache reports none of streaming,
                    // downloading, downloaded, playing or paused for this URI.
                    isStreamable = (status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING
                            && status != CacheItem.CacheState.PAUSED);
                }
                if (isStreamable) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause appears only while the service actively plays the viewed track; stop also
                // appears while it is paused there.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isCurrentTrackPlaying is false, so the test short-circuits and
                // play is always offered.
                if (audioService == null) {
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // With a service, play is offered unless the viewed track is the one playing
                    // now.
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // If the user has started playing the item, then let them rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind is offered once the bar has moved past zero, whether from playback or a
                // stored position.
                addMenuItemIfMissing(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any URI with a downloaded copy.
            if (audioCacheService.isDownloaded(getCurrentUri())) {
                addMenuItemIfMissing(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the four dynamic items so updateGotoMenuItem, updateMenuItems and
        // onPrepareOptionsMenu can change their visibility later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Handing over to the base class, which receives the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load also fills this screen's content ad layout, as onCreate does.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (textBlinker != null) {
            // Stops the blink timer so its runnable doesn't keep running after the activity is
            // gone.
            textBlinker.stop();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as in onStart, read the new TRACK_INDEX.
            setIntent(intent);

            // The playlist is replaced only when the manager has one, so a missing playlist keeps
            // the old one.
            Playlist thePlaylist = Podcast_1586791104_d3dcdca861_PlaylistManager.getCurrentPlaylist();
            if (thePlaylist != null) {
                playlist = thePlaylist;
            }

            int theTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (theTrackIndex != -1) {
                // A missing TRACK_INDEX extra leaves the shown track unchanged.
                loadTrack(theTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    // A current index of -1 means no track is selected in the playlist, which is
                    // reported by a toast.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.stop:
                // Same stop rule as the context menu: only for an active playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.rewind:
                // Same rewind steps as the context menu entry.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setLevel(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00"); //$NON-NLS-1$
                    }
                }
                return true;

            case R.id.delete:
                // Deleting uses the bound cache or, when unbound, a DELETE intent to the cache
                // service.
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentUri());
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.download:
                // Same download path as the context menu, without autoplay.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancel has no fallback when the cache is unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.share: {
                String shareText = ""; //$NON-NLS-1$
                // The activity title is shared when there is no playlist; with a playlist the
                // episode text replaces it, even when no item was found.
                String longShareText = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String recordedAt = audioItem.date;

                        boolean hasRecordingArtist = false;
                        boolean hasRecordingAlbum = false;
                        boolean hasRecordingDate = false;
                        if (artist != null && artist.length() > 0) {
                            hasRecordingArtist = true;
                        }
                        if (album != null && album.length() > 0) {
                            hasRecordingAlbum = true;
                        }
                        if (recordedAt != null && recordedAt.length() > 0) {
                            hasRecordingDate = true;
                        }

                        Date recordingDate;

                        // Artist, album and date add a parenthesised suffix; for example title T,
                        // artist A and album B give "T (A, B)".
                        if (hasRecordingArtist || hasRecordingAlbum || hasRecordingDate) {
                            String details = trackTitle + " ("; //$NON-NLS-1$
                            if (hasRecordingArtist) {
                                details += artist;
                                if (hasRecordingAlbum) {
                                    details += ", " + album; //$NON-NLS-1$
                                }
                                if (hasRecordingDate) {
                                    recordingDate = DateParser.parse(recordedAt);
                                    if (recordingDate != null) {
                                        details += ", " //$NON-NLS-1$
                                                + DateUtils.formatDateTime(this, recordingDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasRecordingAlbum) {
                                details += album;
                                if (hasRecordingDate) {
                                    recordingDate = DateParser.parse(recordedAt);
                                    if (recordingDate != null) {
                                        details += ", " //$NON-NLS-1$
                                                + DateUtils.formatDateTime(this, recordingDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }

                            if (hasRecordingDate) {
                                recordingDate = DateParser.parse(recordedAt);
                                if (recordingDate != null) {
                                    details += DateUtils.formatDateTime(this, recordingDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            // The suffix is closed only when at least one of artist, album or date
                            // was present.
                            trackTitle = details + ")"; //$NON-NLS-1$
                        }

                        // The item URI follows the title, so the shared text points to the episode
                        // audio.
                        shareText = trackTitle + " " //$NON-NLS-1$
                                + audioItem.uri;
                    }
                    longShareText = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); //$NON-NLS-1$
                // The text is wrapped in the listening_to string and offered to any app that
                // accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, longShareText));
                startActivity(intent);

                return true;
            }

            case R.id.preferences:
                // Launch Preference activity
                intent = new Intent(Podcast_1586791104_d3dcdca861_Episode.this, PodcastPreferences.class);
                // Preference changes, such as the play mode, are read again in onStart when this
                // screen returns.
                startActivity(intent);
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
        // Only display the goto current track item if we have a current track
        if (gotoCurrentTrackItem != null) {
            // The goto item shows only for the same playlist with a current track other than the
            // viewed one; for example current index 3 while viewing 5.
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(sameList && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // canDownload gates all three download items here; when it is false they are always
        // hidden, whatever updateMenuItems set.
        if (canDownload && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            boolean downloadableFile = false;

            AudioItem item = playlist.getItem(trackIndex);
            // Same downloadable rule as updateMenuItems: remote and not yet downloaded.
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(uri)) {
                downloadableFile = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(downloadableFile && isDownloadable(uri));
            }

            if (cancelDownloadItem != null) {
                // Unlike updateMenuItems, a queued download also shows cancel here.
                cancelDownloadItem.setVisible(downloadableFile && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentUri()));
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
        // The viewed index is saved after the base state, and onCreate reads it back.
        outState.putInt(STATE_TRACK_INDEX, trackIndex);
    }

    @Override
    public void onStart() {
        // Runs on each start, and again after onStop has cleared the services, receivers and view
        // references.
        super.onStart();

        // The playlist is fetched here when it is still null, which is the case on the first
        // start.
        if (playlist == null) {
            // Retrieve the current playlist (so we can sync up with the
            // audio service if we need to.)
            playlist = Podcast_1586791104_d3dcdca861_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A known index, such as a restored one, takes precedence over the intent's
            // TRACK_INDEX extra.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int theTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (theTrackIndex != -1) {
                        loadTrack(theTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a preference change applies when the user comes back.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound here with a START action but is not started;
        // startAudioService starts it when playback is requested.
        if (!audioServiceConnected && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent bindIntent = new Intent("com.callara.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            bindIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceConnected && !cacheServiceBinding) {
            cacheServiceBinding = true;
            // The cache service is started and bound; BIND_IMPORTANT raises its priority while
            // this screen is bound.
            Intent serviceStartIntent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceStartIntent);
            bindService(serviceStartIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When the cache is already connected, the cache files are set again since no new
            // connection callback will do it.
            if (cacheServiceConnected) {
                if (audioCacheService != null) {
                    // Set up the cache files
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.preloadFile("Podcast_1586791104_d3dcdca861_cache.dat");
                }
            }
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so registration happens once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The file downloader reports progress, cancellation and errors; DOWNLOADED is registered
        // but has no branch in the receiver.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Cache broadcasts cover loading, downloading, completion, deletion, cancellation, errors
        // and status changes.
        if (audioCacheServiceReceiver == null) {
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
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Restores the seek bar, which onStop cleared, from the service or the cache as far as
        // either is bound.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before unbinding, while the service reference is still held.
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinding happens once a bind was requested, even if the connection has not been made
        // yet, so a pending bind is not leaked.
        if (audioServiceConnected || audioServiceBinding) {
            // All flags and the reference are reset, so onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }

        // Only a completed cache connection is unbound, and only then is cacheServiceBinding
        // cleared.
        if (cacheServiceConnected) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Receivers are removed and their fields nulled, so onStart registers fresh ones.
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

        // Clear view references
        statusTextView = null;
        // The seek bar and status view are looked up again on next use.
        seekBar = null;
    }

    /**
     * Last dominant swatch color applied to the controls and header backgrounds.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int dominantSwatchRgb, int overlapColor) {
        // -1 means no swatch; the backgrounds keep their colors while the overlap color is still
        // applied.
        if (dominantSwatchRgb != -1) {
            // Apply the dominant swatch color to the controls and the episode header
            this.toolbarColor = dominantSwatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The overlap color, or the theme color when it is -1, tints the icons and texts.
        applyToolbarColor(overlapColor);
    }

    @Override
    protected void setContentView() {
        // Layout that holds the music_controls stub, the header, the texts and the content ad
        // area.
        setContentView(R.layout.audio_episode_main);
    }

    /** Receives the state broadcasts of the audio service and updates the display. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.callara.extra.STATE");
                int pt = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                // A state change is applied only for player type 2, this playlist's current track
                // being the viewed one, and a broadcast item equal to that track.
                if (pt == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // valueOf requires the state name to match a PlaybackState constant; a null or
                    // unknown name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        // Playing refreshes the seek bar, restarting the progress updates, and
                        // makes the goto item reflect the current track.
                        setupSeekBar();
                        startTextBlink();
                        String uri = getCurrentUri();
                        CacheItem.CacheState status = getStatusOrDefault(uri, CacheItem.CacheState.PLAYING);
                        showStatus(status);
                        // Update the goto current track menu item
                        updateGotoMenuItem();
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopTextBlink();
                        showStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopping resets the bar to zero and shows the cache status, or STOPPED,
                        // which clears the text.
                        resetProgress();
                        startTextBlink();
                        String uri = getCurrentUri();
                        CacheItem.CacheState status = getStatusOrDefault(uri, CacheItem.CacheState.STOPPED);
                        showStatus(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Buffering is shown while preparing a remote file that is not downloaded.
                        startTextBlink();
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                } else {
                    // Any broadcast that does not match the viewed track resets the display to
                    // stopped with the play button shown.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startTextBlink();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // If the position changed, then go ahead and update the time and seek bar.
                String uri = intent.getStringExtra("com.callara.extra.FILE");
                // Positions apply only to the viewed file; each one also updates the stored
                // position so a restart resumes from there.
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setLevel(uri, position);
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                // If the track changed, then update the display
                int newTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                // A track change reloads the page only when it is a different index and the
                // service plays this playlist.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // Show the error in the status text
                if (audioService != null) {
                    // A playback error is shown only while the service is bound.
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /** Receives the file downloader broadcasts and shows the download progress. */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                // Only progress for the viewed file is shown; broadcasts for other URIs are
                // ignored.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows progress of total and the bar is sized to
                    // match; with an unknown total only the bytes received are shown.
                    if (totalBytes > 0) {
                        String statusMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(statusMessage);

                        // Byte counts are converted for the ProgressBar's int range; the bar is
                        // hidden once progress reaches the total.
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int total = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(total);
                            downloadProgressBar.setProgress(progress);
                            downloadProgressBar.setVisibility((progress < total ?
                                    View.VISIBLE : View.GONE));
                        }
                    } else {
                        String statusMessage = TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(statusMessage);
                    }
                    // Menus are refreshed on every progress broadcast, so cancel and download
                    // follow the current cache status.
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Cancellation shows its label, hides the bar and refreshes the menus.
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // A supplied error message is shown inside the error_message string; without
                    // one the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /** Receives the audio cache service broadcasts and updates the status and menus. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only loads of the two cache files set up at binding refresh the menus.
                if (filename != null &&
                        (filename.equals("audio_cache.dat")
                                || filename.equals("Podcast_1586791104_d3dcdca861_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                // A download starting for the viewed file updates the download and cancel items.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Both a completed download and a file already in the cache end the same way:
                    // bar hidden, menus refreshed, DOWNLOADED shown.
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheItem.CacheState.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        // Store the downloaded state, with the current position if the service is on
                        // this track
                        int newPosition = -1;
                        // If the service is playing or paused on this track, its live position is
                        // stored with the DOWNLOADED status; otherwise only the status changes.
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            newPosition = audioService.getCurrentPosition();
                        }
                        if (newPosition != -1) {
                            audioCacheService.setLevelWithStatus(uri, newPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The deleted message stays for 4.5 seconds, then the delayed task shows the
                    // current play or cache status and refreshes the menus.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CacheItem.CacheState status;
                                // Playing or paused service state wins over the cache status;
                                // otherwise the cache decides, and nothing changes when neither
                                // service is bound.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        status = CacheItem.CacheState.PLAYING;
                                        showStatus(status);
                                    } else if (audioService.isPaused()) {
                                        status = CacheItem.CacheState.PAUSED;
                                        showStatus(status);
                                    } else if (audioCacheService != null) {
                                        status = audioCacheService.getStatus(getCurrentUri());
                                        showStatus(status);
                                    }
                                } else if (audioCacheService != null) {
                                    status = audioCacheService.getStatus(getCurrentUri());
                                    showStatus(status);
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast appears at once, while the status text shows the deleted message.
                    Toast.makeText(Podcast_1586791104_d3dcdca861_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    // Same error display as the file downloader: the message when given, otherwise
                    // the generic ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the URI in the FILE extra, not FROM_URI, and apply only to
                // the viewed file.
                String uri = intent.getStringExtra("com.callara.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    CacheItem.CacheState status;
                    String statusText = intent.getStringExtra("com.callara.extra.STATUS");
                    if (statusText != null) {
                        // The status name must match a CacheState constant, or valueOf throws; a
                        // missing status is ignored.
                        status = CacheItem.CacheState.valueOf(statusText);
                        showStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
