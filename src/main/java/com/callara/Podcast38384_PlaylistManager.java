/*
 * Loads, expands and saves a Playlist one request at a time on the IntentService worker thread,
 * keeping the working playlist in the static currentPlaylist that package code reads and sets.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can poll it through getStatus and the status helpers. Outcomes go out as local
 * broadcasts carrying the status name, file name or playlist id. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, flagging the service and cancelling the active loader or
 * builder, which the worker checks after its step. Expansion needs a current playlist.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Podcast38384_PlaylistManager extends IntentService {

    /**
     * Created in onCreate; every result and error broadcast goes through it, so only receivers
     * registered with the same LocalBroadcastManager in this process hear them.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread replaces it on each load and save while onStartCommand
     * and onDestroy read it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Builder of the most recent expansion; it is never cleared, so a cancelled builder from an
     * earlier expansion still makes a later load in this instance report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set by ACTION_CANCEL and never reset in this class, so later loads and expansions handled by
     * the same service instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Last status set by setStatus; broadcasts copy its name into EXTRA_STATUS and onDestroy reads
     * it, while the static getters read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String BROADCAST_PREFIX =
            "com.callara.Podcast38384.PlaylistManager.broadcast";

    public static final String PREFERENCES_PREFIX =
            "com.callara.Podcast38384.PlaylistManager.";

    private static final String PREFERENCES_NAME =
            "com.callara.Podcast38384.PlaylistManager";

    public static final String ACTION_LOAD =
            "com.callara.Podcast38384.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
            "com.callara.Podcast38384.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE =
            "com.callara.Podcast38384.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL  =
            "com.callara.Podcast38384.PlaylistManager.action.CANCEL";

    /**
     * Long read by ACTION_LOAD; when missing it defaults to 86400000 ms (one day), and zero or a
     * negative value disables the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * String-array resource ids used by ACTION_EXPAND and passed together to addTracks; a missing
     * extra yields id 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.callara.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.callara.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME =
            "com.callara.PlaylistManager.extra.FILENAME";

    /**
     * Boolean honoured by ACTION_EXPAND only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID =
            "com.callara.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            "com.callara.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + ".ERROR";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static so the loaded or expanded playlist outlives a single service instance; load and
     * expand replace it on the worker thread before broadcasting.
     */
    private static Playlist currentPlaylist;

    public Podcast38384_PlaylistManager() {
        super("Podcast38384_PlaylistManager");
    }

    public static String getPreferencesPrefix() {
        return PREFERENCES_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check, so a found file is accepted regardless of its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Podcast38384_PlaylistManager.ACTION_LOAD, null, context,
                Podcast38384_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service; with no stored key it returns UNKNOWN, and valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                ctxWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            statusResult = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusResult;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = Podcast38384_PlaylistManager.getStatus(ctxWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = Podcast38384_PlaylistManager.getStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = Podcast38384_PlaylistManager.getStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued for the worker, so a
     * cancel takes effect while an earlier request is still being handled; the cancel intent is
     * still passed on and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancellation requests from the client.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Mark the current loader as cancelled and cancel the expander.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels whatever is still pending
                // or running.
                this.stopSelf();
            }
        }

        // Continue with normal IntentService onStartCommand()
        // processing in super class.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * While the status is SAVING the loader is left alone, so a save in progress is not marked
     * cancelled; the expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you
     * should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                        intent.getStringExtra(Podcast38384_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra(Podcast38384_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                // A null or empty name ends the request as ERROR_LOADING; broadcastError leaves a
                // null name out of the intent.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is checked before the null result, so a cancelled load, which
                // returns null, is reported as CANCELLED_LOADING rather than as not loaded.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    // No playlist and no cancellation: the status extra carries what loadPlaylist
                    // recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    // Broadcast notificatioin to listeners that a playlist has been loaded
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting so receivers can fetch it through
                    // getCurrentPlaylist when the intent arrives.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Check if current playlist to expand is valid
                if (currentPlaylist != null) {
                    // Extract action parameters from the intent.
                    String expandedPlaylistId = currentPlaylist.id;
                    int filesResId =
                            intent.getIntExtra(
                                    Podcast38384_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(
                                    Podcast38384_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(
                                    Podcast38384_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(
                                    Podcast38384_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName =
                            intent.getStringExtra(Podcast38384_PlaylistManager.EXTRA_FILENAME);
                    // An empty name disables saving here, but a null name passes this test and
                    // then makes savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(fileName) &&
                            intent.getBooleanExtra(
                                Podcast38384_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand current playlist
                    Playlist expandedPlaylist = null;
                    // A prior cancel stops expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before tracks are added so a cancel arriving on
                            // the main thread can reach the builder during addTracks.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                // Metadata is copied from the current playlist; the track list is
                                // rebuilt from the four string arrays.
                                builder.description = currentPlaylist.description;
                                builder.imageUrl = currentPlaylist.imageUrl;
                                builder.author = currentPlaylist.author;
                                builder.link = currentPlaylist.link;
                                expandedPlaylist = builder.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after building and wins over a built result, so a
                    // cancelled expansion is not published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Uses the id captured before expansion, naming the playlist that was
                        // being expanded.
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expansion, because
                        // currentPlaylist is replaced only in the block below.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        // Broadcast notification to listeners that a playlist has been expanded
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // Save expanded playlist
                        if (saveAfterExpanding) {
                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // and sends a second broadcast after the expanded one.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Reached when resources were unavailable or the build produced null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded even when there is no current playlist; savePlaylist then
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName =
                        intent.getStringExtra(Podcast38384_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the load finished without cancellation or failure and the
     * loader timestamp is within the allowed age; otherwise it returns null and leaves the reason
     * in status. The time is taken before loading, so a slow read does not add to the age. For
     * example, with a max age of 86400000 ms and a timestamp 90000000 ms before now, the age
     * exceeds the limit and the status becomes STALE; a timestamp later than now gives a negative
     * age and is also treated as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus errStatus = PlaylistStatus.UNKNOWN;
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillisecs = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 &&
                           (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only within the age limit is the playlist fetched from the loader and
                        // handed to AudioService.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    // A cancelled loader that has not failed leaves errStatus at UNKNOWN, so
                    // status stays LOADING and the caller reports the cancellation.
                    errStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fileNotFoundExc) {
                // FileNotFoundException is a subclass of IOException and must be caught first to
                // be told apart as NOT_FOUND.
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioExc) {
                ioExc.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only errors overwrite the status, so STALE or FRESH set above survive.
            if (errStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errStatus);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips to the error path at the end.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader wrapping the playlist, which is the one onDestroy
            // spares while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps a successful save from falling through to the error
                // broadcast.
                return;
            } catch (IOException ioExc) {
                ioExc.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is updated first, then the preference, so broadcasts built right after this call
     * carry the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPreference(PREFS_STATUS, newStatus);
    }

    private void putStatusPreference(String prefsStatus, PlaylistStatus status) {
        SharedPreferences prefs =
                this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsStatus, status.name());
                // commit writes synchronously, so once setStatus returns, another component
                // calling getStatus sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Reports the status currently in the field, so callers set it before calling; null file names
     * and ids are left out rather than sent as extras.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

}
