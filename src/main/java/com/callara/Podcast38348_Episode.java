/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, seek, stream,
 * download, cancel a download of, or delete it. The activity binds AudioService for playback and
 * AudioCacheService for cached files and saved positions in onStart, and releases both in onStop.
 * While the cache service is unbound, downloads and deletes go to AudioCacheService as action
 * intents through startService. Three local broadcast receivers, registered for the same
 * start–stop span, carry playback state, cache status and download progress back into the seek
 * bar, time labels, status text, play/pause buttons and menu visibility. trackIndex picks the
 * displayed item in playlist, and every handler filters broadcasts against the URI that
 * getCurrentUri derives from it.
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

/**
 * A detail screen built on AndromoActivity: the small overrides below answer the base class's
 * questions about toolbar, analytics, window colour and parent navigation, and the lifecycle
 * methods drive the service bindings.
 */
public class Podcast38348_Episode extends AndromoActivity {

    private static final boolean HANDLE_CUSTOM_WINDOW_COLOR = false;

    // Download options in the menus
    private static boolean downloadsEnabled;

    // Parent activity stuff
    private static NavigationHelper parentHelper = new NavigationHelper();

    // GUI components
    private ProgressBar downloadProgress;
    /**
     * Cached view lookups. onStop clears seekBar and statusText, so each is looked up again
     * through findViewById the next time a helper needs it.
     */
    private SeekBar seekBar;
    private TextView timeCurrent, timeTotal, statusText;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private int toolbarColor;
    /**
     * Tint for the play/pause icons and the time, status, track and date text. applyTintColor
     * replaces it; if the toolbar theme yields no resource, the initial value stays in use.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Resolved once in onCreate through ResourceLookup; -1 means it has not been looked up yet.
     */
    int podcastId = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = true;

    // Menu items
    private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;

    // Audio playback & caching stuff
    private Playlist playlist;
    /**
     * Index of the displayed item in playlist, -1 when none. showTrack sets it only after
     * playlist.getItem finds an item, and onCreate restores it from the "Track" key that
     * onSaveInstanceState writes.
     */
    private int trackIndex = -1;
    /**
     * Player type used by the play button and the context Play item. onStart reloads it from
     * PodcastPreferences each time, so a change made on the preferences screen applies when the
     * user returns.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Non-null only between a connection's onServiceConnected and onStop or onServiceDisconnected.
     * Every use either checks it first or goes through a helper such as isPlaylistActive that
     * checks it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * "Connected" is set by the connection callbacks, while "requested" is set as soon as
     * bindService is issued. Together they keep a second onStart from binding again while a
     * callback is still pending.
     */
    private boolean audioServiceConnected, cacheServiceConnected;
    private boolean playbackBindRequested, cacheBindRequested;
    /**
     * Flipped on each blinker tick to alternate the visibility of the current-time label.
     */
    private boolean blinkVisible;

    // Timed events
    private final Handler handler = new Handler();

    // Event listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * One shared instance of each listener, so updatePlayPauseButtons can switch the buttons
     * container between them.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return HANDLE_CUSTOM_WINDOW_COLOR;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Activity class names of possible parent activities
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu built in onCreateContextMenu, keyed by the numeric ids 11 to 19
     * that it adds. Stream, Play and a successful Download-and-play break out of the switch and
     * reach the common return true at the end; the other cases return directly. Download,
     * Download-and-play and Delete call the cache service while it is bound, and otherwise send
     * the matching action intent to AudioCacheService with the URI in FROM_URI. Cancel has no
     * fallback, so it does nothing while the cache service is unbound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        // The pending intent comes from Podcast38348.buildPlayPendingIntent for
                        // the shown track, with a request code from IdGenerator.nextId(). Android
                        // tells pending intents apart by their request codes.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playbackIntent
                                = Podcast38348.buildPlayPendingIntent(this, playlist, trackIndex,
                                currentTrack.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true,
                                    playbackIntent);
                        } else {
                            // Unbound fallback: AUTOPLAY true and the same pending intent travel
                            // as extras, so the started service receives what startDownload would
                            // have been given.
                            intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI",
                                    getCurrentUri());
                            intent.putExtra("com.callara.extra.AUTOPLAY", true);
                            intent.putExtra("com.callara.extra.AUTOPLAY_INTENT",
                                    playbackIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at trackIndex; nothing is
                // started.
                return true;

            case 12: // Download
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

            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 14: // Stream
                startPlayback(PlayerType.STREAM);
                break;

            case 15: // Play
                startPlayback(playbackMode);
                break;

            case 16: // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case 17: // Stop
                // isPlaylistActive confirms that audioService is bound and holds this playlist, so
                // Stop is sent only when this activity's playlist is the one loaded.
                if (isPlaylistActive()) {
                    // Stop playback
                    intent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // Rewind
                // audioService is non-null here because isPlaylistActive checked it. The saved
                // level cleared is that of the playlist's current item, which may differ from the
                // displayed track. The bar is zeroed only when the displayed track is the
                // service's track.
                if (isPlaylistActive()) {
                    // Seek to the beginning of the stream
                    audioService.seekTo(0);

                    // Reset the saved position of the file
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }

                    // Reset the seek bar
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentUri());
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Ordering matters: the control stub is inflated before play, pause and buttons are looked up,
     * so views coming from episode_controls already exist. A null check precedes each lookup
     * because these fields may already be set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set custom title
        setToolbarTitle(R.string.Podcast38348_activity_title);

        // Inflate and/or assign music controls
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of receiving a
            // new one.
            v.setInflatedId(View.NO_ID);
            View inflatedView = v.inflate();
            if (inflatedView == null) {
                // Failed to inflate layout resource
                v.setVisibility(View.GONE);
            }
        }

        // The play button, pause button and their container are all registered for the context
        // menu, so a long press on any of them opens the menu built in onCreateContextMenu.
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

        if (podcastId == -1) {
            podcastId = ResourceLookup.getId(this, "com.callara.Podcast38348");
        }

        // Only the index is restored here. A fresh instance has no playlist yet, so the check
        // below usually fails and onStart shows the restored track once the playlist has been
        // fetched.
        if (savedInstanceState != null) {
            // Restore the saved track index
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Runs only when a playlist exists but no track is chosen. The playlist is re-read from
        // Podcast38348_PlaylistManager, and the intent's TRACK_INDEX is shown; showTrack ignores
        // -1 because getItem finds nothing there.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast38348_PlaylistManager.getCurrentPlaylist();

                // Show the requested track
                showTrack(track);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTintColor take the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies a contrast colour.
        applyTintColor(-1);
    }

    /**
     * Rebuilt every time the menu opens, so the items follow the current cache and playback state.
     * Only the header is set unless the cache service is bound and a playlist exists. Remote items
     * not yet downloaded get download, cancel, stream, pause and stop choices; other items get
     * play, pause and stop. Rewind and Delete are added on both paths.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            // Check all possible options and add relevant items to the list
            AudioItem item = playlist.getItem(trackIndex);
            // A remote item that is not yet downloaded takes the download branch. Local files,
            // assets and finished downloads fall to the else branch.
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
                // Conditional items for files that can be downloaded

                // Download options
                if (downloadsEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                // Stream option
                String uri = getCurrentUri();
                // Stream is offered only while the cache reports none of the active or finished
                // states. For example, NONE or CANCELLED offers it, while PAUSED or DOWNLOADED
                // hides it.
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheState status = audioCacheService.getStatus(uri);
                    canStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING
                            && status != CacheState.DOWNLOADED
                            && status != CacheState.PLAYING
                            && status != CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfAbsent(menu, 14,
                            R.string.audio_context_menu_stream);
                }

                // Pause option
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16,
                            R.string.audio_context_menu_pause);
                }

                // Stop option
                if (isPlayingCurrentTrack() && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // Conditional items for files that cannot be downloaded

                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16,
                                R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17,
                                R.string.audio_context_menu_stop);
                    }
                }
            }

            // Any position above 0 on the bar, whether live or restored from the cache, offers
            // Rewind.
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind option
                addMenuItemIfAbsent(menu, 18,
                        R.string.audio_context_menu_rewind);
            }

            // Delete option
            if (audioCacheService.isDownloaded(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Holds on to the menu items so onPrepareOptionsMenu, updateMenuItems and
     * updateGotoCurrentItem can toggle them later without a Menu argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set share icon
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
            // Remove the share option
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stopping the blinker keeps its runnable from touching the time label after the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, such as onStart's fallback, see the new extras. The
     * playlist is swapped only when the manager has one, and an index of -1 leaves the current
     * track in place.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast38348_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    /**
     * Share and Preferences build an intent and break out of the switch to the shared
     * startActivity at the end; every other case returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.share:
                // pageTitle starts as the activity title and is replaced by the episode text
                // whenever a playlist exists.
                String title = "";
                String pageTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String episode = audioItem.title;
                        String author = audioItem.artist;
                        String podcast = audioItem.album;
                        String datetime = audioItem.date;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasShow = podcast != null && podcast.length() > 0;
                        boolean hasDate = datetime != null && datetime.length() > 0;

                        // The parenthesised part joins whichever of artist, album and date are
                        // present. For example, title T, artist A, album S and a date that parses
                        // give "T (A, S, <abbreviated date>) <uri>", album alone gives "T (S)
                        // <uri>", and none of the three gives "T <uri>".
                        if (hasAuthor || hasShow || hasDate) {
                            episode += " (";

                            if (hasAuthor) {
                                episode += author;

                                if (hasShow) {
                                    episode += ", " + podcast;
                                }
                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out, and the
                                    // other parts stay.
                                    Date date = DateParser.parse(datetime);
                                    if (date != null) {
                                        episode = episode + ", "
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasShow) {
                                episode += podcast;

                                if (hasDate) {
                                    Date date = DateParser.parse(datetime);
                                    if (date != null) {
                                        episode = episode + ", "
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(datetime);
                                if (date != null) {
                                    episode += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            episode += ")";
                        }

                        episode += " ";
                        episode += audioItem.uri;

                        title = episode;
                    }
                    pageTitle = title;
                }
                // A plain-text send intent whose text is the listening_to string formatted with
                // pageTitle; it is started by the shared startActivity below.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, pageTitle));
                break;

            case R.id.rewind:
                // Same steps as the context menu's Rewind: isPlaylistActive guarantees
                // audioService for seekTo, and the bar is zeroed only for the service's own track.
                if (isPlaylistActive()) {
                    // Seek to the beginning of the stream
                    audioService.seekTo(0);

                    // Reset the saved position of the file
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }

                    // Reset the seek bar

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    // Stop playback
                    Context context = getApplicationContext();
                    intent = new Intent("com.callara.audio.action.STOP", null, context,
                            AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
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
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentUri());
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current index when there is one. Otherwise a toast tells
            // whether the playlist is missing or simply has no current track.
            case R.id.goto_current_track:
                int message;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                    message = R.string.no_current_track;
                } else {
                    message = R.string.error_no_playlist;
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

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

    /**
     * The goto item shows only when the service holds the same playlist and that playlist's
     * current index is a track other than the one displayed. For example, current 3 while showing
     * 5 shows it; current 3 while showing 3, or current -1, hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean differentTrack = currentTrackIndex != -1
                        && currentTrackIndex != trackIndex;

                gotoCurrentTrackItem.setVisible(isSamePlaylist && differentTrack);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download items appear only when downloads are enabled and both the cache service and a
        // playlist are present; otherwise all three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            // Check all possible options and toggle visibility of relevant items
            String uri = getCurrentUri();
            boolean canBeDownloaded = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(uri)) {
                canBeDownloaded = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(canBeDownloaded && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canBeDownloaded && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
            }
        } else {
            // Hide all options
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under "Track", the key onCreate reads back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Order of work: take the shared playlist if none is set, show the track, read the play mode,
     * bind both services, register three receivers, then refresh the seek bar. onStop undoes the
     * bindings and receivers, so each start–stop pair registers once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Fetch the current playlist if none is set yet
        if (playlist == null) {
            playlist = Podcast38348_PlaylistManager.getCurrentPlaylist();
        }

        // Update GUI now in case state was restored during onCreate()
        if (playlist != null) {
            int track;
            if (trackIndex != -1) {
                track = trackIndex;
                showTrack(track);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind audio service if necessary
        if (!audioServiceConnected && !playbackBindRequested) {
            playbackBindRequested = true;
            Intent serviceIntent = new Intent("com.callara.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Every play intent and setPlaylist path in this activity uses player type 2; the
            // connection callback compares getPlayerType() with the same value.
            serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind cache service if necessary
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting as well as binding keeps the cache service running after onStop unbinds it,
            // because a started service lives until it is stopped.
            startService(serviceIntent);
            bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38348_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, which keeps registrations paired one to one.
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
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Refreshes the bar at once if the audio service is still bound. After a fresh bind,
        // onServiceConnected calls it instead.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the cache service's data
        AudioCacheService.saveCache(this, audioCacheService);

        // A binding that was requested but not yet delivered is still registered with the system,
        // so it is released as well.
        if (audioServiceConnected || playbackBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            playbackBindRequested = false;
            audioService = null;
        }
        if (cacheServiceConnected) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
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
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Remove references to ensure they're not leaked
        statusText = null;
        // Nulling seekBar also ends progressUpdater's one-second loop, since its first check
        // returns when the bar is null.
        seekBar = null;
    }

    /**
     * colorPrimary -1 means no swatch colour, in which case the backgrounds stay as they are. The
     * contrast colour is always passed on, and -1 there falls back to the toolbar theme inside
     * applyTintColor.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int contrastColor) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;

            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(contrastColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38348_activity_title);
    }

    /**
     * Playback binding callback. It marks the connection, syncs the bar, and then reconciles this
     * screen's playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference may yield null. In that case the callback returns without setting
            // audioServiceConnected, so onStop still unbinds through playbackBindRequested.
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null) {
                return;
            }

            audioServiceConnected = true;

            updateSeekBar();

            // Three cases: an empty service receives this playlist; the same playlist means this
            // activity adopts the service's object so indices stay in step; a different playlist
            // is replaced only when it is not preparing, playing or paused, which leaves another
            // screen's active playback alone.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // The service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Same playlist: use the service's copy
                    playlist = currentPlaylist;
                } else if (currentPlaylist.playbackState != PlaybackState.Preparing
                        && currentPlaylist.playbackState != PlaybackState.Playing
                        && currentPlaylist.playbackState != PlaybackState.Paused) {
                    // Other playlist is stopped
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Menu visibility depends on audioService, for example the goto item, so the menu
                // is rebuilt now that it is bound.
                supportInvalidateOptionsMenu();

                // For a paused track that is the one displayed, blinking stops so the time label
                // stays steadily visible.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // No playlist here: take over the service's playlist if it belongs to this activity
                Playlist currentPlaylist = audioService.getPlaylist();
                // Without a playlist of its own, this activity adopts the service's playlist only
                // when it is non-empty, uses player type 2, and names this class either exactly or
                // by a fragment contained in the class name.
                if (currentPlaylist != null && currentPlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    if (className.equals(currentPlaylist.activityClassName)
                            || className.contains(currentPlaylist.classNameFragment)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Cache binding callback. It points the service at the two cache files, shows the displayed
     * item's status, and restores the saved position.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38348_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The status shown is whatever the cache holds for the displayed URI at
                        // connect time.
                        updateStatusFor(item.uri);

                        // Restore progress unless this track is the service's current track
                        boolean isCurrentTrackPlaying = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        // The service's live track gets its position from updateSeekBar and
                        // progressUpdater, so the saved level is restored only for other tracks.
                        if (!isCurrentTrackPlaying) {
                            // Restore progress
                            restoreProgress(item.uri);
                        }
                    }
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

    /**
     * Receives the playback broadcasts registered in onStart and applies them to the displayed
     * track only.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callara.extra.STATE");
                int type = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                // Check whether it's the same item; reset if not
                AudioItem item = intent.getParcelableExtra(
                        "com.callara.extra.CURRENT_ITEM");
                // Any mismatch resets the controls to a stopped look: a different player type, no
                // playlist or item, or a broadcast item other than the displayed track. For
                // example, with type 2 and the same playlist, a current index of 4 while track 2
                // is shown resets the bar and shows Play.
                if (type != 2                                        // Check player type
                        || playlist == null || item == null          // Check valid playlist
                        || playlist.getCurrentIndex() != trackIndex  // Check current track
                        || !item.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }

                // valueOf needs the exact name of a PlaybackState constant and throws
                // IllegalArgumentException for any other string.
                PlaybackState s = PlaybackState.valueOf(state);

                updatePlayPauseButtons(s == PlaybackState.Playing);

                // Mapping: Playing shows the cache's status unless it is NONE, otherwise PLAYING.
                // Paused shows PAUSED. Stopped shows the cache's status or STOPPED, which
                // updateStatusText renders blank. Preparing shows the buffering message and
                // returns. Any other state is ignored.
                CacheState status;
                String uri;
                if (s == PlaybackState.Playing) {
                    updateSeekBar();
                    startBlinking();
                    uri = getCurrentUri();
                    status = resolveCacheStatus(uri, CacheState.PLAYING);
                } else if (s == PlaybackState.Paused) {
                    stopBlinking();
                    status = CacheState.PAUSED;
                } else if (s == PlaybackState.Stopped) {
                    resetProgress();
                    startBlinking();
                    uri = getCurrentUri();
                    status = resolveCacheStatus(uri, CacheState.STOPPED);
                } else if (s == PlaybackState.Preparing) {
                    startBlinking();

                    // Show a status message
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            // Only when the item is not downloaded
                            if (currentItem.isRemote() && (audioCacheService == null
                                    || !audioCacheService.isDownloaded(currentItem.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                } else {
                    return;
                }

                updateStatusText(status);

                // The goto item is refreshed only when playback starts, because that is when the
                // service's current track can newly differ from the shown one.
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    updateGotoCurrentItem();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates name their file in FILE, and only the displayed episode's URI
                // is accepted.
                String uri = intent.getStringExtra("com.callara.extra.FILE");
                if (!isCurrentFile(uri)) {
                    return;
                }
                int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }

                // Each position is saved as the file's cache level, which restoreProgress and
                // updateSeekBar read back later, for example after the screen is reopened.
                if (audioCacheService != null) {
                    audioCacheService.setLevel(uri, position);
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                // A track change that lands on the index already shown, or in another playlist,
                // leaves the screen untouched. An index of -1 is ignored by showTrack because
                // getItem finds nothing there.
                if (index != trackIndex && isPlaylistActive()) {
                    // Select the new track
                    showTrack(index);
                }
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // An error is shown as the ERROR status only while the service is bound; the
                // broadcast carries no URI to check.
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache broadcasts. Every branch except LOADED acts only when the broadcast's URI is
     * the displayed episode, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only the two file names this activity passes to setCurrentFile and preloadFile
                // trigger a menu refresh.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast38348_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    updateStatusText(CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        int seekLevel = -1;

                        // The player's live position is saved with the DOWNLOADED status. When the
                        // audio service does not hold this track, only the status changes and the
                        // saved level is kept.
                        if (isPlayingCurrentTrack()) {
                            // For example, a player at 42000 leads to setLevelWithStatus(uri,
                            // 42000, DOWNLOADED).
                            seekLevel = audioService.getCurrentPosition();
                        }
                        if (seekLevel != -1) {
                            audioCacheService.setLevelWithStatus(uri, seekLevel, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The deleted message is shown for 4.5 seconds. The delayed runnable then puts
                    // back the player's or the cache's status and refreshes the menu, since the
                    // Delete item must now hide.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // Go back to service status or calculated status
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast38348_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }

            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMsg = intent.getStringExtra(
                            "com.callara.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the URI in FILE rather than FROM_URI, unlike the other
                // cache broadcasts.
                String uri = intent.getStringExtra("com.callara.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String statusText = intent.getStringExtra(
                            "com.callara.extra.STATUS");
                    if (statusText != null) {
                        // The STATUS extra must be the exact name of a CacheState constant for
                        // valueOf to accept it.
                        CacheState status = CacheState.valueOf(statusText);

                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives the downloader's progress, cancel and error broadcasts for the displayed episode
     * and drives the download progress bar and the status text.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra(
                            "com.callara.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
                    int intProgress;
                    int intTotal;
                    // When the total size is known, the text shows "x of y" and the bar is scaled.
                    // When the total is 0 or missing, only the bytes received so far are shown and
                    // the bar is left as it is.
                    if (total > 0) {
                        showStatusMessage(TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        intProgress = TimeFormatter.toProgressValue(progress);
                        intTotal = TimeFormatter.toProgressValue(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(intTotal);
                            downloadProgress.setProgress(intProgress);
                            // The bar stays visible while progress is below the total and hides
                            // once the converted values are equal, for example when the last bytes
                            // arrive.
                            downloadProgress.setVisibility(intProgress < intTotal
                                    ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusMessage(TimeFormatter.formatBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra(
                            "com.callara.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // Toggles the current time text on and off
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time label according to blinkVisible and then flips
        // it, so consecutive ticks alternate. stopBlinking forces the label back to visible.
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling updater that redraws the bar and the time label once a second from the
     * service's position, and only for the displayed track.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }
            // A stopped or unprepared player ends the loop without rescheduling.
            if (!audioService.isPlaying() && !audioService.isPaused()) {
                // Player is neither playing nor paused
                return;
            }
            boolean isCurrentTrack = (playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
                    && audioService.currentTrackIndex == trackIndex;
            if (isCurrentTrack) {
                int progress = audioService.getCurrentPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            // Reposted only while playing, so a paused player gets one final redraw and the loop
            // then ends.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * The cache's status wins unless it is NONE. For example, a cache status of DOWNLOADED with
     * fallback PLAYING returns DOWNLOADED, while NONE returns PLAYING. An unbound cache counts as
     * NONE.
     */
    private CacheState resolveCacheStatus(String uri, CacheState serviceFallback) {
        // Prefer the cache's status when it has one; otherwise use the fallback
        CacheState cacheStatus = audioCacheService != null
                ? audioCacheService.getStatus(uri)
                : CacheState.NONE;
        return cacheStatus != CacheState.NONE ? cacheStatus : serviceFallback;
    }

    /**
     * -1 means no colour was given, so the text colour is read from the theme named by the
     * toolbar_theme attribute. Any other value is stored as it is. The stored value is then
     * applied to the icons and to all five text views.
     */
    private void applyTintColor(int tintColor) {
        // If no color is given, take it from the toolbar theme
        if (tintColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the tint.
            playImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.tintColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.tintColor);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.tintColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.tintColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(this.tintColor);
        }
    }

    /**
     * Looks the bar up again when onStop has cleared it; returns null if the layout has no
     * seekbar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The bar's position, or 0 without a bar. startPlayback uses it as the seek target and saved
     * level.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * startService runs first so playback outlives this activity's binding. A new bind is made
     * only when not yet connected, and its callback then refreshes the bar; an existing connection
     * refreshes it right away.
     */
    private void startAndBindAudioService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceConnected) {
            playbackBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Adds an item only if the menu does not already hold one with that id.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the text instead of showing a label; every other status shows its
     * label from getLabel.
     */
    private void updateStatusText(CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * URI of the displayed item, or an empty string when there is none. Every URI comparison
     * rejects empty values first, so an empty string never matches.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheState.DOWNLOADING;
    }

    /**
     * Unbound returns false. Otherwise a download is allowed for any status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING; for example NONE or ERROR allow one.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(uri);
        return status != CacheState.QUEUED && status != CacheState.DOWNLOADING
                && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(uri);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the displayed index, without checking the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Stricter than isCurrentTrack: the service must be bound, hold this playlist, and be
     * positioned on the displayed index.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private CacheState getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheState.NONE;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void resetProgress() {
        // Reset seek bar
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // Reset time text
        setCurrentTime("0:00");
    }

    /**
     * Acts only when the displayed track is the service's track. The cache is marked PAUSED before
     * the PAUSE action is sent to the service.
     */
    private void pausePlayback() {
        // Only when the current track is the service's track
        if (audioService == null || playlist == null || !isPlayingCurrentTrack()) {
            return;
        }

        // Mark the current item as paused
        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
        }

        // Pause playback
        Intent serviceIntent = new Intent("com.callara.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
        startService(serviceIntent);
    }

    /**
     * Does nothing while the cache service is unbound, so the bar keeps its current value.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            // Saved levels of 0 or less put the bar back at the start.
            int seekLevel = audioCacheService.getPosition(uri);
            if (seekLevel > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekLevel);
                setCurrentTime(TimeFormatter.formatTime(seekLevel));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Chooses how to play the displayed item. Local files and assets play directly. Remote items
     * play from the cache when downloaded, stream when the mode is STREAM, and otherwise start a
     * download. Each playback path sends PLAY with the track index, player type 2 and the bar
     * position as SEEK_TO.
     */
    private void startPlayback(PlayerType players) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist is pushed to the service before the intent is sent, so TRACK_INDEX refers
        // to this playlist.
        if (audioService != null) {
            // Set the playlist and type in case they've changed
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            // Invalid item
            return;
        }

        if (item.isLocalFile() || item.isAsset()) {
            // Start the service if it isn't already playing and update status
            Intent serviceIntent = new Intent("com.callara.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

            // Seek to saved position
            int seekTo = getSeekProgress();
            serviceIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setLevel(item.uri, seekTo);
            }

            updateStatusText(CacheState.PLAYING);

            startAndBindAudioService(serviceIntent);
            return;
        }

        // Remote items only
        if (!item.isRemote()) {
            return;
        }
        // A remote item cannot be played, streamed or downloaded without the cache service, so a
        // toast is shown instead.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.isDownloaded(item.uri)) {
            // Start the service if it isn't already playing and update status
            Intent serviceIntent = new Intent("com.callara.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

            // Seek to saved position
            int seekLevel = getSeekProgress();
            serviceIntent.putExtra("com.callara.extra.SEEK_TO", seekLevel);
            audioCacheService.setLevel(item.uri, seekLevel);

            CacheState status = CacheState.PLAYING;
            // A downloaded item is labelled STREAMING when the service is already streaming this
            // same file, and PLAYING otherwise.
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming()) {
                status = CacheState.STREAMING;
            }
            updateStatusText(status);

            startAndBindAudioService(serviceIntent);
        } else if (players == PlayerType.STREAM) {
            // Start the service and update status
            Intent serviceIntent = new Intent("com.callara.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

            // Seek to saved position
            int seekLevel = getSeekProgress();
            serviceIntent.putExtra("com.callara.extra.SEEK_TO", seekLevel);
            audioCacheService.setLevel(item.uri, seekLevel);

            // A stream is labelled PLAYING if the service is already playing this file from the
            // cache, and STREAMING otherwise.
            CacheState status = CacheState.STREAMING;
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                if (audioService.isPlayingCachedFile()) {
                    status = CacheState.PLAYING;
                }
            }
            updateStatusText(status);

            startAndBindAudioService(serviceIntent);
        } else if (isDownloadable(item.uri)) {
            // Start a download
            String uri = item.uri;
            if (uri == null || uri.length() <= 0) {
                return;
            }

            // Make sure storage is available
            if (!StorageUtils.isExternalStorageAvailable()) {
                Toast.makeText(this, R.string.error_external_storage_not_available,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Save the current position with the cache service
            audioCacheService.setLevel(item.uri, getSeekProgress());

            // download returns false when it cannot start, which is reported with a toast.
            if (!audioCacheService.download(uri, true)) {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Makes newTrackIndex the displayed track and refreshes every field for it. An empty playlist
     * or an index with no item returns early and leaves trackIndex untouched.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null) {
            return;
        }

        trackIndex = newTrackIndex;

        // Baseline display
        String episodeTitle = item.title;
        String episodeSummary = item.description;
        String pubDate = item.date;
        // A parseable date is shown as a relative span measured in minutes, such as an abbreviated
        // "2 days ago". A date that fails to parse is shown as the raw string, and a missing one
        // hides the date view.
        if (pubDate != null && pubDate.length() > 0) {
            Date date = DateParser.parse(pubDate);
            Date now = new Date();
            if (date != null) {
                pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
        } else {
            pubDate = "";
        }

        TextView currentTitleTextView = (TextView) findViewById(R.id.title_text);
        if (currentTitleTextView != null) {
            currentTitleTextView.setText(episodeTitle);
        }
        TextView currentTrackTextView = (TextView) findViewById(R.id.track_text);
        String trackDisplay = "";
        // The display is one-based: index 0 in a playlist of 12 formats x_of_y with 1 and 12.
        if (trackIndex != -1 && playlist != null) {
            trackDisplay = getString(R.string.x_of_y,
                    trackIndex + 1, playlist.size());
            if (currentTrackTextView != null) {
                currentTrackTextView.setText(trackDisplay);
                currentTrackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (currentTrackTextView != null) {
                currentTrackTextView.setVisibility(View.GONE);
            }
        }
        TextView currentDateTextView = (TextView) findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (currentDateTextView != null) {
                currentDateTextView.setText(pubDate);
                currentDateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (currentDateTextView != null) {
                currentDateTextView.setVisibility(View.GONE);
            }
        }
        TextView currentSummaryTextView = (TextView) findViewById(R.id.description_text);
        if (currentSummaryTextView != null) {
            // A null description shows the no_description string; an empty one is shown as it is.
            if (episodeSummary == null) {
                episodeSummary = getString(R.string.no_description);
            }
            currentSummaryTextView.setText(episodeSummary);
        }

        TextView authorLabelTextView = (TextView) findViewById(R.id.artist_heading);
        View authorSeparator = findViewById(R.id.artist_line);
        TextView currentAuthorTextView = (TextView) findViewById(R.id.artist_text);
        String episodeAuthor = "";
        if (episodeAuthor.length() > 0) {
            if (authorLabelTextView != null) {
                authorLabelTextView.setVisibility(View.VISIBLE);
            }
            if (authorSeparator != null) {
                authorSeparator.setVisibility(View.VISIBLE);
            }
            if (currentAuthorTextView != null) {
                currentAuthorTextView.setText(episodeAuthor);
                currentAuthorTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (authorLabelTextView != null) {
                authorLabelTextView.setVisibility(View.GONE);
            }
            if (authorSeparator != null) {
                authorSeparator.setVisibility(View.GONE);
            }
            if (currentAuthorTextView != null) {
                currentAuthorTextView.setVisibility(View.GONE);
            }
        }

        updateStatusFor(item.uri);

        // Hide the progress bar unless the item is downloading
        if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Display total time if available
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Fills in the saved level first; syncPlaybackState then overrides it for the service's
        // live track.
        restoreProgress(item.uri);

        updateGotoCurrentItem();
        updateMenuItems();
        syncPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceLookup.getName(this, podcastId)).append(")");
    }

    private void updateStatusFor(String uri) {
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getStatus(uri);
            updateStatusText(status);
        }
    }

    /**
     * Always looks the bar up again, since onStop may have cleared it. The service's own track
     * gets its duration and live position; any other track gets the cache's saved level. The seek
     * listener and the play/pause buttons are then set to match.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        boolean isCurrentTrack = playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;

        // isPrepared and matching playlist and index are both required; otherwise getDuration and
        // getCurrentPosition would describe another track or an unready player.
        if (audioService.isPrepared() && isCurrentTrack) {
            // This is current track, so set service progress
            seekBar.setMax(audioService.getDuration());
            int progress = audioService.getCurrentPosition();
            if (progress > 0) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the one-second progressUpdater loop while playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Service is not ready and/or not the current track
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                // Get cache progress
                int seekLevel = audioCacheService.getPosition(item.uri);
                if (seekLevel > 0) {
                    seekBar.setProgress(seekLevel);
                    setCurrentTime(TimeFormatter.formatTime(seekLevel));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // No saved position available
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(seekListener);

        // Update the play/pause button
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Handles only user drags. The service seeks only when it is on the displayed track, but the
     * level is saved either way, so the next play starts from the dragged position through
     * SEEK_TO.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                boolean isCurrentTrack = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrack) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.formatTime(progress));
                if (audioCacheService != null) {
                    audioCacheService.setLevel(getCurrentUri(), progress);
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Stops the blink ticks and leaves the time label visible, because a tick may have left it
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrent != null) {
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires the time label to exist. It is found lazily by setCurrentTime, so blinking only
     * starts after a time has been shown once.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrent != null) {
            blinker.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String timeString) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeString);
        }
    }

    /**
     * Shows exactly one of play or pause and points the container's click listener at the matching
     * action. For example, isPlaying true shows Pause and a tap on the container pauses.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pulls the current state from the bound service and applies the same mapping as the
     * STATE_CHANGED broadcast. It is used by showTrack, so a newly shown track reflects playback
     * at once.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        // The service's state belongs to another track, so only the play button is shown.
        if (!isPlayingCurrentTrack()) {
            updatePlayPauseButtons(false);
            stopBlinking();
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        PlaybackState state = audioService.getPlaybackState();
        CacheState status;
        String uri;
        if (state == PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            uri = getCurrentUri();
            status = resolveCacheStatus(uri, CacheState.PLAYING);
        } else if (state == PlaybackState.Paused) {
            stopBlinking();
            status = CacheState.PAUSED;
        } else if (state == PlaybackState.Stopped) {
            // The bar is reset first because restoreProgress leaves it unchanged while the cache
            // is unbound; it then shows the saved level if there is one.
            resetProgress();
            restoreProgress(getCurrentUri());
            startBlinking();
            uri = getCurrentUri();
            status = resolveCacheStatus(uri, CacheState.STOPPED);
        } else {
            if (state == PlaybackState.Preparing) {
                startBlinking();

                // Show a status message
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote() && (audioCacheService == null
                                || !audioCacheService.isDownloaded(item.uri))) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
            // Preparing and any other state return without updating the status text.
            return;
        }

        updateStatusText(status);
    }

    /**
     * Toggles the goto item only when the needed visibility differs from the current one, and
     * rebuilds the menu just then.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean needsVisible = audioService != null && trackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack();
            if (visible != needsVisible) {
                gotoCurrentTrackItem.setVisible(needsVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same visibility rules as onPrepareOptionsMenu, applied directly to the stored items, except
     * that Cancel shows only for DOWNLOADING here. The changed flag limits menu rebuilding to real
     * changes.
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
                deleteItem.setVisible(false);
                changed = true;
            }
        } else {
            // Check all possible options and toggle visibility of relevant items
            String uri = getCurrentUri();
            boolean canBeDownloaded = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(uri)) {
                canBeDownloaded = true;
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean needsVisible = canBeDownloaded && isDownloadable(uri);
                if (visible != needsVisible) {
                    downloadItem.setVisible(needsVisible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean needsVisible = canBeDownloaded && isDownloading(uri);
                if (visible != needsVisible) {
                    cancelDownloadItem.setVisible(needsVisible);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean needsVisible = audioCacheService.isDownloaded(getCurrentUri());
                if (visible != needsVisible) {
                    deleteItem.setVisible(needsVisible);
                    changed = true;
                }
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

}
