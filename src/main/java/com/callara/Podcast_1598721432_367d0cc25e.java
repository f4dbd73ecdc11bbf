/*
 * Shows a list of audio episodes in a RecyclerView and drives playback, downloading and track
 * details for it through two bound services and a playlist manager service. The playlist field is
 * the shared state: onCreate builds it from resource arrays or PlaylistManagerReceiver delivers it
 * from the manager. It may be swapped for the instance the playback service already holds, and the
 * adapter, both menus and a background CacheSyncTask all read it. onStart binds the playback and
 * cache services and registers four local broadcast receivers; the connection callbacks hand over
 * the playlist, start a cache sync and run any pending autoplay, and onStop saves state, cancels
 * the sync, unbinds and unregisters. Buttons, row clicks, the options menu and the per-row context
 * menu become service intents; ringtone actions first pass through write-settings and storage
 * permission steps, and track details are fetched behind a progress dialog and then shown in an
 * info dialog whose fields survive recreation.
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
 * Receives layout button clicks through onClick, row clicks through onEpisodeClick and
 * context-menu requests through populateContextMenu; all three paths end in service intents,
 * playlist changes or a new activity.
 */
public class Podcast_1598721432_367d0cc25e extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet resolved; onCreate fills it from ResourceLookup.getId, and both share paths
     * use it to look up the fallback name when no track text is available.
     */
    int themeIndex = -1;
    /**
     * Together with pendingPermissionItem this remembers which ringtone action and which track
     * index wait on a permission answer; -1 means nothing is pending. handleStoragePermission and
     * requestWriteSettingsPermission set them, onActivityResult and onRequestPermissionsResult
     * consume them, and every cancel or deny path resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from 1 to 3 so it never collides with the runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Codes 1 to 3 serve twice: as the switch keys in handleStoragePermission and as the runtime
     * permission request codes that onRequestPermissionsResult maps back to a RingtoneManager
     * type.
     */
    private static final int REQUEST_CHANGE_RINGTONE = 1;
    private static final int REQUEST_CHANGE_NOTIFICATION = 2;
    private static final int REQUEST_CHANGE_ALARM = 3;

    /**
     * Overwritten from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by setRepeatMode, so repeated taps replace the text of the visible
     * toast instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Static, so its value is shared by every instance of this activity; populateContextMenu
     * offers the download entries only while it is true.
     */
    private static boolean downloadsEnabled;
    private int seekHint = -536870913;
    private int seekHintPrevious = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects; serviceBinding marks a bindService call already made, so onStart and
     * playTrackAt do not bind a second time while the first is pending.
     */
    private boolean serviceBound = false;
    /**
     * The bound playback service; null before the connection arrives and after onDestroy, so
     * nearly every use is guarded by a null test.
     */
    private AudioService audioService;
    private boolean serviceBinding = false;
    /**
     * The bound cache service; onStop saves its cache and then sets this to null after unbinding.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * These flags gate context-menu groups 1, 2 and 3 (ringtone, notification, alarm) in
     * onContextItemSelected; shareEnabled gates group 4 both when building and when handling the
     * menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
     * or removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Flipped by each blinkRunner tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean timeVisible = false;
    /**
     * True when the playlist comes from the manager service (load, expand, save) instead of being
     * built from resource arrays in onCreate; saved across recreation and checked again in
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Last text put in the title view by setTrackTitle; saved in onSaveInstanceState and shown
     * again from onCreate, so an error message survives rotation.
     */
    private String statusText;
    /**
     * Requests playback from track 0 once both playlist and service are available;
     * onServiceConnected or setupAdapter clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Created with the looper of the thread that constructs the activity, so background lookup
     * callbacks post their dialog work through it onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Receivers are registered in onStart only while their fields are null and unregistered and
     * nulled in onStop, so null means not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Display rotation recorded in onCreate; -1 until the default display is read.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on first creation, -1 for none;
     * onServiceConnected or setupAdapter, whichever runs with both playlist and service present,
     * plays it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Keeps the list in step with the cache service's local broadcasts: redraws rows on status
     * changes, reruns the cache sync when a cache file finishes loading and shows deletion and
     * error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any download status change redraws every row, because the adapter reads each row's
            // status from the cache service when binding it.
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast_1598721432_367d0cc25e.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the shared cache file and this activity's own file, the two opened in
                // cacheServiceConnection and onStart, trigger a resync; loads of other files are
                // ignored.
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1598721432_367d0cc25e_cache.dat"))) {
                    // Entries just read from disk may disagree with the files present or with what
                    // the player is doing, so reconciliation runs again before the redraw.
                    cacheSyncStart();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                // Missing or empty error messages produce no toast.
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1598721432_367d0cc25e.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors playback-service broadcasts into the seek bar, the current-time text and the title,
     * but only while the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Returning early here keeps playback of another screen's playlist from moving this
            // seek bar or overwriting this title.
            boolean isCurrent = isCurrentPlaylistPlaying();
            if (!isCurrent) return;

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar may be null before the layout provides it or after onStop; the same
                // position feeds both the bar and the formatted time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title and is stored in statusText, so it is
                // shown again after recreation.
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callara.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Reconciles the cache service's per-URI entries with files on disk and with the playback
     * service on a background thread, returning whether any entry changed so onPostExecute knows
     * if the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Object[] p) {
            boolean changed = false;
            // Read once, as the UI thread replaces or (onStop) nulls these fields while this runs.
            final Playlist playlist = Podcast_1598721432_367d0cc25e.this.playlist;
            final AudioCacheService audioCacheService = Podcast_1598721432_367d0cc25e.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // autoRemove holds the result of isExternalStorageAvailable; when it is false
                // every fileExists below is false, so all downloaded entries are handled as if
                // their files were missing.
                boolean autoRemove = StorageUtils.isExternalStorageAvailable();
                // autoPlay holds the result of isDownloadAllowed; QUEUED entries are started only
                // while it is true.
                boolean autoPlay = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    AudioItem currentItem;

                    // isCurrent tells whether the service is playing from this playlist; when it
                    // is not, AudioItem.empty() stands in for the current item in the isSameAs
                    // tests below.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Cancellation is checked once per item, so cancel(true) from onStop stops the
                    // loop at the next item rather than mid-entry.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items with a cache entry are reconciled here; the current-item
                            // block further down runs even for items without one.
                            if (audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Entry marked downloaded whose file is gone: the flag is cleared.
                                // Example: an entry with fileName "a.mp3" whose file was deleted
                                // makes isFileCached false, so setFlag(uri, false) runs and
                                // changed becomes true.
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            autoRemove &&
                                                    isFileCached(audioCacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            autoRemove &&
                                                    isFileCached(audioCacheService, cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued remote item that is not a live stream is handed to
                                // download when downloads are allowed; live streams and local
                                // items stay queued.
                                if (autoPlay && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !isCurrentItem) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status is rewritten from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; in any other service
                            // state the status is left as it is.
                            if (isCurrent && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(uri,
                                            audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded flags are reconciled;
                    // the continue statements skip setting changed when the entry already matches
                    // disk.
                    for (int i = 0, s = playlist.size(); i < s; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            autoRemove &&
                                                    isFileCached(audioCacheService, cacheItem.fileName);
                                    if (fileExists) continue;
                                    audioCacheService.setFlag(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            autoRemove &&
                                                    isFileCached(audioCacheService, cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // false makes onPostExecute skip the adapter refresh entirely.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread; a task cancelled by onStop skips the refresh,
            // so no rows are touched after teardown.
            if (!isCancelled()) {
                if (result) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSnapshot cacheList;
    /**
     * Most recently started sync task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for dialog 2 and read again by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * These texts are filled just before showDialog(2), rendered by onPrepareDialog, and saved and
     * restored so the info dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * applied again after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched; it is non-null while progress dialog 3 is up and is
     * saved so onCreate can tell that a lookup was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Running detail lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose statistics download failed, so the next request for the
     * same URI skips the download; volatile so a write from the download callback is seen by later
     * reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in the next
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * True while info dialog 2 should be shown; cleared by its OK button or cancel, and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist; it may be replaced by the playback service's own instance
     * in onServiceConnected or by the manager's in PlaylistManagerReceiver, and CacheSyncTask
     * reads it from a background thread.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTrackTitle and reset in playTrackAt and onStop so the next use finds
     * the view again.
     */
    private TextView titleView;
    /**
     * Only updated when the toolbar callback reports a swatch other than -1.
     */
    private int toolbarSwatch;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null when the options menu has not been created yet or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
     * starts the animation then. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Handles the playback-service binding: reconciles which playlist instance the service and
     * activity use, starts a cache sync and runs any pending autoplay once the service is there.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service object is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            PlaylistAdapter adapter;
            if (playlist != null && audioService != null) {
                Playlist testPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this activity's playlist,
                // player type 2 (the value every intent from this activity carries) and is marked
                // active.
                if (testPlaylist == null || testPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(testPlaylist)) {
                    playlist = testPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(testPlaylist);
                    }
                }
                // Sync runs again now that each row can be compared with the service's current
                // item.
                cacheSyncStart();
                // An explicit autoplay track wins over pendingAutoPlay; both are cleared after one
                // use so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu recomputes the goto-current-track
            // visibility for the new service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Handles the cache-service binding: selects the cache files, passes the service to the
     * adapter and starts a sync; on disconnect it detaches the adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file becomes current and this activity's own file is preloaded;
            // when either finishes loading, the LOADED broadcast triggers another sync.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1598721432_367d0cc25e_cache.dat");
            // The playback service is activated again when it already holds this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter reads per-row download status from this service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            cacheSyncStart();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The snapshot is forgotten and the adapter detached so rows stop querying a service
            // that is gone.
            cacheList = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick applies the current timeVisible value and then inverts it, so the time text
     * alternates between shown and hidden.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms only while the service reports
     * playing, so the polling stops on its own once playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    // A position of -1 from the service is written to the bar as is, while the
                    // text shows "0:00".
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1598721432_367d0cc25e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array, which the base activity uses for
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared navigation helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which provides the recycler, title, time and ad views
        // looked up later.
        setContentView(R.layout.audio_main);
    }

    /**
     * The caller supplies requestCode from IdGenerator.nextId; since PendingIntents with equal
     * intents and request codes are treated as the same one, a fresh code keeps each play request
     * distinct. Flags are 0.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent serviceIntent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, serviceIntent, 0);
    }

    /**
     * Builds a PLAY intent for the playback service carrying the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix, the title when non-empty
     * and a PendingIntent the service can use to load the saved playlist JSON.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.callara.audio.action.PLAY", null,
            context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", index);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast_1598721432_367d0cc25e_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }
        // The nested load intent targets the same JSON file loadPlaylist and savePlaylist use, and
        // gets its own request code for the same reason as the outer one.
        Intent managerIntent = Podcast_1598721432_367d0cc25e_PlaylistManager.createLoadIntent(context,
            "Podcast_1598721432_367d0cc25e_playlist.json");
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, IdGenerator.nextId(), managerIntent, 0));
        return intent;
    }

    /**
     * Lookup callbacks call this, so task and item are cleared at once and the dialog work is
     * posted through the handler to its thread.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    final String EMPTY_STR = "";
                    String shoutcastInfo;
                    // Without stream statistics only the item title is shown and the stream
                    // section is left empty, which hides it.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        shoutcastInfo = EMPTY_STR;
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the item title and song title are separated by a blank
                        // line. Example: item "Radio X" playing "Song Y" gives "Radio X", an empty
                        // line, then "Song Y".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                                item.title + lineSeparator +
                                        lineSeparator + streamInfo.getSongTitle() :
                                item.title;
                        StringBuilder builder = new StringBuilder();
                        // The stream section lists, one per line, the online or offline status
                        // (online when status is non-zero), current and unique listeners, peak,
                        // maximum and bitrate.
                        builder.append(
                                getString(
                                        streamInfo.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate));
                        shoutcastInfo = builder.toString();
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blank for streams, so onPrepareDialog hides those
                    // rows.
                    trackInfoArtist = EMPTY_STR;
                    trackInfoAlbum = EMPTY_STR;
                    trackInfoYear = EMPTY_STR;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for a track: its title with album, artist and date in parentheses when
     * any of them is present, followed by the URI, all passed through the listening_to string.
     * Example: title "Intro", album "Live", artist "Band" and no date give "Intro (Live, Band) "
     * followed by the URI.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        String title;
        if (item != null &&
                (title = item.title) != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String dateStr = item.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDate = dateStr != null && dateStr.length() > 0;
            // The parentheses appear only when at least one of album, artist or date is non-empty;
            // otherwise the bare title is used.
            if (hasAlbum || hasArtist || hasDate) {
                Date date;
                StringBuilder builder = new StringBuilder();
                builder.append(title)
                        .append(" (");
                if (hasAlbum) {
                    builder.append(album);
                    if (hasArtist) {
                        builder.append(", ")
                                .append(artist);
                    }
                    if (hasDate) {
                        // The date string is parsed by DateParser and formatted as an abbreviated,
                        // locale-dependent date.
                        date = DateParser.parse(dateStr);
                        builder.append(", ")
                                .append(DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL));
                    }
                } else {
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasDate) {
                            date = DateParser.parse(dateStr);
                            builder.append(", ")
                                    .append(DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL));
                        }

                    } else {
                        if (hasDate) {
                            date = DateParser.parse(dateStr);
                            builder.append(DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL));

                        }
                    }
                }
                builder.append(")");
                title = builder.toString();
            }
            // The title is already known to be non-empty here, so one space always separates it
            // from the URI.
            if (title.length() > 0) {
                message = title + " ";
            } else {
                message = title;
            }
            message += item.uri;
        } else {
            // Without a title the URI alone is used; with neither, message stays empty and only
            // the listening_to text remains.
            if (item != null &&
                    (title = item.uri) != null && title.length() > 0) {
                message = item.uri;
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Runs a ringtone-type action once WRITE_EXTERNAL_STORAGE is granted. The request code and
     * index are stored first so a later permission answer can finish the action; if the permission
     * is already granted it acts at once and clears the pending state.
     */
    private void handleStoragePermission(int requestCode, int index) {
        String message;

        pendingPermissionRequest = requestCode;
        pendingPermissionItem = index;
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission, the system's rationale flag decides between an explanation
        // dialog and a direct request; the grant comes back to onRequestPermissionsResult under
        // requestCode.
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel and any other button clear the pending state; OK requests
                                // the permission with the stored request code.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1598721432_367d0cc25e.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Podcast_1598721432_367d0cc25e.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code picks the RingtoneManager type; any other code does nothing but
            // still clears the pending state.
            switch (requestCode) {
                case REQUEST_CHANGE_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CHANGE_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CHANGE_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON; maxAgeMs is passed through
     * unchanged, and the result comes back as a broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.action.LOAD", null,
            this, Podcast_1598721432_367d0cc25e_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
            "Podcast_1598721432_367d0cc25e_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Applies a repeat mode to the service and the playlist, whichever exist, stores it and shows
     * message as a toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Stored as the enum name under REPEAT_MODE in the named preferences file; commit writes
        // synchronously before returning.
        final String PREF_NAME =
                "com.callara.SoundBoardActivity";
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // The options-menu paths pass null and show no toast; the repeat indicator passes a
        // message.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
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
     * False for a missing service, a null or empty name, or when no file exists at the path the
     * service gives for that name.
     */
    private boolean isFileCached(AudioCacheService audioCacheService, String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True when the URL differs from the last failed one; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one click listener, told apart by the which argument; back or touching
     * outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The text is stored even when the view cannot be found, so it is still saved with the
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Explains why settings access is needed; OK opens the system write-settings screen for this
     * package, and its result returns to onActivityResult with code 50, which resumes the storage
     * permission step from the stored request and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        String message;
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = index;
        message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.callara"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Makes index the current track and asks the playback service to play it, resuming from the
     * cache service's saved position when there is one; nothing is sent when the adapter has no
     * item there or the service is not bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The playlist index is set before anything else, so the rows show the new current
            // track even when no play intent can be sent.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Podcast_1598721432_367d0cc25e.this, audioService.getClass()
                );
                serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", index);
                // A saved position of 0 or more is passed as SEEK_TO; a negative value sends no
                // seek, leaving the start position to the service.
                if (audioCacheService != null) {
                    int seekTo = audioCacheService.getPosition(item.uri);
                    if (seekTo >= 0) {
                        serviceIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                    }
                }
                startService(serviceIntent);
                // Forgetting the view makes the next setTrackTitle look the title view up again.
                titleView = null;
                // The play intent also serves as the bind intent when no binding exists yet.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for TYPE_RINGTONE only, that the device has a phone radio;
     * each failed check shows a toast, and only when all pass is SetRingtoneService started with
     * the item, folder and type.
     */
    private void setAsRingtone(int index, int type) {
        Intent intent;

        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than alarm, notification or ringtone; the
     * shown callers pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Negative indexes are ignored; the episode screen gets the index with CLEAR_TOP, the playlist
     * is published through the manager first, and the launch goes through the interstitial ad
     * loader.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if (index < 0) return;
        Intent intent = new Intent(this, Podcast_1598721432_367d0cc25e_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1598721432_367d0cc25e_PlaylistManager.setCurrentPlaylist(Podcast_1598721432_367d0cc25e.this.playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Each menu entry's group id encodes the action and its item id the track index;
     * onContextItemSelected reads both back.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        // No playlist or an invalid index leaves the menu empty, without even a share entry.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // All download and playback entries require a bound cache service; without one only share
        // can appear.
        if (audioCacheService != null) {
            // downloadable means a remote item that is not a live stream; such an item counts as
            // downloaded only when the cache service says so.
            boolean downloadable = item != null && item.isRemote() && !item.isLiveStream();
            boolean downloaded = downloadable && audioCacheService.isDownloaded(item.uri);
            if (downloadable && !downloaded) {
                if (downloadsEnabled) {
                    String itemUrl = item.uri;
                    // Download entries are offered only when the status is none of QUEUED,
                    // DOWNLOADING, DOWNLOADED or PLAYING.
                    boolean canDownload = audioCacheService != null &&
                            (audioCacheService.getStatus(itemUrl) == CacheItem.CacheState.QUEUED ||
                                    audioCacheService.getStatus(itemUrl) == CacheItem.CacheState.DOWNLOADING ||
                                    audioCacheService.getStatus(itemUrl) == CacheItem.CacheState.DOWNLOADED ||
                                    audioCacheService.getStatus(itemUrl) == CacheItem.CacheState.PLAYING) ?
                            false : true;
                    if (canDownload) {
                        // Download-and-play is hidden while the item is streaming; plain download
                        // stays available.
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, index, 0, R.string.audio_context_menu_download);
                    }
                }
                String itemUrl = item.uri;
                boolean canCancelDownload = audioCacheService != null &&
                        audioCacheService.getStatus(itemUrl) == CacheItem.CacheState.DOWNLOADING;
                if (canCancelDownload) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                itemUrl = item.uri;
                // Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED or
                // PLAYING.
                boolean canStream = audioCacheService != null &&
                        audioCacheService.getStatus(itemUrl) != CacheItem.CacheState.STREAMING &&
                        audioCacheService.getStatus(itemUrl) != CacheItem.CacheState.DOWNLOADING &&
                        audioCacheService.getStatus(itemUrl) != CacheItem.CacheState.DOWNLOADED &&
                        audioCacheService.getStatus(itemUrl) != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(14, index, 0, R.string.audio_context_menu_stream);
                }
                // active means the service holds this playlist and this row is its current index.
                boolean active = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index);
                if (active && audioService.isPlaying()) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears while the active row plays or is paused, and rewind only when its
                // position is past 0; for other rows rewind appears when the cache service stores
                // a position above 0.
                if (active && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getPosition(item.uri) > 0) {
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Local, live and already downloaded items land here; their state comes from the
                // playlist's playbackState rather than from the service.
                boolean isPlayer = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index);
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered unless this row is the player's current track and the state is
                // Playing.
                if (!isPlayer || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, index, 0, R.string.audio_context_menu_play);
                }
                if (isPlayer) {
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getPosition(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only for items the cache service reports as downloaded.
                if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is appended to every valid row while sharing is enabled.
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context-menu choice by group id, using the item id as the track index; anything
     * not handled here goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        // An item id of -1 carries no track index, so it is passed straight to the base class.
        if (index != -1) {
            handled = true;
            AudioItem trackItem = null;
            switch (item.getGroupId()) {
                case 1:
                    // With write-settings access the flow goes directly to the storage permission
                    // step; otherwise it first asks for write settings, and onActivityResult
                    // continues to the storage step afterwards.
                    if (ringtoneEnabled) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            handleStoragePermission(REQUEST_CHANGE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CHANGE_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            handleStoragePermission(REQUEST_CHANGE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CHANGE_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        boolean hasPermission = canWriteSettings();
                        if (hasPermission) {
                            handleStoragePermission(REQUEST_CHANGE_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CHANGE_ALARM, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                // Share text comes from describeItem; the length check falls back
                                // to the name looked up by themeIndex.
                                String shareText = describeItem(trackItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ResourceLookup.getName(
                                                    Podcast_1598721432_367d0cc25e.this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    break;
                // Download-and-play: a play PendingIntent with a fresh request code is built and
                // handed over with the download, either straight to the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY extras when it is not bound.
                case 11:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            String title = trackItem.title;
                            PendingIntent pendingIntent = createPlayPendingIntent(Podcast_1598721432_367d0cc25e.this,
                                    playlist, index, title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.callara.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                    intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the same two routes as above, without a play intent and with
                // AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback for this
                // group.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Stream and play share one path: playTrackAt with this index.
                case 14:
                case 15:
                    playTrackAt(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop are sent only when this row is the service's current track of
                // this playlist, so choosing them on another row does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (active) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Podcast_1598721432_367d0cc25e.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (active) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Podcast_1598721432_367d0cc25e.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinding the active track seeks the service to 0 and calls setLevel with 0 for
                // its URI; for any other row only setLevel runs, and the rows are redrawn if
                // either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setLevel(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setLevel(playlist.getUri(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service, or to a DELETE intent for the cache
                // service when it is not bound.
                case 19:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Track info: the item is stored and progress dialog 3 shown; onPrepareDialog for
                // id 3 starts the lookup.
                case 6:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Returns "podcast_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Back from the write-settings screen: if access is now granted and both pending values are
     * set, the storage permission step resumes; otherwise the pending state is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        handleStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Only the first grant result counts, and an empty result array counts as denied; the pending
     * state is cleared after every code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHANGE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CHANGE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CHANGE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons; play, pause and stop need a bound service, and
     * prev and next fall back to moving the playlist's own index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent serviceIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                Podcast_1598721432_367d0cc25e.this,
                                audioService.getClass());
                        // With no playlist the play request asks for track 0.
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        startService(serviceIntent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Podcast_1598721432_367d0cc25e.this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Podcast_1598721432_367d0cc25e.this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // While the service holds this playlist, PREV and NEXT go to the service;
                // otherwise the playlist index moves locally and the rows are redrawn, with a
                // toast when there is no playlist.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        Intent serviceIntent = new Intent(
                                audioService.getPrevAction(),
                                null,
                                Podcast_1598721432_367d0cc25e.this,
                                audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent serviceIntent = new Intent(
                                audioService.getNextAction(),
                                null,
                                Podcast_1598721432_367d0cc25e.this,
                                audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    int messageID;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        messageID = R.string.audio_shuffle_is_on;
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    } else {
                        messageID = R.string.audio_shuffle_is_off;
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                    String message = getString(messageID);
                    break;
                }
                case R.id.indicator_repeat: {
                    // Example: with no playlist the switch starts from OFF, so one tap applies
                    // ONE_TRACK to the service only and shows repeating_current_song.
                    String message = null;
                    Playlist.RepeatMode repeatMode;
                    // The switch starts from the playlist's mode, so each tap sets the next one.
                    switch (repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, message);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, message);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, message);
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sets up the list, restores the info-dialog and menu state, reads the autoplay extra, then
     * either waits for a manager job already running, asks the manager to load the playlist, or
     * builds a fixed playlist from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1598721432_367d0cc25e_activity_title);
        // Rows do not change the RecyclerView's own size, so it is marked fixed-size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ResourceLookup.getId(this);
        }
        boolean missingInfo = false;
        // A saved item means a detail lookup was cut short, recorded in missingInfo and used
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                missingInfo = true;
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
                // A restored title or error text is shown again at once.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on first creation, so recreation does not start playback
        // a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new load is started; the result
        // arrives later as a broadcast. On a fresh start the expandable and refresh flags are
        // computed here, and the spinner starts if an expansion is under way.
        boolean loading = Podcast_1598721432_367d0cc25e_PlaylistManager.isLoadingOrExpanding(this);
        if (loading) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1598721432_367d0cc25e_track_types, R.array.Podcast_1598721432_367d0cc25e_track_files);
            }
            if (Podcast_1598721432_367d0cc25e_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1598721432_367d0cc25e_track_types, R.array.Podcast_1598721432_367d0cc25e_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load allows a saved playlist up to 86400000 ms (24 hours) old, but passes 0
                // when the info dialog was showing or a lookup was cut short.
                loadPlaylist(!showingTrackInfo && !missingInfo ?
                        86400000L : 0L);
            } else {
                // The fixed playlist gets the same id expandPlaylist uses, with repeat off and the
                // shuffle mode from getShuffleMode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1598721432_367d0cc25e/podcast_playlist_11";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Podcast_1598721432_367d0cc25e_track_files,
                        R.array.Podcast_1598721432_367d0cc25e_track_titles,
                        R.array.Podcast_1598721432_367d0cc25e_track_descriptions,
                        R.array.Podcast_1598721432_367d0cc25e_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.itemClassName = "com.callara.Podcast_1598721432_367d0cc25e_Episode";
                playlist = tracksBuilder.build();
                setupAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Creates dialog 2, the track-info view, and dialog 3, an indeterminate progress dialog; other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, forgets its item and
                // removes the dialog so the next showDialog(3) creates it again; without a running
                // task nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps the refresh item only when
     * needRefreshAction is set, replaying a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any detail lookup and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items; share and preferences only prepare an intent, which is started once
     * after the switch, and anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        Intent intent = null;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String shareText = "";
                // Share text priority: the service's now-playing text, unless it equals the
                // no_track text, followed by its current item's URI; else describeItem of the
                // playlist's current item; else listening_to with the name looked up by
                // themeIndex.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ResourceLookup.getName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            // Both shuffle items leave handled false, so the base class receives them.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            // Repeat items from the menu show no toast; without a playlist they are left to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // The list position is saved before the expansion replaces the playlist, so
            // setupAdapter can scroll back to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.preferences:
                intent = new Intent(Podcast_1598721432_367d0cc25e.this, PodcastPreferences.class);
                break;
            // Uses the same condition as onPrepareOptionsMenu; when it fails a no_current_track
            // toast appears.
            case R.id.goto_current_track:
                boolean handledTrack = false;
                int position;
                Intent showTrackIntent;
                if (playlist != null && audioService != null) {
                    boolean pendingCompat = playlist.isSamePlaylist(audioService.getPlaylist());
                    position = playlist.getCurrentIndex();
                    if (pendingCompat && position != -1) {
                        showTrackIntent = new Intent(Podcast_1598721432_367d0cc25e.this,
                                Podcast_1598721432_367d0cc25e_Episode.class);
                        showTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        showTrackIntent.putExtra("TRACK_INDEX", position);
                        Podcast_1598721432_367d0cc25e_PlaylistManager.setCurrentPlaylist(Podcast_1598721432_367d0cc25e.this.playlist);
                        startActivity(showTrackIntent);
                        handledTrack = true;
                    }
                }

                if (!handledTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position, playback state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * For dialog 2, copies the trackInfo fields into the view; for dialog 3, starts the detail
     * lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fields are written only while showingTrackInfo is true.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or null title shows the track_has_no_title text.
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        // For artist, album, year, stream and description, the heading, divider
                        // line and text are shown together only when the text is non-empty, and
                        // all three are GONE otherwise.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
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

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView
                                .findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text; scrolling earlier would have no content height to
                                // scroll into.
                                ScrollView scroll = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    final ScrollView scroll0 = scroll;
                                    scroll0.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll0.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }

                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Picks a lookup by item kind: stream statistics for live streams, tags from an
                // asset file descriptor for assets, and tags from the URI otherwise.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // A live stream whose URI failed last time skips the download and shows its
                    // title only.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            Downloader.DownloadListener listener =
                                    new Downloader.DownloadListener() {
                                        @Override
                                        public void onError(String url, int errorCode) {
                                            // no usable stream statistics: skip this stream next time
                                            lastBadHtml = item.uri;
                                        }

                                        // Statistics go on to applyTrackInfo, which posts the
                                        // dialog change.
                                        @Override
                                        public void onStreamInfo(StreamInfo streamInfo) {
                                            applyTrackInfo(item, streamInfo);
                                        }
                                    };
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            applyTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // The listener copies the tag values and posts the dialog update through
                        // the handler, since the task may call back off the UI thread.
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(final TrackInfo trackInfo) {
                                        // No tags (null) leave the fields empty.
                                        final String title = trackInfo != null ? trackInfo.title : null;
                                        final String album = trackInfo != null ? trackInfo.album : "";
                                        final String artist = trackInfo != null ? trackInfo.artist : "";
                                        final String year = trackInfo != null ? trackInfo.year : "";
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    // A non-empty tag title wins over the item title;
                                                    // the stream section is set blank so it stays
                                                    // hidden.
                                                    trackInfoTitle = title != null && title.length() > 0 ?
                                                            title : item.title;
                                                    trackInfoAlbum = album;
                                                    trackInfoArtist = artist;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    }
                                };
                        String localFileName = item.uri;

                        // An asset path is prefixed with the playlist folder when it is non-empty.
                        // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3" through
                        // openFd.
                        if (item.isAsset()) {
                            AssetFileDescriptor fileDescriptor = null;
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    localFileName = folder + "/" + localFileName;
                                }
                                fileDescriptor = getAssets().openFd(localFileName);
                                assetInfoTask.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            applyTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset, non-live items read their tags from the URI.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch; the removal is posted so it runs
                    // after the current showDialog call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows goto-current-track only when the service holds this playlist and the playlist has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean show = false;
            if (playlist != null && audioService != null) {
                boolean pendingCompat = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (pendingCompat && position != -1) {
                    show = true;
                }
            }
            item.setVisible(show);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for expandable playlists: an EXPANDED status expands again, SAVED loads with the
     * 24-hour age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1598721432_367d0cc25e_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The flag stays set until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info texts and flags, menu state and title text, which onCreate reads back
     * under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is in progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key "LastBad7Html" must match the spelling onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog shows; otherwise no key is written and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the playback and cache services unless bound or binding, and
     * registers the four local receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent with player type 2 only binds; playback itself is started by later
        // intents.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.callara.audio.action.START", null,
                    Podcast_1598721432_367d0cc25e.this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT marks the binding as important to this client.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null,
                        getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT |
                    Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1598721432_367d0cc25e_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; local broadcasts
        // reach only receivers in this process.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves and releases everything onStart set up: the playlist, the sync task, both service
     * bindings, the cache, the receivers and cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable &&
                !Podcast_1598721432_367d0cc25e_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling first keeps the background sync from reading services that are about to be
        // released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter is detached from the cache service before the cache is saved and unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }
        // The cache is saved while audioCacheService still holds the service; the field is set to
        // null only afterwards.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Receivers are unregistered and nulled so the next onStart registers new ones.
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so they are looked up again, and stopping the animation also clears
        // progressPending.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the adapter once, or later hands it the new playlist and cache service, restores the
     * scroll position and runs any pending autoplay.
     */
    private void setupAdapter() {
        PlaylistAdapter adapter;
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1598721432_367d0cc25e);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // The adapter's cache service is replaced only when one is bound.
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        // Autoplay runs only with both playlist and service present; otherwise it stays pending
        // for onServiceConnected. It starts only when the service is stopped, or paused on a
        // different playlist, so a paused track of this playlist is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean pendingCompat = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !pendingCompat)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean pendingCompat = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !pendingCompat)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending the method returns before clearing pendingAutoPlay.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's own preferences, or to row 0
     * when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int positionToShow = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionToShow);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, and, when a playlist
     * exists, its playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        String playbackState = playlist.playbackState.name();
                        editor.putString("playerState",
                                playbackState);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether or not it is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API level 23 writing settings needs no runtime approval, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean hasPermission;
        int osVersion = Build.VERSION.SDK_INT;
        if (osVersion >= 23) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Only a PHONE_TYPE_NONE report counts as no radio; a missing TelephonyManager counts as
     * having one.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhoneRadio = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneRadio = false;
            }
        }
        return hasPhoneRadio;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Without a refresh item the request is stored in progressPending, and onCreateOptionsMenu
     * starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Collapses the refresh item when present and always clears progressPending.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards, and starts the refresh spinner; the result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.action.EXPAND",
                null, Podcast_1598721432_367d0cc25e.this.getApplicationContext(),
                Podcast_1598721432_367d0cc25e_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1598721432_367d0cc25e/podcast_playlist_11";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast_1598721432_367d0cc25e_Episode";
        // An empty playlist carrying the id, source and modes is published to the manager before
        // the service is started.
        Podcast_1598721432_367d0cc25e_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1598721432_367d0cc25e_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1598721432_367d0cc25e_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1598721432_367d0cc25e_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1598721432_367d0cc25e_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast_1598721432_367d0cc25e_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The current playlist is published to the manager before the SAVE intent is sent, so it is in
     * place when the service handles the intent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.action.SAVE", null,
                Podcast_1598721432_367d0cc25e.this,
                Podcast_1598721432_367d0cc25e_PlaylistManager.class);
        serviceIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast_1598721432_367d0cc25e_playlist.json");
        Podcast_1598721432_367d0cc25e_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Every call starts a new task on AsyncTask's default executor and stores it for cancellation
     * in onStop.
     */
    private void cacheSyncStart() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes; a service with no playlist just
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The callers shown assign the new playlist to the playlist field before calling,
                // so this compares the service's playlist with newPlaylist itself; a service
                // playing a different playlist is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there matches the service's
                    // current item; otherwise the new playlist is searched by item, then by URI.
                    // Example: the current episode moved from index 2 to 3 after expansion, so
                    // indexOf finds 3.
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is still invalid leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service held a playlist, so rows show
                // the right play or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces the current one and is
     * synced with the service, a missing saved playlist triggers an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, compatibility fails only when there is no
                // service or when the service holds a different playlist; a service with no
                // playlist counts as compatible. It is computed before playlist is replaced.
                boolean pendingCompat = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    pendingCompat = false;
                }
                // A loaded playlist always starts with repeat off and the shuffle mode from
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist testPlaylist = Podcast_1598721432_367d0cc25e_PlaylistManager.getCurrentPlaylist();
                if (testPlaylist != null) {
                    playlist = testPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // The adapter is set up before saving; the save writes the newly loaded
                    // playlist back to the JSON file.
                    setupAdapter();
                    savePlaylist();

                    if (pendingCompat) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            } else if ("com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pendingCompat = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    pendingCompat = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist testPlaylist = Podcast_1598721432_367d0cc25e_PlaylistManager.getCurrentPlaylist();
                if (testPlaylist != null) {
                    playlist = testPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (pendingCompat) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateStr = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // contain.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateStr);
                    switch (state) {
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
}
