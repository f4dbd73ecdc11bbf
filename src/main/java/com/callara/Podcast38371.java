/*
 * Drives a podcast episode list screen. It shows a Playlist in a RecyclerView, controls playback
 * through a bound AudioService and controls downloads through a bound AudioCacheService, reaching
 * both by direct calls and by command intents. onCreate either builds the playlist from resource
 * arrays or asks Podcast38371_PlaylistManager to load or expand it, and that service answers with
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * the receivers; their connections hand the playlist to the player and run CacheSyncTask, and
 * onStop saves, unbinds and unregisters in turn. The playlist, audioService and cacheService
 * fields are the state all of these share.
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

public class Podcast38371 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

/**
 * Group ids of the per-track context menu. populateContextMenu stores the track index as the item
 * id, so onContextItemSelected tells the actions apart by group alone. The ringtone, notification
 * and alarm values are also passed as permission request codes by handleStoragePermission, so they
 * must stay equal to REQUEST_AUDIO_PERM_RINGTONE, _NOTIFICATION and _ALARM.
 */
private static final int CONTEXT_GROUP_RINGTONE = 1;
private static final int CONTEXT_GROUP_NOTIFICATION = 2;
private static final int CONTEXT_GROUP_ALARM = 3;
private static final int CONTEXT_GROUP_SHARE = 4;
private static final int CONTEXT_GROUP_PROPERTIES = 6;
private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
private static final int CONTEXT_GROUP_DOWNLOAD = 12;
private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
private static final int CONTEXT_GROUP_STREAM = 14;
private static final int CONTEXT_GROUP_PLAY = 15;
private static final int CONTEXT_GROUP_PAUSE = 16;
private static final int CONTEXT_GROUP_STOP = 17;
private static final int CONTEXT_GROUP_REWIND = 18;
private static final int CONTEXT_GROUP_DELETE = 19;

/**
 * Last message shown by showStatusText. It is saved under STATUS_TEXT and shown again by onCreate
 * after the activity is recreated.
 */
private String statusText;

/**
 * Ids of the two managed dialogs. DIALOG_GET_TRACK_INFO is the progress dialog whose
 * onPrepareDialog starts the metadata lookup, and DIALOG_TRACK_INFO shows the result once the
 * lookup posts it.
 */
private static final int DIALOG_TRACK_INFO = 2;
private static final int DIALOG_GET_TRACK_INFO = 3;
/**
 * Request codes checked in onRequestPermissionsResult. They reach Android as the CONTEXT_GROUP
 * value handed to handleStoragePermission, which is why the numbers match.
 */
private static final int REQUEST_AUDIO_PERM_RINGTONE = 1;

private static final int REQUEST_AUDIO_PERM_NOTIFICATION = 2;

private static final int REQUEST_AUDIO_PERM_ALARM = 3;
/**
 * Request code for the system write-settings screen opened by requestWriteSettings. When
 * onActivityResult sees it, it resumes the pending ringtone, notification or alarm action.
 */
private static final int REQUEST_AUDIO_PERM_WRITE_ALLOWED = 50;
/**
 * 24 × 60 × 60 × 1000 milliseconds, the maximum age handed to loadPlaylist by onCreate and
 * onRestart.
 */
private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
/**
 * Id that every playlist built in expandPlaylist and onCreate ends up with, since both assign it
 * to builder.id after PLAYLIST_DESCRIPTION_PREFIX.
 */
private static final String PLAYLIST_ID = "com.callara.Podcast38371_Episode";
/**
 * Name of the saved playlist file. It is given to the playlist manager for LOAD, SAVE and EXPAND,
 * and to the reload PendingIntent packed into play intents.
 */
private static final String PLAYLIST_FILENAME = "Podcast38371_playlist.json";
/**
 * Cache file preloaded into AudioCacheService next to CACHE_FILENAME. A LOADED broadcast naming
 * either file triggers a new cache sync.
 */
private static final String PLAYLIST_CACHE_FILENAME = "Podcast38371_cache.dat";
private static final String PLAYLIST_DESCRIPTION_PREFIX = "Podcast38371/podcast_playlist_20";
private static final String DEFAULT_ACTIVITY_TYPE = "Podcast";
private static final String CACHE_FILENAME = "audio_cache.dat";
/**
 * Keys in the activity's own preferences. savePlaylistState writes all three, and
 * restoreScrollPosition reads the scroll position back.
 */
private static final String STATE_KEY_POSITION = "listIndex";
private static final String STATE_KEY_CURRENT_TRACK = "currentTrack";
private static final String STATE_KEY_PLAYLIST_STATE = "playerState";
/**
 * Bundle keys for the track info dialog, the refresh state and the status text. They are written
 * in onSaveInstanceState and read in onCreate.
 */
private static final String GET_TRACK_INFO_TASK_PENDING = "GettingTrackInfo";
private static final String LAST_BAD7_HTML = "LastBad7Html";
private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
/**
 * Intent extra naming a track to start playing. onCreate reads it only for a fresh launch, so a
 * recreated activity does not restart the track.
 */
private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
/**
 * Extra carrying the track index to Podcast38371_Episode, used by both onEpisodeClick and the
 * goto_current_track option.
 */
private static final String INTENT_TRACK_NUMBER = "TRACK_INDEX";
private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
private static final String TRACK_INFO_YEAR = "TrackInfoYear";
private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
private static final String SHOW_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
private static final String STATUS_TEXT = "StatusText";
/**
 * Shared preferences file, opened by name rather than per activity, where setRepeatMode stores the
 * repeat mode under PREF_KEY_REPEAT.
 */
private static final String SHARED_PREFS_NAME = "com.callara.SoundBoardActivity";

private static final String PREF_KEY_REPEAT = "REPEAT_MODE";
/**
 * Gates the Download and Download-and-play entries in populateContextMenu. It is static, so every
 * instance of this activity shares it.
 */
private static boolean downloadEnabled;
/**
 * -1 marks the value as not yet set. onCreate fills it from ResourceLookup.getId, and the share
 * fallbacks pass it to ResourceLookup.getName.
 */
int themeColor = -1;
/**
 * Context action and track index waiting on a permission step, kept across the rationale dialog,
 * the write-settings screen and the permission callback. -1 in both means nothing is pending; the
 * dialog, activity-result and permission callbacks reset them when the request ends or is refused.
 */
private int pendingRequestType = -1;
private int pendingRequestIndex = -1;
/**
 * Play mode read from PodcastPreferences on each onStart.
 */
private PlayerType playerMode = PlayerType.STREAM;
/**
 * Shared checker behind isParentReachable.
 */
private static AndromoActivity.NavigationHelper reachabilityChecker =
        new AndromoActivity.NavigationHelper();

protected RecyclerView recycler;

protected LinearLayoutManager layoutManager;

private Playlist playlist;
private Toast toast = null;

private int primaryColor = -536870913;
private int secondaryColor = -536870913;

/**
 * playerBound and cacheBound track live connections. The BindRequested flags are set when
 * bindService is called, so onStart does not bind twice before onServiceConnected arrives. onStop
 * clears both pairs after unbinding.
 */
private boolean playerBound = false;
private boolean cacheBound = false;
private boolean playerBindRequested = false;
private boolean cacheBindRequested = false;

/**
 * Service instances taken from the binder in the connection callbacks. They are null until then,
 * and onStop sets cacheService back to null after unbinding.
 */
private AudioService audioService;
private AudioCacheService cacheService;

private LocalBroadcastManager broadcastManager;
private CacheSnapshot adapterSource;
/**
 * Local broadcast receivers. onStart creates and registers each one when it is null, and onStop
 * unregisters it and sets it to null, so each is registered at most once while the activity is
 * started.
 */
private AudioCacheServiceReceiver cacheServiceReceiver;
private AudioServiceReceiver audioServiceReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
/**
 * Feature switches for context and options menu entries. The ringtone, notification and alarm
 * actions in onContextItemSelected also check them before doing anything.
 */
private boolean ringtoneEnabled = false;
private boolean notificationEnabled = false;
private boolean alarmEnabled = false;
private boolean contextShareEnabled = true;
private boolean shareActionEnabled = true;

private boolean configChanging;
/**
 * True when a refresh spinner was asked for before the refresh menu item existed;
 * onCreateOptionsMenu starts the spinner at that point. It is saved across recreation.
 */
private boolean progressWhenReady;
/**
 * Whether the options menu keeps its refresh item. It is set when the track list is expandable.
 */
private boolean needRefreshAction;
/**
 * Whether the track list must be produced by the playlist manager rather than built directly. It
 * decides whether onRestart reloads the list and whether onStop saves it.
 */
private boolean playlistExpandable;

/**
 * Request to start the first track once both the playlist and the player are ready. refreshAdapter
 * or the player connection consumes it and clears it.
 */
private boolean autoStartPending;

/**
 * Views found lazily and cached. onStop drops trackTitleView and seekBar, so a fresh lookup
 * happens later.
 */
private SeekBar seekBar;
private TextView currentTimeView;
private TextView trackTitleView;

@Override
protected boolean isDetailActivity() {
    return false;
}

/**
 * Visibility that the next titleBlinker tick applies to the current-time view.
 */
private boolean titleVisible = false;
private int toolbarColor;
/**
 * Created when the activity is constructed, so its posts run on the main thread. Callbacks from
 * lookup tasks use it to touch dialogs and fields.
 */
private final Handler handler = new Handler();
/**
 * Display rotation recorded in onCreate.
 */
private int lastRotation = -1;

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast38371_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
    return DEFAULT_ACTIVITY_TYPE;
}

/**
 * Contents of the track info dialog. setTrackInfo or the tag lookup fills them, onPrepareDialog
 * reads them, and onSaveInstanceState saves them so a recreated dialog can be redrawn.
 */
String trackTitle;
String trackAlbum;
String trackArtist;
String trackYear;
String trackShoutcast;
String trackDescription;
/**
 * True while the track info dialog should be visible. Its OK and cancel handlers clear it, and
 * onPrepareDialog and onSaveInstanceState consult it.
 */
boolean showingTrackInfo;
/**
 * Scroll offset of the track info text. onSaveInstanceState captures it and onPrepareDialog
 * reapplies it after layout; it is reset to 0 for each new dialog.
 */
int trackInfoScrollY;
/**
 * Item whose details were requested. It is set before showDialog(DIALOG_GET_TRACK_INFO) and
 * cleared when the lookup finishes or is cancelled. A non-null value restored in onCreate also
 * makes the first playlist load use a zero maximum age.
 */
AudioItem pendingTrackItem;
/**
 * Lookup task currently running for the info dialog, kept so that the progress dialog's cancel
 * handler and onDestroy can cancel it.
 */
TrackInfoTask pendingTask;
/**
 * URL whose stream metadata fetch last reported an error. hasNewHtml returns false for it, so the
 * next request for that stream shows the dialog without fetching again. It is saved across
 * recreation.
 */
volatile String lastBadHtml;
/**
 * Refresh item of the current options menu, or null when the menu is not built yet or the item was
 * removed. The refresh animation methods act on the item only when it is set.
 */
private MenuItem refreshMenuItem;

/**
 * Track index to start once playback can begin, or -1 when there is none. It is reset after
 * refreshAdapter or the player connection has acted on it.
 */
private int autoPlayTrack = -1;

/**
 * Content view of the track info dialog. onCreateDialog inflates it, and onPrepareDialog and
 * onSaveInstanceState search it.
 */
private View trackInfoView;

/**
 * Builds the filter for the cache service's broadcasts and registers a new receiver with
 * LocalBroadcastManager. broadcastManager must already be set, which onCreate does before onStart
 * calls this method.
 */
private AudioCacheServiceReceiver cacheServiceReceiver() {
    AudioCacheServiceReceiver result = null;
    IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
    filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
    filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
    filter.addAction("com.callara.AudioCache.broadcast.DELETED");
    filter.addAction("com.callara.AudioCache.broadcast.LOADED");
    filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
    filter.addAction("com.callara.AudioCache.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    result = new AudioCacheServiceReceiver();
    if (result != null) {
        broadcastManager.registerReceiver(result, filter);
    }
    return result;
}

/**
 * Same pattern for the player's broadcasts. The receiver itself drops any that arrive while the
 * player holds another playlist.
 */
private AudioServiceReceiver audioServiceReceiver() {
    AudioServiceReceiver result = null;
    IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
    filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
    filter.addAction("com.callara.broadcast.POSITION_CHANGED");
    filter.addAction("com.callara.broadcast.TRACK_CHANGED");
    filter.addAction("com.callara.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    result = new AudioServiceReceiver();
    if (result != null) {
        broadcastManager.registerReceiver(result, filter);
    }
    return result;
}

/**
 * Keeps the list in step with the cache service. State changes and reloaded cache files redraw the
 * rows, and deletions of this playlist's files and cache errors are reported with a toast.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Rows show each episode's download state, so any cache state change redraws them all.
        if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter a = recycler.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
        } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast38371.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.callara.extra.FILENAME");
            if (filename != null && (filename.equals(CACHE_FILENAME) ||
                    filename.equals(PLAYLIST_CACHE_FILENAME))) {
                startCacheSync();
                RecyclerView.Adapter a = recycler.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
                Toast.makeText(Podcast38371.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

}

/**
 * Follows the player's broadcasts only while it holds this screen's playlist. A state change
 * redraws the rows, a position change moves the seek bar and time text, and an error shows in the
 * title view.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isCurrentPlaylistPlaying only compares playlists, so broadcasts from a paused or stopped
        // player on the same list still get through.
        if (!isCurrentPlaylistPlaying()) {
            return;
        }
        if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
            intent.getStringExtra("com.callara.extra.STATE");
            intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter a = recycler.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
                // A missing position extra counts as 0.
                int pos = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.formatTime(pos));
            }
        } else if ("com.callara.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
            if (message != null) {
                // showStatusText also stores the message, so it survives recreation.
                showStatusText(message);
            }
        }
    }

}

public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
    }

}

/**
 * Applies the playlist manager's results. A loaded or expanded list replaces the screen's playlist
 * and, when the player was idle or on the same list, the player's list too; a failed load falls
 * back to expanding, and an expand error stops the refresh animation.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.callara.Podcast38371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the field is replaced, because isSamePlaylist compares against the
            // list that was on screen. It is true when the player exists and has either no list or
            // an equivalent one, meaning it may take the new copy.
            boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));
            // Each loaded list starts with repeat off and the current playback order, whatever the
            // saved copy held.
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            Playlist p = Podcast38371_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
                playlist.repeatMode = mode;
                playlist.shuffleMode = shuffleMode;
                // setPlaylistInternal realigns the new copy with the track the player is on before
                // the adapter shows it. savePlaylist then writes the list back through the
                // manager.
                setPlaylistInternal(playlist);
                refreshAdapter();
                savePlaylist();
                if (isPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
            }
        } else if ("com.callara.Podcast38371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved copy exists, so the list is rebuilt from the resource arrays. The
            // manager answers with PLAYLIST_EXPANDED or ERROR.
            expandPlaylist();
        } else if ("com.callara.Podcast38371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same as PLAYLIST_LOADED, except that no save is issued because expandPlaylist asked
            // the manager to save after expanding, and the refresh animation is stopped.
            boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            Playlist p = Podcast38371_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
                playlist.repeatMode = mode;
                playlist.shuffleMode = shuffleMode;
                setPlaylistInternal(playlist);
                refreshAdapter();
                if (isPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
            }
            stopRefreshAnimation();
        } else if ("com.callara.Podcast38371.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name the enum
                // lacks. Only ERROR_EXPANDING needs action here.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                }
            }
        }
    }

}

/**
 * Builds the per-track menu, with the track number as each entry's item id. Without a bound cache
 * service, only the header and Share are added. A remote episode that is not downloaded gets
 * download, cancel, stream and transport entries chosen from its cache state. Any other item, such
 * as a local file or a finished download, gets play and transport entries chosen from the
 * playlist's own playback state, plus Delete when downloaded.
 */
@Override
public void populateContextMenu(ContextMenu menu, int trackNumber) {
    if (playlist != null && playlist.isValidIndex(trackNumber)) {
        AudioItem item = playlist.getItem(trackNumber);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            // Example: a remote episode whose cache state is NONE, with downloads enabled and
            // nothing playing, gets Download and play, Download and Stream. While it is
            // DOWNLOADING, it gets only Cancel download plus any transport entries.
            if (item != null && item.isRemote() && !item.isLocalFile()
                    && !cacheService.isDownloaded(item.uri)) {
                if (downloadEnabled) {
                    String uri = item.uri;
                    boolean show = false;
                    if (cacheService != null) {
                        CacheItem.CacheState status = cacheService.getStatus(uri);
                        // Download entries are offered only when no download is queued, running or
                        // finished and the track is not playing. Download and play is also
                        // withheld while the track streams.
                        if (status != CacheItem.CacheState.QUEUED &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING) {
                            show = true;
                        }
                    }
                    if (show) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY,
                                    trackNumber, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_GROUP_DOWNLOAD, trackNumber, Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }
                String uri = item.uri;
                boolean show = false;
                if (cacheService != null) {
                    show = (cacheService.getStatus(uri) ==
                            CacheItem.CacheState.DOWNLOADING);
                }
                if (show) {
                    menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, trackNumber, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }
                String streamUri = item.uri;
                boolean showStream = false;
                if (cacheService != null) {
                    CacheItem.CacheState status = cacheService.getStatus(streamUri);
                    // Stream is offered unless the episode is already streaming, playing,
                    // downloading or downloaded.
                    if (status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING) {
                        showStream = true;
                    }
                }
                if (showStream) {
                    menu.add(CONTEXT_GROUP_STREAM, trackNumber, Menu.NONE,
                            R.string.audio_context_menu_stream);
                }
                // A row is current only when the player holds this playlist and the playlist's
                // current index is this row.
                boolean current = (((audioService != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(trackNumber));
                if (current && audioService.isPlaying()) {
                    menu.add(CONTEXT_GROUP_PAUSE, trackNumber, Menu.NONE,
                            R.string.audio_context_menu_pause);
                }
                if (current && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_GROUP_STOP, trackNumber, Menu.NONE,
                            R.string.audio_context_menu_stop);
                    // Rewind appears when the player is past the start of the current track. For
                    // any other track, it appears when the cache remembers a position above 0 for
                    // its URI.
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, trackNumber, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getPosition(item.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, trackNumber, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                boolean current = (((audioService != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(trackNumber));
                // This branch reads the playlist's recorded playbackState instead of asking the
                // service. Play is hidden only while this very row is Playing, Pause shows while
                // it is Playing or Preparing, and Stop shows unless it is Stopped.
                AudioService.PlaybackState state = playlist.playbackState;
                if (!current || state != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_GROUP_PLAY, trackNumber, Menu.NONE,
                            R.string.audio_context_menu_play);
                }
                if (current) {
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_GROUP_PAUSE, trackNumber, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_GROUP_STOP, trackNumber, Menu.NONE,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, trackNumber, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getPosition(item.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, trackNumber, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for files that the cache reports as downloaded.
                if (item != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(CONTEXT_GROUP_DELETE, trackNumber, Menu.NONE,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        if (contextShareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, trackNumber, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }
}

/**
 * Opens the episode screen for a row, clearing any activities above an existing instance of it.
 * The playlist travels through Podcast38371_PlaylistManager.setCurrentPlaylist rather than in the
 * intent. The launch is handed to AdLoader.showInterstitial wrapped in an ActivityLauncher, and
 * negative indexes are ignored.
 */
@Override
public void onEpisodeClick(int trackNumber) {
    if (trackNumber < 0) return;
    Intent intent = new Intent(Podcast38371.this, Podcast38371_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra(INTENT_TRACK_NUMBER, trackNumber);
    Podcast38371_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(Podcast38371.this, new ActivityLauncher(Podcast38371.this, intent));
}

/**
 * Finishes a metadata lookup. The pending fields are cleared at once, and all dialog work is
 * posted to the main-thread handler, so task callbacks can call this method. The progress dialog
 * is removed before the info dialog is shown with its scroll reset.
 */
void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
    pendingTask = null;
    pendingTrackItem = null;
    if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                setTrackInfo(item, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                hasNewHtml(item.uri);
            }
        });
    }
}

/**
 * Fills the dialog fields for an item, adding stream details when metadata is present. The check
 * against StreamInfo.empty() is by identity, so only that exact object counts as missing. Example:
 * title "News" with song title "Song" gives "News", two line separators, then "Song"; an empty
 * song title leaves just "News". Artist, album and year are cleared, so onPrepareDialog hides
 * those rows.
 */
private void setTrackInfo(AudioItem item, StreamInfo metadata) {
    String shoutcastText;
    if (metadata != null && metadata != StreamInfo.empty()) {
        String lineEnd = System.getProperty("line.separator");
        if (metadata.getSongTitle().length() > 0) {
            trackTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
        } else {
            trackTitle = item.title;
        }
        // Five lines follow: online when status is non-zero, otherwise offline; then current and
        // unique listeners, peak, maximum and bitrate, with no separator after the last.
        shoutcastText = getString((metadata.status != 0) ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) + lineEnd;
        shoutcastText += getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners) + lineEnd;
        shoutcastText += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd;
        shoutcastText += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnd;
        shoutcastText += getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
        trackTitle = item.title;
        shoutcastText = "";
    }
    trackShoutcast = shoutcastText;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
}

/**
 * Wraps a play command as a service PendingIntent. Android treats PendingIntents with the same
 * request code and an equal intent as one, ignoring extras, so callers pass a fresh id to keep
 * each track's extras.
 */
static PendingIntent createPlayPendingIntent(Context context, Playlist trackList,
                                             int trackNumber, String activityTitle, int id) {
    Intent intent = buildPlayIntent(context, trackList, trackNumber, activityTitle);
    PendingIntent result = PendingIntent.getService(context, id, intent, 0);
    return result;
}

/**
 * Play command for AudioService, carrying the track index, player type 2, the playlist id when
 * known, the manager's action prefix and a title if it is non-empty. It also packs a
 * PendingIntent, under its own fresh id, that starts a playlist manager LOAD of PLAYLIST_FILENAME.
 */
private static Intent buildPlayIntent(Context context, Playlist trackList, int trackNumber,
                                      String activityTitle) {
    Intent result = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
    result.putExtra("com.callara.extra.TRACK_INDEX", trackNumber);
    result.putExtra("com.callara.extra.PLAYER_TYPE", 2);
    if (trackList != null) {
        result.putExtra("com.callara.extra.PLAYLIST_ID", trackList.id);
    }
    result.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast38371_PlaylistManager.getActionPrefix());
    if (activityTitle != null && !activityTitle.isEmpty()) {
        result.putExtra("com.callara.extra.TITLE", activityTitle);
    }
    Intent loadPlaylistIntent = Podcast38371_PlaylistManager.createLoadIntent(context,
            PLAYLIST_FILENAME);
    PendingIntent pi = PendingIntent.getService(context, IdGenerator.nextId(),
            loadPlaylistIntent, 0);
    result.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", pi);
    return result;
}

/**
 * Builds share text in the form title (album, artist, date) URI, leaving out empty parts, and
 * wraps it in R.string.listening_to. Example: title "Ep", artist "Host", no album or year and URI
 * U give "Ep (Host) U". An empty title yields the URI alone, and a null item yields the format
 * filled with "". Dates are parsed by DateParser and shown with an abbreviated month and the year.
 */
private String describeTrack(AudioItem item) {
    String result = "";
    if (item != null) {
        String line1 = item.title;
        if (line1 != null && line1.length() > 0) {
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.date;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                line1 += " (";
                if (hasAlbum) {
                    line1 += album;
                    if (hasArtist) {
                        line1 += ", " + artist;
                    }
                    if (hasYear) {
                        Date date = DateParser.parse(year);
                        line1 += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                    }
                } else {
                    if (hasArtist) {
                        line1 += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            line1 += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                        }
                    } else {
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            line1 += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                        }
                    }
                }
                line1 += ")";
            }
            // line1 holds at least the title at this point, so a space always separates the text
            // from the URI.
            if (line1.length() > 0) {
                line1 += " ";
            }
            line1 += item.uri;
            result = line1;
        } else {
            line1 = item.uri;
            if (line1 != null && line1.length() > 0) {
                result = item.uri;
            }
        }
    }
    String contentShare = getString(R.string.listening_to, result);
    return contentShare;
}

/**
 * The view is looked up once and cached. If the layout lacks it, the call does nothing.
 */
private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
        currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
        currentTimeView.setText(text);
    }
}

/**
 * Runs a ringtone, notification or alarm action once write-storage permission is held. The action
 * and track are stored first because the permission answer comes back later through
 * onRequestPermissionsResult, with contextItem as the request code. When Android advises showing a
 * rationale, a dialog explains before asking, and declining it clears the pending request. When
 * permission is already held, the action runs at once and the request is cleared.
 */
private void handleStoragePermission(final int contextItem, int index) {
    pendingRequestType = contextItem;
    pendingRequestIndex = index;
    int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast38371.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    contextItem);
        }
    } else {
        // Any other context group does nothing here beyond clearing the pending request.
        switch (contextItem) {
            case CONTEXT_GROUP_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_GROUP_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }
}

/**
 * Asks the playlist manager to read PLAYLIST_FILENAME, accepting a saved copy no older than
 * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by
 * PlaylistManagerReceiver.
 */
private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.callara.Podcast38371.PlaylistManager.action.LOAD",
            null, Podcast38371.this, Podcast38371_PlaylistManager.class);
    intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
    intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
    startService(intent);
}

/**
 * Applies a repeat mode to the player and the playlist, stores its name under PREF_KEY_REPEAT with
 * a synchronous commit, and reports descriptionText in a toast. One Toast is reused, so repeated
 * taps replace its text instead of queuing new toasts. A null or empty text, as the options menu
 * passes, shows nothing.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String descriptionText) {
    if (audioService != null) {
        audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
        playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString(PREF_KEY_REPEAT, mode.name());
            editor.commit();
        }
    }
    if (descriptionText != null && descriptionText.length() > 0) {
        if (descriptionText != null && descriptionText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(descriptionText);
                toast.show();
            }
        }
    }
}

/**
 * One listener serves both OK and Cancel, so callers tell them apart by the which argument.
 * Backing out of the dialog goes to cancelListener instead.
 */
private void showPermissionDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(Podcast38371.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

/**
 * Records the first fully visible row, the playback state and the current index in the activity's
 * preferences. NO_POSITION, as with an empty list or a row taller than the screen, is stored as 0.
 * It runs on each onPause and before a manual refresh.
 */
protected void savePlaylistState() {
    if (layoutManager != null) {
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPosition == RecyclerView.NO_POSITION) {
            firstPosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(STATE_KEY_POSITION, firstPosition);
                if (playlist != null) {
                    editor.putString(STATE_KEY_PLAYLIST_STATE, playlist.playbackState.name());
                    editor.putInt(STATE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
}

/**
 * Called after every adapter update in refreshAdapter, so a rebuilt list reopens at the saved row,
 * or at row 0 when none was saved.
 */
protected void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
        int firstPosition = prefs.getInt(STATE_KEY_POSITION, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(firstPosition);
        }
    }
}

/**
 * On connect, the player receives this screen's playlist when it has none or an empty one. When it
 * already holds the same playlist, its instance replaces the screen's, so rows show its current
 * track and state. A different non-empty list is left untouched. The cache is then synced again
 * and any pending autoplay runs, with the explicit track taking precedence over autoStartPending.
 */
private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        ServiceBinder b = (ServiceBinder) binder;
        audioService = (AudioService) b.serviceReference.get();
        playerBound = true;
        if (playlist != null && audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p == null || p.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            } else {
                if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter a = (PlaylistAdapter) recycler.getAdapter();
                    if (a != null) {
                        a.setPlaylist(p);
                    }
                }
            }
            startCacheSync();
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                playTrack(0);
                autoStartPending = false;
            }
        }
        // Menu items such as goto_current_track depend on the player, so the menu is rebuilt on
        // every connect.
        supportInvalidateOptionsMenu();
    }

    // Only the flag is cleared and audioService keeps its last value, which is why playTrack can
    // find playerBound false while a service is still set.
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        playerBound = false;
    }
};

/**
 * On connect, the cache service is told which cache files this screen uses, and the player is
 * activated if it holds this playlist. The adapter gets the cache so rows can show download state,
 * and a sync then reconciles the entries with disk.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        ServiceBinder b = (ServiceBinder) binder;
        cacheService = (AudioCacheService) b.serviceReference.get();
        cacheBound = true;
        cacheService.setCurrentFile(CACHE_FILENAME);
        cacheService.preloadFile(PLAYLIST_CACHE_FILENAME);
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            audioService.setActive(true);
        }
        PlaylistAdapter a = (PlaylistAdapter) recycler.getAdapter();
        if (a != null) {
            a.setCacheService(cacheService);
        }
        startCacheSync();
    }

    // The adapter loses its cache reference, so rows stop reading from a service that has gone.
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        cacheBound = false;
        adapterSource = null;
        PlaylistAdapter a = (PlaylistAdapter) recycler.getAdapter();
        if (a != null) {
            a.setCacheService((CacheSnapshot) null);
        }
    }
};

/**
 * Each tick switches the current-time view between visible and invisible. titleVisible is inverted
 * after being applied, so consecutive ticks alternate.
 */
private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
        if (currentTimeView != null) {
            if (titleVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            titleVisible = !titleVisible;
        }
    }
});

/**
 * Copies the player's position into the seek bar and time text, posting itself again on the seek
 * bar every 1000 ms while the player plays. Once playback stops it no longer reschedules, so it
 * must be posted again to resume updates. A position of -1 shows "0:00".
 */
private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    }
};

/**
 * Returns "podcast_event".
 */
private static String getAnalyticsPrefix() {
    return "Podcast".toLowerCase() + "_event";
}

/**
 * True whenever the player holds an equivalent playlist, whether it is playing, paused or stopped.
 */
private boolean isCurrentPlaylistPlaying() {
    final boolean result = (audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    return result;
}

/**
 * From API level M on, WRITE_SETTINGS is granted only through a system screen. After explaining
 * why, this method opens ACTION_MANAGE_WRITE_SETTINGS for the package and waits for
 * onActivityResult. The action and track are remembered for that return, and declining clears
 * them.
 */
private void requestWriteSettings(final int contextItem, int index) {
    pendingRequestType = contextItem;
    pendingRequestIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.callara"));
                            startActivityForResult(intent, REQUEST_AUDIO_PERM_WRITE_ALLOWED);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
            });
}

/**
 * Stores the message for onSaveInstanceState and shows it in the track title view. The view is
 * looked up again when playTrack or onStop has dropped it.
 */
private void showStatusText(String statusMessage) {
    statusText = statusMessage;
    if (trackTitleView == null) {
        trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
        trackTitleView.setText(statusMessage);
    }
}

/**
 * Returns false for null and for the URL whose last fetch failed, so the dialog flow skips a
 * repeat fetch of that stream.
 */
private boolean hasNewHtml(String url) {
    final boolean result = ((url != null) && !url.equals(lastBadHtml));
    return result;
}

/**
 * Selects a track and asks the player to play it. The item comes from the adapter, so nothing is
 * sent before the adapter exists or when there is no player. The command carries the track index
 * and, when the cache remembers a position of 0 or more for the URI, a SEEK_TO so playback resumes
 * there. The title view reference is dropped, so the next status message looks it up afresh.
 */
private void playTrack(int trackNumber) {
    if (playlist != null) {
        playlist.setCurrentIndex(trackNumber);
    }
    PlaylistAdapter a = (PlaylistAdapter) recycler.getAdapter();
    AudioItem item = null;
    if (a != null) {
        item = a.getItem(trackNumber);
    }
    if (item != null) {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Podcast38371.this, audioService.getClass());
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackNumber);
            if (cacheService != null) {
                int seekPos = cacheService.getPosition(item.uri);
                if (seekPos >= 0) {
                    intent.putExtra("com.callara.extra.SEEK_TO", seekPos);
                }
            }
            startService(intent);
            trackTitleView = null;
            // Binding again covers the case where the service disconnected but audioService still
            // points at it.
            if (!playerBound) {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
}

CacheSyncTask cacheSyncTask;

/**
 * Cancels any running sync, interrupting it, before starting a new one, so at most one
 * reconciliation runs and the latest state wins. It is called on both service connections and when
 * a cache file loads.
 */
private void startCacheSync() {
    if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
        cacheSyncTask.execute();
    }
}

/**
 * Checks in turn that external storage is mounted, a playlist exists, the index is valid and the
 * item is not a live stream. A ringtone also needs a device with a phone radio. Each failed check
 * shows its own toast; otherwise SetRingtoneService receives the item, the playlist folder and the
 * type.
 */
private void setRingtone(int trackNumber, int ringtoneType) {
    if (isExternalStorageMounted()) {
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackNumber)) {
                item = playlist.getItem(trackNumber);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Podcast38371.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // isNonGsmPhone is true unless the phone type is NONE, so only the ringtone
                    // type is refused on devices without telephony.
                    if (!isNonGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast38371.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(Podcast38371.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast38371.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    } else {
        Toast.makeText(Podcast38371.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
}

/**
 * Names only the three RingtoneManager types that setRingtone uses; any other value throws.
 */
private String getRingtoneTypeName(int ringtoneType) {
    switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
}

/**
 * Rebuilds the playlist from the resource arrays through the playlist manager. An empty playlist
 * carrying the id, source and modes is published as current before the EXPAND command, which names
 * the arrays and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR. The
 * refresh animation starts now and stops when either broadcast arrives.
 */
private void expandPlaylist() {
    final Intent intent = new Intent("com.callara.Podcast38371.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast38371_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast38371.this);
    builder.id = PLAYLIST_DESCRIPTION_PREFIX;
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = getPlaybackOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = PLAYLIST_ID;
    Podcast38371_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast38371_track_files);
    intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast38371_track_titles);
    intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast38371_track_descriptions);
    intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast38371_track_types);
    intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
    intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
    startService(intent);
    startRefreshAnimation();
}

/**
 * Creates the adapter on first use, or hands the existing one the current playlist and, when
 * bound, the cache; then it restores the saved scroll row. With both a playlist and a player, it
 * settles pending autoplay: the requested track, or track 0 when autoStartPending is set, starts
 * only if the player is stopped or is paused on another list. Example: autoPlayTrack 3 while the
 * player plays another list starts nothing, and autoPlayTrack still becomes -1. Without a player,
 * the request waits for playerConnection.
 */
private void refreshAdapter() {
    if (recycler == null) {
        return;
    }
    RecyclerView.Adapter a = recycler.getAdapter();
    if (a == null) {
        a = new PlaylistAdapter(Podcast38371.this, this, Podcast38371.this,
                playlist, cacheService, R.layout.podcast_list_row_podcast38371);
        recycler.setAdapter(a);
    } else {
        PlaylistAdapter adapter = (PlaylistAdapter)a;
        if (adapter != null) {
            adapter.setPlaylist(playlist);
            if (cacheService != null) {
                adapter.setCacheService(cacheService);
            }
        }
    }
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
        if (autoPlayTrack >= 0) {
            boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoStartPending) {
                return;
            }
            boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentList)) {
                playTrack(0);
            }
        }
        autoStartPending = false;
    }
}

/**
 * Playback order given to every playlist built or reloaded here and used by the shuffle button.
 * result starts as SEQUENTIAL and is returned as such.
 */
private Playlist.ShuffleMode getPlaybackOrder() {
    Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
    if (result == null) {
        if (playlist != null) {
            result = playlist.shuffleMode;
        } else if (audioService != null) {
            result = audioService.getShuffleMode();
        } else {
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
    }
    return result;
}

/**
 * Only MEDIA_MOUNTED counts, so a read-only mount or missing storage fails the check.
 */
private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
}

/**
 * True when the device reports a phone type other than NONE, and also when no TelephonyManager is
 * available.
 */
private boolean isNonGsmPhone() {
    boolean result = true;
    TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
        int phoneType = telephonyManager.getPhoneType();
        result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }
    return result;
}

/**
 * Below API level M, writing system settings needs no runtime grant, so the answer is true.
 */
private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        result = Settings.System.canWrite(this);
    }
    return result;
}

/**
 * Back from the write-settings screen, if the grant was given and an action is pending, the flow
 * continues to the storage permission step; otherwise the pending request is dropped. The
 * superclass is called for every request code.
 */
@Override
public void onActivityResult(int requestCode, int resultCode,
                                Intent data) {
    if (requestCode == REQUEST_AUDIO_PERM_WRITE_ALLOWED) {
        boolean canWrite = canWriteSettings();
        if (canWrite) {
            if (pendingRequestType != -1 &&
                    pendingRequestIndex != -1) {
                handleStoragePermission(pendingRequestType,
                        pendingRequestIndex);
            }
        } else {
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Handles the transport buttons. Play hands the playlist to the player and plays its current
 * index, or index 0 without a playlist. Previous and next move only the on-screen selection when
 * the player does not hold this list; otherwise they go to the player. The repeat button cycles
 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and with no playlist the first tap sets ONE_TRACK.
 */
@Override
public void onClick(View view) {
    if (view != null) {
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Podcast38371.this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Podcast38371.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Podcast38371.this, audioService.getClass());
                startService(intent);
            }
        } else {
            if (id == R.id.prev) {
                if (!isCurrentPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast38371.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            Podcast38371.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                if (!isCurrentPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast38371.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Podcast38371.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaybackOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

/**
 * Saves the scroll row and playback state every time the activity leaves the foreground.
 */
@Override
public void onPause() {
    super.onPause();
    savePlaylistState();
    configChanging = false;
}

/**
 * The item id carries the track number set by populateContextMenu, and the group selects the
 * action. Ringtone, notification and alarm go through two grants: write-settings first, then
 * storage. Download actions apply only to remote, non-live items and fall back to a DOWNLOAD
 * command intent when the cache is not bound. Pause, stop and rewind act on the player only for
 * the row it is on. Unknown groups and an id of -1 go to the superclass.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
    int trackNumber = item.getItemId();
    if (trackNumber != -1) {
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(CONTEXT_GROUP_RINGTONE, trackNumber);
                    } else {
                        requestWriteSettings(CONTEXT_GROUP_RINGTONE, trackNumber);
                    }
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(CONTEXT_GROUP_NOTIFICATION, trackNumber);
                    } else {
                        requestWriteSettings(CONTEXT_GROUP_NOTIFICATION, trackNumber);
                    }
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(CONTEXT_GROUP_ALARM, trackNumber);
                    } else {
                        requestWriteSettings(CONTEXT_GROUP_ALARM, trackNumber);
                    }
                }
                break;
            case CONTEXT_GROUP_SHARE:
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            String metadata = describeTrack(audioItem);
                            if (metadata.length() == 0) {
                                metadata = getString(R.string.listening_to,
                                        ResourceLookup.getName(Podcast38371.this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, metadata);
                        } else {
                            Toast.makeText(Podcast38371.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast38371.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        boolean download = audioItem.isRemote() && !audioItem.type.isLiveStream();
                        if (download) {
                            // The play command is wrapped in a PendingIntent under a fresh id and
                            // given to the cache service with autoplay set, either directly or
                            // through a DOWNLOAD intent when the cache is not bound.
                            int id = IdGenerator.nextId();
                            PendingIntent pi = createPlayPendingIntent(this, playlist, trackNumber, audioItem.title, id);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pi);
                                } else {
                                    Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                    intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                getAnalyticsPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Podcast38371.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        boolean download = audioItem.isRemote() && !audioItem.type.isLiveStream();
                        if (download) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.callara.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_STREAM:
            case CONTEXT_GROUP_PLAY:
                // Stream and Play both start the track, and playTrack resumes from any cached
                // position.
                playTrack(trackNumber);
                getAnalyticsPrefix();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackNumber));
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Podcast38371.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackNumber));
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Podcast38371.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    // Rewind seeks the player to 0 when this row is current, calls
                    // cacheService.setLevel with 0 for the track's URI when the cache is bound,
                    // and redraws when either happened.
                    boolean list = false;
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackNumber));
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        list = true;
                    }
                    if (cacheService != null) {
                        cacheService.setLevel(playlist.getUri(trackNumber), 0);
                        list = true;
                    }
                    if (list) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_PROPERTIES:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        // The lookup starts in onPrepareDialog for DIALOG_GET_TRACK_INFO, which
                        // reads this item.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    return super.onContextItemSelected(item);
}

/**
 * Share is shown as an action button or removed. Refresh is kept only when needRefreshAction is
 * set, and a refresh animation requested before the menu existed starts now.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareActionEnabled) {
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
    if (needRefreshAction) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (progressWhenReady) {
            startRefreshAnimation();
        }
    } else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }
    boolean result = super.onCreateOptionsMenu(inflater, menu, true);
    return result;
}

/**
 * Loads an ad into the content ad container when the base class asks for the delayed load.
 */
@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

@Override
protected void onUserLeaveHint() {
}

/**
 * Handles the options menu. Repeat items need a playlist and show no toast. Share prefers the
 * player's now-playing text, ignoring the no_track placeholder, plus the current item's URI;
 * failing that it uses the selected track through describeTrack, and as a last resort a
 * listening_to line built from themeColor. Refresh saves the scroll row and expands the list
 * again. Items not handled here go to the superclass.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    Intent intent = null;
    switch (item.getItemId()) {
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }
        case R.id.preferences:
            intent = new Intent(Podcast38371.this, PodcastPreferences.class);
            startActivity(intent);
            result = true;
            break;
        case R.id.share: {
            String contentShare = "";
            if (audioService != null && audioService.hasActiveTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        contentShare = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (contentShare.length() > 0) {
                        contentShare += " ";
                    }
                    contentShare += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                contentShare = describeTrack(playlist.getCurrentItem());
            }
            if (contentShare.length() == 0) {
                contentShare = getString(R.string.listening_to,
                        ResourceLookup.getName(Podcast38371.this, themeColor));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, contentShare);
            startActivity(intent);
            result = true;
            break;
        }
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getAnalyticsPrefix();
            getActivityTitleForAnalytics();
            result = true;
            break;
        // Opens the episode screen for the player's track only when the player holds this playlist
        // and a track is selected; otherwise it shows a toast.
        case R.id.goto_current_track: {
            boolean isCurrent = false;
            int trackNumber = -1;
            if (playlist != null && audioService != null) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                trackNumber = playlist.getCurrentIndex();
            }
            if (isCurrent && trackNumber != -1) {
                intent = new Intent(Podcast38371.this, Podcast38371_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(INTENT_TRACK_NUMBER, trackNumber);
                Podcast38371_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            } else {
                String toastText = getString(R.string.no_current_track);
                Toast.makeText(Podcast38371.this, toastText, Toast.LENGTH_LONG).show();
            }
            result = true;
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), null,
                        Podcast38371.this, audioService.getClass());
                startService(service);
            }
            result = true;
            break;
        default:
            break;
    }
    return result || super.onOptionsItemSelected(item);
}

/**
 * goto_current_track shows only when the player holds this playlist and the playlist has a current
 * index. The supportInvalidateOptionsMenu calls after connects and loads rerun this check.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem;
    menuItem = menu.findItem(R.id.goto_current_track);
    if (menuItem != null) {
        boolean isCurrent = false;
        int trackNumber = -1;
        if (playlist != null && audioService != null) {
            isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            trackNumber = playlist.getCurrentIndex();
        }
        boolean visible = isCurrent && (trackNumber != -1);
        menuItem.setVisible(visible);
    }
    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
}

/**
 * Coming back from stopped, the list is fetched again according to the manager's recorded status.
 * An expanded list is expanded anew, and a saved one is loaded if it is no older than a day. Other
 * statuses leave the list as it is.
 */
@Override
protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
        AdLoader.reset();
        PlaylistStatus status = Podcast38371_PlaylistManager.readStatus(Podcast38371.this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
        }
    }
}

/**
 * Marks that the activity is being kept across a configuration change; onPause clears the flag.
 */
@Override
public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Reconciles the cache entry of every track with the files on disk and, when the player is bound,
 * with what it is playing. The playlist and cache are copied into locals at the start, while
 * audioService is read from the field each time. The result is a boxed Boolean telling
 * onPostExecute whether anything changed.
 */
final class CacheSyncTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] params) {
        boolean result = false;
        final Playlist playlist = Podcast38371.this.playlist;
        final AudioCacheService cacheService = Podcast38371.this.cacheService;
        // With no playlist or no cache there is nothing to check, and the result stays false.
        if (playlist != null && cacheService != null) {
            boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
            boolean isPreloadEnabled = StorageUtils.isDownloadAllowed();
            if (audioService != null) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the player is on another list, isCurrent carries no weight, because below
                // it is only used together with isCurrentList.
                AudioItem currentItem = isCurrentList ?
                        audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (cacheService.containsEntry(url)) {
                            CacheItem ci = cacheService.getItem(url);
                            // An entry marked downloaded loses its flag when its file is gone,
                            // when its file name is empty, or whenever external storage is
                            // unavailable. An entry in DOWNLOADED state without the flag gets the
                            // flag when its file exists and drops back to NONE when it does not.
                            // Example: ci.downloaded is true but the user deleted the file, so
                            // setFlag(url, false) runs and result becomes true.
                            if (ci.downloaded) {
                                boolean exists = false;
                                if (hasExternalStorage && cacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0) {
                                    String path = cacheService.getFilePath(ci.fileName);
                                    File file = new File(path);
                                    exists = file.exists();
                                }
                                if (!exists) {
                                    cacheService.setFlag(url, false);
                                    result = true;
                                }
                            } else {
                                if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (hasExternalStorage && cacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        String path = cacheService.getFilePath(ci.fileName);
                                        File file = new File(path);
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        cacheService.setFlag(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                            // Queued downloads start for remote, non-live items when downloading
                            // is allowed. Rows marked PLAYING or STREAMING that are not the
                            // player's current track are reset to STOPPED.
                            CacheItem.CacheState status = ci.state;
                            if (isPreloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                boolean downloadNeeded = (item.isRemote() && !item.type.isLiveStream());
                                if (downloadNeeded) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentList || !isCurrent) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The player's current track gets STREAMING, PLAYING or PAUSED to match
                        // the service; a stopped player leaves it unchanged.
                        if (isCurrentList && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                // With no player bound, only the disk check runs.
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (cacheService.containsEntry(url)) {
                            CacheItem ci = cacheService.getItem(url);
                            if (ci.downloaded) {
                                boolean exists = false;
                                if (hasExternalStorage && cacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0) {
                                    String path = cacheService.getFilePath(ci.fileName);
                                    File file = new File(path);
                                    exists = file.exists();
                                }
                                if (!exists) {
                                    cacheService.setFlag(url, false);
                                    result = true;
                                }
                            } else {
                                if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (hasExternalStorage && cacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        String path = cacheService.getFilePath(ci.fileName);
                                        File file = new File(path);
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        cacheService.setFlag(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object isDirty) {
        // Results from a cancelled run are dropped, so a stopped activity or an outdated sync does
        // not redraw the list.
        if (!isCancelled() && (Boolean) isDirty && recycler != null) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCancelled() {
    }

}

/**
 * Sets up the list and restores dialog, status and refresh state from the bundle, then obtains the
 * playlist. If the playlist manager is idle, an expandable list is requested from it and arrives
 * later by broadcast, while a fixed list is built from the resource arrays at once. If the manager
 * is busy, no new request is made; the refresh state is recomputed only on a fresh start, and the
 * refresh animation restarts while an expand is running.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be set before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast38371_activity_title);
    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    if (themeColor == -1) {
        themeColor = ResourceLookup.getId(this);
    }
    if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
        lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
        pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GET_TRACK_INFO_TASK_PENDING);
        trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
        trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
        trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
        trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
        trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
        trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
        trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
        statusText = savedInstanceState.getString(STATUS_TEXT);
        if (statusText != null) {
            showStatusText(statusText);
        }
        progressWhenReady = savedInstanceState.getBoolean(SHOW_PROGRESS_WHEN_ACTION_READY);
        needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
        playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
        // Autoplay is read only on a fresh launch, so a recreated activity does not start the
        // track again.
        autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
        intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }
    autoStartPending = false;
    if (!Podcast38371_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast38371_track_types,
                R.array.Podcast38371_track_files);
        if (playlistExpandable) {
            needRefreshAction = true;
            // a freshly started screen accepts a cached playlist up to a day old
            loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0L :
                    PLAYLIST_MAX_AGE_MILLIS);
        } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast38371.this);
            builder.id = PLAYLIST_DESCRIPTION_PREFIX;
            Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                    R.array.Podcast38371_track_files,
                    R.array.Podcast38371_track_titles,
                    R.array.Podcast38371_track_descriptions,
                    R.array.Podcast38371_track_types);
            trackBuilder.source = Playlist.PlaylistSource.MANUAL;
            trackBuilder.shuffleMode = getPlaybackOrder();
            trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
            trackBuilder.id = PLAYLIST_ID;
            playlist = trackBuilder.build();
            refreshAdapter();
        }
    } else {
        if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38371_track_types,
                    R.array.Podcast38371_track_files);
            needRefreshAction = playlistExpandable;
        }
        if (Podcast38371_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Loads the content ad and records the display rotation.
    LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, ad);
    WindowManager windowManager = (WindowManager)
            getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
        lastRotation = display.getRotation();
    }

}

/**
 * Managed dialogs: Android creates each once and reuses it until removeDialog, while
 * onPrepareDialog fills it on every showing. The info dialog's OK and cancel clear
 * showingTrackInfo. Cancelling the progress dialog cancels the lookup and removes the dialog.
 */
@Override
protected Dialog onCreateDialog(int id) {
    Dialog result;
    switch (id) {

        case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            result = new android.support.v7.app.AlertDialog.Builder(Podcast38371.this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        break;

        case DIALOG_GET_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(Podcast38371.this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only a running lookup is cancelled; with pendingTask null, the dialog simply
                    // closes.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            result = progressDialog;
        }
        break;

        default:
            result = super.onCreateDialog(id);
            break;

    }
    return result;
}

/**
 * Cancels a running lookup and drops the player reference; unbinding already happened in onStop.
 */
@Override
public void onDestroy() {
    if (pendingTask != null) {
        pendingTask.cancel(true);
        pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
}

/**
 * Request codes equal the CONTEXT_GROUP value passed by handleStoragePermission. grantResults is
 * empty when the request was interrupted, which counts as refused. The pending request is cleared
 * whatever the outcome.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
        case REQUEST_AUDIO_PERM_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQUEST_AUDIO_PERM_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_AUDIO_PERM_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }
    pendingRequestType = -1;
    pendingRequestIndex = -1;
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Fills whichever managed dialog is about to show. For the info dialog, each section's heading,
 * divider and text are shown only when its value is non-empty. For the progress dialog, the lookup
 * starts here: live streams fetch stream metadata, and assets and other files have their tags
 * read. The result is posted back through showTrackInfo or onTrackInfo.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackTitle != null && trackTitle.length() > 0) {
                    textView.setText(trackTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so that it runs after the new text is laid out, restoring
                        // trackInfoScrollY.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    } else if (id == DIALOG_GET_TRACK_INFO) {
        final AudioItem item = pendingTrackItem;
        if (item != null) {
            boolean isStream = item.type.isLiveStream();
            if (isStream) {
                // A stream whose last fetch failed skips the network and shows its info at once,
                // without stream details.
                if (hasNewHtml(item.uri)) {
                    pendingTrackItem = item;
                    Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                        @Override
                        public void onStreamInfo(StreamInfo info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            // Records the failing URL so that hasNewHtml rejects it next time.
                            lastBadHtml = url;
                        }
                    };
                    Downloader downloader = new Downloader(listener);
                    pendingTask = downloader;
                    downloader.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, StreamInfo.empty());
                }
            } else {
                pendingTrackItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // The file's tags fill artist, album and year; "" when none were read.
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    trackTitle = item.title;
                                    trackShoutcast = "";
                                    trackArtist = info != null ? info.artist : "";
                                    trackAlbum = info != null ? info.album : "";
                                    trackYear = info != null ? info.year : "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened as file descriptors from the app's assets, prefixed with
                // the playlist folder when there is one. Example: folder "audio" and URI "ep1.mp3"
                // open "audio/ep1.mp3". If the open fails, the dialog shows the item without tags.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String filename = item.uri;
                        String listPath = playlist != null ? playlist.folder : null;
                        if (listPath != null && !"".equals(listPath)) {
                            filename = listPath + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Other tracks are read from their URI by StreamInfoTask.
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    pendingTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
            }
        } else {
            // With no item to describe, the progress dialog is removed on the next pass of the
            // main thread.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }
}

@Override
public void onResume() {
    super.onResume();
}

/**
 * Captures the info dialog's live scroll offset before saving. The track fields are stored even
 * when no dialog is open.
 */
@Override
public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (pendingTrackItem != null) {
        bundle.putParcelable(GET_TRACK_INFO_TASK_PENDING, pendingTrackItem);
    }
    bundle.putString(LAST_BAD7_HTML, lastBadHtml);
    bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
            trackInfoScrollY = view.getScrollY();
            bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
    }
    bundle.putString(TRACK_INFO_TITLE, trackTitle);
    bundle.putString(TRACK_INFO_ALBUM, trackAlbum);
    bundle.putString(TRACK_INFO_ARTIST, trackArtist);
    bundle.putString(TRACK_INFO_YEAR, trackYear);
    bundle.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
    bundle.putString(TRACK_INFO_DESCRIPTION, trackDescription);
    bundle.putBoolean(SHOW_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
    bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    bundle.putString(STATUS_TEXT, statusText);
}

/**
 * A colour of -1 leaves the previous toolbar colour in place.
 */
@Override
protected void onToolbarSwatchReady(int color, int titleCombo) {
    if (color != -1) {
        toolbarColor = color;
    }
}

// Hands the playlist to the audio service, keeping the playing track selected when the
// service already plays an equivalent list.
private void setPlaylistInternal(Playlist p) {
    // Without a player or a list, there is nothing to hand over.
    if (audioService != null && p != null) {
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            // If the player's list equals the screen's current list, it is replaced directly. If
            // it is neither equal nor the same playlist, the player is left alone and the method
            // returns. A list that is the same but not equal gets its index aligned: the player's
            // index is kept when it still points at the playing item, and otherwise the playing
            // item is searched for in p, first by item and then by URI. Example: the player's list
            // reports index -1 while it plays an item at position 2 of p, so p's current index
            // becomes 2.
            if (!current.isEqualTo((Object) playlist)) {
                if (!current.isSamePlaylist(p)) {
                    return;
                }
                int index = current.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null) {
                        index = p.indexOf(playing);
                        if (index == -1) {
                            index = p.indexOfUri(playing.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (p.isValidIndex(index)) {
                    p.setCurrentIndex(index);
                }
            }
            // The new list takes the player's playback state, so rows draw correctly.
            p.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(p);
        audioService.playerType = 2;
    }
}

/**
 * Reads the play mode and, once per start, binds the player and starts and binds the cache.
 * Binding with BIND_AUTO_CREATE creates the player if needed. The cache is also started, so
 * unbinding in onStop does not by itself end it. When the cache is already bound, it is told again
 * which files to use, and the four receivers are registered when absent.
 */
@Override
public void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getDefaultPlayMode(Podcast38371.this);
    if (!playerBound && !playerBindRequested) {
        playerBindRequested = true;
        Intent intent = new Intent("com.callara.audio.action.START",
                null, Podcast38371.this, AudioService.class);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindRequested) {
        cacheBindRequested = true;
        Intent intent = new Intent("com.callara.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);
        startService(intent);
        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else {
        if (cacheBound) {
            if (cacheService != null) {
                cacheService.setCurrentFile(CACHE_FILENAME);
                cacheService.preloadFile(PLAYLIST_CACHE_FILENAME);
            }
        }
    }
    if (cacheServiceReceiver == null) {
        cacheServiceReceiver = cacheServiceReceiver();
    }
    if (audioServiceReceiver == null) {
        audioServiceReceiver = audioServiceReceiver();
    }
    if (ringtoneReceiver == null) {
        ringtoneReceiver = ringtoneReceiver();
    }
    if (playlistReceiver == null) {
        playlistReceiver = playlistReceiver();
    }
}

/**
 * Registers a receiver for the ringtone service's RINGTONE_SET and ERROR broadcasts.
 */
private SetRingtoneReceiver ringtoneReceiver() {
    SetRingtoneReceiver result = null;
    IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.callara.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    result = new SetRingtoneReceiver();
    if (result != null) {
        broadcastManager.registerReceiver(result, filter);
    }
    return result;
}

/**
 * Registers for five playlist manager broadcasts. PlaylistManagerReceiver acts on loaded, not
 * loaded, expanded and error.
 */
private PlaylistManagerReceiver playlistReceiver() {
    PlaylistManagerReceiver result = null;
    IntentFilter filter = new IntentFilter("com.callara.Podcast38371.PlaylistManager.broadcast.PLAYLIST_LOADED");
    filter.addAction("com.callara.Podcast38371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction("com.callara.Podcast38371.PlaylistManager.broadcast.PLAYLIST_SAVED");
    filter.addAction("com.callara.Podcast38371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    filter.addAction("com.callara.Podcast38371.PlaylistManager.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    result = new PlaylistManagerReceiver();
    if (result != null) {
        broadcastManager.registerReceiver(result, filter);
    }
    return result;
}

/**
 * Expands the refresh item's action view when the menu exists; otherwise it records the request in
 * progressWhenReady for onCreateOptionsMenu.
 */
protected void startRefreshAnimation() {
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressWhenReady = false;
    } else {
        progressWhenReady = true;
    }
}

/**
 * Collapses the action view if there is one and clears any deferred request.
 */
protected void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
}

/**
 * The SAVE intent names only the file; the list to write is published through setCurrentPlaylist
 * just before it.
 */
private void savePlaylist() {
    Intent intent = new Intent("com.callara.Podcast38371.PlaylistManager.action.SAVE",
            null, Podcast38371.this, Podcast38371_PlaylistManager.class);
    intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
    Podcast38371_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
}

/**
 * Tears down in order. It saves an expandable list unless the manager is already saving or
 * expanding, cancels the sync task and unbinds the player. It detaches the cache from the adapter
 * before saving and unbinding the cache. Finally it unregisters the four receivers, so no
 * broadcast reaches a stopped screen, and drops the cached views.
 */
@Override
public void onStop() {
    super.onStop();
    if (playlistExpandable) {
        if (!Podcast38371_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
    }
    if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }
    if (playerBound) {
        unbindService(playerConnection);
        playerBound = false;
        playerBindRequested = false;
    }
    PlaylistAdapter a = (PlaylistAdapter) recycler.getAdapter();
    if (a != null) {
        a.setCacheService((CacheSnapshot) null);
    }
    // Called while cacheService still holds the bound instance, which is set to null just below.
    AudioCacheService.saveCache(this, cacheService);
    if (cacheBound) {
        unbindService(cacheConnection);
        cacheBound = false;
        cacheBindRequested = false;
        cacheService = null;
    }
    if (cacheServiceReceiver != null) {
        broadcastManager.unregisterReceiver(cacheServiceReceiver);
        cacheServiceReceiver = null;
    }
    if (audioServiceReceiver != null) {
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
        broadcastManager.unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
        broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
}

/**
 * Parent activity class names come from a string array resource.
 */
@Override
public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
}

/**
 * Delegates to the shared NavigationHelper with the "material" argument.
 */
@Override
protected boolean isParentReachable() {
    final boolean result = reachabilityChecker.isReachable(this, "material");
    return result;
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
 * Layout in which this activity's findViewById calls search.
 */
@Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
}

}
