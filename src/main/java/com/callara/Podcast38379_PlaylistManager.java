package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/** Loads, expands, and saves playlists on behalf of other activities, or broadcasts why it failed.
  */
public class Podcast38379_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    
    /** The playlist loaded or expanded by onHandleIntent. */
    private static Playlist currentPlaylist = null;
    
    /** Loader used by this thread so that it can be cancelled by the UI thread. */
    private volatile Playlist.PlaylistLoader loader;

    /** Expander used by this thread so that it can be cancelled by the UI thread. */
    private volatile Playlist.PlaylistBuilder expander;

    /** Set by onStartCommand when a CANCEL intent arrives. */
    private volatile boolean cancelled;

    /** The current status of the PlaylistManager service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // ----  convenience methods to create intents for this service  -----------------------------

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent, whatever the action
        // string says.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38379_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // A maximum age of 0 accepts a playlist file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /** Loads the playlist from the specified file. Returns null if the file is missing,
      * too old or could not be read; the status tells which.
      */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null on every path except a fresh, uncancelled, successful read, so callers can
        // treat null as "nothing loaded" and read the status for the reason.
        Playlist loadedPlaylist = null;
        // Stored in the volatile field before reading so onStartCommand, on another thread, can
        // mark this loader cancelled while read() is still running.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before the read, so the age is measured from when loading began, not from
                // when it finished.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read leaves the status at whatever the caller set, LOADING
                // in onHandleIntent; the caller then checks the cancel flags itself.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is the start time minus the file's timestamp. For example, a start of
                    // 5000 and a timestamp of 2000 give an age of 3000 ms.
                    long fileAge = (start - loader.timestamp);
                    // A negative age, meaning a timestamp later than the start, counts as stale
                    // unless any age is accepted.
                    if (maxAgeMillis <= 0    // maxAgeMillis <= 0 means any age is accepted
                            || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the playlist is returned, and so before
                        // currentPlaylist is replaced and the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (java.io.FileNotFoundException fnfex) {
                // FileNotFoundException must be caught before IOException, because it is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Saves the playlist, or broadcasts an error if it is null, the filename is null or empty,
     * or writing fails.
     * @param playlist Playlist to be saved.
     * @param filename Filename to save playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty playlists and filenames skip writing and fall through to the error
        // broadcast below.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field so a CANCEL arriving during a save can reach it; onDestroy
            // leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here. broadcastError then omits the extra rather than sending a
        // null.
        broadcastError(filename, null);
    }

    /** Update local field and shared prefs.
      * @param newStatus New status.
      */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preference is written, so broadcasts sent right after
        // this call carry the new status even if the commit is slow.
        status = newStatus;
        saveStatus(PREF_KEY_STATUS, newStatus);
    }

    /** Save key/value to shared prefs as String. */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                // commit() is synchronous. A readStatus call from another component after this
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent xintent = new Intent();
        xintent.setAction(ACTION_BROADCAST_ERROR);
        xintent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver learns the cause only from this status name, so setStatus must be called
        // before broadcastError.
        xintent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            xintent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            xintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(xintent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent xintent = new Intent();
        xintent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        xintent.addCategory(Intent.CATEGORY_DEFAULT);
        xintent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(xintent);
    }

    // ----  more static accessor methods  -------------------------------------------------------

    /** Returns the name prefix shared by this service's actions. */
    public static String getPrefsKeyPrefix() {
        return PREF_KEYS_PREFIX;
    }

    /** Returns status using the specified Context. */
    static PlaylistStatus readStatus(ContextWrapper ctxwrap) {
        // UNKNOWN is returned when the status has never been saved.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxwrap.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREF_KEY_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus name, for example after a constant is renamed.
            result = Enum.valueOf(PlaylistStatus.class,
                    prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /** Helper method for classes that care whether playlist is being expanded.
      * @return true if playlist manager is expanding a playlist, false otherwise.
      */
    static boolean isExpanding(ContextWrapper ctxwrap) {
        // These helpers read the persisted status rather than the instance field, so they work
        // without a reference to the running service.
        return PlaylistStatus.EXPANDING == readStatus(ctxwrap);
    }

    /** Helper method for classes that care whether playlist is being loaded or expanded.
      * @return true if playlist manager is loading or expanding a playlist, false otherwise.
      */
    static boolean isLoadingOrExpanding(ContextWrapper ctxwrap) {
        PlaylistStatus ps = readStatus(ctxwrap);
        return PlaylistStatus.LOADING == ps || PlaylistStatus.EXPANDING == ps;
    }

    /** Helper method for classes that care whether playlist is being saved or expanded.
      * @return true if playlist manager is saving or expanding a playlist, false otherwise.
      */
    static boolean isSavingOrExpanding(ContextWrapper ctxwrap) {
        PlaylistStatus ps = readStatus(ctxwrap);
        return PlaylistStatus.SAVING == ps || PlaylistStatus.EXPANDING == ps;
    }

    /** Returns reference to current playlist. */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives the service instance. IntentService stops itself after
        // each queue drains, and this keeps the playlist for later EXPAND and SAVE intents.
        return currentPlaylist;
    }

    /** Sets the playlist held by this service.
      * @param playlist A reference to a playlist that's already been loaded.
      */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // ----  constructor, lifecycle methods  ------------------------------------------------------

    /** Required by framework to implement a no-arg constructor. */
    public Podcast38379_PlaylistManager () {
        // The name is given to the worker thread.
        super("Podcast38379_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so it can flag cancellation while onHandleIntent
        // is busy on the worker thread.
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so every intent already queued on this instance is also
                // treated as cancelled.
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a write in progress can finish.
        if (!PlaylistStatus.SAVING.equals(status)
                && null != loader && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // ----  onHandleIntent and helper methods  --------------------------------------------------

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the service's worker thread and broadcasts
     * the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // The default applies only when the extra is absent, and 86400000 ms is 24 hours.
                // createLoadIntent always sends 0, meaning any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is still reported as cancelled and not installed.
                    if (cancelled || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            final Intent xintent = new Intent();
                            xintent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            xintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success. A failed load keeps the
                            // previous playlist available for EXPAND.
                            currentPlaylist = playlist;
                            xintent.putExtra(EXTRA_FILENAME, filename);
                            xintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(xintent);
                        }
                    } else {
                        final Intent xintent = new Intent();
                        xintent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        xintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist.
                        xintent.putExtra(EXTRA_STATUS, status.name());
                        xintent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(xintent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // A local copy keeps the playlist fixed while this intent is handled, even if
                // setCurrentPlaylist is called from another thread.
                Playlist loadedPlaylist = currentPlaylist;
                if (null == loadedPlaylist) {

                    // nothing has been loaded that could be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = loadedPlaylist.id;
                    // A 0 default is not a valid resource id, so a missing extra makes
                    // getStringArray throw Resources.NotFoundException.
                    final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename gets past this test. savePlaylist then reports an error if
                    // saving was requested.
                    final boolean saveAfterExpanding = "".equals(filename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (null != loadedPlaylist) {
                            Resources resources = getResources();
                            if (null != resources) {
                                expander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
                                        loadedPlaylist.title);
                                if (null != expander) {
                                    String[] fileNames = resources.getStringArray(fileNamesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // carry the loaded playlist's details over to the builder
                                    expander.author = loadedPlaylist.author;

                                    expander.source = loadedPlaylist.source;
                                    expander.description = loadedPlaylist.description;
                                    expander.imageUrl = loadedPlaylist.imageUrl;

                                    // add the tracks from the resource arrays and build the
                                    // expanded playlist
                                    expandedPlaylist = expander.addTracks(fileNames, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during addTracks or build is reported as cancelled even if a
                    // playlist came back.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expanding, not the
                        // expanded one.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (null != expandedPlaylist) {
                            final Intent xintent = new Intent();
                            xintent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            xintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before saving, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            xintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(xintent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist broadcasts ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /** Constants used by this class. */
    private final static String PREFS_NAME =
            "com.callara.Podcast38379.PlaylistManager";
    /**
     * Ends with a dot so callers can append key names to it.
     */
    private final static String PREF_KEYS_PREFIX = PREFS_NAME + ".";
    private final static String PREF_KEY_STATUS = "STATUS";

    public final static String EXTRA_FILENAME =
            "com.callara.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS =
            "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_FILES_RES_ID =
            "com.callara.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID =
            "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_PLAYLIST_ID =
            "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS =
            "com.callara.PlaylistManager.extra.STATUS";

    public final static String ACTION_LOAD =
            "com.callara.Podcast38379.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND =
            "com.callara.Podcast38379.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE =
            "com.callara.Podcast38379.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL =
            "com.callara.Podcast38379.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are built on PREFS_NAME, while the request actions and extras are written
     * out in full. The two are separate namespaces.
     */
    public final static String ACTION_BROADCAST_PLAYLIST_LOADED =
            PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    public final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_BROADCAST_ERROR =
            PREFS_NAME + ".broadcast.ERROR";
    public final static String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_BROADCAST_PLAYLIST_SAVED =
            PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
}
