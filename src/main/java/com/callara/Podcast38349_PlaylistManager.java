package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one playlist at a time on its worker thread,
 * reporting each outcome as a local broadcast and recording its status in shared preferences so
 * other components can read it.
 */
public class Podcast38349_PlaylistManager extends IntentService {
    /*
     * Declare constants for actions for com.callara.Podcast38349.PlaylistManager:
     */
    private static final String ACTION_PREFIX = "com.callara.Podcast38349.PlaylistManager.";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /*
     * Declare constants for extras for com.callara.PlaylistManager:
     */
    private static final String EXTRA_PREFIX = "com.callara.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                 = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /* Status shared preferences name for the Podcast38349 app: */
    private static final String STATUS_SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /* Default expiration timeout is 24 hours = 86400000 millisecs. */
    private static final long DEFAULT_EXPIRATION_MILLISECS = 86400000L;

    /* Declare constants for results for com.callara.Podcast38349.PlaylistManager: */
    private static final String RESULT_PREFIX = "com.callara.Podcast38349.PlaylistManager.broadcast.";
    private static final String RESULT_PLAYLIST_LOADED = RESULT_PREFIX + "PLAYLIST_LOADED";
    private static final String RESULT_PLAYLIST_NOT_LOADED = RESULT_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String RESULT_PLAYLIST_SAVED = RESULT_PREFIX + "PLAYLIST_SAVED";
    private static final String RESULT_PLAYLIST_EXPANDED = RESULT_PREFIX + "PLAYLIST_EXPANDED";
    private static final String RESULT_ERROR = RESULT_PREFIX + "ERROR";

    /* Declare PlaylistManager instance variables: */
    private static Playlist mLoadedPlaylist;
    /**
     * Results go through the local broadcast manager, so only receivers inside this process see
     * them.
     */
    private android.support.v4.content.LocalBroadcastManager mBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistBuilder mExpander;
    /**
     * Set by a cancel request on the main thread and read on the worker thread; it is never reset
     * to false on this instance.
     */
    private volatile boolean mCancelled;

    /**
     * Default constructor.
     */
    public Podcast38349_PlaylistManager() {
        /* Call the superclass Service constructor with name for debugging: */
        super("Podcast38349_PlaylistManager");
    }

    /* This method is used to initiate this (Podcast38349.PlaylistManager) service for loading a playlist: */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent, whatever the action
        // string.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38349_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        /* Add the extra to not use an expiration date; instead force a reload of the playlist: */
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * This is the service equivalent of the Activity.onCreate(Bundle) method.
     * It obtains the local broadcast manager used to report results.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * If this service is destroyed, cancel any running loader
     * or any running playlist expander. The loader is left alone while
     * the playlist is being saved.
     */

    @Override
    public void onDestroy() {
        /* Be sure not to cancel the PlaylistLoader if the playlist is currently
         * being saved.
         */
        if (mStatus != PlaylistStatus.SAVING && mLoader != null) {
            // Cancelling only flags the loader's state; the worker thread must notice the state
            // itself.
            if (mLoader.isLoading() || mLoader.isSaving()) {
                /* Cancel the PlaylistLoader by setting its state: */
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        /* If we're currently expanding a playlist, try to stop it: */
        if (mExpander != null) {
            if (mExpander.isRunning() || mExpander.isPending()) {
                // A pending or running expander is asked to stop; the worker thread checks
                // isCancelled() after build().
                mExpander.cancel();
            }
        }

        /* Now pass the callback up the chain: */
        super.onDestroy();
    }

    /**
     * Handle a request to load, expand or save a playlist as a background task.
     *
     * The onHandleIntent(Intent) method is invoked on the IntentService worker thread
     * to process requests. When all requests have been handled, the IntentService
     * stops itself, so you should not call stopSelf().
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	/* Only react to intents that are not null: */
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The LOADING status is written first, so isLoadingOrExpanding() reports true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the playlist expires after 24 hours; 0 disables the age
                // check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRATION_MILLISECS);

                // Empty or missing file names fail early with ERROR_LOADING; the broadcast error
                // carries no file name when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                /* We will do the loading here since we are already on a background thread. */

                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Checked before the null test so a cancelled load reports CANCELLED_LOADING
                // rather than NOT_LOADED.
                if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist == null) {

                    /* The playlist was not loaded or is stale. */

                    Intent statusIntent = new Intent();
                    statusIntent.setAction(RESULT_PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // Receivers use the status name to tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    statusIntent.putExtra(EXTRA_STATUS, mStatus.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    mBroadcastManager.sendBroadcast(statusIntent);
                    return;
                }
                if (loadedPlaylist != null) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(RESULT_PLAYLIST_LOADED);
                    statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // The static field is updated before the broadcast, so a receiver calling
                    // getLoadedPlaylist() sees the new playlist.
                    mLoadedPlaylist = loadedPlaylist;
                    statusIntent.putExtra(Podcast38349_PlaylistManager.EXTRA_FILENAME, filename);
                    statusIntent.putExtra(Podcast38349_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    mBroadcastManager.sendBroadcast(statusIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read once into a local, because setLoadedPlaylist() may replace the static field
                // from another thread.
                Playlist loadedPlaylist = mLoadedPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistID = loadedPlaylist.id;
                // Missing resource ids default to 0, and getStringArray(0) throws
                // Resources.NotFoundException; callers must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (mCancelled) {

                    /* The service was cancelled. */

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else {
                	/*
                	 * Expand the loaded playlist here.
                	 */
                    if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the loaded playlist's id and title, and
                            // the next lines copy the rest of its metadata.
                            mExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (mExpander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder expander = mExpander;
                                expander.author = loadedPlaylist.author;
                                expander.link = loadedPlaylist.link;
                                expander.description = loadedPlaylist.description;
                                expander.category = loadedPlaylist.category;
                                playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                }
                // Tested even after a successful build, so a cancel that arrives during expansion
                // wins over the result.
                if (mExpander != null && mExpander.isCancelled()) {

                    /* The expander was cancelled. */

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is given the playlist as loaded, not the expanded one
                    // built above.
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    /* Indicate to the main activity that the expanded playlist was successfully obtained: */

                    if (playlist != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(RESULT_PLAYLIST_EXPANDED);
                        statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one for later SAVE requests
                        // and for getLoadedPlaylist().
                        mLoadedPlaylist = playlist;
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mBroadcastManager.sendBroadcast(statusIntent);
                    }
                    /* If the caller wants to save the expanded playlist, do so here: */

                    if (saveAfterExpanding) {
                        // Saving runs on the same worker thread, so this request finishes only
                        // after the file is written.
                        savePlaylist(playlist, filename);
                    }
                    return;
                }

                /* Otherwise, there was an error expanding the playlist: */

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is held in memory; with none loaded this reports
                // ERROR_SAVING.
                savePlaylist(mLoadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancellation is handled in onStartCommand. */
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before they are queued
     * for onHandleIntent.
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel must act while an earlier request is still running; it would otherwise wait
            // in the worker queue.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mLoader != null) {
                    /* Cancel the PlaylistLoader by setting its state: */
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                // stopSelf() leads to onDestroy(), which cancels the loader again unless the
                // status is SAVING.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale; mStatus tells
     * which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist loadedPlaylist = null;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                // The time is taken before reading, so the age measures from the start of the
                // load.
                long currentTimeMillis = java.lang.System.currentTimeMillis();
                /* Try to load the playlist with the filename provided: */
                mLoader.load(this, filename);
                /* Check if the loading was cancelled or failed: */
                if (mLoader.isCancelled() || mLoader.hasFailed()) {
                    if (mLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }
                /* Compute how long ago the playlist was saved: */
                long ageInMilliseconds = currentTimeMillis - mLoader.timestamp;
                // A negative age means the saved timestamp is in the future, and it also counts as
                // stale.
                if (maxAgeInMillisecs > 0L) {
                    /* Check if the age of the playlist is too old; if so, don't load it: */
                    if (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMillisecs) {
                        /* Indicate that the file is stale and a new one is needed: */
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                }
                loadedPlaylist = mLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                // A missing file is expected on first run, so it is reported quietly as NOT_FOUND
                // with no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Each rejected input sends an error broadcast; a null file name is left out of it.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces mLoader, so a later cancel or onDestroy sees the saving loader; onDestroy
        // skips it because the status is SAVING.
        mLoader = new Playlist.PlaylistLoader(playlist);
        if (mLoader == null) {
            return;
        }
        try {
            mLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Extras are added only when known; the status name always goes with the error.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(RESULT_ERROR);
        statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        mBroadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastSaved(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(RESULT_PLAYLIST_SAVED);
        statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(statusIntent);
    }

    static Playlist getLoadedPlaylist() {
        return mLoadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        mLoadedPlaylist = loadedPlaylist;
    }

    /**
     * Reads the status written by setStatus(), so it works from any component without binding to
     * the service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String name = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf() throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a reader on another thread sees the status as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Records the status in memory and in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError and the not-loaded broadcast report this
        // status.
        mStatus = status;
        saveStatus("STATUS", status);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
