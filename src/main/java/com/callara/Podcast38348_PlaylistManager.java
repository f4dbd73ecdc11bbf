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
 * Handles one intent at a time on its own worker thread. A cancel request is caught in
 * onStartCommand on the main thread, so it can reach a load or expansion that is already running.
 */
public class Podcast38348_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
        "com.callara.Podcast38348.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    // Cancels the running load, expansion or save
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    // Broadcasts sent out by the manager when the operation completes
    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    // Sent after the playlist in memory has been expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR =
        ACTION_PREFIX + ".broadcast.ERROR";

    // Parameters sent to the service with the action:
    private static final String EXTRA_PREFIX =
        "com.callara.PlaylistManager";

    // Arguments passed to the playlist manager service

    // 1. The loading and saving methods require a file name
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    // If higher than 0, a loaded playlist older than this many milliseconds
    //  is not used and the status becomes STALE.
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    // 2. The expansion method expands the playlist that's currently
    //  in memory
    // Resource IDs of the files, titles, descriptions and track types
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    // Flag to indicate if the playlist should be saved after expanding it.
    //  If 'true', the manager saves the expanded playlist under EXTRA_FILENAME.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    // 3. Save also uses the EXTRA_FILENAME

    // Status of the manager, sent with the error and not-loaded broadcasts
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    // Id of the playlist in memory
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    // Key of the status in the shared preferences
    private static final String PREF_STATUS = "STATUS";

    /**
     * Gets the current status of the playlist manager. The status records the last
     *  successful or unsuccessful operation. If no status has been stored, the
     *  status is UNKNOWN.
     *
     * @param context For example, getApplicationContext()
     * @return The current status of the playlist manager as a PlaylistStatus object
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus results = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // The stored text must be the name of a PlaylistStatus constant, because valueOf
                // throws IllegalArgumentException for any other string.
                results = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return results;
    }

    /**
     * @return The prefix of the actions and broadcasts of the playlist manager
     */
    public static String getActionPrefix() {
        // The trailing dot lets receivers match every action and broadcast of the manager by
        // prefix.
        return ACTION_PREFIX + ".";
    }

    /**
     * Create an intent for loading a playlist, whatever its age.
     * @param context The context
     * @param filename The name of the file to load the playlist from
     * @return An intent for launching the playlist manager with the
     *          ACTION_LOAD action.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent results = new Intent(ACTION_LOAD, null, context, Podcast38348_PlaylistManager.class);
        results.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check, because loadPlaylist only tests the age when the limit is
        // above 0.
        results.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return results;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** @return The current playlist loaded into memory by the playlist manager */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** @return 'true' if the playlist manager is currently expanding a playlist */
    static boolean isExpanding(ContextWrapper context) {
        return Podcast38348_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** @return 'true' if the playlist manager is currently loading or expanding a playlist */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast38348_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** @return 'true' if the playlist manager is currently saving or expanding a playlist */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast38348_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // to manage broadcasts for the activity
    private LocalBroadcastManager
        broadcastManager;

    // To load or save the playlist. Kept in a field so that a cancel request
    //  can stop it from another thread.
    private volatile Playlist.PlaylistLoader loader;
    // To expand a playlist
    private volatile Playlist.PlaylistBuilder
        expander;

    // The playlist in memory, shared between instances of the service
    private static Playlist currentPlaylist;

    public Podcast38348_PlaylistManager() {
       super("Podcast38348_PlaylistManager");     // Name the service worker thread
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =
            LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load, unless the playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loadedPlaylist = null;
                // A null or empty file name is reported as ERROR_LOADING without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel flags are checked after the load returns, so a cancelled load
                    // never replaces currentPlaylist, even if it produced a result.
                    if ((cancelled)
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else {
                        if (loadedPlaylist != null) {
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a successful, uncancelled load.
                            currentPlaylist = loadedPlaylist;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                        else {
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one set by loadPlaylist, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            msg.putExtra(EXTRA_STATUS, status.name());
                            msg.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(msg);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is taken before expanding so that every error broadcast can name the
                    // playlist.
                    final String expandedPlaylistId = playlist.id;
                    // Callers must pass all four resource ids. 0 is not a valid id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name gets past the empty check. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    Resources res;
                    // The cancelled flag stays set for the rest of this service instance, so later
                    // expansions are refused as well.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null
                            && (res = getResources()) != null
                            && (expander = new Playlist.PlaylistBuilder(
                                    playlist.id, playlist.title)) != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Copy over the properties that the resource arrays don't set
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.language = playlist.language;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service gets the playlist as it was before expansion, and
                            // it gets it before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(msg);
                            // The save runs only after the expanded broadcast, so listeners can
                            // use the new playlist first.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedPlaylistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is in memory, savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Ignore. This is handled in onStartCommand for the service.
            }
        }
    }

    /**
     * The status extra holds whatever status is current when the broadcast is sent, so call
     * setStatus first.
     */
    private void broadcastError(String pathName, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (pathName != null) {
            msg.putExtra(EXTRA_FILENAME, pathName);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    // Keep the status (also in the shared preferences) so other components
    //  can find out what the intent service is doing
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field and the stored preference are updated together, so that getStatus from other
     * components matches the service.
     */
    private void setStatus(PlaylistStatus msgStatus) {
        status = msgStatus;
        storeStatus(PREF_STATUS, msgStatus);
    }

    private void storeStatus(final String key, final PlaylistStatus msgStatus) {
        final SharedPreferences prefs =
            getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, msgStatus.name());
                // commit writes synchronously, so a getStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    private volatile boolean cancelled;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The cancel intent is still passed to super and queued, and onHandleIntent
                // ignores it when it arrives.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service once queued work is finished. onDestroy then cancels anything
                // still running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // =========================================================
    //  Loading and saving a playlist go here
    // =========================================================

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist results = null;

        // Kept in the field so that a cancel request from another thread can mark it CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load takes is not counted in
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long elapsedSinceLastUpdate = now - loader.timestamp;
                    // A timestamp in the future gives a negative age, which is also treated as
                    // stale when a limit is set.
                    if ((maxAgeMillis > 0)
                            && ((elapsedSinceLastUpdate < 0)
                                || (elapsedSinceLastUpdate > maxAgeMillis))) {
                        // A stale playlist is not converted and returns null, so the caller sends
                        // PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        results = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Let the audio service know about the loaded playlist
                        AudioService.onPlaylistLoaded(results);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                results = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                results = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return results;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any path that does not reach a completed save ends as ERROR_SAVING, including a null
        // playlist or an empty name.
        boolean errorSaving = true;
        if (playlist != null
            && (filename !=null)
            && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Call the save to file method
            try {
                // The field is replaced, so a later cancel or onDestroy reaches the saver instead
                // of the last loader.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        errorSaving = false;
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }


}
