/*
 * Shows one podcast's episode list and drives playback and caching for it through two bound
 * services, AudioService for playing and AudioCacheService for downloads and saved positions. The
 * playlist is built directly from resource arrays, or, when those arrays can be expanded, loaded
 * from or rebuilt into a saved file by Podcast38434_PlaylistManager; a static current-playlist
 * slot on the manager hands playlists back and forth. onStart binds both services and registers
 * four local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * every service callback and broadcast handler runs only between those two calls. Per-episode
 * actions come from a context menu whose item id is the list position. The screen can also fetch
 * track or stream details into a progress dialog followed by an info dialog whose contents survive
 * recreation through the saved state.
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
 * The activity is its own click listener for the player buttons, and also the episode-click and
 * context-menu listener that PlaylistAdapter calls back into, which is why the adapter is built
 * with this passed three times.
 */
public class Podcast38434 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The one file name used for saving, loading, expanding and building the play intent's nested
     * load intent, so all four operations refer to the same stored playlist.
     */
    public static final String PLAYLIST_FILENAME = "Podcast38434_playlist.json";

    /**
     * These three codes serve as the runtime-permission request codes and also as the 'type' kept
     * in pendingStorageRequest; requestStoragePermissionForRingtone and onRequestPermissionsResult
     * map each one to a RingtoneManager type.
     */
    private static final int CREATE_RINGTONE_STORAGE_RESULT = 1;
    private static final int CREATE_NOTIFICATION_STORAGE_RESULT = 2;
    private static final int CREATE_ALARM_STORAGE_RESULT = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return
     * from that screen by this value.
     */
    private static final int REQUEST_SYSTEM_SETTINGS_CODE = 50;

    /**
     * Context-menu group ids. onContextItemSelected chooses the action by group id, while the item
     * id carries the episode position, so two groups must never share a value.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int CACHE_DOWNLOAD_PLAY_GROUP_ID = 11;
    private static final int CACHE_DOWNLOAD_GROUP_ID = 12;
    private static final int CACHE_CANCEL_GROUP_ID = 13;
    private static final int CACHE_STREAM_GROUP_ID = 14;
    private static final int CACHE_PLAY_GROUP_ID = 15;
    private static final int CACHE_PAUSE_GROUP_ID = 16;
    private static final int CACHE_STOP_GROUP_ID = 17;
    private static final int CACHE_REWIND_GROUP_ID = 18;
    private static final int CACHE_DELETE_GROUP_ID = 19;
    private static final int TRACK_INFO_GROUP_ID = 6;

    /**
     * Extra key that carries the chosen episode index to Podcast38434_Episode, from both an
     * episode tap and the go-to-current-track menu item.
     */
    private static final String TRACK_INDEX_EXTRA = "TRACK_INDEX";

    /**
     * -1 means not yet looked up; onCreate fills it once from ResourceLookup, and share falls back
     * to ResourceLookup.getName for this id when no track text is available.
     */
    int podcastId = -1;
    private static boolean downloadOptionsEnabled;

    /**
     * Static, so all instances share one helper; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentAccessChecker = new AndromoActivity.NavigationHelper();

    /**
     * Last status line shown in the track title view; kept so onSaveInstanceState can store it and
     * onCreate can show it again after recreation.
     */
    private String statusText;

    /**
     * The ringtone request that waits on a permission dialog or on the write-settings screen. -1
     * in either field means nothing is pending; every path that ends or abandons a request resets
     * both together.
     */
    private int pendingStorageRequest = -1;
    private int pendingRingtoneTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null checks in onStart stop a second registration of the same receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * The latest cache reconciliation task; startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The playlist this screen shows. It may be swapped for the service's own instance when both
     * describe the same playlist, so that index and playback state stay shared.
     */
    private Playlist playlist;
    private int unsetSeekPosition = -536870913;
    private int unsetDuration = -536870913;
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy; most playback
     * actions are skipped silently while it is null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, so onStart and playTrackAt do not
     * issue a second bind while the first connection is still pending.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Same role as serviceBindRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;

    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The current-time view, seek bar and title view are looked up lazily by setCurrentTimeText
     * and setStatusText; onStop drops the seek bar and title view, so they are looked up again
     * after a restart.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private boolean timeVisible = false;

    /**
     * Created with the activity, so Runnables posted here run on the thread that built the
     * activity; track-info callbacks use it to change dialogs there.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Inflated by onCreateDialog for dialog 2 and filled in onPrepareDialog; it stays null until
     * that dialog is first created.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved while the dialog is showing and
     * restored after layout in onPrepareDialog, and reset to 0 for each new fetch.
     */
    int trackInfoScrollY;

    /**
     * Text shown in the track info dialog. These are written to the saved state and read back in
     * onCreate, so a recreated dialog shows the same content without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched. Non-null tells onPrepareDialog(3) there is work to
     * start, and it is saved as a Parcelable so a fetch interrupted by recreation starts again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoLoaderTask;
    /**
     * URL of the last live stream whose info fetch reported an error; isNewErrorHtml compares
     * against it to skip a repeat attempt. volatile makes a write from any thread visible to the
     * others.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand; it
     * decides whether the playlist is saved in onStop and rechecked in onRestart.
     */
    private boolean playlistExpandable;

    private int toolbarColor;
    /**
     * Track index to start playing, taken from the launching intent's AutoPlayTrack extra; -1
     * means none. It is consumed either when the audio service connects or in refreshList,
     * whichever comes first with both a playlist and a service.
     */
    private int pendingAutoPlayTrack = -1;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only by onCreateOptionsMenu when the refresh item is kept. refreshAnimating records a
     * request to animate that arrived before the item existed, and needsRefreshAction decides
     * whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needsRefreshAction;

    public Podcast38434() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast38434_activity_title);

        // Rows are fixed-size, so content changes do not make the RecyclerView measure itself
        // again.
        episodeList = (RecyclerView) findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        // Look up the id only once; a value already set is kept.
        if (podcastId == -1) {
            podcastId = ResourceLookup.getId(this);
        }

        // True when track info was shown or still being fetched before the restart
        boolean trackInfoRequested = false;
        // Restore the track info, refresh and status state saved in onSaveInstanceState. The keys
        // must match the ones written there exactly, or the values silently come back as defaults.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A fetch still in progress at save time counts as a track-info request, so the
            // playlist load below uses a zero maximum age.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Reapplied by onCreateOptionsMenu once the refresh item exists, so an expansion still
            // running across a rotation keeps its animation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The notification flag is read but not kept; only the auto-play track index drives
            // later behaviour.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent; the running
        // one will report back through PlaylistManagerReceiver once onStart has registered it.
        final boolean loading = Podcast38434_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38434_track_types, R.array.Podcast38434_track_files);
            if (playlistExpandable) {
                // Load from PlaylistManager
                needsRefreshAction = true;
                long maxAgeMillis;
                // A zero maximum age forces a fresh load when track info was involved before
                // recreation; otherwise a saved file up to one day old (1000*60*60*24 = 86,400,000
                // ms) is accepted. The result comes back as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                maxAgeMillis = showingTrackInfo || trackInfoRequested ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMillis);
            } else {
                // Create playlist from track info in resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id, source, repeat mode and item class as the template in expandPlaylist,
                // so a built playlist and an expanded one carry the same identity settings.
                builder.id = "Podcast38434/podcast_playlist_50";
                builder = builder.addTracks(this, R.array.Podcast38434_track_files, R.array.Podcast38434_track_titles, R.array.Podcast38434_track_descriptions, R.array.Podcast38434_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.callara.Podcast38434_Episode";
                // The built playlist is final here, so the adapter can be created right away
                // without waiting for a manager broadcast.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation these values already came from the saved state; they are recomputed
            // only for a fresh start that finds the manager busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38434_track_types, R.array.Podcast38434_track_files);
                needsRefreshAction = playlistExpandable;
            }

            // When the busy manager is expanding, show the refresh animation; it stops when
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            if (Podcast38434_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay can return null, so the rotation keeps its -1 default in that
            // case.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a manager-backed playlist is checked on restart. An EXPANDED status expands again,
        // while a SAVED status reloads the file and accepts it if it is under one day old.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast38434_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // reload playlist
                final long maxAgeMillis = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMillis);
            }
        }
    }
    
    /**
     * The playlist goes through the manager's static slot, so setCurrentPlaylist must run before
     * startService for the SAVE action to find it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callara.Podcast38434.PlaylistManager.action.SAVE",
                null, this, Podcast38434_PlaylistManager.class);

        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Podcast38434_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the manager building the playlist from the resource arrays. The template passed
     * through the static slot supplies id and play options, the extras name the arrays and the
     * file, and the result is saved after expanding and then announced as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callara.Podcast38434.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast38434_PlaylistManager.class);

        // Get default playlist options and overwrite specific items
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38434/podcast_playlist_50";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38434_Episode";
        // Must be set before the service starts, because the EXPAND action reads this template.
        Podcast38434_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38434_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38434_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38434_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38434_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Called after the request is sent; if the menu is not built yet, the animation is
        // deferred through refreshAnimating.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME if the file is younger than maxAgeMillis.
     * PLAYLIST_NOT_LOADED comes back when it is not, and PlaylistManagerReceiver answers that with
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.callara.Podcast38434.PlaylistManager.action.LOAD",
                null, this, Podcast38434_PlaylistManager.class);

        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Wraps the play intent for later delivery to AudioService, for example when a download
     * finishes. The caller supplies a unique requestCode, because PendingIntents with the same
     * code and an equivalent intent would otherwise resolve to a single shared instance.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String trackTitle, int requestCode)
    {
        final int flags = 0;
        final PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle), flags);
        return pendingIntent;
    }

    /**
     * Builds a PLAY request for AudioService naming the track index, the player-type value 2 used
     * throughout this class, the playlist id when known, the manager prefix and, if non-empty, a
     * title.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                        int trackIndex, String trackTitle)
    {
        final Intent intent = new Intent("com.callara.audio.action.PLAY", null, context,
            AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38434_PlaylistManager.getPrefix());

        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", trackTitle);
        }

        // A nested PendingIntent for the manager's LOAD action travels with the play request. A
        // fresh IdGenerator id gives it its own request code, separate from any other pending
        // intent made here.
        final Intent loadIntent = Podcast38434_PlaylistManager.createLoadIntent(context,
            PLAYLIST_FILENAME);

        final int flags = 0;
        final PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(),
            loadIntent, flags);
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding; an expansion started
        // here already asks the manager to save afterwards.
        final boolean saving = Podcast38434_PlaylistManager.isSavingOrExpanding(this);
        if (playlistExpandable && !saving) {
            // Save changes to playlist
            savePlaylist();
        }

        // Cancel the reconciliation task so it does not post results to a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter is detached from the cache service before the cache is saved and the service
        // unbound, so later redraws do not read from a service this activity no longer holds.
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        if (adapter != null) adapter.setCacheService((CacheSnapshot)null);
        // Persists cache state through the service instance; this runs before
        // cacheServiceConnection is unbound and audioCacheService is nulled below.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister all four receivers and null them, so the next onStart registers fresh ones
        // and no broadcast reaches a stopped activity.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forget these views so progress and status updates after a restart look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A new task replaces the field each time, and the task it replaces is cancelled. onStop
     * cancels the most recent one.
     */
    private void startCacheSync() {
        // Each call cancels the previous task before replacing it, so at most one reconciliation
        // runs on behalf of this activity.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) cacheSyncTask.execute();
    }

    @Override
    public void onDestroy() {
        // Cancel any track-info fetch so its callback does not try to show dialogs on a destroyed
        // activity.
        if (trackInfoLoaderTask != null) {
            trackInfoLoaderTask.cancel(true);
            trackInfoLoaderTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * playlist as this screen's; buttons and broadcasts use it to decide who moves the track.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingThisPlaylist;
    }

    /**
     * Yields "podcast_event": "Podcast" + "_event" lowercased.
     */
    private static String buildEventName() {
        return buildPrefix("_event");
    }

    private static String buildPrefix(String activitySuffix) {
        final String EVENT_PREFIX = "Podcast";
        final String name = (EVENT_PREFIX + activitySuffix).toLowerCase();
        return name;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position and playback state each time the screen leaves the
        // foreground, so restoreListPosition can return to it.
        saveListState();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance when a
        // configuration change retains state.
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is -1 when no row is fully visible, for example in an
            // empty list, so 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state enum name and current index are stored along with the
                        // scroll position; commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Falls back to row 0 when nothing was saved. refreshList calls this each time, after
            // the adapter is set, so the position applies to the new content.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // -1 means no color was derived from the swatch, so the previous toolbarColor is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With the refresh item present, its action view is expanded to show progress and the deferred
     * flag is cleared. Without it, the flag is set so onCreateOptionsMenu can start the animation
     * once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred start cannot fire after the work
     * has ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch item and the last failed URL are saved so a fetch can resume and a known-bad
        // stream is still skipped after recreation.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing and its view exists;
        // otherwise nothing is stored and onCreate reads it back as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags and the expandable flag are saved so onCreate and onCreateOptionsMenu
        // can rebuild the same refresh state without asking the manager.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38434_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether the parent screen can be reached for the
        // "material" style.
        return parentAccessChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again when the base activity signals a delayed ad load.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds share text such as "Ep 1 (Ann, Show, Mar 3, 2020) <uri>": the title, then whichever
     * of artist, album and date exist inside parentheses, then the URI. Without a title only the
     * URI is used, and with neither the listening_to format receives an empty string.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String track = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                String s = title;
                if (hasArtist || hasAlbum || hasDate) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) s += ", " + album;
                        if (hasDate) {
                            // DateParser turns the item's date string into a Date for the
                            // locale-aware abbreviated formatting below; the same parse-and-format
                            // step repeats for each of the three cases.
                            Date trackDate = DateParser.parse(date);
                            s += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasDate) {
                            Date trackDate = DateParser.parse(date);
                            s += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        Date trackDate = DateParser.parse(date);
                        s += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    s += ")";
                }

                // With a title present s is never empty here, so a space always separates the text
                // from the URI.
                if (s.length() > 0) s += " ";
                s += audioItem.uri;
                track = s;
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    track = audioItem.uri;
                }
            }
        }

        String text = getString(R.string.listening_to, track);
        return text;
    }

    /**
     * Runs once the bind from onStart or playTrackAt completes. It reconciles this screen's
     * playlist with whatever the service already holds, starts a cache sync, and performs any
     * auto-play the launching intent asked for.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist and
                // becomes active.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else {
                    // For the same playlist, the screen adopts the service's instance, so the list
                    // shows the service's live current index and playback state. A different
                    // playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
                        if (adapter != null) adapter.setPlaylist(current);
                    }
                }

                startCacheSync();

                // A specific requested track takes priority over a plain auto-play request, which
                // starts from track 0; both flags are cleared so the play happens only once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the options menu so go-to-current-track reflects the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it selects the shared cache file and preloads this
     * podcast's own one. When loading finishes, a LOADED broadcast triggers another cache sync and
     * a redraw.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38434_cache.dat");

            // When the audio service is already playing this playlist, it is marked active again.
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            // Hands the service to the adapter so rows can show download and position state, then
            // reconciles cache entries with the files and the player.
            if (adapter != null) adapter.setCacheService(audioCacheService);

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The adapter is detached so rows stop reading from the lost service;
            // audioCacheService itself is kept until onStop.
            cacheListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if (adapter != null) adapter.setCacheService((CacheSnapshot)null);
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make it
     * blink. It does nothing until the view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    CacheSnapshot cacheListener;

    /**
     * Reconciles every cache entry of the playlist with the files on disk and with the player, off
     * the main thread, and returns whether any status changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updatedStatus = false;
            // The fields are copied into locals once, so a playlist or service swapped on the main
            // thread midway does not mix two objects in one pass.
            final AudioCacheService cacheService = audioCacheService;
            final Playlist playlist = Podcast38434.this.playlist;

            if (playlist != null && cacheService != null) {
                final AudioCacheService audioCacheService = cacheService;
                boolean useExternal = StorageUtils.isExternalStorageAvailable();
                boolean downloadEnabled = StorageUtils.isDownloadAllowed();
                // With the audio service bound, the pass also corrects playing, streaming and
                // paused states. Without it, only the downloaded-file checks in the else branch
                // run.
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // one, so isSameAs matches no track here.
                    final AudioItem currentAudioItem = playingThisPlaylist
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();
                    final int trackCount = playlist.size();
                    for (int trackNum = 0; trackNum < trackCount && !isCancelled(); ++trackNum) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            final boolean currentTrack = audioItem.isSameAs(currentAudioItem);
                            if (audioCacheService.containsEntry(audioUri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                // A flagged download whose file is missing, or unreachable because
                                // external storage is unavailable, loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    if (useExternal && hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                    } else {
                                        audioCacheService.setFlag(audioUri, false);
                                        updatedStatus = true;
                                    }
                                } else {
                                    // An unflagged entry in the DOWNLOADED state is flagged when
                                    // its file exists, and otherwise reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (useExternal && hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                            audioCacheService.setFlag(audioUri, true);
                                        } else {
                                            audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                        }
                                        updatedStatus = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are
                                // allowed, and only for remote items that are not live streams,
                                // since a live stream has no end to download.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !currentTrack) {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        updatedStatus = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING according
                            // to how it plays, or PAUSED; a stopped track keeps whatever state the
                            // checks above left.
                            if (playingThisPlaylist && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedStatus = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    updatedStatus = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int trackCount = playlist.size();
                    for (int trackNum = 0; trackNum < trackCount && !isCancelled(); ++trackNum) {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            if (audioCacheService.containsEntry(audioUri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                if (cacheItem.downloaded) {
                                    if (useExternal && hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                        // A flagged download whose file still exists needs no
                                        // change.
                                        continue;
                                    }
                                    audioCacheService.setFlag(audioUri, false);
                                    updatedStatus = true;
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (useExternal && hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                            audioCacheService.setFlag(audioUri, true);
                                        } else {
                                            audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                        }
                                        updatedStatus = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService audioCacheService = Podcast38434.this.audioCacheService;
            }

            return updatedStatus;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task never touches the list, and an unchanged status causes no full redraw.
         */
        @Override
        protected void onPostExecute(final Boolean updatedStatus) {
            if (!isCancelled()) {
                if (updatedStatus && episodeList != null) {
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    } // cacheSyncTask

    /**
     * Resolves the cache file name to a path through the service and checks that the file exists;
     * a null service, null name or empty name counts as missing.
     */
    private boolean hasCachedFile(final AudioCacheService audioCacheService, String cachePath) {
        boolean cacheFileExists = false;

        if (audioCacheService != null && cachePath != null && cachePath.length() > 0) {
            File downloadedFile = new File(audioCacheService.getFilePath(cachePath));
            cacheFileExists = downloadedFile.exists();
        }

        return cacheFileExists;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives this playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    final String eventName = buildEventName();
                    final String activityName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next are sent to the service when it plays this playlist. Otherwise
                // only the local playlist index moves and the list redraws, and nothing starts
                // playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or a null mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    /**
     * The view is looked up on first use and cached; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, saves its enum name under REPEAT_MODE in
     * the shared preferences file, and shows the message. A null or empty message, as the options
     * menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // A single Toast is reused, so quick repeated taps replace its text rather than
                // queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it is still saved in the instance
     * state.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without disturbing playback. If
     * the service already holds a different playlist, the call returns; for the same playlist, the
     * new list's current index is moved onto the track the service is playing, and the playback
     * state is copied over.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist previous = audioService.getPlaylist();
            if (previous != null) {
                // When the service's playlist equals this screen's playlist, the index search
                // below is skipped and only the playback state is copied.
                if (!previous.isEqualTo((Object) playlist)) {
                    // Leave a different playlist that the service is using alone
                    if (!previous.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackNum = previous.getCurrentIndex();
                    // The old index is trusted only when it points at the service's current item
                    // in the new list. Otherwise the position is searched for again, and -1 means
                    // it was not found.
                    if (trackNum == -1 || !AudioItem.areSame(newPlaylist.getItem(trackNum), audioService.getCurrentItem())) {
                        final AudioItem currentServiceTrack = audioService.getCurrentItem();
                        if (currentServiceTrack != null) {
                            trackNum = newPlaylist.indexOf(currentServiceTrack);
                            if (trackNum == -1) {
                                final String currentServiceUrl = currentServiceTrack.uri;
                                trackNum = newPlaylist.indexOfUri(currentServiceUrl);
                            }
                        } else {
                            trackNum = -1;
                        }
                    }

                    // Example: the service was on index 3 of the old list, and in the new list
                    // that track sits at 5. The index check fails, indexOf or indexOfUri returns
                    // 5, and 5 becomes current; if neither search finds it, -1 is invalid and the
                    // index is left alone.
                    final boolean willPlay = newPlaylist.isValidIndex(trackNum);
                    if (willPlay) {
                        newPlaylist.setCurrentIndex(trackNum);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Makes trackIndex current, gives the playlist to the service, and sends PLAY with the index
     * and any saved resume position from the cache. The item is fetched through the adapter, so
     * nothing happens before the adapter exists or for an index it has no item for.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    // A saved position of 0 or more is passed as SEEK_TO so playback resumes where
                    // the cache recorded it; a negative value means no saved position, and
                    // playback starts from the beginning.
                    int currentSeekPosition = audioCacheService.getPosition(audioItem.uri);
                    if (currentSeekPosition >= 0) {
                        intent.putExtra("com.callara.extra.SEEK_TO", currentSeekPosition);
                    }
                }

                startService(intent);
                // Forgets the cached title view so the next status update looks it up again.
                trackTitleView = null;
                // The intent that just started the service also binds to it when no binding exists
                // yet, so audioService gets set for later calls.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist and
     * cache service, restores the scroll position, and then handles any pending auto-play once
     * both a playlist and a service are present.
     */
    private void refreshList() {
        if (episodeList == null) {
            return;
        }

        if (episodeList.getAdapter() == null) {
            episodeList.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast38434));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays only when the service is stopped, or paused on another
                // playlist (&& binds tighter than ||). Example: paused on this same playlist means
                // no auto-play. The request is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // Without a pending auto-play request nothing more is done, and the flag clearing
                // below is skipped as well.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the system write-settings screen: if the permission is now granted and a
            // request is pending, continue to the storage permission step; otherwise drop the
            // pending request.
            case REQUEST_SYSTEM_SETTINGS_CODE: {
                if (canWriteSettings()) {
                    if (pendingStorageRequest != -1 && pendingRingtoneTrack != -1) {
                        requestStoragePermissionForRingtone(pendingStorageRequest, pendingRingtoneTrack);
                    }
                }
                else {
                    pendingStorageRequest = -1;
                    pendingRingtoneTrack = -1;
                }
            } break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the pending request, then asks the user to open the write-settings screen for this
     * package. Its result comes back through onActivityResult with REQUEST_SYSTEM_SETTINGS_CODE,
     * which resumes the request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        this.pendingStorageRequest = type;
        this.pendingRingtoneTrack = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callara"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS_CODE);
                        break;
                    // The default label shares the negative branch, so any button other than OK
                    // abandons the pending request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingStorageRequest = -1;
                        pendingRingtoneTrack = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingStorageRequest = -1;
                pendingRingtoneTrack = -1;
            }
        };
        showPermissionRationale(message, yesClickListener, onCancelListener);
    }

    /**
     * Stores the pending request, then either explains and asks for storage permission, asks
     * directly, or, when permission is already granted, sets the sound right away and clears the
     * pending request. The type doubles as the permission request code.
     */
    private void requestStoragePermissionForRingtone(int type, final int trackIndex) {
        this.pendingStorageRequest = type;
        this.pendingRingtoneTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an expanation to the user asynchronously
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingStorageRequest still holds the type here because it was
                                // set above, so the permission result arrives under the matching
                                // code.
                                ActivityCompat.requestPermissions(Podcast38434.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingStorageRequest);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingStorageRequest = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                                pendingStorageRequest = -1;
                                pendingRingtoneTrack = -1;
                    }
                };
                showPermissionRationale(message, yesClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is granted
            final int ringtoneType;
            // Maps the request code to a RingtoneManager type; an unknown code sets nothing but
            // still clears the pending request.
            switch (type) {
                case CREATE_RINGTONE_STORAGE_RESULT:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneOfType(trackIndex, ringtoneType);
                    break;
                case CREATE_NOTIFICATION_STORAGE_RESULT:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneOfType(trackIndex, ringtoneType);
                    break;
                case CREATE_ALARM_STORAGE_RESULT:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneOfType(trackIndex, ringtoneType);
                    break;
                default:
                    break;
            }

            pendingStorageRequest = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Permission results for the three ringtone codes set the sound for the stored track when
     * granted. Whatever the code, the pending request is cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CREATE_RINGTONE_STORAGE_RESULT:
            case CREATE_NOTIFICATION_STORAGE_RESULT:
            case CREATE_ALARM_STORAGE_RESULT:
            {
                final int ringtoneType;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case CREATE_NOTIFICATION_STORAGE_RESULT:
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            setRingtoneOfType(pendingRingtoneTrack, ringtoneType);
                            break;
                        case CREATE_ALARM_STORAGE_RESULT:
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                            setRingtoneOfType(pendingRingtoneTrack, ringtoneType);
                            break;
                        // The default shares the ringtone case, so an unexpected code within this
                        // block sets a ringtone.
                        default:
                        case CREATE_RINGTONE_STORAGE_RESULT:
                            ringtoneType = RingtoneManager.TYPE_RINGTONE;
                            setRingtoneOfType(pendingRingtoneTrack, ringtoneType);
                            break;
                    }
                }
            } break;
            default: {
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
            } break;
        }

        pendingStorageRequest = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * The same click listener handles both buttons and tells them apart by the button argument;
     * the cancel listener covers dismissal with the back key or an outside tap.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Checks, in order, mounted external storage, a valid playlist item, that the item is not a
     * live stream, and phone capability for the ringtone type, with a toast for each failure. Only
     * then does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setRingtoneOfType(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            final String text = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex)
                    : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    final String errorMessage = getString(
                            R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony; notification and alarm sounds pass this
                // check on any device.
                if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name used in error toasts; any value other than the three
     * RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        final String text = getString(resourceId);
        return text;
    }

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions, for example a row no longer attached to the adapter, are ignored.
        if (position < 0) return;

        final Intent intent = new Intent(this, Podcast38434_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TRACK_INDEX_EXTRA, position);

        // The episode screen receives the playlist through the manager's static slot rather than
        // through the intent; the launch happens only after any interstitial ad is dismissed.
        Podcast38434_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Adds only the actions that make sense for the episode's current state; each item id is the
     * position that onContextItemSelected reads back. Without a bound cache service only the share
     * action is offered.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        final AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // True for a remote, non-local item that has not been downloaded yet. These get
            // download and stream choices, while local or downloaded items get play, pause, stop,
            // rewind and delete.
            boolean hasInternetTrackId = audioItem != null && audioItem.isRemote()
                    && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri);
            if (!hasInternetTrackId) {
                boolean playingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                // Pause, stop and rewind on the live player apply only when the service is playing
                // this playlist and this row is its current track.
                boolean canPlay = playingThisPlaylist && playlist.isCurrentIndex(position);
                AudioService.PlaybackState state = playlist.playbackState;
                if (!canPlay || state != AudioService.PlaybackState.Playing) {
                    menu.add(CACHE_PLAY_GROUP_ID, position, 0, R.string.audio_context_menu_play);
                }

                if (canPlay) {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                        menu.add(CACHE_PAUSE_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(CACHE_STOP_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(CACHE_REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Items that are not current offer rewind when the cache holds a saved
                    // position greater than 0, which clears it back to the start.
                    final int currentSeekPosition = audioCacheService.getPosition(
                        audioItem.uri);
                    if (currentSeekPosition > 0) {
                        menu.add(CACHE_REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                    }
                }

                if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                    menu.add(CACHE_DELETE_GROUP_ID, position, 0, R.string.audio_context_menu_delete);
                }
            }
            else {
                if (downloadOptionsEnabled) {
                    CacheItem.CacheState status;
                    // Download is offered unless the item is already queued, downloading,
                    // downloaded or playing; the status is fetched once inside the condition.
                    // Download-and-play is left out while it is streaming.
                    boolean canDownload = audioCacheService != null
                            && (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CACHE_DOWNLOAD_PLAY_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CACHE_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean canCancel = audioCacheService != null
                        && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
                if (canCancel) {
                    menu.add(CACHE_CANCEL_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamStatus;
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = audioCacheService != null
                        && (streamStatus = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                        && streamStatus != CacheItem.CacheState.DOWNLOADING
                        && streamStatus != CacheItem.CacheState.DOWNLOADED
                        && streamStatus != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(CACHE_STREAM_GROUP_ID, position, 0, R.string.audio_context_menu_stream);
                }

                boolean isCurrentTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = isCurrentTrack && playlist.isCurrentIndex(position);

                if (canPlay && audioService.isPlaying()) {
                    menu.add(CACHE_PAUSE_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
                }
                if (canPlay && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CACHE_STOP_GROUP_ID, position, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(CACHE_REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    final int currentSeekPosition = audioCacheService.getPosition(audioItem.uri);
                    if (currentSeekPosition > 0) {
                        menu.add(CACHE_REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
        }

        if (shareEnabled) {
            menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the episode position set by populateContextMenu; -1 goes to the base
        // class.
        final int position = item.getItemId();
        if (position != -1) {
            // Cases that cannot reach a bound cache or audio service put a service intent here,
            // and it is started after the switch.
            Intent intent = null;
            int groupId = item.getGroupId();
            switch (groupId) {
                case RINGTONE_GROUP_ID: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(Podcast38434.CREATE_RINGTONE_STORAGE_RESULT, position);
                        }
                        else {
                            requestWriteSettingsPermission(Podcast38434.CREATE_RINGTONE_STORAGE_RESULT, position);
                        }
                    }
                } break;
                case NOTIFICATION_GROUP_ID: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(Podcast38434.CREATE_NOTIFICATION_STORAGE_RESULT, position);
                        }
                        else {
                            requestWriteSettingsPermission(Podcast38434.CREATE_NOTIFICATION_STORAGE_RESULT, position);
                        }
                    }
                } break;
                case ALARM_GROUP_ID: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(Podcast38434.CREATE_ALARM_STORAGE_RESULT, position);
                        }
                        else {
                            requestWriteSettingsPermission(Podcast38434.CREATE_ALARM_STORAGE_RESULT, position);
                        }
                    }
                } break;
                case CACHE_DOWNLOAD_PLAY_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A new request code per request keeps this play PendingIntent apart
                            // from earlier ones, so each download autoplays its own track.
                            final int requestCode = IdGenerator.nextId();
                            PendingIntent playPendingIntent = createPlayPendingIntent(this,
                                playlist, position, audioItem.title, requestCode);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    // A bound cache service gets the request directly. Otherwise
                                    // the DOWNLOAD action goes to the service by intent, with the
                                    // play PendingIntent as the autoplay target.
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                        playPendingIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent(
                                        "com.callara.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.callara.extra.FROM_URI",
                                        audioItem.uri);
                                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                        "com.callara.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                    startService(downloadIntent);
                                }

                                final String eventName = buildEventName();
                                final String activityName = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } break;
                case CACHE_DOWNLOAD_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                // No bound cache service: the DOWNLOAD intent is built here and
                                // started after the switch, with autoplay off.
                                intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                            }
                        }
                    }
                } break;
                case CACHE_CANCEL_GROUP_ID: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                } break;
                // Stream and play share the same path; playTrackAt decides between streaming and
                // cached playback.
                case CACHE_STREAM_GROUP_ID:
                case CACHE_PLAY_GROUP_ID: {
                    playTrackAt(position);

                    final String eventName = buildEventName();
                    final String activityName = getActivityTitleForAnalytics();
                } break;
                case CACHE_PAUSE_GROUP_ID: {
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canPlay = playingThisPlaylist && playlist.isCurrentIndex(position);
                        if (canPlay) {
                            // Pause and stop act only on the service's current track of this
                            // playlist; the intent is started after the switch.
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                } break;
                case CACHE_STOP_GROUP_ID: {
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canPlay = playingThisPlaylist && playlist.isCurrentIndex(position);
                        if (canPlay) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                } break;
                // For the track currently playing, the player seeks to 0 and the saved position is
                // cleared. For any other track, only the saved position is cleared, so its next
                // play starts from the beginning. The list redraws in either case.
                case CACHE_REWIND_GROUP_ID: {
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setLevel(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                           audioCacheService.setLevel(playlist.getUri(position), 0);
                           refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = episodeList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;
                case CACHE_DELETE_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                // No bound cache service: the DELETE action is sent by intent
                                // after the switch.
                                intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI",
                                    audioItem.uri);
                            }
                        }
                    }
                } break;
                case TRACK_INFO_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored first; showDialog(3) leads to onPrepareDialog(3),
                            // which reads it and starts the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                } break;
                case SHARE_GROUP_ID: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Share text comes from buildListeningToText, with the podcast's
                                // name as fallback when that text is empty.
                                String track = buildListeningToText(audioItem);
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to, ResourceLookup.getName(this, podcastId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                } break;
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            if (intent != null) {
                startService(intent);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A missing TelephonyManager is treated as phone capable; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhone;
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callara.SetRingtoneService.ERROR".equals(action);
            }
        }
    } // ringtoneReceiver

    /**
     * Ignores every broadcast while the service plays a different playlist, so another playlist's
     * progress or errors never appear on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time text only while a seek bar reference
                // exists; onStop clears it.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    } // audioServiceReceiver

    /**
     * Updates the seek bar and time text from the service, then posts itself again after 1000 ms
     * while the service is playing, so updates stop on their own at pause or stop. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentSeekPosition = audioService.getCurrentPosition();
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentSeekPosition));
                    }
                    else {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText("0:00");
                    }
                    final boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles cache-service broadcasts. Status changes redraw the list, a deletion inside this
     * playlist shows a toast, loading either cache file triggers a sync and redraw, and errors are
     * shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String audioUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (audioUrl != null && audioUrl.length() > 0 && playlist != null) {
                    playlist.indexOfUri(audioUrl);
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                final String audioUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (audioUrl != null && audioUrl.length() > 0 && playlist != null) {
                    // Only files belonging to this playlist, found by URI, produce the deleted
                    // toast.
                    final boolean audioHasCurrentItem = playlist.indexOfUri(audioUrl) != -1;
                    if (audioHasCurrentItem) {
                        Toast.makeText(Podcast38434.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null) {
                    // Only the two files selected in cacheServiceConnection and onStart trigger a
                    // sync; other cache files loading are ignored.
                    boolean getStatusText = filename.equals("audio_cache.dat")
                            || filename.equals("Podcast38434_cache.dat");
                    if (getStatusText) {
                        startCacheSync();

                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast38434.this, message, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    } // audioCacheReceiver

    /**
     * Receives the manager's results. Loaded or expanded playlists replace this screen's playlist,
     * a failed load falls back to expanding, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.Podcast38434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playNow;
                // playNow is decided against the old playlist before it is replaced: the service
                // takes the new list only if it has none or was already on this playlist.
                playNow = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Podcast38434_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist is adopted with repeat off and the current shuffle
                    // mode. It is then merged into the service, shown, and saved again.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.callara.Podcast38434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except for the save: the expand request already asked the
                // manager to save after expanding.
                boolean playNow = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Podcast38434_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.callara.Podcast38434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callara.Podcast38434.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a name that matches no
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dialog 2 is filled from the saved track-info fields each time it is shown. Dialog 3 is the
     * progress dialog, and preparing it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Filling happens only while showingTrackInfo is set and the view was inflated;
                // the five sections below each show their heading, divider and text only when the
                // value is non-empty, and are GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }

                    {
                        View lineView = trackInfoView.findViewById(R.id.artist_heading);
                        View trackView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (trackView != null) trackView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (trackView != null) trackView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }

                    {
                        View lineView = trackInfoView.findViewById(R.id.album_heading);
                        View trackView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (trackView != null) trackView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (trackView != null) trackView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }

                    {
                        View lineView = trackInfoView.findViewById(R.id.year_heading);
                        View trackView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (trackView != null) trackView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (trackView != null) trackView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }

                    {
                        View lineView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View trackView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (trackView != null) trackView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (trackView != null) trackView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }

                    {
                        View lineView = trackInfoView.findViewById(R.id.description_heading);
                        View trackView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (lineView != null) lineView.setVisibility(View.VISIBLE);
                            if (trackView != null) trackView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Posting the scroll waits until the description has been laid
                                // out, so the saved offset lands on real content.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (lineView != null) lineView.setVisibility(View.GONE);
                            if (trackView != null) trackView.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            // Live streams fetch server stream details with Downloader, assets are read from their
            // file descriptor, and other items go through StreamInfoTask; each task is kept in
            // trackInfoLoaderTask so cancelling the progress dialog can stop it.
            case 3: {
                if (pendingTrackInfoItem != null) {
                    final AudioItem getItem = pendingTrackInfoItem;
                    if (getItem.type.isLiveStream()) {
                        // A live stream whose URL failed last time is not fetched again; the
                        // dialog opens with empty stream details.
                        if (isNewErrorHtml(getItem.uri)) {
                            pendingTrackInfoItem = getItem;
                            Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    // A non-empty result clears the remembered failure.
                                    if (streamInfo != StreamInfo.empty()) lastBad7Html = null;
                                    showTrackInfo(getItem, streamInfo);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Recording the URL makes the next request for this stream
                                    // skip the network and show empty details.
                                    lastBad7Html = url;
                                }
                            };
                            Downloader downloader = new Downloader(downloadListener);
                            trackInfoLoaderTask = downloader;
                            downloader.execute(getItem.uri);
                        }
                        else {
                            // Do not retry url
                            showTrackInfo(getItem, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = getItem;
                        TrackInfoListener infoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // Runs when the asset or stream task finishes. The loader state is
                                // cleared, and the dialog swap is posted to uiHandler so it runs
                                // on the handler's thread.
                                if (trackInfo != null) lastBad7Html = null;
                                trackInfoLoaderTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = getItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                            trackInfoDescription = getItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (getItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoLoaderTask = assetInfoTask;
                            try {
                                AssetFileDescriptor fileDescriptor;
                                final String audioFilename = getItem.uri;
                                // Assets are opened at folder + "/" + uri when the playlist has a
                                // folder, for example "audio" and "ep1.mp3" give "audio/ep1.mp3";
                                // otherwise the URI alone is used.
                                final String androidFileRoot = playlist.folder;
                                final String assetPath = androidFileRoot != null && !"".equals(androidFileRoot)
                                        ? androidFileRoot + "/" + audioFilename
                                        : audioFilename;
                                fileDescriptor = getAssets().openFd(assetPath);
                                AssetFileDescriptor[] fds = new AssetFileDescriptor[1];
                                fds[0] = fileDescriptor;
                                assetInfoTask.execute(fds);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the info dialog still opens
                                // with the item's title and description and empty stream details.
                                e.printStackTrace();
                                trackInfoLoaderTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(getItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                            trackInfoLoaderTask = streamInfoTask;
                            streamInfoTask.execute(getItem.uri);
                        }
                    }
                }
                else {
                    // No item to fetch, for example after recreation with nothing pending: the
                    // progress dialog is removed.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            } break;
        }
    }

    /**
     * True for a non-null URL that differs from the last failed one; a null URL counts as not new.
     */
    private boolean isNewErrorHtml(String url) {
        final boolean isNew = url != null && !url.equals(lastBad7Html);
        return isNew;
    }

    /**
     * Clears the loader state, then on uiHandler replaces the progress dialog with the info dialog
     * filled from the item and stream details, scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoLoaderTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfoFields(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog;
     * dialog 3 is the indeterminate progress dialog shown while fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialoginterface, int i) {
                                    // Just leave dialog closed
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Just leave dialog closed
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Just leave dialog closed
                        if (trackInfoLoaderTask != null) {
                            trackInfoLoaderTask.cancel(true);
                            trackInfoLoaderTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    /**
     * For non-empty stream details, the title becomes the item title, two line breaks and the song
     * title (for example "Live\n\nSong"), and trackInfoShoutcast gets one line each for status,
     * listeners, peak, maximum and bitrate. Artist, album and year are cleared, and the
     * description always comes from the item.
     */
    private void setTrackInfoFields(AudioItem item, StreamInfo streamInfo) {
        String shoutcast = "";
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");

            String heading = streamInfo.getSongTitle();
            if (heading.length() > 0) {
                trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            StringBuilder statusText = new StringBuilder();

            // Any non-zero status counts as online.
            final int statusRes = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String infoText = getString(statusRes);
            statusText.append(infoText);
            statusText.append(separator);

            final int currentListenersRes = R.string.metadata_current_listeners;
            infoText = getString(currentListenersRes, streamInfo.currentListeners, streamInfo.uniqueListeners);
            statusText.append(infoText);
            statusText.append(separator);

            final int peakListenersRes = R.string.metadata_peak_listeners;
            infoText = getString(peakListenersRes, streamInfo.peakListeners);
            statusText.append(infoText);
            statusText.append(separator);

            final int maximumListenersRes = R.string.metadata_max_listeners;
            infoText = getString(maximumListenersRes, streamInfo.maxListeners);
            statusText.append(infoText);
            statusText.append(separator);

            final int bitrateRes = R.string.metadata_bitrate;
            infoText = getString(bitrateRes, streamInfo.bitrate);
            statusText.append(infoText);
            shoutcast = statusText.toString();
        }
        else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcast;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is forced onto the toolbar with its icon when enabled, and removed from the menu
        // otherwise.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for manager-backed playlists; an animation requested
        // before the menu existed starts now.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is shown only while the service plays this playlist and a current
        // index exists.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackId = playlist.getCurrentIndex();
                if (playingThisPlaylist && trackId != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh stores the list position, then rebuilds the playlist through the
                // manager; PLAYLIST_EXPANDED delivers the result.
                saveListState();

                expandPlaylist();

                final String eventName = buildEventName();
                final String activityName = getActivityTitleForAnalytics();

                handled = true;
            } break;
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackNum = playlist.getCurrentIndex();
                    if (playingThisPlaylist && trackNum != -1) {
                        intent = new Intent(this, Podcast38434_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(TRACK_INDEX_EXTRA, trackNum);

                        Podcast38434_PlaylistManager.setCurrentPlaylist(playlist);
                        handled = true;
                    }
                }

                // Without a current track of this playlist, a toast is shown and the item still
                // counts as handled.
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
            } break;
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            } break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            } break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            } break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;
            case R.id.share: {
                String track = "";
                // Share prefers the service's now-playing text, unless it equals the no_track
                // placeholder, and then appends the current item's URI. Without an active track,
                // text is built from the playlist's current item, and the podcast's name is the
                // last fallback.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (track.length() > 0) track += " ";
                        track += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = buildListeningToText(playlist.getCurrentItem());
                }

                if (track.length() == 0) {
                    track = getString(R.string.listening_to, ResourceLookup.getName(this, podcastId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);

                handled = true;
            } break;
        }

        // Menu cases that build an intent launch it here as an activity.
        if (intent != null) {
            startActivity(intent);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read again on each start, so preference changes take effect
        // after returning.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound but not started here; BIND_AUTO_CREATE creates it if needed,
        // and the connection callback sets audioService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it is started independently of this
            // binding. BIND_AUTO_CREATE and BIND_IMPORTANT are distinct bits, so adding them
            // equals OR-ing them.
            startService(intent);
            final int serviceCompatibility = Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT;
            bindService(intent, cacheServiceConnection, serviceCompatibility);
            // audioCacheService is set in cacheServiceConnection.onServiceConnected()
        }
        else if (cacheBound && audioCacheService != null) {
            // An existing binding only needs its cache files selected again, since the connection
            // callback will not run a second time.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38434_cache.dat");
        }

        // Each receiver is registered only when its field is null, that is after onStop cleared
        // it, and each filter lists exactly the actions its onReceive handles.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.Podcast38434.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast38434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38434.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38434.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }
}
