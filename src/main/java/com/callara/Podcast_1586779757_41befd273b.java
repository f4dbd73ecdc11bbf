/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads, sharing, ringtone
 * setting and track-info dialogs by sending intents to AudioService, AudioCacheService, the
 * playlist manager service and SetRingtoneService. onStart binds the two audio services and
 * registers four local broadcast receivers; onStop saves, cancels, unbinds and unregisters them
 * again, so each service field can be null outside that window and every use checks it. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * the playlist manager, whose broadcasts install it, sync it with the player and refresh the
 * adapter. A background CacheSyncTask reconciles each item's cache state with the files on disk
 * and with the player whenever a service connects or a cache file finishes loading.
 */
package com.callara;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Lists the podcast's episodes and controls their playback, download and sharing
 * through AudioService and AudioCacheService.
 */
public class Podcast_1586779757_41befd273b extends AndromoActivity
                    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
                               PlaylistAdapter.ContextMenuListener
{
    // Context menu groups.

    private static final int ITEM_MENU_RINGTONE = 1;
    /**
     * Each constant is a context-menu group id. populateContextMenu adds entries with one of these
     * as the group and the track position as the item id, and onContextItemSelected switches on
     * the group alone, so every group value must be distinct.
     */
    private static final int ITEM_MENU_NOTIFICATION = 2;
    private static final int ITEM_MENU_ALARM = 3;
    private static final int ITEM_MENU_SHARE = 4;
    /**
     * Track info is handled before the group switch in onContextItemSelected, because it only
     * records the item and opens the progress dialog rather than acting on the track directly.
     */
    private static final int ITEM_MENU_TRACK_INFO = 6;
    
    /**
     * The download and player-control groups are numbered apart from the sharing and ringtone
     * groups above. This keeps every value distinct for the single switch in
     * onContextItemSelected.
     */
    private static final int ITEM_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_MENU_DOWNLOAD = 12;
    private static final int ITEM_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_MENU_STREAM = 14;
    private static final int ITEM_MENU_PLAY = 15;
    private static final int ITEM_MENU_PAUSE = 16;
    private static final int ITEM_MENU_STOP = 17;
    private static final int ITEM_MENU_REWIND = 18;
    private static final int ITEM_MENU_DELETE = 19;

    /**
     * These ids are passed to the deprecated showDialog and removeDialog calls. onCreateDialog
     * builds the matching dialog, and onPrepareDialog fills it in each time it is shown.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * PLAYLIST_NAME also prefixes this podcast's own cache file. That file is preloaded on cache
     * connect and in onStart, and it is matched again in the LOADED broadcast. PLAYLIST_FILENAME
     * is the file the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST_NAME = "Podcast_1586779757_41befd273b";
    private static final String PLAYLIST_FILENAME = PLAYLIST_NAME + "_playlist.json";

    /**
     * Shared by every instance of this screen. isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static NavigationHelper parentHelper = new NavigationHelper();

    /**
     * Builds an explicit PLAY intent for AudioService. It carries the track index, player type 2,
     * the playlist id when a playlist is given, the playlist manager's action prefix and a
     * non-empty title. It also carries a PendingIntent that asks the playlist manager to load
     * PLAYLIST_FILENAME. That PendingIntent gets its request code from IdGenerator.nextId. Android
     * matches PendingIntents by request code and intent but not by extras, so the request code is
     * what tells them apart.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            playIntent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                                      Podcast_1586779757_41befd273b_PlaylistManager.getActionPrefix());
        if (title != null && ! title.isEmpty())
            playIntent.putExtra("com.callara.extra.TITLE", title);

        Intent loadIntent = Podcast_1586779757_41befd273b_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        playIntent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", 
                                         PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent. The caller picks the request code, so play
     * PendingIntents whose only difference is their extras are still kept separate. The
     * download-and-play menu entry hands the result to the cache service together with the
     * autoplay flag.
     */
    static PendingIntent pendingPlayIntent(Context context, 
                                           Playlist playlist, int trackIndex, String title, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }
    
    /**
     * Written only by onToolbarSwatchReady, and only when a value other than -1 arrives.
     */
    private int toolbarSwatch;
    /**
     * -1 means the value has not been looked up yet. onCreate fills it from ResourceLookup.getId,
     * and the share fallbacks turn it into a name with ResourceLookup.getName.
     */
    int toolbarColor = -1;
    // Enables the "download" entries of the item context menu.
    private static boolean downloadMenuEnabled;

    /**
     * Both are set in onCreate before any service can bind in onStart. The connection callbacks
     * therefore read recyclerView without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * shareInMenu adds a Share entry to each row's context menu. shareOnActionBar pins the
     * options-menu share action to the bar with an icon; when it is false, that action is removed
     * from the menu.
     */
    private boolean shareInMenu = true;
    private boolean shareOnActionBar = true;

    /**
     * Each flag gates its own ringtone group in onContextItemSelected. While a flag is false, a
     * selection in that group is ignored and the method still returns true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * The index of the track to immediately begin playing. If -1, don't immediately begin playing.
     */
    private int autoPlayTrack = -1;
    
    /**
     * This is the list the adapter shows. On player connect it may be swapped for the service's
     * identical instance, and after a load or expand it is replaced by the playlist manager's
     * version. Code that needs the current list must therefore read this field again rather than
     * keep an old reference.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects, at the same moment the adapter is detached from
     * the cache.
     */
    private CacheSnapshot cacheSnapshot;

    /**
     * These views are looked up lazily. onStop and playTrack reset trackTitleView so that
     * setStatusText finds it again afterwards.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * playerBinding marks a bind that is in progress, so onStart does not bind a second time.
     * playerBound is set once onServiceConnected runs. onStop clears both flags after unbinding.
     */
    private AudioService audioService;
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * This connection reconciles the player's playlist with the one shown here, starts a cache
     * sync and runs any pending auto-play. Finally it invalidates the options menu, because the
     * go-to-current-track item depends on the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override 
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes a reference whose get() can return null. The null check on
            // audioService just below handles that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;

            if (playlist == null || audioService == null) {
                // We don't yet have a playlist, so can't do anything more right now.
                // Or the service disconnected.
            } else {
                Playlist current = audioService.getPlaylist();

                // There are three outcomes. If the service has no tracks, it takes this playlist.
                // If it holds the same playlist, this screen adopts the service's instance so the
                // shown current index and playback state match the player. If it holds a different
                // playlist, it is left untouched and is not marked active.
                if (current == null || current.size() == 0) {
                    // The service doesn't yet have a playlist, so give it one. 
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);

                } else if (playlist.isSamePlaylist(current)) {
                    // Service already has an identical playlist, so use that one. 
                    playlist = current;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(current);
                }

                // Runs in all three cases above, so cache states are brought up to date even when
                // the player is busy with another playlist.
                startCacheSync();

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra and takes
                // precedence over autoPlayPending, which plays track 0. Both are cleared after
                // use, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The service might not have been bound when the menu was created.
            supportInvalidateOptionsMenu();
        }

        @Override 
        public final void onServiceDisconnected(ComponentName className) 
        {
            // Only the bound flag is reset here. audioService keeps its last reference until
            // onDestroy clears it.
            playerBound = false;
        } 
    };

    /**
     * Same pattern as the player: audioCacheBinding stops onStart from binding twice,
     * audioCacheBound is set on connect, and onStop clears both flags together with the service
     * reference.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * On connect, this selects the shared cache file and preloads this podcast's own cache file.
     * It marks the player active again if it holds this playlist, gives the adapter the cache
     * service and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override 
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // onStart makes the same two calls when the service is already bound, so the cache
            // files are selected again each time the screen comes back.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile(PLAYLIST_NAME + "_cache.dat");

            // The player is only marked active when its playlist matches this one, so a player
            // busy with another list is left alone.
            if (audioService != null && playlist != null 
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter may not exist yet if the playlist is still loading. In that case
            // refreshAdapter hands the cache service over when it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(audioCacheService);

            startCacheSync();
        }

        @Override 
        public final void onServiceDisconnected(ComponentName className) 
        {
            // Drops the snapshot and detaches the adapter from the cache, so rows stop reading
            // from a service that is gone.
            audioCacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService((CacheSnapshot) null);
        }
    };
    
    
    /**
     * Each receiver exists only between onStart and onStop. A null field means not registered,
     * which lets onStart and onStop pair each registration with exactly one unregistration.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last text passed to setStatusText. It is saved in the instance state, so onCreate
     * can show it again after recreation before any service binds.
     */
    private String statusText;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * A single toast is reused by setRepeatMode, which changes its text and shows it again instead
     * of creating a new toast each time.
     */
    private Toast toast = null;
    
    /**
     * Holds only the latest sync task. startCacheSync cancels the previous task before replacing
     * it, and onStop cancels this one.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * The background lookup behind the progress dialog. It is cancelled when that dialog is
     * cancelled or when the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * When true, the playlist comes from the playlist manager rather than straight from the
     * resource arrays. The flag decides whether onStop saves the playlist and whether onRestart
     * reloads or expands it. It is saved and restored across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * When true and no specific track was requested, refreshAdapter and the player connection play
     * track 0 once both the service and the playlist are ready.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * Null until a menu with a refresh item has been built. showRefreshAction and
     * hideRefreshAction check it, and the first of them falls back to progressWhenReady when it is
     * missing.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Created together with the activity on the UI thread. Runnables posted to it by background
     * listeners therefore run on the UI thread, where dialogs can be shown.
     */
    private final Handler mainHandler = new Handler();
    
    /**
     * Track-info dialog state. onSaveInstanceState saves all of these fields and onCreate restores
     * them, so the dialog reopens with the same content and scroll offset after recreation.
     * pendingTrackItem is the item whose information is still being fetched.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    
    /**
     * Holds the display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Holds the uri of the last live stream whose info download reported an error. isNewBadHtml
     * compares against it, so that stream is not fetched again. The value is saved across
     * recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * The phase of the blink. The runnable shows the time view when this is true and hides it when
     * false, then inverts the flag.
     */
    private boolean currentTimeVisible = false;

    // Toggles the visibility of the current time view.
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // Applies the current phase and then flips it, so successive runs alternate
                    // visible and invisible. Nothing happens until showCurrentTime has looked up
                    // the view.
                    if (currentTimeVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    currentTimeVisible = ! currentTimeVisible;
                }
            }
        }
    );
    
    //---------------------------------------------------------------------------------------------------------
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class is expected to set up the content view, since the recycler is found right
        // after this call. setContentView below supplies audio_main for that purpose.
        super.onCreate(savedInstanceState);
        
        // Local broadcasts from the services arrive through this manager. The receivers themselves
        // are registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586779757_41befd273b_activity_title);

        // recyclerView must be set before any service connects, because both connection callbacks
        // read its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that changes to the items do not change the size of the list view
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // toolbarColor starts at -1 in a new instance, so this lookup runs on every creation.
        if (toolbarColor == -1)
            toolbarColor = ResourceLookup.getId(this);

        // Set when an in-flight track-info request is restored. Like an open info dialog, it makes
        // the saved-playlist age limit below zero.
        boolean restoredTrackInfo = false;

        // If we saved status across a configuration change, restore it.
        if (savedInstanceState != null) {
            // Reads back every key that onSaveInstanceState writes. The key names, including
            // LastBad7Html, must stay the same in both methods.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoredTrackInfo = true;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shows the saved status text at once, before any service binds.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) 
                setStatusText(statusText);
            
            // Restoring these three flags lets the menu and onStop behave as they did before
            // recreation, even when the playlist manager is still busy and the expandable flag is
            // not recomputed.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Only a fresh launch reads the AutoPlayTrack extra. After recreation the intent is not
        // read again, so rotating the screen does not restart playback.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the playlist manager is already loading or expanding, one of its broadcasts will
        // deliver the playlist, so no new request is started here.
        if (! Podcast_1586779757_41befd273b_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are handled by the playlist manager. All others are built here
            // at once from four resource arrays: files, titles, descriptions and types.
            playlistIsExpandable = Playlist.isExpandable(this,
                                                                   R.array.Podcast_1586779757_41befd273b_track_types,
                                                                   R.array.Podcast_1586779757_41befd273b_track_files);
            if (playlistIsExpandable) {
                // Defer creating playlist and updating adapter until saved playlist is loaded.
                // The PlaylistManager will load the playlist, or if there is none, post a
                // broadcast that will trigger expandPlaylist().
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, unless track info is shown or being restored.
                boolean maybeReturningToContent = (! showingTrackInfo) && (! restoredTrackInfo);
                final long MS_IN_DAY = 1000L * 60 * 60 * 24;
                // Example: a plain start passes 1000 * 60 * 60 * 24 = 86,400,000 ms. With the info
                // dialog open or being restored, it passes 0 instead of a day.
                long maxAgeMillis = maybeReturningToContent ? MS_IN_DAY : 0;
                refreshPlaylistFromFile(maxAgeMillis);
            } else {
                // expandPlaylist sets the same id, source, shuffle, repeat and item class. Both
                // paths therefore produce playlists with matching settings, which the
                // isSamePlaylist checks then compare.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1586779757_41befd273b" + "/" + "podcast_playlist_4";
                Playlist.PlaylistBuilder arrayBuilder = builder.addTracks(this,
                                    R.array.Podcast_1586779757_41befd273b_track_files,
                                    R.array.Podcast_1586779757_41befd273b_track_titles,
                                    R.array.Podcast_1586779757_41befd273b_track_descriptions,
                                    R.array.Podcast_1586779757_41befd273b_track_types);
                arrayBuilder.source = Playlist.PlaylistSource.MANUAL;
                arrayBuilder.shuffleMode = getShuffleMode();
                arrayBuilder.repeatMode = Playlist.RepeatMode.OFF;
                arrayBuilder.itemClassName = "com.callara.Podcast_1586779757_41befd273b_Episode";
                // On this path refreshAdapter creates the adapter at once. On the expandable path,
                // the adapter waits for a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
                playlist = arrayBuilder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes the expandable flag here. After recreation the
            // restored values stay in place.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                                                                       R.array.Podcast_1586779757_41befd273b_track_types,
                                                                       R.array.Podcast_1586779757_41befd273b_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Is already expanding, so just show the "refresh" action:
            if (Podcast_1586779757_41befd273b_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // The rotation is stored in lastRotation. A missing display leaves it at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy()
    {
        // Stops the info lookup and drops the pending item and the service reference, together
        // with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the first fully visible row. refreshAdapter later scrolls back to it through
        // restoreListPosition.
        saveListPosition();
        retainingInstance = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change. onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending. onCreate uses its presence to set
        // restoredTrackInfo.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is shown.
        // Otherwise the key is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }   
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags keep the refresh action and the save behaviour consistent across recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // In case we're no longer bound, save this.
        outState.putString("StatusText", statusText);
        
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        // Reads the default play mode each time the screen becomes visible, so a change made in
        // preferences takes effect on return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The player is only bound here, not started. playTrack and the click handlers start it
        // with explicit intents when playback is wanted.
        if (! playerBound && ! playerBinding) {
            playerBinding = true;
            Intent serviceIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT asks the system to give it the importance of this client.
        if (! audioCacheBound && ! audioCacheBinding) {
            audioCacheBinding = true;
            // The intent uses the application context. The same START action and component are
            // used each time.
            Intent serviceIntent = new Intent("com.callara.AudioCache.action.START", null,
                                              getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile(PLAYLIST_NAME + "_cache.dat");
        }

        // Each receiver is created and registered once per start. The null checks pair with the
        // unregistrations in onStop.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            // These action strings must match what the playlist manager broadcasts.
            // PlaylistManagerReceiver compares against the same literals.
            IntentFilter filter = new IntentFilter("com.callara.Podcast_1586779757_41befd273b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast_1586779757_41befd273b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast_1586779757_41befd273b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast_1586779757_41befd273b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast_1586779757_41befd273b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding. expandPlaylist asks
        // the manager to save after expanding.
        if (playlistIsExpandable && ! Podcast_1586779757_41befd273b_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling makes the sync loop stop at its next isCancelled check and skip the list
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        // The adapter is detached from the cache before the cache service is unbound, so rows do
        // not read from a released service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheService((CacheSnapshot) null);

        // Saves the cache state before unbinding. This runs even when the service never connected,
        // in which case null is passed.
        AudioCacheService.saveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // setStatusText looks up trackTitleView again when it next runs.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears progressWhenReady. onRestart then decides
        // whether to expand again.
        hideRefreshAction();
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);     
        
        // When true, the share item is always shown on the bar with the share icon; otherwise it
        // is removed from the menu.
        if (shareOnActionBar) {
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

        // When the refresh action is wanted, its item is kept so showRefreshAction can expand it.
        // A request made before the menu existed, recorded in progressWhenReady, is carried out
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called before the menu is shown. 
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display of the menu, so the item's visibility follows the player's
        // current state.
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            // The item is shown only when the player holds this same playlist and the playlist has
            // a current index; otherwise there is no track to jump to.
            boolean displaying = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                if (samePlaylist && currentIndex != -1) 
                    displaying = true;
            }

            item.setVisible(displaying);
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        Intent intent;

        // Cases that return true consume the item. Cases that break, and ids not listed, go to the
        // base class.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, because the expanded playlist is attached
                // again and refreshAdapter scrolls to the saved row.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (samePlaylist && currentIndex != -1) {
                        // CLEAR_TOP removes any screens above an existing
                        // Podcast_1586779757_41befd273b_Episode activity instead of stacking
                        // another. The playlist is handed over through the manager's static
                        // current playlist, not through the intent.
                        intent = new Intent(this, Podcast_1586779757_41befd273b_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1586779757_41befd273b_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }

                // Reached whenever the service or playlist is missing or no track is current.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
                
            // Stop goes to the service as an intent built from its own stop action and class.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
                
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                // Without a playlist, the repeat cases break out and the base class handles the
                // item.
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
                
            // The shuffle items break out of the switch, so the base class handles them.
            case R.id.shuffle_mode_off:
                break;
                
            case R.id.shuffle_mode_on:
                break;
    
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;  
                
            case R.id.share: {
                // The text is chosen in this order: the player's now-playing text plus its item
                // uri, then a description of this list's current item, then a generic line naming
                // the app from toolbarColor. Example: now playing "Ep 3" with uri U gives
                // listening_to("Ep 3") + " " + U.
                String extraText = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track string is not treated as a title, so it is never
                    // shared as one.
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                        extraText = getString(R.string.listening_to, title);

                    AudioItem ct = audioService.getCurrentItem();
                    if (ct != null) {
                        if (extraText.length() > 0) extraText += ' ';
                        extraText += ct.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extraText = describeAudioItem(playlist.getCurrentItem());
                }
                if (extraText.length() == 0)
                    extraText = getString(R.string.listening_to,
                                          ResourceLookup.getName(this, toolbarColor));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track position.
        int position = menuItem.getItemId();
        // An item id of -1 is not a track position, so the item goes to the base class.
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        // The group identifies the action and the item id identifies the track, as set up by
        // populateContextMenu.
        int groupId = menuItem.getGroupId();
        // Records the item and shows the progress dialog. onPrepareDialog for that dialog starts
        // the actual lookup.
        if (groupId == ITEM_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingTrackItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Handled groups return true after the switch. Unknown groups go to the base class through
        // the default branch.
        switch (groupId) {
            case ITEM_MENU_RINGTONE:
                // Ringtone, notification and alarm first check the system-settings write
                // permission. If it is missing, the settings screen is requested and
                // onActivityResult continues to the storage check. The first argument, 1, 2 or 3,
                // selects the sound type and also serves as the permission request code. The
                // second argument carries the track position.
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings())
                        checkStoragePermissionForRingtone(1, position);
                    else checkWriteSettingsForRingtone(1, position);
                }
                break;

            case ITEM_MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSystemSettings())
                        checkStoragePermissionForRingtone(2, position);
                    else checkWriteSettingsForRingtone(2, position);
                }
                break;

            case ITEM_MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSystemSettings())
                        checkStoragePermissionForRingtone(3, position);
                    else checkWriteSettingsForRingtone(3, position);
                }
                break;

            // Shares the item's description as plain text through ACTION_SEND. A missing playlist
            // or item shows an error toast instead.
            case ITEM_MENU_SHARE:
                if (shareInMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String extraText = describeAudioItem(item);
                            if (extraText.length() == 0)
                                extraText = getString(R.string.listening_to,
                                                      ResourceLookup.getName(this, toolbarColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extraText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case ITEM_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && ! item.type.isLiveStream()) {
                        // Each request gets a new request code, which keeps every play
                        // PendingIntent separate from earlier ones.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = pendingPlayIntent(this, playlist, position, item.title, requestCode);
                        if (playIntent != null) {
                            // Only remote, non-live items are downloaded. A bound service is
                            // called directly with the play PendingIntent. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY set to true starts the service and carries the
                            // same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", item.uri);
                                intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case ITEM_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Uses the same remote, non-live rule as download-and-play, but without
                    // autoplay. The bound service is used when available, and a DOWNLOAD intent
                    // otherwise.
                    if (item != null && item.isRemote() && ! item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", item.uri);
                            intent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(item.uri, false);
                        }
                    }
                }
                break;

            case ITEM_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; no intent is sent when the service is not
                // connected.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;

            // Both entries go through playTrack, which resumes from the cached position when there
            // is one.
            case ITEM_MENU_STREAM:
            case ITEM_MENU_PLAY:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case ITEM_MENU_PAUSE:
                // Pause and stop act only on the row that is the player's current track in this
                // same playlist. The service is marked active again with player type 2 before the
                // intent is sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case ITEM_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case ITEM_MENU_REWIND:
                // For the current track, the player seeks to 0 and the saved cache position is
                // reset. For any other track, only the cache position is reset, and playTrack
                // reads that position as its resume point. The list is redrawn when either
                // happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setLevel(playlist.getUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setLevel(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // A bound service deletes the download directly. Otherwise the service is started with
            // a DELETE intent.
            case ITEM_MENU_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.callara.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownload(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position)
    {
        // A missing playlist or an out-of-range position adds nothing, not even the header.
        if (playlist == null || ! playlist.isValidIndex(position))
            return;

        boolean isCurrent = false;

        AudioItem item = playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service, only the Share entry can be added below.
        if (audioCacheService != null) {
            // This branch covers remote items that are not downloaded yet. It offers download,
            // cancel, stream and player controls according to the cache state. The else branch
            // covers local or already downloaded items.
            if (item != null && item.isRemote() && ! item.isLocalFile()
                    && ! audioCacheService.isDownloaded(item.uri)) {

                if (downloadMenuEnabled) {
                    boolean canAddToQueue;
                    {{  
                        String url = item.uri;
                        canAddToQueue = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState status = audioCacheService.getStatus(url);
                            // An item can be queued unless it is already queued, downloading,
                            // downloaded or playing. Example: status NONE adds both Download and
                            // Play and Download, while status STREAMING adds only Download.
                            canAddToQueue = (status != CacheItem.CacheState.QUEUED 
                                          && status != CacheItem.CacheState.DOWNLOADING
                                          && status != CacheItem.CacheState.DOWNLOADED
                                          && status != CacheItem.CacheState.PLAYING);
                        }
                    }}
                    
                    if (canAddToQueue) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            menu.add(ITEM_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(ITEM_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
            
                // Cancel is offered only while the cache reports DOWNLOADING.
                boolean isDownloading;
                {{
                    String url = item.uri;
                    isDownloading = false;
                    if (audioCacheService != null) 
                        isDownloading = (audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
                }}
                
                if (isDownloading)
                    menu.add(ITEM_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);

                boolean canStream;
                {{  
                    String url = item.uri;
                    canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(url);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = (status != CacheItem.CacheState.STREAMING
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING);
                    }
                }}
                if (canStream)
                    menu.add(ITEM_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);

                // If shared playlist is playing, show more options...
                isCurrent = false;
                // The row counts as current only when the player holds this same playlist and this
                // position is its current index.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    if (playlist.isCurrentIndex(position))
                        isCurrent = true;

                // In this branch, pause needs the service to report playing, and stop needs
                // playing or paused. Rewind needs a positive player position for the current row,
                // or a positive saved cache position for any other row.
                if (isCurrent && audioService.isPlaying())
                    menu.add(ITEM_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(ITEM_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)                
                        menu.add(ITEM_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);

                } else if (audioCacheService.getPosition(item.uri) > 0) {
                    menu.add(ITEM_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                
            } else { // can't download, but still show playing, pausing, and stopping if relevant.

                // If shared playlist is playing, show more options ...
                isCurrent = false;
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    if (playlist.isCurrentIndex(position))
                        isCurrent = true;

                // Here the state comes from the playlist's playbackState, which
                // syncPlaylistWithService copies from the service. Example: a current row in
                // Paused gets Play, Stop, and Rewind if the position is above 0. A current row in
                // Playing gets Pause and Stop, but not Play.
                AudioService.PlaybackState state = playlist.playbackState;
                if (! isCurrent || state != AudioService.PlaybackState.Playing)
                    menu.add(ITEM_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                if (isCurrent) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        menu.add(ITEM_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    if (state != AudioService.PlaybackState.Stopped)
                        menu.add(ITEM_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)                
                        menu.add(ITEM_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                } else if (audioCacheService.getPosition(item.uri) > 0) {
                    menu.add(ITEM_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only for items that the cache reports as downloaded.
                if (item != null && audioCacheService.isDownloaded(item.uri))
                    menu.add(ITEM_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                
            }  // end can't download
        }

        // Share is added last, whether or not a cache service is bound.
        if (shareInMenu)
            menu.add(ITEM_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }
    
    /**
     * Expands the refresh item's action view. If the item does not exist yet, the request is
     * remembered in progressWhenReady, and onCreateOptionsMenu carries it out later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else progressWhenReady = true;
    }
    
    /**
     * Collapses the action view and drops any request that is still pending.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME within the given age limit. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter makes the receiver
     * call expandPlaylist.
     */
    private void refreshPlaylistFromFile(long maxAgeMillis)
    {
        Intent intent = new Intent("com.callara.Podcast_1586779757_41befd273b.PlaylistManager.action.LOAD", null, this, Podcast_1586779757_41befd273b_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Hands the manager a playlist built without tracks but with this screen's id and modes. It
     * then asks the manager to expand the four resource arrays and save the result to
     * PLAYLIST_FILENAME. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING later hides the
     * refresh action shown at the end.
     */
    private void expandPlaylist() 
    {
        Intent intent = new Intent("com.callara.Podcast_1586779757_41befd273b.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Podcast_1586779757_41befd273b_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1586779757_41befd273b" + "/" + "podcast_playlist_4";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast_1586779757_41befd273b_Episode";

        // Set before the request is sent. PLAYLIST_EXPANDED later reads the result back through
        // getCurrentPlaylist.
        Podcast_1586779757_41befd273b_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", 
                        R.array.Podcast_1586779757_41befd273b_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast_1586779757_41befd273b_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast_1586779757_41befd273b_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                        R.array.Podcast_1586779757_41befd273b_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Passes this screen's playlist through the manager's static slot and asks it to write
     * PLAYLIST_FILENAME. A PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.callara.Podcast_1586779757_41befd273b.PlaylistManager.action.SAVE",
                null, this, Podcast_1586779757_41befd273b_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast_1586779757_41befd273b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the current
     * track and playback state when the service holds the same playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. If the service has no playlist, the
        // new one is handed over without any index or state.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // When the service already holds the list this screen showed before, the index
                // step is skipped. A service holding an unrelated playlist makes the method return
                // without handing anything over.
                if (! current.isEqualTo((Object) playlist)) {
                    if (! current.isSamePlaylist(newPlaylist))
                        return;

                    // The service's current index is kept only if it still points at the item the
                    // player reports. Otherwise the player's item is looked up in the new list,
                    // first by item and then by uri.
                    int index = current.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service's list has no current index, its current item
                            // has uri U, and the reloaded list holds U at index 5. The lookup
                            // yields 5, and the new list's current index becomes 5.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service had a playlist, so menus and
                // rows built from playlist.playbackState match the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    
    
    @Override
    protected boolean isToolbarEnabled() { return true; }
    
    @Override
    protected void setContentView()
    {
        setContentView(com.callara.R.layout.audio_main);
    }

    
    /**
     * Attaches the playlist to the list adapter, restores the list position and
     * starts any pending auto-play.
     */
    private void refreshAdapter()
    {
        // Returns early only before onCreate has found the view.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as context and as both listeners,
        // plus the row layout. Later calls swap in the playlist and, when bound, the cache
        // service.
        if (recyclerView.getAdapter() == null) { // initialize
            recyclerView.setAdapter(new PlaylistAdapter(this, 
                    this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1586779757_41befd273b));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheService(audioCacheService);
            }
        }

        // Scrolls to the row saved by saveListPosition, or to 0.
        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                // Auto-play starts only if the player is stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so replace is
                // true, playing is false, no track starts, and autoPlayTrack is still cleared.
                boolean replace = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playing = audioService.isStopped()
                                      || (audioService.isPaused() && ! replace);

                if (playing)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;

            } else {
                // Without a pending request there is nothing to play, and the flag is left as it
                // is.
                if (! autoPlayPending)
                    return;

                boolean replace = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playing = audioService.isStopped()
                                      || (audioService.isPaused() && ! replace);

                if (playing)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }
    
    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName()
    {
        return ("Podcast".toLowerCase() + "_event");
    }

    /** Brings the cache status of the playlist's items up to date with the files and the player. */
    
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // changed becomes true whenever a cache flag or state is rewritten, and onPostExecute
            // then redraws the list.
            boolean changed = false;
            // Local copies, since the UI thread may replace or (onStop, onDestroy) clear the fields
            // while this runs.
            final Playlist playlist = Podcast_1586779757_41befd273b.this.playlist;
            final AudioCacheService audioCacheService = Podcast_1586779757_41befd273b.this.audioCacheService;
            final AudioService audioService = Podcast_1586779757_41befd273b.this.audioService;
            if (playlist == null || audioCacheService == null) {
                return false;
            }

            // Without external storage, every downloaded file counts as missing. In that case each
            // downloaded flag is cleared and each DOWNLOADED state is reset to NONE.
            final boolean saveExternalCache = StorageUtils.isExternalStorageAvailable();
            final boolean autoDownload = StorageUtils.isDownloadAllowed();

            // With a player, the current row's live state is also applied. Without one, the else
            // branch only performs the file checks.
            if (audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // For a different playlist, AudioItem.empty() is compared, so no entry counts as
                // current.
                AudioItem currentEntry = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();

                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        break;

                    AudioItem entry = playlist.getItem(i);
                    if (entry == null)
                        continue;

                    String entryUrl = entry.uri;
                    boolean isCurrent = entry.isSameAs(currentEntry);

                    // Items unknown to the cache are skipped for the repairs but can still receive
                    // the current-track state below.
                    if (audioCacheService.containsEntry(entryUrl)) {
                        CacheItem ci = audioCacheService.getItem(entryUrl);
                        // A downloaded flag whose file is gone is cleared. A DOWNLOADED state
                        // without the flag gets the flag when the file exists, or is reset to NONE
                        // when it does not. Example: flag false, state DOWNLOADED, file present
                        // gives flag true and changed = true.
                        if (ci.downloaded) {
                            boolean exists = (saveExternalCache && isFileOnDisk(audioCacheService, ci.fileName));
                            if (! exists) {
                                audioCacheService.setFlag(entryUrl, false);
                                changed = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            // Keep the file if it exists, otherwise mark the state NONE.
                            boolean exists = (saveExternalCache && isFileOnDisk(audioCacheService, ci.fileName));
                            if (exists) {
                                audioCacheService.setFlag(entryUrl, true);
                            } else audioCacheService.setStatus(entryUrl, CacheItem.CacheState.NONE);
                            changed = true;
                        }

                        // Reads the state from the CacheItem fetched above for this entry.
                        CacheItem.CacheState state = ci.state;
                        // Queued remote, non-live items are started when downloads are allowed. A
                        // PLAYING or STREAMING state on any row that is not the player's current
                        // track is demoted to STOPPED.
                        if (state == CacheItem.CacheState.QUEUED && autoDownload) {
                            // Auto-download is checked, so add those that are waiting:
                            if (entry.isRemote() && ! entry.type.isLiveStream())
                                audioCacheService.download(entry.uri, false);

                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (! isCurrentPlaylist || ! isCurrent) {
                                audioCacheService.setStatus(entryUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current row then takes the player's live state: STREAMING or PLAYING
                    // while playing, and PAUSED when paused. A stopped player leaves the row's
                    // state as it is.
                    if (isCurrentPlaylist && isCurrent) {
                        if (audioService.isPlaying()) {
                            audioCacheService.setStatus(
                                entryUrl, audioService.isStreaming()
                                              ? CacheItem.CacheState.STREAMING
                                              : CacheItem.CacheState.PLAYING);
                            changed = true;
                        } else if (audioService.isPaused()) {
                            audioCacheService.setStatus(entryUrl, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }

            } else {
                // No audio service, but just make sure what's in the cache is correct.
                int count = playlist.size();

                // Performs the same two file-existence repairs as above, without touching play
                // states.
                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        break;

                    AudioItem entry = playlist.getItem(i);
                    if (entry == null)
                        continue;
                    String entryUrl = entry.uri;

                    if (audioCacheService.containsEntry(entryUrl)) {
                        CacheItem ci = audioCacheService.getItem(entryUrl);

                        if (ci.downloaded) {
                            boolean exists = (saveExternalCache && isFileOnDisk(audioCacheService, ci.fileName));
                            if (! exists) {
                                audioCacheService.setFlag(entryUrl, false);
                                changed = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            // Keep the file if it exists, otherwise mark the state NONE.
                            boolean exists = (saveExternalCache && isFileOnDisk(audioCacheService, ci.fileName));
                            if (exists) {
                                audioCacheService.setFlag(entryUrl, true);
                            } else audioCacheService.setStatus(entryUrl, CacheItem.CacheState.NONE);
                            changed = true;
                        }
                    }
                }
            }

            // Returns false when nothing changed, so onPostExecute leaves the list alone.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // Skips the redraw after a cancel, when nothing changed, or once the view is gone.
            if (! isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void startCacheSync()
    {
        // Each call starts a new task; the previous one is cancelled and only the latest is kept
        // for cancelling in onStop.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /**
     * A null or empty name counts as missing, so a cache entry without a file name is never
     * treated as present on disk.
     */
    private boolean isFileOnDisk(AudioCacheService audioCacheService, String localFileName)
    {
        // The path comes from the cache service, which turns the stored file name into a full file
        // path.
        if (audioCacheService == null || localFileName == null || localFileName.length() <= 0)
            return false;
        return new File(audioCacheService.getFilePath(localFileName)).exists();
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1586779757_41befd273b_activity_title);
    }

    /**
     * Gives the playlist to the audio service and starts playing the track with the given
     * index, resuming at the cached position if there is one.
     * 
     * @param index The track index, 0BASED.
     */
    private void playTrack(int index)
    {
        // The index is set on the playlist even when playback cannot start below, so the current
        // index still moves.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays before refreshAdapter has created one.
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item == null || audioService == null)
            return;

        // The service receives this playlist and is marked active before the PLAY intent is
        // started.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.callara.extra.TRACK_INDEX", index);

        if (audioCacheService != null) {
            // A saved cache position of 0 or more is sent as SEEK_TO, so playback resumes where it
            // stopped; a rewind sets it to 0. A negative value sends no seek.
            int seekTo = audioCacheService.getPosition(item.uri);
            if (seekTo >= 0)
                intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
        }
        startService(intent);

        // Cleared so that setStatusText looks up the title view again.
        trackTitleView = null;

        // After a disconnect, audioService can still be set while unbound. Binding again with the
        // play intent restores the connection.
        if (! playerBound) {
            playerBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Asks SetRingtoneService to use the track at the given position as a ringtone,
     * notification sound or alarm sound.
     */
    private void setAsRingtone(final int position, final int ringtoneType)
    {
        // The checks run in this order: mounted external storage, a playlist, a valid item, not a
        // live stream, and telephony for the ringtone type. Each failure shows a toast, several of
        // which name the sound type.
        if (! isExternalStorageMounted()) {
            int resId = R.string.unable_to_set_no_external_storage;
            String s = getString(resId, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            return;
        }

        // The position comes from the caller chain and is checked with isValidIndex before use.
        if (playlist != null) {
            final int index = position;
            AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

            if (item != null) {
                if (item.type.isLiveStream()) {
                    int resId = R.string.unable_to_set_live_stream;
                    String s = getString(resId, ringtoneTypeName(ringtoneType));
                    Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony. Notification and alarm sounds are
                // allowed on devices without a phone.
                if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist's folder and the sound type go to SetRingtoneService. Its
                // RINGTONE_SET and ERROR broadcasts arrive at SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony. Only PHONE_TYPE_NONE counts as
        // none.
        if (tm == null)
            return true;
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    /**
     * Turns a RingtoneManager type into its display name for toast messages.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone; break;
            default: 
                // Only the three RingtoneManager types are accepted. Any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }
    
    /**
     * Builds "title (artist, album, date) uri", dropping absent parts, then formats the result
     * with listening_to. Example: title T, album A, date D and no artist give "T (A, formatted D)
     * uri". An item with no title gives just its uri. A null item gives listening_to("").
     */
    private String describeAudioItem(AudioItem item)
    {
        String extraText = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                // Each part counts only when it is non-null and non-empty. The parentheses appear
                // only if at least one part is present.
                String artist = item.artist, album = item.album, date = item.date;
                boolean addArtist = (artist != null && artist.length() > 0);
                boolean addAlbum = (album != null && album.length() > 0);
                boolean addYear = (date != null && date.length() > 0);

                String text = title;
                if (addArtist || addAlbum || addYear) {
                    text = title + " (";
                    if (addArtist) {
                        text += artist;
                        if (addAlbum) 
                            text += ", " + album;
                        if (addYear) {
                            // The parsed date is shown as an abbreviated date in the device's
                            // locale format.
                            Date time = DateParser.parse(date);
                            String s = DateUtils.formatDateTime(this, time.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            text += ", " + s;
                        }  
                    } else if (addAlbum) {
                        text += album;
                        if (addYear) {
                            Date time = DateParser.parse(date);
                            String s = DateUtils.formatDateTime(this, time.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            text += ", " + s;
                        }  
                    } else if (addYear) {
                        Date time = DateParser.parse(date);
                        String s = DateUtils.formatDateTime(this, time.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        text += s;
                    }
                    text += ")";
                }
                // text is never empty here because the title is non-empty, so a space always
                // separates it from the uri.
                extraText = (text.length() > 0 ? text + " " : text) + item.uri;

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    extraText += item.uri;
            }

        }
        return getString(R.string.listening_to, extraText);
    }

    /**
     * These fields hold the sound type (1–3) and the track position across permission prompts and
     * the settings screen. -1 means nothing is pending, and each exit path resets both.
     */
    private int pendingPermissionType = -1, pendingRingtoneType = -1;
    
    /**
     * Records the pending request, then either acts at once or asks for WRITE_EXTERNAL_STORAGE. If
     * the permission is missing and a rationale should be shown, a confirm dialog asks first. OK
     * requests the permission, while Cancel or dismissal clears the pending values.
     */
    private void checkStoragePermissionForRingtone(final int permissionType, final int ringtoneType)
    {
        pendingPermissionType = permissionType;
        pendingRingtoneType = ringtoneType;

        // The answer to a permission request arrives in onRequestPermissionsResult, which reads
        // the pending position from pendingRingtoneType.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so cases 1–3 in
                                // onRequestPermissionsResult map back to the sound type.
                                ActivityCompat.requestPermissions(Podcast_1586779757_41befd273b.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, clicker, canceller);

                return;

            }

            // No explanation needed - request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);

            // result of the request is handled by onRequestPermissionsResult

        } else {
            // Permission granted.
            switch (permissionType) {
                // With the permission already held, the sound is set at once. The second parameter
                // of this method carries the track position here.
                case 1: setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Always shows a confirm dialog first. OK opens the system's write-settings screen for this
     * package with request code 50, and onActivityResult continues the flow from there.
     */
    private void checkWriteSettingsForRingtone(final int permissionType, final int ringtoneType)
    {
        pendingPermissionType = permissionType;
        pendingRingtoneType = ringtoneType;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Start the intent for the result to turn on this setting.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri is built from the literal "com.callara".
                        intent.setData(Uri.parse("package:" + "com.callara"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, clicker, canceller);

        // result of the request is handled by onActivityResult
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clicker,
                                   DialogInterface.OnCancelListener canceller)
    {
        // Both buttons share one listener, which tells them apart by the which argument. Back
        // presses and outside taps go to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clicker).setNegativeButton(android.R.string.cancel, clicker).setOnCancelListener(canceller).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Decides by checking Settings.System.canWrite again, not by resultCode. If the permission
        // was granted and a request is still pending, the storage-permission step follows.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionType != -1 && pendingRingtoneType != -1)
                    checkStoragePermissionForRingtone(pendingPermissionType, pendingRingtoneType);
            } else {
                // No permission
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean canWriteSystemSettings()
    {
        // Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the
        // method returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite(this);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1–3 are the sound types. A granted first result sets the pending track as
        // that sound, while a denial or an empty result only clears the pending values.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handled by the base class.
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared NavigationHelper with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override  
    protected void onRestart()
    {  
        super.onRestart();
        // Applies only to manager-driven playlists. AdLoader.reset runs first, then the last saved
        // status chooses the action.
        if (playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1586779757_41befd273b_PlaylistManager.readStatus(this);

            // EXPANDED expands again, and SAVED reloads the file if it is at most a day old. Any
            // other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                refreshPlaylistFromFile(1000L * 60 * 60 * 24);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the ad into the same layout that onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    ////////////////////////////////////////////////////////////////////////

        int lastSwatchColor = -536870913,
            defaultSwatchColor = -536870913;

        /**
         * Receives the toolbar swatch color once it has been calculated.
         */
        @Override
        protected void onToolbarSwatchReady(int swatchColor, int defaultColor)
        {
            // A swatch of -1 leaves the stored value unchanged.
            if (swatchColor != -1)
                toolbarSwatch = swatchColor;
        }

    //////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onClick(View view)
    {
        // Dispatches on the id of the clicked view. Unknown ids do nothing.
        if (view == null)
            return;

        int viewId = view.getId();

        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist. Nothing happens until the service is bound.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                startService(intent);
            
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            // Previous and next go to the service when it holds this playlist. Otherwise they only
            // move this playlist's current index and redraw the list.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
                
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();    
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();    
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            Playlist.ShuffleMode newMode;
            String modeString;

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                modeString = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                modeString = getString(R.string.audio_shuffle_is_off);
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a missing
            // playlist or mode counting as OFF. Each step shows a toast.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK: 
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        } 
    }
    
    @Override
    public void onEpisodeClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0) return;

        // Opens the Podcast_1586779757_41befd273b_Episode activity at this index. As with
        // goto_current_track, the playlist travels through the manager's static slot.
        Intent intent = new Intent(this, Podcast_1586779757_41befd273b_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        Podcast_1586779757_41befd273b_PlaylistManager.setCurrentPlaylist(playlist);
        // ActivityLauncher starts the intent after any interstitial that AdLoader shows.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }
    
    private boolean isCurrentPlaylistPlaying()
    {
        // True when the service holds the same playlist, whatever its playback state. The audio
        // receiver and the previous and next buttons rely on this.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * @return The shuffle mode; currently always 'sequential'.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        // Applies the mode to the service and to the playlist, so both stay in step.
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        // The mode name is stored under REPEAT_MODE in the com.callara.SoundBoardActivity
        // preferences, and commit writes it synchronously.
        SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
        
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit(); 
            }
        }

        // A null or empty message changes the mode without a toast, as the options-menu entries
        // do.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setStatusText(final String text)
    {
        // The text is stored before the view lookup, so onSaveInstanceState keeps it even when no
        // title view is found.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void restoreListPosition() {
        // Uses activity-private preferences. The position is 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastPos);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0.
            int lastPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastPos == -1)
                lastPos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", lastPos);
                    if (playlist != null) {
                        // The playback state name and current index are stored with the row
                        // position.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Called from the live-stream download listener. It clears the task fields at once and posts
     * the UI work, which replaces the progress dialog with the info dialog and resets the scroll
     * to 0.
     */
    private void startTrackInfo(final AudioItem item, final StreamInfo result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            // Posting moves dialog changes onto the UI thread, whichever thread the listener ran
            // on.
            mainHandler.post(new Runnable() {  
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    populateTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for a live stream. Artist, album and year are always cleared, and the
     * description comes from the item.
     */
    private void populateTrackInfo(AudioItem item, StreamInfo result)
    {
        String shoutcast;
        // With real stream info, the title gains the song title after two line separators.
        // Example: item "Radio" and song "Song" give "Radio", two separators, then "Song". A text
        // block lists status, current and unique listeners, peak, max and bitrate.
        if (result != null && result != StreamInfo.empty()) {
            String lf = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lf + lf + result.getSongTitle();
            else trackInfoTitle = item.title;

            StringBuilder sb = new StringBuilder();
            // A status of 0 shows as offline; any other value shows as online.
            sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(lf);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            sb.append(lf);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            sb.append(lf);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            sb.append(lf);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            shoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs are only built here. onPrepareDialog fills them each time they are shown.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so that onSaveInstanceState can read its scroll offset
                // and onPrepareDialog can fill its fields.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                             .setView(trackInfoView)
                             .setPositiveButton(android.R.string.ok,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          // OK and cancel both clear showingTrackInfo, so the
                                          // dialog is not shown again after recreation.
                                          showingTrackInfo = false;
                                      }
                                  }
                              )
                             .setOnCancelListener(
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          showingTrackInfo = false;
                                      }
                                  }
                             )   
                             .create();
                break;


            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);

                pDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() { 
                        @Override
                        public void onCancel(DialogInterface di) {
                            // Cancelling the progress dialog stops a running lookup and drops the
                            // pending item before the dialog is removed.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Returns true for a non-null uri that differs from the last failing one.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null && ! html.equals(lastBadHtml));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Starts the lookup for pendingTrackItem each time the progress dialog is prepared.
            // Live streams download stream info unless the same uri failed last time, in which
            // case the info dialog opens with empty stream info. Other items read their tags from
            // an asset file or from their uri.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            // On error the failing uri is recorded, so the next request for that
                            // stream goes straight to the info dialog.
                            Downloader task = new Downloader(new Downloader.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo result)
                                {
                                    startTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int errorCode)
                                {
                                    lastBadHtml = item.uri;
                                }
                            });
                            trackInfoTask = task;
                            task.execute(item.uri);

                        } else startTrackInfo(item, StreamInfo.empty());

                    } else {
                        pendingTrackItem = item;

                        // The listener resets the task fields at once and posts the UI update.
                        // Artist, album and year come from the result, or are empty strings when
                        // it is null.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo result)
                            {
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = result != null ? result.artist : "";
                                            trackInfoAlbum = result != null ? result.album : "";
                                            trackInfoYear = result != null ? result.year : "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // The task reference is stored before execution, so a cancel of the
                        // progress dialog can reach it.
                        if (item.isAsset()) {
                                AssetInfoTask assetTask = new AssetInfoTask(listener);
                                trackInfoTask = assetTask;

                                try {
                                    String assetName = item.uri;
                                    // Asset items live under the playlist's folder when it is
                                    // non-empty. Example: folder "audio" and uri "ep1.mp3" open
                                    // "audio/ep1.mp3".
                                    String folderName = this.playlist != null ? this.playlist.folder : null;
                                    if (folderName != null && ! "".equals(folderName))
                                        assetName = folderName + '/' + assetName;

                                    AssetFileDescriptor afd = getAssets().openFd(assetName);
                                    assetTask.execute(afd);
                                } catch (IOException e) {
                                    e.printStackTrace();

                                    // If the asset cannot be opened, the info dialog still opens
                                    // with the item's own title and description and empty stream
                                    // info.
                                    trackInfoTask = null;
                                    pendingTrackItem = null;

                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                populateTrackInfo(item, StreamInfo.empty());
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_SHOW_TRACK_INFO);
                                            }
                                        });
                                    }
                                }

                            } else {
                                StreamInfoTask streamTask = new StreamInfoTask(listener);
                                trackInfoTask = streamTask;
                                streamTask.execute(item.uri);
                            }
                    }

                } else if (mainHandler != null) {
                    // With no pending item, any task is cancelled and the progress dialog is
                    // removed on the next pass of the UI loop.
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            TrackInfoTask task = trackInfoTask;
                            if (task != null)
                                task.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;

            case DIALOG_SHOW_TRACK_INFO:
                // Skipped unless the info is meant to be visible and the view has been inflated.
                if (! showingTrackInfo) return;
                if (trackInfoView == null)
                    return;

                // An empty or missing title is shown as the track_has_no_title text.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)  
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                      ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Hide any element if not set
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each field shows its heading, line and text when non-empty, and sets all three
                // to GONE otherwise, so empty sections take no space. The same pattern repeats for
                // album, year, stream info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the text's height is
                        // known. It restores the offset saved across recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

                break;
        }
    }
    
    
    /**
     * Handles the playlist manager's replies. It installs loaded or expanded playlists, expands
     * when nothing was loaded, and hides the refresh action after an expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.callara.Podcast_1586779757_41befd273b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's list
                // with the list shown until now. A service with no playlist also counts as showing
                // the same list.
                boolean isSameShownPlaylist = audioService != null
                                                  && (audioService.getPlaylist() == null
                                                      || audioService.getPlaylist().isSamePlaylist(playlist));
                
                // Repeat is reset to OFF on every load, whatever mode was chosen before.
                Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sMode = getShuffleMode();

                // Load the playlist manager's version, but reapply the repeat and shuffle modes.
                Playlist playlist = Podcast_1586779757_41befd273b_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1586779757_41befd273b.this.playlist = playlist;
                    Podcast_1586779757_41befd273b.this.playlist.repeatMode = rMode;
                    Podcast_1586779757_41befd273b.this.playlist.shuffleMode = sMode;
                    syncPlaylistWithService(Podcast_1586779757_41befd273b.this.playlist);
                
                    // Insert items into adapter
                    refreshAdapter();

                    // The loaded playlist is saved back through the manager right after the
                    // adapter is refreshed.
                    savePlaylist();
                    // If the service showed this list or none, it now takes the new instance
                    // outright. syncPlaylistWithService has already copied the index and state
                    // across.
                    if (isSameShownPlaylist) {
                        audioService.setPlaylist(Podcast_1586779757_41befd273b.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.callara.Podcast_1586779757_41befd273b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the list is built fresh. expandPlaylist shows
                // the refresh action until PLAYLIST_EXPANDED or an error arrives.
                expandPlaylist();

            } else if ("com.callara.Podcast_1586779757_41befd273b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameShownPlaylist = audioService != null
                                                  && (audioService.getPlaylist() == null
                                                      || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sMode = getShuffleMode();

                Playlist playlist = Podcast_1586779757_41befd273b_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1586779757_41befd273b.this.playlist = playlist;
                    Podcast_1586779757_41befd273b.this.playlist.repeatMode = rMode;
                    Podcast_1586779757_41befd273b.this.playlist.shuffleMode = sMode;
                    syncPlaylistWithService(Podcast_1586779757_41befd273b.this.playlist);

                    refreshAdapter();
                    if (isSameShownPlaylist) {
                        audioService.setPlaylist(Podcast_1586779757_41befd273b.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Hidden even when the manager had no playlist to hand over.
                hideRefreshAction();

            } else if ("com.callara.Podcast_1586779757_41befd273b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.callara.Podcast_1586779757_41befd273b.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, by hiding the refresh action. valueOf throws for a
                // name that is not a PlaylistStatus.
                PlaylistStatus status;
                String statusName = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }   
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fromUrl;

            // Any cache status change redraws the whole list.
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();    
                
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {   
                
                fromUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && playlist != null)
                    playlist.indexOfUri(fromUrl);

            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                
                fromUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
                // A toast is shown only for deleted items that belong to this playlist.
                if (fromUrl != null && fromUrl.length() > 0 && playlist != null)
                    if (playlist.indexOfUri(fromUrl) != -1)
                        Toast.makeText(Podcast_1586779757_41befd273b.this, R.string.downloaded_file_deleted,
                                       Toast.LENGTH_LONG).show();
                
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (fileName != null) {
                    // Only the shared cache file or this podcast's cache file triggers a sync,
                    // matching the files selected on connect.
                    if (fileName.equals("audio_cache.dat") || fileName.equals(PLAYLIST_NAME + "_cache.dat")) {
                        // The cache has been loaded, so bring the list's cache states up to date.
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();    
                    }
                }

            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                
                // Non-empty error text from the cache is shown as a long toast.
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast_1586779757_41befd273b.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Player broadcasts are ignored unless the service holds this playlist.
            if (! isCurrentPlaylistPlaying())
                return;
            
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
            
                // Any state change redraws the rows, so their play indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();    
                
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time only when a seek bar exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.formatTime(position));
                }
                
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // A player error replaces the status text, which is then saved across recreation.
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    
    /**
     * Looks the view up once and keeps it. blinkTimer toggles the same view.
     */
    private void showCurrentTime(String curTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(curTime);
    }
    
    /**
     * Polls the player once a second while it plays. It sets the seek bar and time, or shows 0:00
     * for a -1 position, and posts itself again only while isPlaying, so the polling ends when
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

}
