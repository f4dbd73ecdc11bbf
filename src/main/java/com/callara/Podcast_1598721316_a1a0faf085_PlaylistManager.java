/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age. EXPAND rebuilds the current playlist with tracks from string-array resources and can then
 * save it, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a volatile field and in SharedPreferences under the key STATUS, so the static getStatus and
 * is... helpers can report progress to other components without a service instance. The loaded or
 * expanded playlist sits in a static field shared by the process, which EXPAND and SAVE then use.
 * Results go out as local broadcasts, and CANCEL is acted on in onStartCommand on the main thread.
 */
package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1598721316_a1a0faf085_PlaylistManager extends IntentService {

    /**
     * Ends with a dot; cutting at its last dot gives the SharedPreferences file name
     * com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager, used by both getStatus and
     * saveStatus.
     */
    final public static String ACTION_PREFIX = "com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.";
    final public static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    final public static String LOAD = ACTION_PREFIX + "action.LOAD";
    final public static String SAVE = ACTION_PREFIX + "action.SAVE";
    final public static String EXPAND = ACTION_PREFIX + "action.EXPAND";
    final public static String CANCEL = ACTION_PREFIX + "action.CANCEL";

    final public static String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    final public static String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    final public static String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    final public static String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    final public static String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    final public static String FILENAME_EXTRA = "com.callara.PlaylistManager.extra.FILENAME";
    final public static String PLAYLIST_ID_EXTRA = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    final public static String STATUS_EXTRA = "com.callara.PlaylistManager.extra.STATUS";
    final public static String MAX_AGE_MILLISECS_EXTRA = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final public static String FILES_RES_ID_EXTRA = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    final public static String TITLES_RES_ID_EXTRA = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    final public static String DESCRIPTIONS_RES_ID_EXTRA = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final public static String TRACK_TYPES_RES_ID_EXTRA = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final public static String SAVE_AFTER_EXPANDING_EXTRA = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Applied to LOAD intents that omit the max-age extra; files older than this are reported
     * STALE.
     */
    final public static long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours

    /**
     * These three fields are shared between the worker thread running onHandleIntent and the main
     * thread running onStartCommand and onDestroy, so they are volatile to make writes visible
     * across threads.
     */
    private volatile Playlist.PlaylistLoader _loader;
    private volatile Playlist.PlaylistBuilder _builder;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before building.
     */
    private volatile boolean _cancelled;

    /**
     * In-memory copy of the last status this instance set; broadcasts read it, while static
     * callers read the persisted copy.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager _broadcastManager;

    /**
     * Static so the current playlist outlives one service instance and other classes in the
     * process can read it through getCurrentPlaylist.
     */
    private static Playlist _playlist;

    public Podcast_1598721316_a1a0faf085_PlaylistManager() {
        super("Podcast_1598721316_a1a0faf085_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylistFile, so a file of any age is
     * accepted; omitting the extra would apply the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Podcast_1598721316_a1a0faf085_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    /**
     * Persisting as well as storing keeps getStatus, as seen by other components, in step with
     * what later broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        _status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns the playlist only when loading succeeded and the file is fresh enough; otherwise it
     * returns null with the reason left in the status (NOT_FOUND, ERROR_LOADING or STALE), except
     * a cancelled load, which leaves LOADING in place.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        PlaylistStatus status;

        // Kept in the field rather than a local so CANCEL or onDestroy can flag this loader while
        // load() is still running.
        _loader = new Playlist.PlaylistLoader();

        if (_loader != null) {
            try {
                // Taken before loading so the age is measured from when the request started, not
                // after a slow read.
                long startMillis = System.currentTimeMillis();

                _loader.load(this, filename);

                // A cancelled load returns without changing the status, so it stays LOADING until
                // onHandleIntent checks for cancellation; a failed load sets ERROR_LOADING.
                if (_loader.isCancelled() || _loader.hasFailed()) {
                    if (_loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
                // startMillis, the age exceeds the limit and the result is STALE; a timestamp
                // later than startMillis gives a negative age, which is also STALE.
                long activityLoadedAgeMillis = startMillis - _loader.timestamp;

                if (maxAgeMillisecs > 0
                          && (activityLoadedAgeMillis < 0 || activityLoadedAgeMillis > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = _loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified before onHandleIntent makes this the current playlist.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return _playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        _playlist = playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted status rather than a service field, so it works from any component
        // even when the service isn't running; an absent key yields UNKNOWN. saveStatus stores the
        // enum name, which valueOf converts back; a string that is no PlaylistStatus name would
        // make valueOf throw IllegalArgumentException.
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Like the other status helpers, this returns a snapshot that can change as soon as the worker
     * moves to its next step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast
        // without touching any file; broadcastError leaves out the filename extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so onDestroy can see through isSaving that a save is running.
        _loader = new Playlist.PlaylistLoader(playlist);

        if (_loader != null) {
            try {
                _loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
                setStatus(status);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so destroying the service
        // does not flag a save in progress; otherwise an active load or save is flagged. The
        // builder is cancelled whatever the status.
        if (_status != PlaylistStatus.SAVING) {
            if (_loader != null && (_loader.isLoading() || _loader.isSaving())) {
                _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (_builder != null && (_builder.isRunning() || _builder.isPending())) {
            _builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                // Set before any validation so isLoadingOrExpanding reports true for the whole
                // request until a later step overwrites it.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);

                // Cancellation overrides the load outcome: the CANCEL flag, a cancelled loader or
                // a cancelled builder turns the result into CANCELLED_LOADING even when a playlist
                // was read.
                if (_cancelled || (_loader != null && _loader.isCancelled()) || (_builder != null && _builder.isCancelled())) {
                    PlaylistStatus status = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }

                // Only a successful load replaces the static current playlist; on failure the
                // previous one stays in place.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        successIntent.putExtra(FILENAME_EXTRA, filename);
                        successIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        _broadcastManager.sendBroadcast(successIntent);
                    }
                } else {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS_EXTRA lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart,
                    // since all three reach this branch with a null playlist.
                    errorIntent.putExtra(STATUS_EXTRA, _status.name());
                    errorIntent.putExtra(FILENAME_EXTRA, filename);
                    _broadcastManager.sendBroadcast(errorIntent);
                }
            } else if (EXPAND.equals(action)) {
                // EXPAND works on the static current playlist, so a prior LOAD or
                // setCurrentPlaylist must have filled it; otherwise it ends in ERROR_EXPANDING
                // with neither id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;

                    Playlist newPlaylist = null;

                    // Each resource id defaults to 0 when its extra is absent, and getStringArray
                    // throws Resources.NotFoundException for an id it cannot resolve, so callers
                    // must pass all four arrays.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename disables saving, but a null one does not: with the save
                    // extra true and no filename, savePlaylist still runs and ends in
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("").equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

                    // A CANCEL that arrived before this point stops expansion before any resources
                    // are read.
                    if (_cancelled) {
                        PlaylistStatus status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a CANCEL handled in onStartCommand can cancel
                            // it while addTracks or build runs.
                            _builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (_builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder builder = _builder;
                                // Title, author and description carry over from the current
                                // playlist; the new tracks come from the four resource arrays.
                                builder.title = playlist.title;
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                newPlaylist = builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel during building discards the result, even a non-null newPlaylist,
                    // and the current playlist stays as it was.
                    if (_builder != null && _builder.isCancelled()) {
                        PlaylistStatus status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expansion, since the
                        // current playlist is swapped only below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (newPlaylist != null) {

                            Intent successIntent = new Intent();
                            successIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(newPlaylist);

                            successIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            _broadcastManager.sendBroadcast(successIntent);
                        }

                        // Saving follows the expanded broadcast on this same thread, so the status
                        // moves EXPANDED, SAVING, then SAVED or ERROR_SAVING, each outcome with
                        // its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        PlaylistStatus status = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlistId);
                    }
                } else {
                    PlaylistStatus status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // Saves whatever the static current playlist holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(_playlist, filename);
            } else if (CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent successIntent = new Intent();
        successIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        successIntent.putExtra(FILENAME_EXTRA, filename);
        _broadcastManager.sendBroadcast(successIntent);
    }

    /**
     * STATUS_EXTRA is read from _status, so every caller sets the final status first; a null
     * filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, _status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        _broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Runs on the main thread before the intent is queued for onHandleIntent, so a CANCEL reaches
     * a loader or builder the worker is using right now instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                _cancelled = true;
                if (_loader != null) {
                    _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (_builder != null) {
                    _builder.cancel();
                }
                // stopSelf asks the service to stop, which brings onDestroy and its own
                // cancellation; the intent still goes to super, and onHandleIntent takes no action
                // for CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
