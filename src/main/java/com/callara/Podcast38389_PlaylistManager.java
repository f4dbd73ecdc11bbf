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

/**
 * An {@link IntentService} subclass to load, expand and save {@link Playlist}s.
 *
 */
public class Podcast38389_PlaylistManager extends IntentService {

    /** The current status of this service. */
    private volatile PlaylistStatus status;

    /** Indicates whether the current operation has been cancelled.
     *
     */
    private volatile boolean cancelled;

    /** Manager for broadcasting local intents. */
    private LocalBroadcastManager broadcastManager;

    /** Loads or saves the current playlist. */
    private volatile Playlist.PlaylistLoader store;

    /** Expands the current playlist. */
    private volatile Playlist.PlaylistBuilder expander;

    /** Cached copy of the current playlist. */
    private static Playlist currentPlaylist = null;

    /**
     * Default maximum age of a loaded playlist: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     * Applies only when a load intent carries no EXTRA_MAX_AGE_MILLISECS extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	/**
	 * Every action and broadcast name is built from this prefix, and PREFS_NAME is this prefix
	 * without its trailing dot. Changing the string renames all of them, so stored preferences are
	 * no longer found under the old file name.
	 */
	public static String getActionPrefix() {
		return "com.callara.Podcast38389.PlaylistManager.";
	}

    /** Prefix for implicit start service action to be listened for. */
    private static final String ACTION_PREFIX =
            getActionPrefix();

    /** Action to load a playlist. */
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /** Action to save a new playlist. */
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /** Action to expand a playlist. */
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /** Action to cancel any operation (load, save, expand) currently in progress. */
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /** Notification that a playlist has been loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** Notification that a playlist has failed to load. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Notification that a playlist has been saved. */
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Notification that a playlist has been expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Notification that an error occurred. */
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /** Key to provide the status as an extra string in the Intent. */
    public static final String EXTRA_STATUS =
            "com.callara.PlaylistManager.extra.STATUS";

    /** Key to provide the file name as an extra string in the Intent. */
    public static final String EXTRA_FILENAME =
            "com.callara.PlaylistManager.extra.FILENAME";

    /** Key to provide the maximum allowable age of a loaded playlist in milliseconds
     *  as an extra long in the Intent. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Key to specify whether the expanded playlist should be saved to a file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Key to provide the playlist's ID as an extra string in the Intent. */
    public static final String EXTRA_PLAYLIST_ID =
            "com.callara.PlaylistManager.extra.PLAYLIST_ID";

    /** Key to provide the resource ID of the file names array as an extra int
     *  in the Intent.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.callara.PlaylistManager.extra.FILES_RES_ID";

    /** Key to provide the resource ID of the titles array as an extra int
     *  in the Intent.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.callara.PlaylistManager.extra.TITLES_RES_ID";

    /** Key to provide the resource ID of the descriptions array as an extra int
     *  in the Intent.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Key to provide the resource ID of the track types array as an extra int
     *  in the Intent.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Name of the app's shared preference file. */
    public static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length()-1);

    /** Shared preference key identifying the last status the service
     *  reported after calling {@link #setStatus(PlaylistStatus)}.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Initializes a new instance.
     */
    public Podcast38389_PlaylistManager() {
        // IntentService uses this name for its worker thread. Intents are handled one at a time on
        // that thread, so a load, expand and save never overlap inside one instance.
        super(Podcast38389_PlaylistManager.class.getSimpleName());
        // Only the in-memory field is set here. The stored preference keeps whatever status was
        // last written until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an {@link Intent} requesting this service to load
     * the specified playlist, with a maximum age of 0.
     * @param context a context
     * @param playlistFileName the file name of the playlist
     * @return the intent
     */
    /* package */ static Intent createLoadIntent(Context context, String playlistFileName) {
        // The component class is set explicitly, so the intent reaches this service even though it
        // also carries an action.
        Intent intent = new Intent(Podcast38389_PlaylistManager.ACTION_LOAD,
                null, context, Podcast38389_PlaylistManager.class);
        intent.putExtra(Podcast38389_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns off the staleness check in loadPlaylist(String, long), so the file
        // is read however old it is.
        intent.putExtra(Podcast38389_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist.
     * @param playlistFileName the playlist file to load
     * @return the loaded playlist
     * @param maxAge the maximum number of milliseconds the playlist can be saved before it is
     *               considered too old
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        Playlist playlist = null;
        // A new loader is created on every call and kept in the field, so onStartCommand and
        // onDestroy can cancel the one currently in use.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before the file is opened, so the time spent opening does not
                // count toward the age.
                long start = System.currentTimeMillis();
                store.load(this, playlistFileName);
                // If the loader was cancelled during open, no status is set here, and the method
                // returns null. A failed loader ends in ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // A negative age means the saved time lies in the future. When maxAge > 0 it
                    // is treated as stale. Example: maxAge 86,400,000 and age 90,000,000 gives
                    // STALE.
                    long age = start - store.timestamp;
                    if (maxAge>0 && (age<0 || age>maxAge)) {
                        // Do not read playlist into memory yet.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only when the file is fresh enough or maxAge <= 0.
                        // A stale file returns null, and the caller reports that as
                        // PLAYLIST_NOT_LOADED with status STALE.
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of it. A missing file is reported as NOT_FOUND, not as a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the current status
     * reported after calling {@link #setStatus(PlaylistStatus)} using the
     * application context.
     * @param context the application context
     * @return the status
     */
    /* package */ static PlaylistStatus readStatus(ContextWrapper context) {
        // If nothing has been stored yet, the result is UNKNOWN. A stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(Podcast38389_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (settings!=null && settings.contains(Podcast38389_PlaylistManager.PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(
                    Podcast38389_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current playlist to be shared across this module.
     * @param playlist the playlist to cache
     */
    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        // This is a static field shared by every instance and caller, with no synchronization.
        // Writes come from the worker thread and from callers of this setter.
        currentPlaylist = playlist;
    }

    /**
     * Retrieves the current playlist that this service may have cached
     * after the most recent load or expand request. This method returns
     * null if no playlist is shared across this module.
     * @return the playlist
     */
    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates whether the current context is in the middle of an operation to
     * expand the playlist.
     * @param context an application context
     * @return true if we are expanding the playlist
     */
    /* package */ static boolean isExpanding(ContextWrapper context) {
        // This reads the stored preference, not the running instance's field. It can therefore
        // answer even when the service is not running, and it shows the last status that was
        // saved.
        return readStatus(context) == com.callara.PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the current context is in the middle of an operation to
     * load or to expand the playlist.
     * @param context an application context
     * @return true if we are loading or expanding the playlist
     */
    /* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == com.callara.PlaylistStatus.LOADING
                || status == com.callara.PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the current context is in the middle of an operation to
     * save a playlist or to expand the playlist.
     * @param context an application context
     * @return true if we are saving or expanding the playlist
     */
    /* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == com.callara.PlaylistStatus.SAVING
                || status == com.callara.PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager must exist before any intent is handled, because every broadcast in this
        // class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load is cancelled on destroy, but a save in progress is left alone, so a partly written
     * file is not abandoned.
     */
    @Override
    public void onDestroy() {
        // Make sure save operations are not interrupted.
        if (status!=com.callara.PlaylistStatus.SAVING
                && store!=null && (store.isLoading() || store.isSaving())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander!=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an {@link Intent} broadcasting a playlist update notification
     * for the specified action with the specified parameters.
     * The method does not actually broadcast the intent: a call to
     * {@link LocalBroadcastManager#sendBroadcast(Intent)} is required.
     * @param action the action to broadcast
     * @param filename the file name to include as an extra string in the intent
     * @param playlist the playlist to cache and whose ID to include as an extra string in the intent
     * @return the intent
     */
    private Intent createPlaylistUpdateIntent(
            String action,
            String filename,
            Playlist playlist) {
        // Broadcasts are local only. The action plus CATEGORY_DEFAULT let receivers filter by
        // action.
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (filename!=null) {
            intent.putExtra(Podcast38389_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlist!=null) {
            // Attaching a playlist also makes it the shared current playlist. Loaded and expanded
            // results become currentPlaylist this way, as a side effect.
            currentPlaylist = playlist;
            intent.putExtra(Podcast38389_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlist.id);
        }
        return intent;
    }

    /**
     * Creates an {@link Intent} broadcasting an error notification
     * with the specified parameters.
     * The method does not actually broadcast the intent: a call to
     * {@link LocalBroadcastManager#sendBroadcast(Intent)} is required.
     * @param filename the file name to include as an extra string in the intent
     * @param playlistId the playlist identifier to include as an extra string in the intent
     * @return the intent
     */
    private Intent createErrorIntent(
            String filename,
            String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the intent is built, so callers must call setStatus before
        // broadcastError, or the extra will show the previous status.
        intent.putExtra(Podcast38389_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename!=null) {
            intent.putExtra(Podcast38389_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            intent.putExtra(Podcast38389_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        return intent;
    }

    /**
     * Sets and saves the status of this instance.
     * For future access in the application context of
     * this instance (not necessarily in the running
     * instance of this service), the status is saved as
     * a shared preference.
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    /**
     * Broadcasts the file name whose saving was just completed.
     * @param filename the file name to include as an extra string in the intent
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = createPlaylistUpdateIntent(this.BROADCAST_PLAYLIST_SAVED, filename, null);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the specified key-value pair in the preferences.
     * @param key an identifier
     * @param status the status to put as a preference under the specified identifier
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings!=null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor!=null) {
                editor.putString(key, status.name());
                // commit() writes synchronously. Status readers in other components see the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast to indicate that an error has occurred.
     * The method creates an {@link Intent} and broadcasts it locally
     * using the {@link LocalBroadcastManager}.
     * @param filename the file name to include as an extra string in the intent
     * @param playlistId the playlist ID to include as an extra string in the intent
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = createErrorIntent(filename, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads a playlist and sends a local broadcast.
     * Upon completion, this method notifies listeners the playlist has either been
     * successfully loaded or unsuccessfully loaded. The method stops processing if a cancellation
     * was requested.
     * @param intent the intent used to start this service
     */
    private void loadPlaylist(Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        Playlist playlist = null;
        Intent broadcast = null;
        boolean wasCancelled = false;
        final String PLAYLIST_URI_STRING_DEFAULT = "";
        String playlistFileName = intent.getStringExtra(
                Podcast38389_PlaylistManager.EXTRA_FILENAME);
        // If the extra is present, it overrides the default, including 0, which turns off the age
        // check.
        long maxAgeMillisecs = DEFAULT_MAX_AGE_MILLISECS;
        if (intent.hasExtra(EXTRA_MAX_AGE_MILLISECS)) {
            maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
        }
        // A null or empty file name fails at once, with a single error broadcast and no loader
        // created.
        if (playlistFileName==null || PLAYLIST_URI_STRING_DEFAULT.equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(playlistFileName, null);
            return; // Leave early so only one broadcast is sent.
        }
        playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
        // A cancel request, a cancelled loader, or a cancelled expander left from an earlier
        // expand all count as a cancellation here.
        wasCancelled = cancelled
                || (store!=null && store.isCancelled())
                || (expander!=null && expander.isCancelled());
        if (wasCancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
        } else if (playlist!=null) {
            broadcast = createPlaylistUpdateIntent(BROADCAST_PLAYLIST_LOADED,
                    playlistFileName, playlist);
            broadcastManager.sendBroadcast(broadcast);
        } else {
            broadcast = createPlaylistUpdateIntent(BROADCAST_PLAYLIST_NOT_LOADED,
                    playlistFileName, null);
            // The not-loaded broadcast carries the reason, such as STALE, NOT_FOUND or
            // ERROR_LOADING, so receivers can tell these cases apart.
            broadcast.putExtra(Podcast38389_PlaylistManager.EXTRA_STATUS, status.name());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Expands a playlist and sends a local broadcast.
     * Upon completion, this method notifies listeners the playlist has either been
     * successfully expanded or unsuccessfully expanded. The method stops processing if a
     * cancellation was requested.
     * @param intent the intent used to start this service
     */
    private void expandPlaylist(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist cached by an earlier load or expand. If none is cached,
        // this request fails.
        Playlist playlistFromFile = currentPlaylist;
        String playlistFileName = null;
        int fileNamesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String playlistId = null;
        Playlist playlistToFill = null;
        boolean saveAfterExpanding = false;
        Intent broadcast = null;
        if ( playlistFromFile!=null ) {
            playlistId = playlistFromFile.id;
            fileNamesResId = intent.getIntExtra(Podcast38389_PlaylistManager.EXTRA_FILES_RES_ID,
                    0);
            trackTypesResId = intent.getIntExtra(Podcast38389_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                    0);
            titlesResId = intent.getIntExtra(Podcast38389_PlaylistManager.EXTRA_TITLES_RES_ID,
                    0);
            descriptionsResId = intent.getIntExtra(Podcast38389_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                    0);
            final String FILENAME_DEFAULT = "";
            playlistFileName = intent.getStringExtra(Podcast38389_PlaylistManager.EXTRA_FILENAME);
            // Saving after expansion requires a non-empty file name and the boolean extra set to
            // true. A null name passes this check, but savePlaylist then rejects it.
            saveAfterExpanding = !FILENAME_DEFAULT.equals(playlistFileName)
                    && intent.getBooleanExtra(Podcast38389_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                    false);
        }

        if (playlistFromFile==null) {
            // Nothing to expand without a playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return; // Leave early if we don't have what we need to get started.
        } else if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistFromFile.id);
            return; // The cancellation is reported once.
        } else {
            if (playlistFromFile!=null) {
                Resources resources = getResources();
                if (resources!=null) {
                    expander = new Playlist.PlaylistBuilder(
                            playlistFromFile.id, playlistFromFile.title);
                    if (expander != null) {
                        // The resource IDs default to 0 when the extras are missing.
                        // getStringArray(0) throws Resources.NotFoundException, and nothing in
                        // this method catches it.
                        String[] files = resources.getStringArray(fileNamesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Playback state is copied from the loaded playlist, so expanding keeps the
                        // repeat mode and the shuffle setting.
                        expander.repeatMode = playlistFromFile.repeatMode;
                        expander.shuffleMode = playlistFromFile.shuffleMode;
                        playlistToFill = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
        }

        if (expander!=null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (playlistToFill!=null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service is told about the playlist it was given before expansion, while
            // the broadcast and the cache get the expanded one.
            AudioService.onPlaylistExpanded(playlistFromFile);
            broadcast = createPlaylistUpdateIntent(BROADCAST_PLAYLIST_EXPANDED,
                    null, playlistToFill);
            broadcastManager.sendBroadcast(broadcast);
            if (saveAfterExpanding) {
                // The save runs on the same worker thread, right after the expanded broadcast, so
                // it finishes before the next queued intent.
                savePlaylist(playlistToFill, playlistFileName);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * Saves a playlist to a file and sends either a status notification
     * or an error notification.
     * @param playlist the playlist to save
     * @param playlistFileName the destination file name
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist==null || playlistFileName==null
                || "".equals(playlistFileName)) {
            setStatus(com.callara.PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }
        setStatus(com.callara.PlaylistStatus.SAVING);
        // The field is replaced, so a cancel that arrives during the save targets this writer.
        store = new Playlist.PlaylistLoader(playlist);
        if (store==null) {
            return;
        }
        try {
            store.save(this, playlistFileName);
            setStatus(com.callara.PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFileName);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(com.callara.PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Handles the load, expand, save and cancel actions of this service.
     *
     * @param intent an {@link Intent} with {@link Intent#getAction()} set to one of
     * the action constants in this class,
     * and certain extras values set to provide information to the operation
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            loadPlaylist(intent);
        } else if (ACTION_EXPAND.equals(action)) {
            expandPlaylist(intent);
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is stored before the checks in savePlaylist. If currentPlaylist is null, the
            // status goes straight on to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, playlistFileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, before the intent is queued. It can
        // therefore interrupt work running on the worker thread, which could not happen if it
        // waited in onHandleIntent. The flag is never reset, so it stays set for the life of this
        // instance.
        if (intent!=null && com.callara.Podcast38389_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store!=null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander!=null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels the loader and the expander
            // again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
