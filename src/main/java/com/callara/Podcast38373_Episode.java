/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services, AudioService and AudioCacheService. onStart takes the playlist from
 * Podcast38373_PlaylistManager and the track index from saved state or the TRACK_INDEX extra, then
 * binds both services and registers three local broadcast receivers; onStop saves the cache,
 * unbinds the services and unregisters the receivers. User actions from the buttons, the context
 * menu, the options menu and the seek bar call a service directly when it is bound and otherwise
 * send it an action intent. Broadcasts about playback state, position, cache and download progress
 * come back through the receivers. Each receiver keeps only those for the shown track and then
 * updates the seek bar, status text, play/pause buttons and menu items.
 */
package com.callara;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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
 * Holds one episode view over a shared Playlist: trackIndex selects the shown item, and every test
 * of whether the service is on this episode compares the service's playlist and currentTrackIndex
 * with playlist and trackIndex.
 */
public class Podcast38373_Episode extends AndromoActivity {

    // context menu item ids
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Each of these ids and the one above is added at most once per context menu through
     * addMenuItemIfMissing and handled in onContextItemSelected; any other id falls through to the
     * superclass handler.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Static, so one helper serves all instances; only isParentReachable reads it.
     */
    final static private AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Obtained in onCreate; every receiver below is registered with it, so they only hear
     * broadcasts sent through LocalBroadcastManager inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop, which is what lets onStart skip registering a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    //UI elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    /**
     * Found lazily on the first progress broadcast or hide call and then reused.
     */
    private ProgressBar downloadProgress;
    /**
     * Cleared in onStop and reassigned on every updateSeekBar, so callers re-find it through
     * getSeekBar or findViewById before use.
     */
    private SeekBar seekBar;
    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until the menu exists, so
     * every use checks them for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;

    /**
     * Container around the two buttons; updatePlayPauseButtons switches its click listener between
     * play and pause, and it also opens the context menu.
     */
    private View buttonsView;
    /**
     * Flipped on every blink tick, so the current time alternates between shown and hidden while
     * paused.
     */
    private boolean timeVisible;

    //state flags

    private boolean audioConnected;
    /**
     * Set when a bind to AudioService is requested and cleared only in onStop; together with
     * audioConnected it keeps onStart from binding again and tells onStop that an unbind is due.
     */
    private boolean audioBindPending;
    /**
     * Set true on connection even when the service reference comes back empty; onStop unbinds only
     * while this is true.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Background color from onToolbarSwatchReady, also applied to the controls and the episode
     * header.
     */
    private int toolbarColor;
    /**
     * Color that applyToolbarColor puts on the buttons and texts; it keeps its current value when
     * neither a title color nor a themed text color is found.
     */
    private int toolbarTint = -536870913;
    /**
     * Looked up by name once in onCreate while it is still -1.
     */
    int themeId = -1;
    /**
     * Index of the shown episode in playlist, or -1 while none is loaded; saved under the key
     * Track, set by loadTrack and by the restore in onCreate.
     */
    private int trackIndex = -1;
    /**
     * When true the share item is forced into the toolbar with its icon; when false it is removed
     * from the menu.
     */
    private boolean showShareItem = true;

    /**
     * Non-null only while bound; most actions check it and otherwise send an intent to
     * AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * When the service already holds an equal playlist this field is replaced by the service's
     * instance, so both read the same current index and playback state.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in every onStart; the play button and the Play context entry
     * use it, while the Stream entry always forces STREAM.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Static gate on downloading: while false, onPrepareOptionsMenu hides download, cancel and
     * delete, and the context menu offers no download entries.
     */
    static private boolean downloadsEnabled;
    /**
     * Handler tied to the thread that creates the activity; used to restore the status text a few
     * seconds after a download is deleted.
     */
    final private Handler handler = new Handler();

    // event listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Single instances, so updatePlayPauseButtons can swap the container's listener back and forth
     * without allocating.
     */
    private PlayPauseClickListener playPauseClickListener = new PlayPauseClickListener();

    /**
     * Connection to AudioService; on connect it reconciles this screen's playlist with whatever
     * playlist the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands back a ServiceBinder whose reference can be empty; in that case
            // the callback returns without marking the service connected.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;

            audioConnected = true;
            // Refreshed as soon as the service is known, so the bar shows the live position when
            // the service is on this track and the stored one otherwise.
            updateSeekBar();

            if (playlist != null) {
                //If the service already holds our playlist, use its instance.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist together with player type 2, the value this
                // screen also sends in its intents and checks in STATE_CHANGED.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    // Same playlist: keep the service's instance so the current index and playback
                    // state come from the object the service updates.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                    }
                    else {
                        // A different playlist is replaced only when the service is not preparing,
                        // playing or paused, so audio already in progress elsewhere keeps its
                        // playlist.
                        if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing
                                && audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Menu visibility depends on audioService, so the options menu is rebuilt once the
                // connection is known.
                supportInvalidateOptionsMenu(); // refresh the options menu

                //blink the position indicator if the current track is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // Only when the playlist's current index is the shown track and the service is
                    // paused on that same item does the current time start blinking.
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                            startBlink();
                    }
                }
            }
            else {
                //adopt the service's playlist if it belongs to this activity
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the screen adopts the service's playlist only
                // when it is non-empty, has player type 2, and its activityClassName equals this
                // class name or its classNameFragment occurs in it; the service's current track is
                // then shown.
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String className = Podcast38373_Episode.this.getClass().getName();
                    if (className.equals(audioServicePlaylist.activityClassName) || className.contains(audioServicePlaylist.classNameFragment)) {
                        playlist = audioServicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both fields are cleared so no later call reaches a service that has gone away.
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * Connection to AudioCacheService; once connected it selects the cache files and refreshes the
     * status, position and menu items of the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // cacheBound is set before the null check, so onStop unbinds even when the reference
            // came back empty.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects audio_cache.dat as the current file and preloads Podcast38373_cache.dat;
                // the LOADED broadcast for either name later refreshes the menu items.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38373_cache.dat");
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        updateCacheStatus(currentTrack.uri);
                        // The stored position is restored only when the service is not already on
                        // this track of this playlist; otherwise the live position shown by
                        // updateSeekBar is kept.
                        if (audioService == null
                                || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.currentTrackIndex != trackIndex)
                            restoreCacheProgress(currentTrack.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // toggles the visibility of the current time while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Skipped until the current time view has been found; each tick writes the visibility
            // and then flips the flag, so consecutive ticks alternate.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only while the service is playing or paused; the bar moves only when the
            // service is on this playlist and track, so another episode's position never shows
            // here.
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex) {
                    int position = audioService.getCurrentPosition();
                    // A position of zero or less shows as 0:00.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Re-posts itself every 1000 ms only while playing, so a pause ends the loop;
                // updateSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Finds the bar lazily because onStop clears the field; still returns null when the layout has
     * no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's state unless it is NONE or the service is unbound, in which case
     * the caller's fallback wins. Example: an uncached file while playing gives NONE, so PLAYING
     * is returned; a DOWNLOADED file stays DOWNLOADED.
     */
    private CacheState getCacheStateOr(String fileName, CacheState alternative) {
        CacheState state = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheState.NONE;
        if (state != CacheState.NONE)
            return state;
        else
            return alternative;
    }

    /**
     * A titleColor of -1 means use the text color of the theme's toolbar style, and a style id of
     * 0 then leaves toolbarTint unchanged; any other value becomes the tint directly.
     */
    private void applyToolbarColor(int titleColor) {
        if (titleColor == -1) {
            // get the current theme color
            final int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                toolbarTint = titleColor;
            }
        }
        else {
            toolbarTint = titleColor;
        }

        // Each view is tinted only if the inflated layout has it; icons use SRC_IN so only their
        // shape takes the color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(toolbarTint);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(toolbarTint);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(toolbarTint);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(toolbarTint);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(toolbarTint);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to the analytics layer of the base class.
        return getString(R.string.Podcast38373_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // This activity does not handle the custom window color
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish this activity before the default back handling
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids added in onCreateContextMenu. Cases that return early skip the analytics
     * call at the end; Download and play, Stream and Play break out to it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        switch (id) {
            case CONTEXT_MENU_STOP:
                // Stop is sent only when the service holds this playlist; the STOP intent then
                // stops whichever track the service is on.
                if (!isPlaylistLoaded())
                    return true;
                intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
                return true;

            case CONTEXT_MENU_PAUSE:
                // Pauses only when the service is on this track.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist == null)
                    return true;
                AudioItem selectedTrack = playlist.getItem(trackIndex);
                if (selectedTrack == null)
                    return true;
                // A fresh request code keeps this PendingIntent distinct from earlier ones, since
                // Android matches PendingIntents by request code as well as intent.
                int requestCode = IdGenerator.nextId();
                PendingIntent pendingIntent = Podcast38373.buildPlayPendingIntent(this, playlist,
                        trackIndex, selectedTrack.title, requestCode);
                // Bound: ask the cache directly; otherwise start AudioCacheService with a DOWNLOAD
                // intent carrying the URI, the autoplay flag and the PendingIntent to fire when
                // done.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
                }
                else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.callara.extra.AUTOPLAY", true);
                    intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                break;
            }

            case CONTEXT_MENU_DOWNLOAD:
                // Plain download without autoplay, by direct call when bound or by intent
                // otherwise.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                    return true;
                }
                intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                startService(intent);
                return true;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    // Cancel needs the bound service; with none, nothing is sent.
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case CONTEXT_MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFileUri());
                    return true;
                }
                intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
                return true;

            case CONTEXT_MENU_REWIND:
                if (!isPlaylistLoaded())
                    return true;
                // The service seeks whatever track it holds to 0 and the stored level of the
                // playlist's current item is reset; the bar and time text move only when that
                // track is the shown one.
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null)
                        audioCacheService.setLevel(currentItem.uri, 0);
                }
                if (getSeekBar() != null && isPlayingCurrent()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                return true;

            case CONTEXT_MENU_STREAM:
                // Stream ignores the preferred mode, so an uncached remote file is always
                // streamed.
                playWithMode(PlayerType.STREAM);
                break;

            case CONTEXT_MENU_PLAY:
                // Play follows the preference read in onStart.
                playWithMode(playerMode);
                break;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Adds the entry only when no item with that id exists, so an id is never listed twice.
     */
    private static void addMenuItemIfMissing(ContextMenu contextMenu, int itemId, int titleId) {
        if (contextMenu.findItem(itemId) == null)
            contextMenu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    }

    /**
     * Inflates the episode controls, wires the buttons and context menus and restores the saved
     * track index; the playlist and both services are taken up later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38373_activity_title);

        // The controls live in a ViewStub; when inflation yields no view the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View playerView = viewStub.inflate();
            if (playerView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on either button or on the container opens the context menu for
            // choosing how to play.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(playPauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Add a context menu to the play controls so the user can select which player type to use
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (themeId == -1)
            themeId = ResourceLookup.getId(this, "com.callara.Podcast38373");

        // if we're given a saved state, restore the selected track
        if (savedInstanceState != null) {
            // The restored index is kept even without a playlist, and onStart loads it once the
            // playlist is available; a missing key reads as 0.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38373_PlaylistManager.getCurrentPlaylist();
                loadTrack(currentTrackIndex);
            }
        }

        // Load Ad
        final LinearLayout adMainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adMainLayout);

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyToolbarColor(-1); // initial color (see override of onToolbarSwatchReady for updated color)
    }

    /**
     * Builds the entries from the shown track's cache and playback state. With no cache service or
     * playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, view, menuInfo);
        if (contextMenu == null)
            return;

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        AudioItem selectedItem = playlist.getItem(trackIndex);
        // Local, missing or already cached tracks get playback entries; remote uncached tracks get
        // download, cancel and stream entries.
        if (selectedItem == null || !selectedItem.isRemote() || audioCacheService.isDownloaded(getCurrentFileUri())) {
            // Without a service isPlayingCurrent is false, so Play is always added here and
            // audioService is never dereferenced.
            if (audioService == null) {
                if (!isPlayingCurrent() || !audioService.isPlaying())
                    addMenuItemIfMissing(contextMenu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            }
            else {
                // Play appears unless this track is the one playing; Pause only while it plays;
                // Stop while it plays or is paused.
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(contextMenu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download entries need the static gate and a state that canDownload accepts, such as
            // NONE; a QUEUED or DOWNLOADING file offers Cancel instead.
            if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                addMenuItemIfMissing(contextMenu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(contextMenu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUri()))
                addMenuItemIfMissing(contextMenu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

            if (canStream(getCurrentFileUri()))
                addMenuItemIfMissing(contextMenu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);

            // Allow the user to pause/stop the audio
            if (isPlayingCurrent() && audioService.isPlaying()) {
                addMenuItemIfMissing(contextMenu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            // isPlayingCurrent guards the dereference here, because it is only true when
            // audioService is set.
            if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(contextMenu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Rewind is offered once the bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(contextMenu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        // Delete is offered for any downloaded file, whichever branch ran above.
        if (audioCacheService.isDownloaded(getCurrentFileUri()))
            addMenuItemIfMissing(contextMenu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
    }

    /**
     * Keeps the items whose visibility changes later; onPrepareOptionsMenu and updateMenuItems
     * adjust them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if (this.showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adMainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adMainLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * For a reused activity: takes the manager's current playlist when there is one and shows the
     * requested track; an intent without TRACK_INDEX keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null)
            return;
        // setIntent makes later getIntent calls, such as the one in onStart, see this intent
        // instead of the one that created the activity.
        setIntent(intent);

        Playlist playlist = Podcast38373_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
            this.playlist = playlist;

        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            loadTrack(trackIndex);
        }
    }

    /**
     * Items that build an intent break out to the shared startActivity call at the end; all others
     * return directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                int messageId;
                // Jumps to the playlist's current track; a Toast explains when there is no
                // playlist or the current index is -1.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                }
                else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(Podcast38373_Episode.this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.rewind:
                // Same steps as the Rewind context entry.
                if (!isPlaylistLoaded())
                    return true;
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null)
                        audioCacheService.setLevel(currentItem.uri, 0);
                }
                if (getSeekBar() != null && isPlayingCurrent()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                return true;

            case R.id.stop:
                if (!isPlaylistLoaded())
                    return true;
                intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFileUri());
                    return true;
                }
                intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                    return true;
                }
                intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                startService(intent);
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            // Builds a line of the form Title (Artist, Album, date) followed by the URI, each part
            // only when present; e.g. title Ep with artist A and no album or date gives "Ep (A) "
            // plus the URI. With a playlist but no item at trackIndex the caption becomes an empty
            // string; with no playlist it stays the activity title.
            case R.id.share:
                String shareMessage = "";
                String podcastCaption = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String trackTitle = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String dateString = track.date;
                        String fileName = track.uri;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum)
                                    trackTitle += ", " + album;
                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out rather than
                                    // shown raw.
                                    Date parsedDate = DateParser.parse(dateString);
                                    if (parsedDate != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(dateString);
                                    if (parsedDate != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasDate) {
                                // The date is the first part inside the parentheses here, so no
                                // comma precedes it.
                                Date parsedDate = DateParser.parse(dateString);
                                if (parsedDate != null)
                                    trackTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        shareMessage = trackTitle + fileName;
                    }
                    podcastCaption = shareMessage;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The caption is placed into the listening_to string and sent as plain text
                // through ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, podcastCaption));
                break;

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
     * Recomputes every dynamic item each time the menu is prepared; updateMenuItems applies
     * similar rules between preparations.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            }
            else {
                // Go to track is shown only when the service holds this playlist, its current
                // index is set, and that index differs from the shown track.
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistLoaded && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
        }
        // Without the download gate, the cache service or a playlist, all three download items are
        // hidden.
        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        else {
            String currentUri = getCurrentFileUri();
            AudioItem selectedItem = playlist.getItem(trackIndex);
            // hasDownload is true only for remote tracks that are not cached; delete is shown for
            // remote tracks that are cached.
            boolean hasDownload = selectedItem != null && selectedItem.isRemote() && !audioCacheService.isDownloaded(currentUri);
            if (downloadItem != null)
                downloadItem.setVisible(hasDownload && canDownload(currentUri));
            // Cancel is shown here for QUEUED or DOWNLOADING, while updateMenuItems shows it for
            // DOWNLOADING only.
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(hasDownload && isQueuedOrDownloading(currentUri));
            if (deleteItem != null)
                deleteItem.setVisible(selectedItem != null && selectedItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri()));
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
        // Saved under Track and read back in onCreate.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Order matters: the playlist and track are loaded first, then the services are bound and the
     * receivers registered, so the connection callbacks find playlist and trackIndex already set.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The manager's playlist is taken only when none is held, so a playlist adopted from the
        // service survives a stop and restart.
        if (playlist == null)
            playlist = Podcast38373_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // A saved or earlier track index wins over the intent's TRACK_INDEX extra.
            int savedIndex = trackIndex;
            if (savedIndex != -1) {
                loadTrack(savedIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with a START action and player type 2; audioBindPending stays set until onStop.
        if (!audioConnected && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // when it is already bound only the cache files are reselected.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            if (cacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38373_cache.dat");
            }
        }

        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.callara.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }

        // Progress, completion, cancel and error broadcasts from the file downloader.
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
        }

        // Cache events for load, downloading, downloaded, status, already cached, deletion, cancel
        // and error.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheIntentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            audioCacheIntentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            audioCacheIntentFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            audioCacheIntentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheIntentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheIntentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            audioCacheIntentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            audioCacheIntentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
        }

        // Syncs the bar with whatever the service reports once it is connected.
        updateSeekBar();
    }

    /**
     * Saves the cache before unbinding, while audioCacheService is still set, then releases both
     * services, all three receivers and the blink timer.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCache(this, audioCacheService);
        //unbind from the AudioService
        if (audioConnected || audioBindPending) {
            // Unbinding when only a bind is pending matches a bindService call made in onStart or
            // startAudioService.
            unbindService(audioServiceConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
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
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (blinkTimer != null)
            blinkTimer.stop();
        // Clearing the cached views makes the next start look them up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * A background of -1 leaves the controls and header uncolored; the title color always goes
     * through applyToolbarColor, where -1 again means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        //color the background of the music controls
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Plays in the preferred mode and then calls the analytics title.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //play the audio
            playWithMode(playerMode);

            getActivityTitleForAnalytics();
        }
    }

    final class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //pause the audio
            pausePlayback();
        }
    }

    /**
     * Reacts to AudioService broadcasts; STATE_CHANGED is applied only when it concerns this
     * screen's player type, playlist track and item.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callara.extra.STATE");
                // A missing player type reads as 0 and is treated as other audio.
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                // Any mismatch means the state belongs to other audio, so this screen shows a
                // stopped, non-blinking player.
                if (playerType != 2 || playlist == null || currentItem == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !currentItem.isSameAs(playlist.getCurrentItem())) { //not our audio
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
                else {
                    // The state extra must be a PlaybackState name; a missing or unknown value
                    // makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    //update the state of the play button to reflect the playback state of the audio
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    CacheState cacheState = null;

                    // Each state picks the status: Playing prefers the cache state, Paused blinks
                    // and shows PAUSED, Stopped resets the bar, while Preparing and any other
                    // state return before the status is written.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        cacheState = getCacheStateOr(getCurrentFileUri(), CacheState.PLAYING);
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        cacheState = CacheState.PAUSED;
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        cacheState = getCacheStateOr(getCurrentFileUri(), CacheState.STOPPED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        //skip the buffering message if the entire file is already cached
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null && currentTrack.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(currentTrack.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    }
                    else {
                        return;
                    }

                    setStatusState(cacheState);

                    // Playing may mean the service moved to this track, so the go to item is
                    // rechecked.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
            }
            else {
                if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                    //update the position of the seek bar
                    String fromUri = intent.getStringExtra("com.callara.extra.FILE");
                    // Position updates for other files are ignored; for this file the bar, time
                    // text and stored level follow the service.
                    if (isCurrentFile(fromUri)) {
                        int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                        if (getSeekBar() != null) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        }
                        if (audioCacheService != null)
                            audioCacheService.setLevel(fromUri, position);
                    }
                    return;
                }

                if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    //ignored
                    return;
                }

                if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                    //load the current track if necessary
                    int currentIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                    // When the service moved to another track of this playlist, the screen follows
                    // it. An index of -1 is ignored by loadTrack because getItem finds no item.
                    if (currentIndex != trackIndex && isPlaylistLoaded()) {
                        loadTrack(currentIndex);
                    }
                }

                // TRACK_CHANGED has no return, so control also reaches this check, which is false
                // for that action.
                if ("com.callara.broadcast.ERROR".equals(action)) {
                    // Errors are shown only while the service is bound.
                    if (audioService != null) {
                        setStatusState(CacheState.ERROR);
                    }
                }
            }
        }
    }

    /**
     * Handles cache broadcasts; each branch returns, and all but LOADED act only when the
     * broadcast names the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.callara.extra.FILENAME");
                // LOADED names a cache file rather than a track, so it is matched against the two
                // cache file names set when the service connects.
                if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat")
                        || cacheFileName.equals("Podcast38373_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            }

            if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
                return;
            }

            // A finished or already cached file hides the progress bar, refreshes the menu and
            // records DOWNLOADED.
            if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusState(CacheState.DOWNLOADED);
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // A position of -1 means the service is not on this track, so only the state
                        // is stored and the saved position is kept.
                        int currentPosition = isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())
                                ? audioService.getCurrentPosition() : -1;
                        if (currentPosition != -1) {
                            audioCacheService.setLevelWithStatus(fromUri, currentPosition, CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            }

            if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // The deleted message stays for 4500 ms; the posted task then restores the
                    // status from playback if the service plays or pauses, or from the cache state
                    // otherwise, and refreshes the menu.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast38373_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // CANCELLED from the cache shows the label and refreshes the menu; the downloader's
            // CANCELLED also hides the progress bar.
            if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusState(CacheState.CANCELLED);
                    updateMenuItems();
                }
                return;
            }

            if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // A non-empty error message is shown inside the error_message string;
                    // otherwise the ERROR label is shown.
                    String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusState(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
                return;
            }

            // STATUS_CHANGE carries the file under the FILE extra rather than FROM_URI, and its
            // status must be a CacheState name.
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri())) {
                    String status = intent.getStringExtra("com.callara.extra.STATUS");
                    if (status != null) {
                        CacheState state = CacheState.valueOf(status);
                        setStatusState(state);
                        updateMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * Follows the file downloader for the shown track's URI: progress text and bar, cancel and
     * error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long bytesDownloaded = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
                    // With a known total, the message shows downloaded of total and the bar uses
                    // both values after toProgressValue; the bar hides once progress reaches the
                    // total. With a total of 0 or none, only the bytes so far are shown.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressValue = TimeFormatter.toProgressValue(bytesDownloaded);
                        int totalSize = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSize);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility(progressValue < totalSize ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatBytes(context, bytesDownloaded,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
                return;
            }

            if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusState(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }

            if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusState(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
        }
    }

    /**
     * Starting the service before binding keeps it running when this screen unbinds; if already
     * connected, only the bar is refreshed.
     */
    private void startAudioService(Intent audioServiceIntent) {
        startService(audioServiceIntent);
        if (!audioConnected) {
            audioBindPending = true;
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Plays the shown track. Assets and local files play directly; cached remote files play from
     * the cache; remote files stream when the mode is STREAM, and otherwise are downloaded and
     * played when done. Live streams play directly too. Tracks that are neither remote nor local
     * do nothing.
     */
    private void playWithMode(PlayerType mode) {
        // Nothing happens without a playlist or for an index the playlist rejects.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service gets this playlist before the PLAY intent arrives, so TRACK_INDEX is read
        // against it.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem track = playlist.getItem(trackIndex);
        if (track == null)
            return;

        if (track.isAsset() || track.isLocalFile() || track.isLiveStream()) {
            //the file can be played directly
            Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            // The seek position is the bar's progress, in the units of the bar whose maximum is
            // the track duration times 1000, so playback resumes where the bar stands; the same
            // value is stored as the file's level.
            int seekPosition = getSeekProgress();
            intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
                audioCacheService.setLevel(track.uri, seekPosition);
            setStatusState(CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        // Past this check only remote tracks continue.
        if (track.isLiveStream() || !track.isRemote())
            return;

        // Remote playback needs the cache service to know whether the file is already cached.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.isDownloaded(track.uri)) {
            //play the cached file
            Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
            audioCacheService.setLevel(track.uri, seekPosition);
            // The status shows STREAMING when the service is already streaming this file,
            // otherwise PLAYING.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                    ? CacheState.STREAMING : CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        if (mode == PlayerType.STREAM) {
            //stream the remote file
            Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
            audioCacheService.setLevel(track.uri, seekPosition);
            // PLAYING when the service already plays this file from the cache, otherwise
            // STREAMING.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()
                    ? CacheState.PLAYING : CacheState.STREAMING);
            startAudioService(intent);
            return;
        }

        // Any other mode downloads first, only when canDownload allows it and external storage is
        // available; it passes true where the Download menu items pass false, and storing the
        // level keeps the bar position.
        if (canDownload(track.uri)) {
            //download the file and play it when done
            String fileUri = track.uri;
            if (fileUri != null && fileUri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setLevel(track.uri, getSeekProgress());
                    if (!audioCacheService.download(fileUri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible, and a tap on the container performs the action of
     * the visible one.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? playPauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its label from CacheState.
     */
    private void setStatusState(CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(cacheState.getLabel(this));
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * False when unbound or when the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; any other
     * state, such as NONE or CANCELLED, allows a download.
     */
    private boolean canDownload(String currentFileUri) {
        if (audioCacheService == null)
            return false;
        CacheState cacheState = audioCacheService.getStatus(currentFileUri);
        return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING
                && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
    }

    /**
     * False when unbound or when the file is STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or
     * PAUSED.
     */
    private boolean canStream(String currentFileUri) {
        if (audioCacheService == null)
            return false;
        CacheState cacheState = audioCacheService.getStatus(currentFileUri);
        return cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING
                && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING
                && cacheState != CacheState.PAUSED;
    }

    /**
     * Makes track the shown episode and refreshes every view from it; an index with no item leaves
     * the screen unchanged. It ends by syncing with the service, so it can be called at any time
     * after the playlist is set.
     */
    private void loadTrack(int track) {
        if (playlist == null)
            return;
        AudioItem currentTrack = playlist.getItem(track);
        if (currentTrack == null)
            return;

        trackIndex = track;
        String title = currentTrack.title;
        String fileUrl = currentTrack.uri;
        String desc = currentTrack.description;
        String date = "";

        // A parsable date is shown relative to now with a resolution of one minute; an unparsable
        // one is shown as stored.
        if (currentTrack.date != null && currentTrack.date.length() > 0) {
            Date parsedDate = DateParser.parse(currentTrack.date);
            Date now = new Date();
            if (parsedDate != null) {
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            }
            else {
                date = currentTrack.date;
            }
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null)
            titleTextView.setText(title);

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Positions are 1-based for display: trackIndex 0 in a 5-item playlist gives the
            // arguments 1 and 5.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackTextView != null)
                trackTextView.setVisibility(View.GONE);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (dateText != null)
                dateText.setVisibility(View.GONE);
        }

        TextView descText = (TextView) findViewById(R.id.description_text);
        if (descText != null) {
            // A null description shows the no_description text; an empty one is shown as is.
            descText.setText(desc == null ? getString(R.string.no_description) : desc);
        }

        TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String currentArtist = "";
        // currentArtist is empty here, so the else branch runs and the three artist views are
        // hidden.
        if (currentArtist.length() > 0) {
            if (artistHeadingText != null)
                artistHeadingText.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(currentArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeadingText != null)
                artistHeadingText.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // The progress bar stays visible only while the file is DOWNLOADING.
        updateCacheStatus(fileUrl);
        if (getCacheState(fileUrl) != CacheState.DOWNLOADING)
            hideDownloadProgress();

        // A duration of 0 or less leaves the total time and bar maximum from the previous track;
        // 90 seconds gives a maximum of 90000.
        if (currentTrack.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(currentTrack.duration));
            if (getSeekBar() != null)
                seekBar.setMax(currentTrack.duration * 1000);
        }
        // Restored after the maximum is set, so the position is not clamped to the old one.
        restoreCacheProgress(fileUrl);

        updateGotoItem();
        updateMenuItems();
        syncWithService();
        getActivityTitleForAnalytics();
        String spinnerText = "Podcast (" + ResourceLookup.getName(this, themeId) + ")";
    }

    /**
     * True when the bound service holds a playlist equal to this one, whatever track it is on.
     */
    private boolean isPlaylistLoaded() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Marks PAUSED in the cache and sends PAUSE only when the service is on this playlist and
     * track.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null)
            return;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
            Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * True when the service is on the shown track of this playlist, whether playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isDownloading(String currentUri) {
        if (audioCacheService == null)
            return false;
        return audioCacheService.getStatus(currentUri) == CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String currentUri) {
        if (audioCacheService == null)
            return false;
        CacheState state = audioCacheService.getStatus(currentUri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Null or empty URIs never match, so with no track loaded nothing matches.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    /**
     * Gives 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    /**
     * Empty when there is no playlist or no item at trackIndex; the receivers reject empty URIs,
     * so no broadcast matches then.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null)
                return currentItem.uri;
        }
        return "";
    }

    /**
     * NONE while unbound, which lets loadTrack hide the progress bar.
     */
    private CacheState getCacheState(String fileUri) {
        return audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheState.NONE;
    }

    private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null)
            setStatusState(audioCacheService.getStatus(fileUri));
    }

    /**
     * Compares with the playlist's own current index, not the service's currentTrackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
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
     * Shows the stored position for the file, or 0:00 when it is 0 or less; does nothing while the
     * cache service is unbound.
     */
    private void restoreCacheProgress(String fileUri) {
        if (audioCacheService != null) {
            int cachedPosition = audioCacheService.getPosition(fileUri);
            //restore any partial progress
            if (cachedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedPosition);
                setCurrentTimeText(TimeFormatter.formatTime(cachedPosition));
            }
            else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * Shown when the service holds this playlist and its current index is not the shown track; the
     * menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoItem() {
        //enable or disable the goto item if appropriate
        if (gotoTrackItem == null)
            return;
        boolean visible = gotoTrackItem.isVisible();
        boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistLoaded() && !isCurrentTrack();
        if (visible != newVisible) {
            gotoTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Applies visibility rules to the stored items between menu preparations and invalidates the
     * menu at most once, only if some visibility changed.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean hasDownload = currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(currentUri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = hasDownload && canDownload(currentUri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Only DOWNLOADING shows cancel here; QUEUED does not.
                boolean newVisible = hasDownload && isDownloading(currentUri);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        }
        else {
            // Without the cache service or a playlist every visible download item is hidden.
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

        // invalidate the menu once at the end
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * Brings the buttons, blink and status in line with the service for the shown track, with the
     * same choices as the STATE_CHANGED handler; when the service is on another track the player
     * shows stopped.
     */
    private void syncWithService() {
        if (audioService == null)
            return;
        if (!isPlayingCurrent()) {
            updatePlayPauseButtons(false);
            stopBlink();
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getPlaybackState();
        CacheState cacheState = null;

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            cacheState = getCacheStateOr(getCurrentFileUri(), CacheState.PLAYING);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            cacheState = CacheState.PAUSED;
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            // On Stopped the bar is zeroed and then refilled from the stored position, whereas the
            // broadcast handler only zeroes it.
            resetSeekBar();
            restoreCacheProgress(getCurrentFileUri());
            stopBlink();
            cacheState = getCacheStateOr(getCurrentFileUri(), CacheState.STOPPED);
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            //skip the buffering message if the entire file is already cached
            if (playlist != null) {
                AudioItem currentTrack = playlist.getItem(trackIndex);
                if (currentTrack != null && currentTrack.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(currentTrack.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
            return;
        }
        else {
            return;
        }

        setStatusState(cacheState);
    }

    /**
     * Zeroes the bar and time text without touching the stored position.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-finds the bar on each call, then shows either the service's live position and duration,
     * when prepared and on this track, or the stored position for the file.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean isPlayerReady = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

        if (audioService.isPrepared() && isPlayerReady) {
            seekBar.setMax(audioService.getDuration());

            //show the current playback position
            int position = audioService.getCurrentPosition();
            String currentText = "0:00";
            if (position > 0) {
                seekBar.setProgress(position);
                currentText = TimeFormatter.formatTime(position);
            }
            else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(currentText);

            //set the total time in the ui
            int duration = audioService.getDuration();
            String totalText = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
            setTotalTimeText(totalText);

            //if the AudioService is playing, start the progress updater
            if (audioService.isPlaying()) {
                // Starts the once-a-second progress loop.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            // Without a cache service or an item the bar is zeroed but the time text is left as it
            // was.
            AudioItem currentTrack = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && currentTrack != null) {
                int cachedPosition = audioCacheService.getPosition(currentTrack.uri);
                String currentText = "0:00";
                if (cachedPosition > 0) {
                    seekBar.setProgress(cachedPosition);
                    currentText = TimeFormatter.formatTime(cachedPosition);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentText);
            }
            else {
                seekBar.setProgress(0);
            }
        }

        // The listener is replaced on every call; only user drags act on it.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                //Pass the progress to the AudioService so it can seek
                if (fromUser && audioService != null) {
                    // A drag seeks the service only when it is on this track, but the time text
                    // and stored level always follow, so a later play starts from the dragged
                    // point through getSeekProgress.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null)
                        audioCacheService.setLevel(getCurrentFileUri(), progress);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause is shown only while the service plays this very track.
        updatePlayPauseButtons(audioService.isPlaying() && isPlayerReady);
    }

    /**
     * Does nothing before the timer exists; repeated starts are left to BlinkTimer.
     */
    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Also forces the time visible so a stop mid-blink never leaves it hidden; nothing happens
     * before the time view is found.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
}
