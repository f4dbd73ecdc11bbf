/*
 * Runs playlist load, expand and save requests as an IntentService, so intents are handled one at
 * a time on a single worker thread in arrival order. Each load, expand and save records its
 * progress through setStatus. The status goes both into a volatile field used for broadcast extras
 * and into SharedPreferences, which the static query methods read without a service instance.
 * Results go out as local broadcasts. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save then work on. Cancel requests are caught in
 * onStartCommand on the main thread, where they flag the service, the active loader and the
 * builder while work is still running.
 */
package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38382_PlaylistManager extends IntentService {
    /**
     * Request actions dispatched in onHandleIntent; each starts with getActionPrefix(), and
     * createLoadIntent is the only builder shown for them.
     */
    private static final String ACTION_LOAD =
            "com.callara.Podcast38382.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.callara.Podcast38382.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.callara.Podcast38382.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.callara.Podcast38382.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through the local broadcast manager with CATEGORY_DEFAULT; all start
     * with getActionPrefix().
     */
    private static final String BROADCAST_NOT_LOADED =
            "com.callara.Podcast38382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.callara.Podcast38382.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.callara.Podcast38382.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.callara.Podcast38382.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.callara.Podcast38382.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.callara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras name string arrays read with getStringArray; a missing extra
     * reads as 0, which is not a valid resource id.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.callara.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.callara.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preference key for playlist status
    private static final String KEY_STATUS = "STATUS";

    // Playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread, hence volatile;
     * nothing here sets it back to false, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Loader from the latest load or save, replaced on each one; onDestroy and cancel requests
     * mark its state CANCELLED, which loadPlaylist and onHandleIntent check through isCancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder from the latest expand, kept after that request, so later cancel checks in
     * onHandleIntent still consult it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; load and expand replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Podcast38382_PlaylistManager() {
        super("Podcast38382_PlaylistManager");
    }

    // Builds intent to load a playlist with a max age of 0, so always
    // reload the saved list
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;

        intent = new Intent(Podcast38382_PlaylistManager.ACTION_LOAD, null, context,
                Podcast38382_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent would use its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    // Loads the given filename if at most age millisecs old (any age is
    // accepted when age is not positive); otherwise, returns null
    private Playlist loadPlaylist(String filename, long age) {
        long curTime, elapsedTime;
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // Taken before load, so the load's own duration counts toward the elapsed time.
                curTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancelled load leaves the LOADING status set by the caller for onHandleIntent
                // to replace; only a failed one is marked ERROR_LOADING here.
                if (playlistFile.isCancelled()
                        || playlistFile.hasFailed()) {
                        // Nothing loaded
                    if (!playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Compute elapsed time
                    elapsedTime = curTime - playlistFile.timestamp;

                    // Example: with age 86,400,000 and a file saved 7,200,000 ms ago, elapsed is
                    // 7,200,000, within age, so FRESH. A timestamp later than curTime gives a
                    // negative elapsed value and counts as STALE unless age is 0 or less.
                    if (age <= 0
                            || (elapsedTime >= 0 && elapsedTime <= age)) {
                        playlist = playlistFile.getPlaylist(this);

                        // Set status
                        this.setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // Not fresh enough; set status
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this more specific catch has to
                // come first; a missing file becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null on cancel, failure, a stale file or an exception; apart from a cancel, status then
        // says which.
        return playlist;
    }

    // Gets playlist status persisted in preferences
    static PlaylistStatus loadStatus(ContextWrapper context) {
        String playlistPrefsName;
        // Static so other components can query progress without a service instance; it reads what
        // persistStatus wrote under the same preferences name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        playlistPrefsName = "com.callara.Podcast38382.PlaylistManager";
        prefs = context.getSharedPreferences(playlistPrefsName,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // valueOf throws IllegalArgumentException for a string that is no PlaylistStatus
                // name; persistStatus stores status.name(), which parses back.
                status =
                    PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    // Gets action prefix
    public static String getActionPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ string above, so receivers can filter
        // by prefix.
        return "com.callara.Podcast38382"
                + ".PlaylistManager.";
    }

    // Sets current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves given playlist to given filename
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, as when nothing was loaded or set, or a null or empty filename, ends in
        // ERROR_SAVING and an error broadcast.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING keeps onDestroy from marking this loader cancelled while it writes.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null)
                return;

            try {
                // On success, status becomes SAVED before the PLAYLIST_SAVED broadcast, so a
                // receiver calling loadStatus already sees it.
                playlistFile.save(this, filename);

                // Set status
                setStatus(PlaylistStatus.SAVED);

                // Broadcast file saved
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates both the field read by broadcast extras and the preferences read by the static
     * queries; callers run it before each broadcast so both agree with what is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;

        intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    // Persists given key and status in preferences
    private void persistStatus(String key, PlaylistStatus status) {
        String playlistPrefsName;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        playlistPrefsName = "com.callara.Podcast38382.PlaylistManager";
        prefs = getSharedPreferences(playlistPrefsName,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                // Stores the enum name, the form loadStatus parses back with valueOf.
                editor.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the value is stored before
                // the next step.
                editor.commit();
            }
        }
    }

    // Broadcasts the given error
    private void broadcastError(String filename, String uid) {
        Intent intent;

        intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status just set, such as ERROR_SAVING or CANCELLED_EXPANDING, so one action
        // covers every failure kind.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlist id are added only when known; expand errors pass a null filename,
        // and load and save errors pass a null id.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (uid != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, uid);
        }

        broadcastManager.sendBroadcast(intent);
    }

    // Gets the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Gets flag indicating whether playlist manager is expanding a playlist
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, so it needs no service instance and reflects the last
        // setStatus even after the service has stopped.
        return (loadStatus(context)
                == PlaylistStatus.EXPANDING);
    }

    // Gets flag indicating whether a playlist is being expanded or loaded
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = loadStatus(context);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    // Gets flag indicating whether a playlist is being expanded or saved
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = loadStatus(context);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before onHandleIntent broadcasts; onCreate runs before any intent
        // reaches the worker.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active load or save is flagged cancelled unless status is SAVING, so a save in
        // progress is not flagged.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isLoading()
                    || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // A pending or running expansion is cancelled; a finished builder is left alone.
        if (playlistExpander != null
                && (playlistExpander.isPending()
                        || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so two requests never overlap.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                String filename;
                Intent stateIntent;
                long maxAge;

                // LOADING is persisted first, so isLoadingOrExpanding is true throughout,
                // including during the filename check.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000l * 60 * 60 * 24);

                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Cancellation wins over any result: the service flag, a cancelled loader or a
                // cancelled builder each yield CANCELLED_LOADING, even if a playlist was returned.
                if (cancelled
                        || (playlistFile != null
                        && playlistFile.isCancelled())
                        || (playlistExpander != null
                        && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // Status here is whatever loadPlaylist set (STALE, NOT_FOUND or
                    // ERROR_LOADING), and receivers read it from EXTRA_STATUS.
                    stateIntent = new Intent();

                    stateIntent.setAction(BROADCAST_NOT_LOADED);
                    stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    stateIntent.putExtra(EXTRA_STATUS, status.name());
                    stateIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(stateIntent);
                } else if (playlist != null) {
                    Intent broadcastIntent;

                    broadcastIntent = new Intent();

                    // Store current playlist
                    currentPlaylist = playlist;

                    // currentPlaylist is set before this broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist
                            .id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                int filesResId;
                int titlesResId;
                int descsResId;
                int trackTypesResId;
                Intent broadcastIntent;
                Playlist playlist, oldPlaylist;
                Resources res;
                String defaultPlaylistId, filename;
                String[] files, titles, descs, trackTypes;
                boolean saveAfter;

                // EXPANDING is persisted before any check, so isExpanding and isSavingOrExpanding
                // report true during the whole request.
                setStatus(PlaylistStatus.EXPANDING);

                oldPlaylist = currentPlaylist;
                playlist = null;

                // Expansion needs a loaded or set playlist; without one, the error carries neither
                // filename nor id.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                // Kept so later error broadcasts can name the playlist that was being expanded.
                defaultPlaylistId = oldPlaylist.id;

                filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                descsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving, but a null one with the flag set still calls
                // savePlaylist, which then reports ERROR_SAVING.
                saveAfter = !"".equals(filename)
                    && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, oldPlaylist
                            .id);

                    return;
                } else if (oldPlaylist != null) {
                    // Resources supply the track arrays; the builder below is seeded with the old
                    // playlist's id and title.
                    res = getResources();

                    if (res != null) {
                        // Create playlist expander
                        playlistExpander = new Playlist.PlaylistBuilder(
                                oldPlaylist.id, oldPlaylist.title);

                        if (playlistExpander != null) {
                            // Get strings
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descs = res.getStringArray(descsResId);
                            trackTypes = res
                                    .getStringArray(trackTypesResId);

                            // Update properties
                            playlistExpander.repeatMode = oldPlaylist.repeatMode;
                            // Repeat and shuffle modes are copied from the old playlist, so the
                            // expansion keeps them.
                            playlistExpander.shuffleMode = oldPlaylist.shuffleMode;

                            // Expand playlist
                            playlist = playlistExpander.addTracks(files, titles,
                                    descs, trackTypes).build();
                        }
                    }
                }

                // Checked after build, so a cancel that arrives during addTracks or build
                // overrides any playlist returned.
                if (playlistExpander != null
                        && playlistExpander.isCancelled()) {
                        // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, defaultPlaylistId);
                } else if (playlist != null) {
                    // AudioService is notified before currentPlaylist changes and before the
                    // EXPANDED broadcast.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify AudioService of the expanded playlist
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (playlist != null) {
                        broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store current playlist
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving follows the EXPANDED broadcast, so receivers see EXPANDED before
                    // SAVED or the save error.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, defaultPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename;

                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // cancel acts while the worker is still busy.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state
                            = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf without a start id stops the service even with intents still queued;
                // onDestroy then cancels any remaining work.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
