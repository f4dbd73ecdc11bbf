/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts plus a status string kept in private shared preferences. onHandleIntent
 * dispatches on the intent action on the worker thread. LOAD reads a file into the static
 * currentPlaylist. EXPAND rebuilds that playlist with tracks from string-array resources and can
 * then save it, and SAVE writes it out, so both depend on an earlier LOAD or setCurrentPlaylist.
 * Cancellation arrives through onStartCommand on the main thread, which sets volatile flags and
 * loader or builder state that the worker checks after each step.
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

public class Podcast38380_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status written by updateStatus; broadcastError and onDestroy read
     * it, and volatile lets the main thread see writes made by the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the current load or save; each one replaces it, and onStartCommand and onDestroy
     * mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared within this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives each service instance; EXPAND and SAVE read it, and other
     * components reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a LOAD intent whose max age of 0 turns the age check off; a LOAD intent without that
     * extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast38380_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 to disable, or milliseconds
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, finds no file or finds a stale file, and sets
     * a status for each of these except cancellation, which onHandleIntent detects and reports
     * itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // The clock is read before load() so the age is measured from when loading
                // started, not from when it finished.
                long curTimeMillis = System.currentTimeMillis();
                storage.load(this, filename);

                if (storage.isCancelled() || storage.hasFailed()) {
                    // cancelled or failed: playlist stays null
                    if (storage.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the 24-hour default of 86,400,000 ms, a file stamped 25 hours
                    // ago gives ageMillis 90,000,000, which exceeds the limit, so it is marked
                    // STALE and null is returned.
                    long ageMillis = curTimeMillis - storage.timestamp;

                    // A negative age, meaning a timestamp later than now, also counts as stale,
                    // and a maxAgeMillis of 0 or less skips both checks.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        updateStatus(PlaylistStatus.STALE); // too old
                    } else {
                        playlist = storage.getPlaylist(this);

                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here; currentPlaylist is only replaced later,
                        // in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Yields UNKNOWN when no status has been written yet; enum valueOf throws
     * IllegalArgumentException if the stored text matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = activity.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String statusStr = settings.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    /**
     * Keeps the field and the persisted value in step, so the broadcasts and the static helpers
     * report the same state.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();

            if (ed != null) {
                ed.putString(key, value.name());
                // commit() writes synchronously, which is acceptable because every updateStatus
                // call runs on the worker thread.
                ed.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Attaches the status field as it is at call time, so each caller sets the status just before
     * calling this.
     */
    private void broadcastError(String filename,
            String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * This and the next two helpers go by the last persisted status, which stays as written until
     * the next update.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    public Podcast38380_PlaylistManager() {
        super("Podcast38380_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone while the status is SAVING, so destroying the
        // service does not cut a save short.
        if ((status != PlaylistStatus.SAVING) && (storage != null)) {
            if ((storage.isLoading()) || (storage.isSaving())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel pending work
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel(); // cancel expanding
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so readers see it even if the
                // check fails at once.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename is rejected with ERROR_LOADING before any loader is
                // created.
                if ((filename == null)	|| "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation takes precedence over the result, so a playlist that finished
                    // loading after a cancel is still reported as CANCELLED_LOADING and discarded.
                    if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String)null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent
                                .setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set by loadPlaylist() (STALE, NOT_FOUND or
                        // ERROR_LOADING) so receivers can tell why.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent
                                .setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                // Keeps the pre-expansion playlist, because playlist is reassigned to the built
                // result below.
                Playlist original = playlist;
                String playlistId = null;
                String filename = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each resource id extra falls back to 0 when absent, and 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    int stubsArrayId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID,
                                    0);
                    int titlesArrayId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID,
                                    0);
                    int desArrayId = intent
                            .getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayId = intent
                            .getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = ("".equals(filename) == false) && intent
                            .getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel that arrived before expansion starts ends the request here without
                    // touching the resources.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The file, title, description and track type
                            // arrays are string-array resources whose ids
                            // come from the extras.

                            expander = new Playlist.PlaylistBuilder(
                                    playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                Playlist.PlaylistBuilder builder = expander;
                                String[] trackFiles = resources
                                        .getStringArray(stubsArrayId);
                                String[] trackNames = resources
                                        .getStringArray(titlesArrayId);
                                String[] trackDescriptions = resources
                                        .getStringArray(desArrayId);
                                String[] trackTypes = resources
                                        .getStringArray(typesArrayId);

                                // Copy info from the playlist about to be
                                // expanded to the builder.
                                builder.author = playlist.author;
                                builder.description = playlist
                                        .description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.language = playlist.language;

                                // The four arrays go to addTracks together, and build() yields the
                                // expanded playlist that replaces currentPlaylist on success.
                                playlist = builder
                                        .addTracks(trackFiles, trackNames,
                                                trackDescriptions,
                                                trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel that came in while build() was running is checked after it returns,
                    // and the built playlist is then dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is switched to the expanded one just below.
                        AudioService.onPlaylistExpanded(original);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving runs on the same worker call after the EXPANDED broadcast, and
                        // its outcome changes the status again to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither an id nor a filename.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String)null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING
                // inside savePlaylist.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // IntentService runs queued intents one at a time on its worker thread, so a cancel
            // handled in onHandleIntent would wait behind the work it is meant to stop; it is
            // acted on here, on the main thread, instead.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() leads to onDestroy, which also cancels any loader or builder still
                // running.
                stopSelf();
            }
        }

        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves only a non-null playlist to a non-empty filename; every other case, as well as an
     * IOException, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && ("".equals(filename) == false)) {
            updateStatus(PlaylistStatus.SAVING);

            // Replaces storage with a loader built around this playlist, so a cancel from this
            // point on targets the save.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);

                    // saved is set only after save() returns without an exception, which is what
                    // keeps the error branch below from running.
                    saved = true;
                    updateStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    // fall through
                    ioe.printStackTrace();
                }
            }
        }

        if (saved == false) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Preferences file where the status lives, under the PREF_STATUS key.
     */
    public static final String PLAYLIST_MANAGER_PREFERENCES =
            "com.callara.Podcast38380.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared prefix of every action name below, service requests and broadcasts alike.
     */
    private static final String ACTION_PREFIX =
            "com.callara.Podcast38380.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX +
            "broadcast.ERROR";

    // Extras
    /**
     * Category: OBJECT
     * Type: Resource identifier
     * Name: "com.callara.PlaylistManager.extra.FILES_RES_ID"
     * Contents: The resource id of an array of strings containing file names
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.callara.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Category: OBJECT
     * Type: Resource identifier
     * Name: "com.callara.PlaylistManager.extra.TITLES_RES_ID"
     * Contents: The resource id of an array of strings containing titles
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.callara.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Category: OBJECT
     * Type: Resource identifier
     * Name: "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
     * Contents: Description of the resource id of an array of strings containing
     * descriptions of the audio or video.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Category: OBJECT
     * Type: Resource identifier
     * Name: "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID"
     * Contents: Description of the resource id of an array of strings containing track types
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Category: OBJECT
     * Type: String
     * Name: "com.callara.PlaylistManager.extra.STATUS"
     * Contents: The playlist status at the time of the broadcast. This is one of
     * the values in PlaylistStatus.
     */
    public static final String EXTRA_STATUS =
            "com.callara.PlaylistManager.extra.STATUS";

    /**
     * Category: OBJECT
     * Type: String
     * Name: "com.callara.PlaylistManager.extra.FILENAME"
     * Contents: The file name of the playlist being operated on.
     */
    public static final String EXTRA_FILENAME =
            "com.callara.PlaylistManager.extra.FILENAME";

    /**
     * Category: BOOLEAN
     * Type: Boolean
     * Name: "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
     * Contents: whether to save the playlist after expanding it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Category: LONG
     * Type: Long
     * Name: "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS"
     * Contents:
     * 0 to disable, or positive milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a LOAD intent carries no max age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS =
            24L * 60L * 60L * 1000L; // 24 hours in milliseconds

    /**
     * Category: OBJECT
     * Type: String
     * Name: "com.callara.PlaylistManager.extra.PLAYLIST_ID"
     * Contents: The ID of the playlist being operated on.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.callara.PlaylistManager.extra.PLAYLIST_ID";
}
