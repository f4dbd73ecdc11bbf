/*
 * Drives a screen for one podcast episode. It shows one playlist item by index, mirrors a bound
 * audio playback service and a bound audio cache service, and lets the user play, pause, stream,
 * download, cancel, delete or share that item. onStart picks up the loaded playlist, shows the
 * track from saved state or the launching intent, binds both services and registers three local
 * broadcast receivers; onStop saves the cache, then unbinds the services and unregisters the
 * receivers. Cache and download broadcasts that carry a URI act only when it equals getCurrentUrl.
 * Seek positions are stored per URI as the cache level, so a track that is not the one playing can
 * show and resume its saved progress.
 */
package com.callara;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * Its state lives in plain fields, so the inner receivers, the service connections, the click
 * listeners and the runnables all read and write the same view and service references. The base
 * class hooks are overridden near the end: toolbar, layout, analytics and parent navigation.
 */
public class Podcast38392_Episode extends AndromoActivity {
    /**
     * Static gate for the download items. It is checked together with the cache service and the
     * playlist before Download, Cancel or Delete may show in onPrepareOptionsMenu, and before the
     * two download entries are added to the context menu.
     */
    private static boolean downloadEnabled;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for this activity.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * audioBindRequested is set as soon as bindService is called, and audioConnected only once the
     * binder yields a service. onStart binds only when both are false. onStop unbinds when either
     * is set, so a bind that is still pending is released too.
     */
    private boolean audioBindRequested;
    private boolean audioConnected;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The cache binding follows the same two-flag scheme as the audio binding. While both are
     * false, onStart starts and binds the service. When the service is already bound, onStart only
     * resets the cache files.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped on every blinker tick to alternate the elapsed-time text between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Swatch color from onToolbarSwatchReady. It is kept only when the swatch is not white, and it
     * is used as the background of the controls bar and the header.
     */
    private int toolbarColor;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private View buttonsView;
    private ImageButton pauseButton;
    /**
     * Menu items are held from onCreateOptionsMenu so that receivers can change their visibility
     * later. They are null until the options menu is created, and every user checks for that.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Taken from the binders in the service connections and cleared on disconnect and in onStop.
     * Broadcasts and clicks can arrive before a binding completes, so the methods below test these
     * for null before use.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist being browsed. It comes from Podcast38392_PlaylistManager, or is swapped for
     * the audio service's own object when isSamePlaylist says they match, so both sides then share
     * current indexes.
     */
    private Playlist playlist;
    /**
     * Package-private. It is looked up in onCreate while still -1 and read again only in
     * showTrack, where the podcast name is fetched through ResourceLookup.
     */
    int podcastId = -1;
    /**
     * Index of the item shown on screen, with -1 meaning no track has been shown yet. showTrack
     * sets it only after getItem returns an item, and it is saved under the "Track" key across
     * recreation.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Replaced by the user's default play mode from PodcastPreferences on every onStart. The play
     * button and the Play entry use it, while the Stream context entry always passes STREAM.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Starting tint for the controls; applyTintColor replaces it with the toolbar theme's text
     * color or with the title color from the swatch.
     */
    private int tintColor = 0xDFFFFFFF;


    /**
     * Handles audio-service broadcasts while the screen is started. onStart registers it with the
     * local broadcast manager and onStop unregisters it; there are five actions, and each branch
     * returns once it is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callara.extra.STATE");
                // A missing extra reads as 0, which fails the type-2 test below, so such a
                // broadcast takes the reset branch.
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

                // The state is shown only when all of these hold: the broadcast is for player type
                // 2, the playlist's current index is the shown track, and the broadcast item
                // matches the playlist's current item. Anything else, such as a different player,
                // another track or a missing item, goes to the reset branch at the end.
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant, and NullPointerException when the extra is missing,
                    // so a STATE_CHANGED sender must always include a valid state name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        stopBlinking();
                        // A cache state other than NONE overrides PLAYING. For example, a
                        // downloaded file that is playing shows the label for its cached state
                        // rather than the generic playing label.
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        // Paused keeps the elapsed time blinking and shows the PAUSED label no
                        // matter what the cache reports.
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Stopped returns the bar and elapsed time to zero, then shows the cache
                        // state, or STOPPED when the cache has none; STOPPED itself displays as
                        // empty text in setStatusText.
                        resetSeekBar();
                        stopBlinking();
                        setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // The buffering message appears only for a remote item that the cache
                            // does not already hold. A local or downloaded item prepares without
                            // it, and the previous status text stays.
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // The goto item is refreshed only when playback reaches Playing, after the
                    // status and seek bar have been updated for this track.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A broadcast about another player or track leaves this screen idle: the bar
                    // at zero, the play button shown and no blinking.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }

                return;
            }

            // Position ticks are matched by the FILE extra against the shown URL, so only this
            // item's bar moves. The same position is stored as the cache level, which lets
            // refreshSeekBar and restoreCachedProgress show it later when this track is no longer
            // the one playing.
            if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up again when the field was cleared in onStop, so
                    // ticks after a restart still reach the bar.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (cacheService != null) {
                        cacheService.setLevel(filename, position);
                    }
                }

                return;
            }

            // Accepted by the filter but needs no screen change here; returning keeps it from
            // reaching the error check below.
            if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                int currentIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                // A track change for the index already shown, or in another playlist, is skipped,
                // which avoids redrawing the whole page on every repeated broadcast.
                if (currentIndex != trackIndex && isPlaylistActive()) {
                    showTrack(currentIndex);
                }

                return;
            }

            // The error label is shown only while the audio service is bound, even though the
            // broadcast itself carries no URI to match.
            if ("com.callara.broadcast.ERROR".equals(action) && audioService != null) {
                setStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }


    /**
     * Handles cache-service broadcasts. Every branch except LOADED acts only when its URI or file
     * extra equals the shown item's URL, and then refreshes the status text, the menu items or
     * both.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");

                // Both names match the files passed to setCurrentFile and preloadFile.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38392_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            }

            // A download that starts for this item changes which of Download and Cancel apply, so
            // only the menu is refreshed here.
            if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        updateMenuItems();
                    }
                }

                return;
            }

            if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {

                    // Whether the file finished downloading or was already cached, the progress
                    // bar is hidden, the menu swaps the download items for Delete, and the status
                    // shows DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // A position of -1 means the audio service is not on this track. In that case
                    // only the status is stored, so an earlier saved level is not overwritten.
                    int position = -1;
                    // fromUri is known non-null here; the service and playlist checks cover a
                    // broadcast that lands before the cache binding completes.
                    if (fromUri != null && cacheService != null && playlist != null) {
                        // isPlayingCurrentTrack also confirms that audioService is non-null, so
                        // reading its position is guarded. For any other track, position stays -1.
                        if (isPlayingCurrentTrack()) {
                            position = audioService.getCurrentPosition();
                        }

                        if (position != -1) {
                            cacheService.setLevelWithStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            }

            // The deleted message is shown at once, then replaced later by either the live
            // playback state or the cached status.
            if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Delay refreshing menu and status
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentUrl()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentUrl()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast is raised even when the handler is missing; it is tied to this
                        // activity through the outer-class reference.
                        Toast.makeText(Podcast38392_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }

                return;
            }

            // A cancelled cache download shows CANCELLED and lets the menu offer Download again
            // when canDownload allows it.
            if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }

                return;
            }

            // A non-empty ERROR_MESSAGE extra is shown inside the error_message string; without
            // one, the generic ERROR label is used. Either way the menu is refreshed so Download
            // can reappear.
            if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }

                return;
            }

            // This action identifies the item by its FILE extra rather than FROM_URI, but compares
            // it with the same URL. An unknown status name makes valueOf throw, so senders must
            // use CacheState constant names.
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUrl())) {
                        String status = intent.getStringExtra("com.callara.extra.STATUS");
                        if (status != null) {
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                            setStatusText(cacheState);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }


    /**
     * Reports raw download progress for the shown item. The progress bar is looked up on the first
     * PROGRESS broadcast and reused after that.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);

                        // A total of 0 or less means the size is unknown. Then only the byte count
                        // so far is shown, and the progress bar is left as it was.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both byte counts go through the same toProgressValue conversion, so
                            // max and progress share one scale. The bar stays visible only while
                            // progress is below max, so a broadcast where they are equal hides it.
                            int progressValue = TimeFormatter.toProgressValue(progressBytes);
                            int totalProgressValue = TimeFormatter.toProgressValue(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalProgressValue);
                                downloadProgress.setProgress(progressValue);
                                downloadProgress.setVisibility(progressValue < totalProgressValue ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }

                return;
            }

            // A cancelled transfer shows CANCELLED, hides the bar and refreshes the menu, matching
            // the cache service's own CANCELLED branch.
            if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }

                return;
            }

            // Errors carry an optional message, shown like the cache ERROR branch; the progress
            // bar is hidden as well so a stalled bar does not remain.
            if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }


    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held for the whole activity life; onStart registers the receivers through it and onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38392_activity_title);

        // The controls stub is filled with episode_controls. setInflatedId(View.NO_ID) lets the
        // inflated root keep the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is fetched once and kept. The play, pause and button-area views all open
        // the same context menu through registerForContextMenu.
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

        // Looked up only while still -1, which is its field default.
        if (podcastId == -1) {
            podcastId = ResourceLookup.getId(this, "com.callara.Podcast38392");
        }

        // A recreated activity restores its track index. Bundle.getInt returns 0 when the key is
        // absent, which would select the first item.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // With a playlist but no restored track, the playlist is reloaded from the manager and the
        // intent's TRACK_INDEX is shown. The local trackIndex shadows the field, and showTrack
        // sets the field itself.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast38392_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        // The hardware volume keys then adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing white asks applyTintColor to derive the tint from the toolbar theme rather than
        // use white.
        applyTintColor(Color.WHITE);
    }


    /**
     * White means no color was given. In that case the text color of the toolbar theme is used if
     * the theme attribute resolves to a nonzero id; otherwise tintColor keeps its previous value.
     * Any other color is used as is. The tint is then applied to the play and pause icons through
     * a SRC_IN filter, which keeps each icon's alpha, and to the time, status, track and date
     * texts.
     */
    private void applyTintColor(int color) {
        if (color == Color.WHITE) {
            int backgroundAttr = ThemeUtils.getAttributeResourceId(Podcast38392_Episode.this, R.attr.toolbar_theme);
            if (backgroundAttr != 0) {
                tintColor = color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, backgroundAttr));
            }
        }
        else {
            tintColor = color;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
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



    /**
     * A white swatch leaves the backgrounds alone. Any other swatch colors the controls bar and
     * the episode header. The title color then retints the controls, and white again falls back to
     * the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleColor) {
        if (swatchRgb != Color.WHITE) {
            toolbarColor = swatchRgb;

            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(titleColor);
    }


    /**
     * Handles the Save Instance State event
     *
     * @param outState Bundle for putting out state information
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "Track" key that onCreate reads back.
        outState.putInt("Track", trackIndex);
    }


    /* Called when the activity becomes visible. */

    @Override
    public void onStart() {
        super.onStart();

        // The playlist is fetched only when none is held yet, so a playlist adopted from the audio
        // service survives stop and start.
        if (playlist == null) {
            // Get a copy of the currently-loaded playlist.
            playlist = Podcast38392_PlaylistManager.getLoadedPlaylist();
        }

        // The field trackIndex takes priority over the intent, so a restarted screen stays on the
        // track it was showing. The local variable is used only for the intent's TRACK_INDEX.
        if (playlist != null) {
            int trackIndex = -1;

            // Show the current track listed in the Activity. If it's not there, use the track index in the Intent that triggered it.
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Get user-preferences
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // A bind is requested at most once per start. The START intent carries player type 2, the
        // same type the receivers and connection checks test for.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;

            Intent playIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises the bound service's priority. When it is already bound, the cache
        // files are simply set again.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // These are the same two file names that cacheConnection sets and that the LOADED
            // branch of the cache receiver matches.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38392_cache.dat");
        }

        // Each receiver is created and registered only when null. onStop unregisters and nulls it,
        // so every start leaves exactly one of each registered.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.callara.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // If the audio service is not bound yet, this only finds the bar and returns;
        // onServiceConnected calls it again once the binding is up.
        refreshSeekBar();
    }


    /* Called just before the activity becomes invisible. */

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before cacheService is cleared below. saveCache receives whatever is
        // bound now, which can be null if the binding never connected.
        AudioCacheService.saveCache(this, cacheService);

        // Unbinding when only a request is pending releases a bind that has not yet connected, so
        // the next onStart can request a fresh one.
        if (audioConnected || audioBindRequested) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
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

        // Stopping the blinker leaves the elapsed time visible. progressUpdater ends by itself
        // once seekBar is null.
        stopBlinking();

        // Cleared so the next start looks these views up again. The other view references are kept
        // across stop and start.
        statusText = null;
        seekBar = null;
    }


    /* Called just before the activity is destroyed. */

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /* Called just before the activity receives focus. */

    @Override
    public void onResume() {
        super.onResume();
    }


    /* Called just before the activity loses focus. */

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onNewIntent(Intent intent) {
        // A reused activity adopts the new intent, so later getIntent calls see it. The playlist
        // is replaced only when the manager has one loaded, and a missing TRACK_INDEX keeps the
        // current track.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast38392_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The references to goto, download, cancel and delete items are stored so updateMenuItems
        // and updateGotoItem can toggle them without a new menu pass.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled, Share is pinned to the action bar with its share icon; otherwise
        // it is removed from the menu.
        if (shareEnabled) {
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

        // The base class overload receives the inflater and the menu along with a true flag, and
        // its result is returned as this menu's result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto current track is only visible if we're playing a podcast and in another track than the one currently shown
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Visible only when the playlists match, the playlist has a current index, and
                // that index differs from the shown track. For example, showing track 2 while
                // track 5 is current shows the item; with track 2 current it is hidden.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // All three download items need the gate flag, a bound cache service and a playlist;
        // without them every one is hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // A downloaded item hides download and cancel; Delete is shown for it instead.
            boolean showDownloadItems = item != null && item.isRemote() && !cacheService.isDownloaded(url);

            if (downloadItem != null) {
                downloadItem.setVisible(showDownloadItems && canDownload(url));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDownloadItems && isQueuedOrDownloading(url));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isDownloaded(getCurrentUrl()));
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



    /* Handles menu selection events */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String content;
        int statusResId = 0;
        Intent intent;
        Intent downloadIntent;

        // Handles every options menu id; unknown ids go to the base class.
        switch (item.getItemId()) {
            case R.id.share:
                content = "";
                // Falls back to the activity title as the subject when no playlist is loaded; with
                // a playlist but no item at trackIndex, the subject becomes empty.
                String subject = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String author = audioItem.artist;
                        String narrator = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasNarrator = narrator != null && narrator.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        // Builds "title (artist, album, date)", skipping absent parts. For
                        // example, a title "Ep 1" with no artist, album "Host" and a parseable
                        // date gives "Ep 1 (Host, <date>)". A space and the item URI are then
                        // appended.
                        if (hasAuthor || hasNarrator || hasPubDate) {
                            title += " (";

                            if (hasAuthor) {
                                title += author;
                                if (hasNarrator) {
                                    title += ", " + narrator;
                                }
                                if (hasPubDate) {
                                    // The date is added only when DateParser returns a value,
                                    // formatted as an abbreviated date; an unparseable date is
                                    // left out.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasNarrator) {
                                title += narrator;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        title += " ";

                        content = title + audioItem.uri;
                    }

                    subject = content;
                }

                // The text is shared through ACTION_SEND as plain text, wrapped in the
                // listening_to string.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, subject));

                startActivity(intent);
                return true;

            // Jumps to the playlist's current index. Otherwise a toast says there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                int currentIndex;

                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } else {
                        statusResId = R.string.no_current_track;
                    }
                } else {
                    statusResId = R.string.error_no_playlist;
                }

                if (statusResId != 0) {
                    Toast.makeText(this, statusResId, Toast.LENGTH_LONG).show();
                }

                return true;

            // isPlaylistActive ensures audioService is non-null. The level reset to 0 goes to the
            // playlist's current item, which may differ from the shown track. The shown bar resets
            // only when this track is the one playing.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setLevel(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;

            case R.id.stop:
                // Stop goes out as a STOP intent to the audio service instead of a direct method
                // call; the STATE_CHANGED broadcast then resets the controls.
                if (isPlaylistActive()) {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.delete:
                // A bound service is called directly; otherwise a DELETE intent starts the service
                // with the URL. No UI is changed here, so status and menu follow the cache
                // broadcasts.
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentUrl());
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }

                return true;

            // Cancel needs a bound service; without one the selection is consumed and nothing
            // happens.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }

                return true;

            case R.id.download:
                // The intent path sends AUTOPLAY false, the counterpart of the false argument
                // passed here. Plain Download does not start playback.
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(downloadIntent);

                }

                return true;


            // Preferences open in a separate screen; the new play mode is read on the next
            // onStart.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Builds the play and download menu for the play, pause and button views. Ids 11 to 19 are
     * matched in onContextItemSelected, and addMenuItemIfMissing prevents duplicates. Nothing is
     * added until both the cache service and the playlist are available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote item not yet downloaded offers download choices when allowed, Cancel while
            // queued or downloading, and Stream unless the cache state is already streaming,
            // downloading, downloaded, playing or paused.
            if (item != null && item.isRemote() && !cacheService.isDownloaded(getCurrentUrl())) {
                if (downloadEnabled && canDownload(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = true;
                String fromUri = getCurrentUrl();
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getStatus(fromUri);
                    canStream = state != CacheItem.CacheState.STREAMING &&
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING &&
                            state != CacheItem.CacheState.PAUSED;
                }

                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause and Stop appear only when the service is on this track: Pause while
                // playing, Stop while playing or paused.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else
            {
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // A local or downloaded item offers Play unless this exact track is playing,
                    // then Pause and Stop by state, as in the remote branch.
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

            // Rewind?
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete?
            if (cacheService.isDownloaded(getCurrentUrl())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }


    /**
     * Adds the entry in the default group and order only when no item with that id exists, so
     * calling it twice for one id still yields one entry.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) {
        MenuItem existing = menu.findItem(id);

        if (existing == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
    }


    /**
     * Handles when a menu item is selected
     * @param item Menu item
     * @return true if the item was handled here
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download and play needs a playlist and an item at trackIndex. The request id from
            // IdGenerator makes each play PendingIntent distinct from earlier ones. The
            // PendingIntent goes with the download, passed directly or as AUTOPLAY_INTENT with
            // AUTOPLAY true.
            case 11:
                // Download and play
                if (playlist == null) {
                    return true;
                }

                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem == null) {
                    return true;
                }

                int pendingId = IdGenerator.nextId();
                PendingIntent playPendingIntent = Podcast38392.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, pendingId);

                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUrl(), false, true, playPendingIntent);
                } else {
                    // No bound cache service: ask the service to download the file via an intent.
                    Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(downloadIntent);
                }

                getActivityTitleForAnalytics();
                return true;

            // Same path as the Download options item: autoplay is false in both the direct call
            // and the intent.
            case 12:
                // Download
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    // No bound cache service: ask the service to download the file via an intent.
                    Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;

            case 13:
                // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }

                return true;

            // Stream and Play break out of the switch to the analytics call at the end, while the
            // other cases return at once.
            case 14:
                // Stream
                startPlayback(PlayerType.STREAM);
                break;

            case 15:
                // Play
                startPlayback(playbackMode);
                break;

            // Pause is honored only for the track the service is on; pausePlayback checks the same
            // condition again.
            case 16:
                // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Same rewind as the options menu: the level reset goes to the playlist's current
            // item, and the shown bar resets only when this track is playing.
            case 18:
                // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null) {
                            cacheService.setLevel(playingItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            // Same delete path as the options menu, falling back to a DELETE service intent when
            // unbound.
            case 19:
                // Delete
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }



    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }


    /* Called when the Back key is pressed. */

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    /**
     * Connects this screen to the audio service and reconciles the two playlists; it is bound in
     * onStart and in startAudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes a reference to the service. If that reference is empty,
            // audioConnected stays false and startAudioService will bind again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioConnected = true;
            refreshSeekBar();

            // Ours is handed to the service when its playlist is missing or empty. If both are the
            // same playlist, we adopt the service's object so current indexes are shared. A
            // different playlist is replaced only when it is not preparing, playing or paused, so
            // another podcast's playback continues.
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                    } else {
                        if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The goto item depends on the service playlist, so the menu is rebuilt now that
                // it is known.
                supportInvalidateOptionsMenu();

                // Reconnecting while this track is paused restarts the blinking that onStop
                // stopped.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's type-2 playlist
                // when it belongs to this activity class, matched by full name or by the class
                // name fragment, and shows its current track.
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String thisActivityName = Podcast38392_Episode.this.getClass().getName();
                    String playlistActivityName = audioServicePlaylist.activityClassName;

                    if (thisActivityName.equals(playlistActivityName) || thisActivityName.contains(audioServicePlaylist.classNameFragment)) {
                        playlist = audioServicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service field is dropped but audioBindRequested is left as is, so onStart does
            // not bind again until onStop resets it.
            audioConnected = false;
            audioService = null;
        }
    };


    /**
     * Returns the cache state for url, or fallbackState when no service is bound or getStatus
     * reports NONE. For example, an uncached file that is playing yields the PLAYING fallback.
     */
    private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState fallbackState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;

        if (cacheService != null) {
            state = cacheService.getStatus(url);
        }

        if (state == CacheItem.CacheState.NONE) {
            state = fallbackState;
        }

        return state;
    }


    /**
     * Connects to the cache service. Once it is bound, it shows the shown item's cached status and
     * progress and refreshes the menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            if (cacheService != null) {
                // Sets the same two files as onStart; LOADED broadcasts for either name refresh
                // the menu.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast38392_cache.dat");

                if (playlist != null) {
                    // Saved progress is restored only when the audio service is not on this track
                    // of this playlist, because then refreshSeekBar already shows the live
                    // position.
                    boolean playlistOnTrack = false;
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Show the cached status of this item
                        updateCacheStatus(item.uri);

                        if (audioService == null) {
                            playlistOnTrack = false;
                        } else {
                            playlistOnTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                        }

                        if (!playlistOnTrack) {
                            restoreCachedProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };


    /**
     * A null or empty name is rejected before the comparison, so the empty URL from getCurrentUrl
     * never counts as a match.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUrl());
    }


    /**
     * Looks the bar up if needed, then puts both it and the elapsed time at zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * False with no bound service. Otherwise true unless the item is queued, downloading,
     * downloaded or playing; for example CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState status = cacheService.getStatus(url);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }


    /**
     * Decides whether Cancel is offered in the options and context menus; false with no bound
     * service.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState status = cacheService.getStatus(url);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }


    /**
     * Narrower than isQueuedOrDownloading: only the DOWNLOADING state counts. updateMenuItems uses
     * it for the Cancel item.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState status = cacheService.getStatus(url);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Returns the bar position, or 0 when the bar is not found. startPlayback sends it as SEEK_TO
     * and stores it as the cache level.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }


    /**
     * Looks the bar up each time. It then mirrors the service's duration and position when the
     * service is prepared and on this track, or shows the cached position for the item. It also
     * reinstalls the drag listener and sets the play/pause buttons. It returns without changes
     * when the bar or the service is missing.
     */
    private void refreshSeekBar() {
        // Get the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) {
            return;
        }

        boolean playlistOnTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                audioService.currentTrackIndex == trackIndex;

        // Live branch: max comes from the service duration, and a position of 0 or less shows as
        // 0:00.
        if (audioService.isPrepared() && playlistOnTrack) {
            // If we're in this playlist and on this track, show the current playlist item progress.
            seekBar.setMax(audioService.getDuration());

            int cur = audioService.getCurrentPosition();
            if (cur > 0) {
                seekBar.setProgress(cur);
                setCurrentTime(TimeFormatter.formatTime(cur));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int total = audioService.getDuration();
            setTotalTime((total > 0) ? TimeFormatter.formatTime(total) : "0:00");

            // progressUpdater is scheduled after 1000 ms only while playing, and it reschedules
            // itself from then on.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // We're not in this playlist or not on this track, see if we have saved progress for it.

            AudioItem item = null;

            // Here the max is left unchanged, so it keeps the value showTrack derived from the
            // item's duration.
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }

            if (cacheService != null && item != null) {
                int progress = cacheService.getPosition(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // No saved progress available
                seekBar.setProgress(0);
            }
        }

        // Only user drags act. They seek the service when it is on this track, and they always
        // store the position as the cache level. A drag on another track therefore sets where the
        // next Play starts through getSeekProgress.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean playlistOnTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            audioService.currentTrackIndex == trackIndex;

                    if (playlistOnTrack) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.formatTime(progress));

                    if (cacheService != null) {
                        cacheService.setLevel(getCurrentUrl(), progress);
                    }
                }
            }
        });

        // Pause shows only when the service is playing this very track; otherwise play is shown.
        boolean playing = audioService.isPlaying() && playlistOnTrack;
        updatePlayPauseButtons(playing);
    }

    /**
     * Finds the bar once and keeps it until onStop clears the field; it returns null if the layout
     * has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }


    /**
     * Reused by the pause button and, while playing, by the button area in updatePlayPauseButtons.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }


    /**
     * Starts playback in the preferred mode, then calls the analytics title getter like the
     * context Play entry.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex. Broadcast handlers compare against this value.
     */
    private String getCurrentUrl() {
        String url = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                url = item.uri;
            }
        }

        return url;
    }


    /**
     * Returns early when there is no playlist or no item at index, so trackIndex only changes to
     * an index that has an item. After that it fills the title, position, date and description,
     * then refreshes the cache status, the progress, the menus and the buttons.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateLabel = "";

        // A parseable date becomes a relative span such as "2 days ago" with minute resolution and
        // abbreviations. An unparseable one is shown as the raw string, and an empty one hides the
        // date text.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                dateLabel = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateLabel = item.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // x_of_y receives a 1-based position, so index 0 in a 12-item playlist shows as 1 of
            // 12.
            String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackLabel);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateLabel != null && dateLabel.length() > 0) {
            if (dateText != null) {
                dateText.setText(dateLabel);
                dateText.setVisibility(View.VISIBLE);
            }
        } else if (dateText != null) {
            dateText.setVisibility(View.GONE);
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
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

        // The progress bar stays visible only while the item is downloading; any other cache state
        // hides it.
        updateCacheStatus(item.uri);
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // A positive duration sets the total time and scales the bar max by 1000; for example,
        // 1800 gives a max of 1800000. A duration of 0 or less leaves both as they were.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Restored after the max is set, so the position is not clamped to an older max.
        restoreCachedProgress(item.uri);

        // Refreshes the goto item, the menu and the buttons for the new track. updatePlaybackUi
        // shows live state only when the service is on this track.
        updateGotoItem();
        updateMenuItems();
        updatePlaybackUi();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceLookup.getName(this, podcastId)).append(")");
    }


    /**
     * Reports NONE when no cache service is bound, so showTrack hides the progress bar in that
     * case.
     */
    private CacheItem.CacheState getCacheStatus(String url) {
        if (cacheService != null) {
            return cacheService.getStatus(url);
        }

        return CacheItem.CacheState.NONE;
    }


    /**
     * Without a bound service the status text is left unchanged rather than cleared.
     */
    private void updateCacheStatus(String url) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(url);
            setStatusText(status);
        }
    }


    /**
     * STOPPED and READY clear the text, and every other state shows its own label. The view is
     * looked up again after onStop cleared it.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }


    /**
     * Plays the shown track one of three ways. Local or asset items play from where they are,
     * downloaded remote items play from the cache, and other remote items either stream when type
     * is STREAM or start a download with autoplay. Each PLAY intent carries the track index,
     * player type 2 and the current bar position, which is also saved as the cache level. Returns
     * when the index is not valid for the playlist.
     */
    private void startPlayback(PlayerType type) {
        Intent intent;
        String url;
        CacheItem.CacheState audioStatus = CacheItem.CacheState.NONE;

        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The bound service is pointed at this playlist first, so the TRACK_INDEX in the PLAY
        // intent refers to it.
        if (audioService != null) {
            // Tell the audio service to use this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem currentItem = playlist.getItem(trackIndex);

        if (currentItem != null) {
            if (currentItem.isLocalFile() || currentItem.isAsset()) {
                // This is a local file or unsupported format. Play from original location.
                intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekProgress();
                intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                if (cacheService != null) {
                    cacheService.setLevel(currentItem.uri, seekPosition);
                }

                setStatusText(CacheItem.CacheState.PLAYING);
                startAudioService(intent);
            } else if (!currentItem.isRemote()) {
                // Neither local nor downloadable: nothing to play.
            } else {
                // This is a downloadable item.
                if (cacheService != null) {
                    if (cacheService.isDownloaded(currentItem.uri)) {
                        // The file is already downloaded. Play from the cached location.
                        intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekProgress();
                        intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                        cacheService.setLevel(currentItem.uri, seekPosition);

                        // Shows STREAMING when the service is already streaming this same file,
                        // and PLAYING otherwise.
                        audioStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                        setStatusText(audioStatus);
                        startAudioService(intent);
                    } else {
                        if (type == PlayerType.STREAM) {
                            // The file is not downloaded and we want to stream. Play from the original location.
                            intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekProgress();
                            intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                            cacheService.setLevel(currentItem.uri, seekPosition);

                            // The reverse test: PLAYING when the service is playing this file from
                            // the cache, and STREAMING otherwise.
                            audioStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile())
                                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;

                            setStatusText(audioStatus);
                            startAudioService(intent);
                        } else if (canDownload(currentItem.uri)) {
                            // All other conditions failed. Try to download the file from the original location.
                            url = currentItem.uri;

                            // Download with autoplay needs a non-empty URL and external storage.
                            // The position is stored first, and a toast reports a download that
                            // could not start or missing storage.
                            if (url != null && url.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setLevel(currentItem.uri, getSeekProgress());

                                    if (!cacheService.download(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    // Remote items need the cache service to decide between cache, stream and
                    // download, so without it only this toast appears.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Starts the service with the intent, then binds with the same intent if not yet connected.
     * When already connected, the bar is refreshed at once instead of waiting for
     * onServiceConnected.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!audioConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }


    /**
     * Visible when a service is bound, a track is shown, this playlist is active, and the
     * playlist's current index is another track. The menu is invalidated only when visibility
     * actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean shouldBeVisible = false;
            boolean currentlyVisible = gotoCurrentTrackItem.isVisible();
            if (audioService != null) {
                shouldBeVisible = trackIndex != -1 && isPlaylistActive() && !isTrackCurrent();
            }

            if (currentlyVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }


    /**
     * Exactly one of play and pause is visible. The button area's click goes to pause while
     * playing and to play otherwise, so the whole area toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show either the play or the pause button and route clicks on the button area accordingly.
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
     * Brings the download, cancel and delete items in line with the cache state. Cancel follows
     * isDownloading here. The menu is invalidated only when at least one item changed, which
     * avoids rebuilding it on every progress broadcast.
     */
    private void updateMenuItems() {
        boolean optionsMenuUpdated = false;

        if (cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadItems = item != null && item.isRemote() && !cacheService.isDownloaded(url);

            if (downloadItem != null) {
                boolean shouldBeVisible = showDownloadItems && canDownload(url);
                boolean currentlyVisible = downloadItem.isVisible();

                if (currentlyVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    optionsMenuUpdated = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean shouldBeVisible = showDownloadItems && isDownloading(url);
                boolean currentlyVisible = cancelDownloadItem.isVisible();

                if (currentlyVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    optionsMenuUpdated = true;
                }
            }

            if (deleteItem != null) {
                boolean shouldBeVisible = item != null && item.isRemote() && cacheService.isDownloaded(getCurrentUrl());
                boolean currentlyVisible = deleteItem.isVisible();

                if (currentlyVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    optionsMenuUpdated = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                optionsMenuUpdated = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                optionsMenuUpdated = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                optionsMenuUpdated = true;
            }
        }

        if (optionsMenuUpdated) {
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Acts only when the service is on this track of this playlist. PAUSED is written to the cache
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }


    /**
     * The free-text counterpart of setStatusText, used for buffering, progress, error and deleted
     * messages.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }


    /**
     * Looks the bar up lazily, as the PROGRESS handler does, so the two share one reference.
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
     * Lazily finds the elapsed-time view. The blinker and stopBlinking rely on this field being
     * set before they touch it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }


    /**
     * Lazily finds the total-time view; it is written from the item duration in showTrack and from
     * the service duration in refreshSeekBar.
     */
    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }


    /**
     * A second start while already blinking is handled inside BlinkTimer.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and leaves the time visible. It does nothing until currentTimeText has
     * been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }


    private void restoreCachedProgress(String url) {
        if (cacheService != null) {
            // Math.max turns a negative cached position such as -1 into 0, so the bar and the time
            // both show the start.
            int progress = Math.max(cacheService.getPosition(url), 0);
            // Zero or missing progress starts the seek bar at the beginning.
            if (getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38392_activity_title);
    }


    /**
     * Supplies the screen layout, audio_episode_main; every view id looked up in this class is
     * resolved inside it or inside the inflated episode_controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isDetailActivity() {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Loads the content ad into the same container as onCreate when the base class defers ad
     * loading.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }


    /**
     * Created during construction on the main thread, so the delayed refresh in the DELETED branch
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Field initializers run at construction, before onCreate hands these listeners to the
     * buttons, and the same two instances are swapped in updatePlayPauseButtons.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Each tick shows or hides the elapsed time according to blinkVisible and then flips it. The
     * tick timing lives inside BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Maps the service state the same way as the STATE_CHANGED broadcast, but reads it directly,
     * so a newly shown track reflects playback at once. Nothing happens while no service is bound.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            // Another track's state is not shown for this one.
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();

            if (state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }


    /**
     * True when the service holds this playlist and its current track index equals the shown one,
     * whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Checks only that the service holds this playlist, whatever track it is on; it also
     * guarantees audioService is non-null.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares against the playlist's own current index, not the service's currentTrackIndex.
     */
    private boolean isTrackCurrent() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Runs on the bar's looper every 1000 ms while playing. While paused it updates once and does
     * not reschedule. A cleared bar or service ends the chain, and refreshSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean playlistOnTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        audioService.currentTrackIndex == trackIndex;

                if (playlistOnTrack) {
                    int cur = audioService.getCurrentPosition();
                    if (cur > 0) {
                        seekBar.setProgress(cur);
                        setCurrentTime(TimeFormatter.formatTime(cur));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
