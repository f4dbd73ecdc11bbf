/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * status text and download, cancel and delete actions for the episode's cached file. Playback goes
 * through AudioService and caching through AudioCacheService. Both services are bound in onStart
 * and released in onStop. Either service can connect before or after a track is shown, so each
 * connection callback and showTrack redo the same status, seek and menu refresh. Three local
 * broadcast receivers carry later state, position, download and cache changes back into the same
 * UI helpers. The shared state is the playlist and trackIndex, the index of the episode on screen,
 * which may differ from the track the service is playing.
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
 * Lifecycle pairing: onCreate inflates the controls and wires the buttons once, onStart loads the
 * playlist, binds both services and registers the receivers, and onStop saves the cache and undoes
 * every binding and registration so the next onStart can repeat them.
 */
public class Podcast38391_Episode extends AndromoActivity {

    /**
     * Download options are only offered when this flag is set.
     */
    private static boolean downloadsEnabled;

    /**
     * Shared by all instances; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * True from the bindService request until onStop, so onStart does not bind a second time while
     * a connection is still pending; onStop unbinds when this or audioServiceConnected is set.
     */
    private boolean audioServiceBinding;

    /**
     * Holds a reference to the audio playback service.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while registered; onStop unregisters and clears it so
     * the null checks in onStart register a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Same pattern as the audio service flags: onStart binds only when both this and
     * cacheServiceBinding are false, and onStop resets both after unbinding.
     */
    private boolean cacheServiceConnected;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Flipped on every blinker tick to alternate the current-time label between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Last toolbar background colour from onToolbarSwatchReady, applied to the controls and the
     * header.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Taken from Podcast38391_PlaylistManager or adopted from the service; when the service holds
     * an equal playlist this field is replaced by the service's instance, so both share one
     * current index.
     */
    private Playlist playlist;
    /**
     * These four menu items stay null until onCreateOptionsMenu runs, so every method that updates
     * them checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views below are looked up lazily on first use; onStop clears statusView and seekBar so they
     * are found again after the activity restarts.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean audioServiceConnected;
    /**
     * Index of this screen in the app's resource table, resolved in onCreate only while still -1.
     */
    int activityIndex = -1;
    /**
     * -1 means no episode shown yet; showTrack sets it only after it finds an item at the index,
     * and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = true;

    /**
     * Used to indicate current player mode (ie. stream, local).
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Handler object used to post delayed status updates on the UI thread.
     */
    private final Handler handler = new Handler();

    private int tintColor = -536870913;

    /**
     * setPlaying installs one of these two listeners on the buttons container, so a tap on the
     * container plays when idle and pauses while playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // If the binder yields no service, audioServiceConnected stays false and nothing else
            // runs until a later connection.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;
            // Sync the seek bar first, since the branches below may switch the playlist the bar's
            // position is read from.
            initSeekBar();
            // With a playlist already loaded, reconcile it with whatever the service holds instead
            // of adopting the service's list.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // An equal playlist is replaced by the service's own instance so
                    // getCurrentIndex here follows the service.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // The service's list is only replaced while it is not preparing, playing
                        // or paused; otherwise this screen leaves another list's playback alone
                        // until the user presses play.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // An absent or empty service playlist is always replaced; 2 is the same player
                    // type value that the adopt branch below and the receivers check.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so the goto-current-track item reflects the new
                // service state.
                supportInvalidateOptionsMenu();
                // Returning to a paused episode restarts the blink, which would otherwise only
                // start on a Paused broadcast.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    // Index equality alone is not enough; the item must also be the one the
                    // service reports, so a paused track from another list of the same length does
                    // not blink here.
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
                return;
            }
            // no playlist yet: adopt the service playlist if it belongs to this activity
            Playlist servicePlaylist = audioService.getPlaylist();
            // Only a non-empty playlist created with player type 2 is adopted.
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                String className = Podcast38391_Episode.this.getClass().getName();
                // The playlist is adopted when its recorded activity class equals this class or
                // this class name contains its stored fragment; the screen then shows the
                // service's current track.
                if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment)) {
                    playlist = servicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The service reference is dropped so every later null check treats the service as
            // absent until onStart binds again.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // set to cache service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // The flag is set even when the binder yields no service, which keeps onStart from
            // binding again before onStop.
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                // Selects the shared cache file as current and also loads this podcast's own file;
                // the LOADED broadcast for either name later refreshes the menu.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38391_cache.dat");
                if (playlist != null) {
                    // needed by cache status initializer
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // initialize track cache status
                        updateCacheStatus(audioItem.uri);

                        // initialize track seek position (only if not already playing)
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.currentTrackIndex != trackIndex) {
                            restoreSeekProgress(audioItem.uri);
                        }
                    }

                    // update menu items
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;

            // clear reference to orphaned service
            audioCacheService = null;
        }
    };

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is only toggled once it has been looked up; stopBlinking sets it back to
            // visible when blinking ends.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Holds a reference to the Runnable method that updates the progress bar on a timed loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Posts itself every 1000 ms only while the service is playing; in paused state it
            // updates once and stops rescheduling, and onStop's null seekBar ends the loop.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // verify if this activity manages playback UI
                if (isActiveTrack()) {
                    // update seek bar progress & current time
                    int position = audioService.getCurrentPosition();
                    // Positions are in milliseconds, matching the bar's max of duration times 1000
                    // set in showTrack; for example a 1800 s episode has max 1,800,000.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // check if audio is currently playing
                if (audioService.isPlaying()) {
                    // yes - post next update
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private SeekBar getSeekBar() {
        // Lazily cached; onStop sets seekBar to null so this finds the view again after a restart.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private CacheItem.CacheState getCacheStatusOrDefault(String url, CacheItem.CacheState fallback) {
        // Returns the cache service's state for the url unless that state is NONE or the service
        // is unbound; then the fallback is used, e.g. PLAYING when a track with no cache entry
        // starts playing.
        CacheItem.CacheState status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(url);
        } else {
            status = CacheItem.CacheState.NONE;
        }
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * Applies the given tint to the player controls; -1 resolves the color from the toolbar theme.
     */
    private void applyTintColor(int color) {
        // With -1 the colour comes from the toolbar theme's text colour; if the theme attribute
        // resolves to 0 the previously stored tintColor is applied unchanged.
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        // The same colour goes to both buttons, the three time and status labels, and the track
        // and date lines; any view missing from the layout is skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    private void startAudioService(Intent intent) {
        // Started before binding so the service keeps playing after this screen unbinds in onStop.
        startService(intent);
        // When already bound, onServiceConnected will not fire again, so the seek bar is synced
        // directly; otherwise the connection callback does it.
        if (!audioServiceConnected) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        initSeekBar();
    }

    private static void addContextMenuItem(ContextMenu menu, int id, int titleRes) {
        // onCreateContextMenu can add the same id along several branches; checking for an existing
        // item keeps each entry once.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY show an empty status line; every other state shows its own label.
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusView.setText(status.getLabel(this));
            } else {
                statusView.setText("");
            }
        }
    }

    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            // Max is set before progress so the progress value is not clamped to an older max; the
            // bar hides once progress reaches max, e.g. 50 of 100 shows it and 100 of 100 hides
            // it.
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        // Only Playing shows the pause button; Paused, Preparing and Stopped all show play.
        setPlaying(state == AudioService.PlaybackState.Playing);
        CacheItem.CacheState status;
        if (state == AudioService.PlaybackState.Playing) {
            initSeekBar();
            stopBlinking();
            // While playing, a cache state such as STREAMING or DOWNLOADED wins over the plain
            // PLAYING label.
            status = getCacheStatusOrDefault(getCurrentUrl(), CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            status = CacheItem.CacheState.PAUSED;
        } else {
            // Any state other than Playing, Paused or Stopped returns without a status label;
            // Preparing first stops the blink and shows buffering for a remote episode that has no
            // downloaded copy.
            if (state != AudioService.PlaybackState.Stopped) {
                if (state == AudioService.PlaybackState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()
                                && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            // Stopped rewinds the bar to 0 and shows the cache state, or STOPPED, which
            // showCacheStatus renders as an empty line.
            resetSeekBar();
            stopBlinking();
            status = getCacheStatusOrDefault(getCurrentUrl(), CacheItem.CacheState.STOPPED);
        }
        showCacheStatus(status);
    }

    /**
     * Stores the live player position together with the status when a position is available.
     * When the service is not on this track the position is -1, and only the status is stored.
     */
    private void saveCacheStatus(String url, CacheItem.CacheState status) {
        // No-op without a url, cache service or playlist; only reached after a download finishes
        // for the episode on screen.
        if (url != null && audioCacheService != null && playlist != null) {
            int position;
            // isActiveTrack being true implies audioService is non-null, so the position read is
            // guarded.
            if (isActiveTrack()) {
                position = audioService.getCurrentPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setLevelWithStatus(url, position, status);
                return;
            }
            audioCacheService.setStatus(url, status);
        }
    }

    /**
     * Starts playback of the current track, or its download when it is neither cached nor streamed.
     */
    private void play(PlayerType mode) {
        // Does nothing when trackIndex is not a valid index, so play pressed before any episode is
        // shown has no effect.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, so TRACK_INDEX in the
                // intent refers to the list shown here.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets always go to the final branch and play at once; remote
                // items use the cache service, and items that are none of these do nothing.
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (item.isRemote()) {
                        if (audioCacheService != null) {
                            // A downloaded remote episode plays from the cache whatever the play
                            // mode.
                            if (audioCacheService.isDownloaded(item.uri)) {
                                Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                                // The bar's position is both the start offset for the service and
                                // the saved level for the cache, so the two agree on where
                                // playback resumes.
                                int position = getSeekPosition();
                                intent.putExtra("com.callara.extra.SEEK_TO", position);
                                audioCacheService.setLevel(item.uri, position);
                                // Shows STREAMING only when the service is already streaming this
                                // same url; otherwise the label is PLAYING.
                                showCacheStatus(audioService != null && isCurrentUrl(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING);
                                startAudioService(intent);
                                return;
                            }
                            // In stream mode an episode that is not downloaded plays over the
                            // network instead of being fetched first.
                            if (mode == PlayerType.STREAM) {
                                Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.callara.extra.SEEK_TO", position);
                                audioCacheService.setLevel(item.uri, position);
                                // Shows PLAYING if the service is already playing this url from a
                                // cached file, otherwise STREAMING.
                                showCacheStatus(audioService != null && isCurrentUrl(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING
                                        : CacheItem.CacheState.STREAMING);
                                startAudioService(intent);
                                return;
                            }
                            // Download mode: the episode is fetched and not played here;
                            // canDownload is false while queued, downloading, downloaded or
                            // playing, and then play simply returns.
                            if (canDownload(item.uri)) {
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isDownloadAllowed()) {
                                        // The current bar position is saved first so the finished
                                        // download can resume from it.
                                        audioCacheService.setLevel(item.uri, getSeekPosition());
                                        if (!audioCacheService.download(url, true)) {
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
                            // Without a bound cache service a remote episode can neither stream
                            // nor download from this method, so the user is told instead.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.callara.extra.SEEK_TO", position);
                    // Local and asset items still record the start position when the cache service
                    // is bound, but play without it.
                    if (audioCacheService != null) {
                        audioCacheService.setLevel(item.uri, position);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Shows the pause button while playing and the play button otherwise.
     */
    private void setPlaying(boolean playing) {
        // Called with false whenever the service is not on this track, so a tap then starts this
        // episode rather than pausing another.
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
            pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    private boolean canDownload(String url) {
        // Returns false for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and always when the cache
        // service is unbound.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    private void showTrack(int index) {
        // An index with no playlist item leaves trackIndex and every view unchanged.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                // A parsable date shows as relative time in whole minutes or more with abbreviated
                // units; an unparsable one is shown as stored.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                .toString();
                    } else {
                        dateText = item.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                // Shown one-based, so index 0 of a 12-item list is formatted with the arguments 1
                // and 12.
                if (trackIndex != -1 && playlist != null) {
                    String trackText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1),
                            Integer.valueOf(playlist.size()));
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A missing description shows the no_description text instead of an empty
                    // view.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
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
                // The download bar is hidden unless this episode's download is in progress, so a
                // bar left from another episode disappears.
                updateCacheStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // A duration of 0 or less leaves the total time text and the bar's max from the
                // earlier episode.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Restored after the max is set, so the position is not clamped to an older max.
                restoreSeekProgress(item.uri);
                // These refreshes run with trackIndex already updated, so the menu and play state
                // refer to the new episode.
                updateGotoCurrentTrackItem();
                updateMenuItems();
                updatePlaybackState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, activityIndex)).append(")");
            }
        }
    }

    private boolean isServicePlaylist() {
        // True when the service is on this playlist, whichever track it plays; isActiveTrack also
        // requires the same track.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isPlaylistCurrentTrack() {
        // Compares the playlist's own current index, which follows the service only when the
        // playlist is the service's instance.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String url) {
        // Used for the cancel entries; a download that is only QUEUED counts here but not in
        // isDownloading.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Returns true if the service is playing this activity's playlist at the shown track.
     */
    private boolean isActiveTrack() {
        // Null-safe: false whenever either the service or the playlist is missing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isCurrentUrl(String url) {
        // Empty urls never match, so broadcasts without a url are ignored even when no episode is
        // shown and getCurrentUrl returns an empty string.
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    private CacheItem.CacheState getCacheStatus(String url) {
        // NONE stands for an unbound cache service as well as an untracked url.
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        }
        return CacheItem.CacheState.NONE;
    }

    private void pause() {
        // Pauses only when the service is on this episode; PAUSED is stored before the pause
        // intent so the cache state is already set when broadcasts come back.
        if (isActiveTrack()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class));
        }
    }

    private int getSeekPosition() {
        // Returns 0 when the layout has no seek bar, so playback starts from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    private String getCurrentUrl() {
        // Returns an empty string rather than null when no episode is shown, so callers can call
        // equals and length safely.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void updateCacheStatus(String url) {
        // Without a bound cache service the status line is left as it was.
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(url));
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

    private void restoreSeekProgress(String url) {
        if (audioCacheService != null) {
            // Negative saved positions are clamped to 0.
            int position = Math.max(audioCacheService.getPosition(url), 0);
            // A saved position of 0 or less starts the bar at the beginning.
            if (getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    private void updateGotoCurrentTrackItem() {
        // Shown when the service plays this playlist but not the track on screen; the menu is only
        // rebuilt when visibility actually changes.
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean show = audioService != null && trackIndex != -1 && isServicePlaylist() && !isPlaylistCurrentTrack();
            if (visible != show) {
                gotoCurrentTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Restores the download menu items to match the cache state of the current track.
     */
    private void updateMenuItems() {
        // Collects whether any item changed, so the menu is rebuilt at most once per call, and
        // onPrepareOptionsMenu then recomputes the items with downloadsEnabled applied.
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // A remote episode without a downloaded copy can show download or cancel; delete needs
            // the opposite, a downloaded remote episode.
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(url);
            if (downloadItem != null) {
                boolean show = downloadable && canDownload(url);
                if (downloadItem.isVisible() != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Here cancel appears only while DOWNLOADING; onPrepareOptionsMenu also shows it
                // for QUEUED.
                boolean show = downloadable && isDownloading(url);
                if (cancelDownloadItem.isVisible() != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean show = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentUrl());
                if (deleteItem.isVisible() != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            // Without the cache service or a playlist every download-related item is hidden.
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

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlaybackState() {
        // Does nothing until the audio service is bound; onServiceConnected then runs initSeekBar
        // and later broadcasts update the state.
        if (audioService != null) {
            // Another track's state is not shown for this one.
            if (!isActiveTrack()) {
                setPlaying(false);
                stopBlinking();
                return;
            }
            setPlaying(audioService.isPlaying());
            // The state-to-label mapping matches onPlaybackStateChanged, but the state is read
            // from the service instead of a broadcast.
            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheState status;
            if (state == AudioService.PlaybackState.Playing) {
                initSeekBar();
                stopBlinking();
                status = getCacheStatusOrDefault(getCurrentUrl(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                status = CacheItem.CacheState.PAUSED;
            } else {
                if (state != AudioService.PlaybackState.Stopped) {
                    if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()
                                    && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                }
                resetSeekBar();
                stopBlinking();
                status = getCacheStatusOrDefault(getCurrentUrl(), CacheItem.CacheState.STOPPED);
            }
            showCacheStatus(status);
        }
    }

    private void resetSeekBar() {
        // Rewinds to 0 and shows the zero time text, used when playback stops or a state broadcast
        // concerns another track.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void initSeekBar() {
        // Always looks the view up again instead of using the cached field, then syncs it with the
        // service or the saved position.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Same test as isActiveTrack, kept in a local so the final setPlaying call uses the
            // value seen here.
            boolean isActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;
            // A prepared service on this track gives the live duration and position; the bar's max
            // is then the service's duration instead of the item's.
            if (audioService.isPrepared() && isActive) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                String time;
                if (position > 0) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the one-second update loop, which keeps rescheduling itself only
                    // while playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                // On another track or before preparation, the bar shows the position saved in the
                // cache, or 0 without a cache entry.
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getPosition(item.uri);
                    String time;
                    if (position > 0) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the old one on each call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // User drags seek the service only on the active track, but the position is
                    // always saved as the cache level, so the next play of this episode starts
                    // there.
                    if (fromUser && audioService != null) {
                        if (isActiveTrack()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setLevel(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            // The pause button appears only when the service plays this very track.
            setPlaying(audioService.isPlaying() && isActive);
        }
    }

    private void startBlinking() {
        // Started for the Paused state; the blinker's runnable toggles the current-time label.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Forces the label visible so a stop in the hidden half of a blink does not leave it
        // hidden; does nothing before currentTimeView has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38391_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * False tells the base activity not to set a custom window colour for this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared navigation helper for
        // the "material" style.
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
        Intent intent;
        switch (item.getItemId()) {
            // Ids 11 to 19 are the entries that onCreateContextMenu adds through
            // addContextMenuItem; 11 downloads and then autoplays through a pending intent that
            // plays this track once the download ends.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        // A fresh request code per request keeps pending intents for different
                        // downloads distinct.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoplayIntent = Podcast38391.createPlayPendingIntent(this, playlist, trackIndex,
                                selected.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUrl(), false, true, autoplayIntent);
                            break;
                        }
                        // Without a bound cache service the same request goes to the service as a
                        // DOWNLOAD intent carrying the autoplay extras.
                        Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                        downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                return true;
            // Download without autoplay, either directly or through the same DOWNLOAD intent with
            // autoplay false.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                    return true;
                }
                intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            // Stream plays over the network regardless of the preference, while play uses the
            // preferred mode from onStart.
            case 14:
                play(PlayerType.STREAM);
                break;
            case 15:
                play(playMode);
                break;
            case 16:
                if (isActiveTrack()) {
                    pause();
                }
                return true;
            case 17:
                if (isServicePlaylist()) {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewind acts on the service only while it holds this playlist; it saves 0 for the
            // playlist's current item and resets the bar only if that item is the one shown.
            case 18:
                if (isServicePlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setLevel(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Delete goes directly to the bound cache service or else as a DELETE intent.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentUrl());
                    return true;
                }
                intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the stream and play entries break out of the switch to reach here; all others
        // return earlier.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38391_activity_title);
        // Inflates the episode controls into the stub; a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons for a context menu gives them a long-press menu built by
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
        if (activityIndex == -1) {
            // Resolved from the podcast's class name once per instance.
            activityIndex = ResourceLookup.getId(this, "com.callara.Podcast38391");
        }
        if (bundle != null) {
            // Bundle.getInt returns 0 when the key is absent; the index is shown here only if a
            // playlist already exists, otherwise onStart shows it after loading the playlist.
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // Reached only with a playlist but no track; the playlist is reloaded from the
                // manager before the intent's index is shown.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38391_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady provides a colour.
        applyTintColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The menu is built on each long press, and nothing except the header is added while the
        // cache service is unbound or no playlist is loaded.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers a remote episode without a downloaded copy; the other two cover
            // downloaded or non-remote episodes.
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUrl())) {
                if (downloadsEnabled && canDownload(getCurrentUrl())) {
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String url = getCurrentUrl();
                CacheItem.CacheState status;
                // Stream is offered only when the episode is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = audioCacheService != null
                        && (status = audioCacheService.getStatus(url)) != CacheItem.CacheState.STREAMING
                        && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED
                        && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
                if (canStream) {
                    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isActiveTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isActiveTrack() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isActiveTrack() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isActiveTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isActiveTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the bar is past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // The cache service is non-null here because the enclosing check requires it.
            if (audioCacheService.isDownloaded(getCurrentUrl())) {
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Kept so that updateMenuItems and updateGotoCurrentTrackItem can toggle these items later
        // without a menu reference.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The base activity gets the inflater and the menu to add its own items.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast38391_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // -1 means the intent names no track, and the shown episode stays.
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Jumps to the playlist's current track, or explains with a toast why there is none.
            case R.id.goto_current_track: {
                int messageRes;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    messageRes = R.string.no_current_track;
                } else {
                    messageRes = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same rewind steps as the context menu entry.
            case R.id.rewind:
                if (isServicePlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setLevel(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // With no playlist the activity title is shared; with a playlist but no item at
                // trackIndex the shared text is empty.
                String text = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem shared = playlist.getItem(trackIndex);
                    if (shared != null) {
                        String title = shared.title;
                        String author = shared.artist;
                        String category = shared.album;
                        String pubDate = shared.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasCategory = category != null && category.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        // Details join in parentheses in the order author, category, date; e.g.
                        // title T with author A and category C and no date gives "T (A, C)"
                        // followed by a space and the uri. A date that cannot be parsed is left
                        // out.
                        if (hasAuthor || hasCategory || hasDate) {
                            // append the available details in parentheses
                            String details = title + " (";
                            if (hasAuthor) {
                                details = details + author;
                                if (hasCategory) {
                                    details = details + ", " + category;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = new StringBuilder().append(details).append(", ")
                                                .append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL))
                                                .toString();
                                    }
                                }
                            } else if (hasCategory) {
                                details = details + category;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = new StringBuilder().append(details).append(", ")
                                                .append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL))
                                                .toString();
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        text = title + " " + shared.uri;
                    }
                    shareText = text;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is wrapped in the listening_to string before being sent as plain
                // text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;
            }
            case R.id.stop:
                // Stop is sent only when the service is on this playlist, so another list's
                // playback is not stopped from here.
                if (isServicePlaylist()) {
                    startService(new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Unlike updateGotoCurrentTrackItem, this also hides the item when the playlist has no
        // current index.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isService && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Called after each invalidation; here downloadsEnabled also gates the three items, so
        // they stay hidden whenever downloads are off.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(url);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentUrl()));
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate so a recreated activity shows the same episode.
        bundle.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A playlist kept from before onStop is reused; otherwise the manager's current one is
        // taken.
        if (playlist == null) {
            playlist = Podcast38391_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Read on every start, so a change made in the preferences screen applies when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Bound without startService; the service is only started when the user presses play
        // through startAudioService.
        if (!audioServiceConnected && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound; when it is still connected, only the current and
        // preloaded files are selected again.
        if (!cacheServiceConnected && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38391_cache.dat");
        }
        if (audioServiceReceiver == null) {
            // Local broadcasts only reach receivers in this app's process; each receiver is
            // created and registered once per start.
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Runs before either service has connected on a first start; the connection callbacks call
        // it again once the service is bound.
        initSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the cache when it has changed, before this screen drops
        // its binding.
        AudioCacheService.saveCache(this, audioCacheService);
        // Unbinding also covers a pending bind, and the flags are reset so onStart binds again.
        if (audioServiceConnected || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceConnected || cacheServiceBinding) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Leaves the time label visible and drops view caches, which ends the progress loop at its
        // next tick.
        stopBlinking();
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls and header colours unchanged; the foreground
        // colour is always applied, and -1 there falls back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Receiver for AudioService broadcast messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change only applies when it comes from player type 2, this screen's track is
            // the playlist's current one, and the broadcast item matches it; otherwise the
            // controls reset as for an unrelated track.
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    // Playing also refreshes the goto-current-track item; the other states return
                    // without it.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentTrackItem();
                        return;
                    }
                } else {
                    resetSeekBar();
                    setPlaying(false);
                    stopBlinking();
                }
                return;
            }
            if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other urls are ignored; matching ones update the bar and are saved
                // as the cache level.
                String url = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentUrl(url)) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setLevel(url, position);
                    }
                }
                return;
            }
            // Now-playing text changes need no handling here.
            if (!"com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                    int index = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                    // A track change in this screen's playlist moves the screen to the service's
                    // new track, so the display follows playback across episodes.
                    if (index != trackIndex && isServicePlaylist()) {
                        showTrack(index);
                    }
                    return;
                }
                // Errors are only shown while the service is bound.
                if ("com.callara.broadcast.ERROR".equals(action) && audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Button listener for pause commands.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // pause ignores the tap unless the service is on this track.
            pause();
        }
    }

    /**
     * Button listener for play commands.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Uses the play mode read in onStart.
            play(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Receiver for AudioCacheService broadcast messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two cache files this screen selects trigger a menu refresh.
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38391_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            }
            if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.callara.extra.FROM_URI");
                // Every cache broadcast below is ignored unless it names the episode on screen.
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
                return;
            }
            if (!"com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                    String url = intent.getStringExtra("com.callara.extra.FROM_URI");
                    if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        // The deletion notice stays 4500 ms, then the runnable shows the current
                        // playing, paused or cache state again and refreshes the menu.
                        if (handler != null) {
                            // restore the regular status after the deletion notice
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast38391_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                    String url = intent.getStringExtra("com.callara.extra.FROM_URI");
                    if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                    return;
                }
                if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                    String url = intent.getStringExtra("com.callara.extra.FROM_URI");
                    if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                        // A non-empty error message is shown in text; otherwise the generic ERROR
                        // label is used.
                        String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                    return;
                }
                if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    String url = intent.getStringExtra("com.callara.extra.FILE");
                    if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                        // A missing status name leaves the screen unchanged.
                        String statusName = intent.getStringExtra("com.callara.extra.STATUS");
                        if (statusName != null) {
                            // valueOf throws on a status name that CacheItem.CacheState does not
                            // define.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            showCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
                return;
            }
            // downloaded or already in cache
            String url = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                hideDownloadProgress();
                updateMenuItems();
                showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                // Stores DOWNLOADED together with the live position when the service is on this
                // track.
                saveCacheStatus(url, CacheItem.CacheState.DOWNLOADED);
            }
        }
    }

    /**
     * Receiver for FileDownloader broadcast messages.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Progress for other urls is ignored.
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
                    // With a known total the text shows progress of total and the bar is shown; a
                    // total of 0 only shows the bytes received so far.
                    if (totalBytes > 0L) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        showDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
                                TimeFormatter.toProgressValue(totalBytes));
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
                return;
            }
            // A cancelled or failed download hides the bar and refreshes the menu so download can
            // be offered again.
            if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
            if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
