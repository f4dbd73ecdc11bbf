/*
 * Runs playlist work on a background queue. A load intent reads a saved playlist by filename and
 * checks its age. An expand intent builds a larger playlist from four string-array resources on
 * top of the current one. A save intent writes the current playlist to a file. Each step records a
 * PlaylistStatus in shared preferences, which other components poll through the static readers,
 * and reports its outcome with a local broadcast. The loaded or expanded playlist is kept in a
 * static field, so expand and save only have input after a load or setCurrentPlaylist has filled
 * it. A cancel intent is caught in onStartCommand, ahead of the queue, and flags the running
 * loader or builder.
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
 * Intents are handled one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields below are what the two sides share.
 */
public class Podcast38375_PlaylistManager extends IntentService {
    /** Extra appended to the action specifying what playlist to load. */
    final static String EXTRA_FILENAME =
        "com.callara.PlaylistManager.extra.FILENAME";
    /** Resource ID for the file list for the playlist. */
    final static String EXTRA_FILES_RES_ID =
        "com.callara.PlaylistManager.extra.FILES_RES_ID";
    /** Resource ID for the title list for the playlist. */
    final static String EXTRA_TITLES_RES_ID =
        "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    /** Resource ID for the description list for the playlist. */
    final static String EXTRA_DESCRIPTIONS_RES_ID =
        "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Resource ID for the track type list for the playlist. */
    final static String EXTRA_TRACK_TYPES_RES_ID =
        "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Whether to save the playlist after expanding. */
    final static String EXTRA_SAVE_AFTER_EXPANDING =
        "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Maximum age in milliseconds of a saved playlist that may be loaded.
     *  0 = no limit. Note: the system clock must be set correctly for this
     *  feature to work. */
    final static String EXTRA_MAX_AGE_MILLISECS =
        "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Broadcasts
    /** Playlist was loaded successfully. */
    final static String BROADCAST_PLAYLIST_LOADED =
        "com.callara.Podcast38375.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Playlist was not loaded. */
    final static String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.callara.Podcast38375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Builder has expanded the playlist but not saved it yet. */
    final static String BROADCAST_PLAYLIST_EXPANDED =
        "com.callara.Podcast38375.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Playlist was saved successfully. */
    final static String BROADCAST_PLAYLIST_SAVED =
        "com.callara.Podcast38375.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Error occurred. */
    final static String BROADCAST_ERROR =
        "com.callara.Podcast38375.PlaylistManager.broadcast.ERROR";
    /** Playlist ID. */
    final static String EXTRA_PLAYLIST_ID =
        "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    /** Status enum. */
    final static String EXTRA_STATUS =
        "com.callara.PlaylistManager.extra.STATUS";
    /** To cancel loading or expanding. */
    final static String ACTION_CANCEL =
        "com.callara.Podcast38375.PlaylistManager.action.CANCEL";
    /** To expand the playlist. */
    final static String ACTION_EXPAND =
        "com.callara.Podcast38375.PlaylistManager.action.EXPAND";
    /** To load the playlist. */
    final static String ACTION_LOAD =
        "com.callara.Podcast38375.PlaylistManager.action.LOAD";
    /** To save the playlist. */
    final static String ACTION_SAVE =
        "com.callara.Podcast38375.PlaylistManager.action.SAVE";
    /** Preference key for the saved status. */
    private static final String STATUS_KEY =
        "STATUS";

    /**
     * Shared across instances and with callers of the static accessors; set when a load or expand
     * result is broadcast, and read as the input of expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value setStatus wrote to preferences; the error and not-loaded broadcasts
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread and read on the worker thread; nothing in this
     * class clears it.
     */
    private volatile boolean cancelled;
    /**
     * The most recent builder and loader are kept here so a cancel or onDestroy on the main thread
     * can reach the job running on the worker thread; savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * A max age of 0 turns the staleness check off; a load intent built without this extra gets
     * the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent =
            new Intent(ACTION_LOAD, null, context, Podcast38375_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        Resources resources;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 × 60 × 60 × 1000, one day, used only when the extra is absent.
            long maxAgeMilliSecs =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (filename == null || "".equals(filename)) {
                // Required parameter is missing
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
            // returns null for every outcome but FRESH.
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Cancellation is checked after loading returns because a cancel arrives on the main
            // thread while load() runs; any of the three flags overrides the result, even a loaded
            // playlist.
            if (cancelled ||
                loader != null && loader.isCancelled() ||
                expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // On null the status chosen by loadPlaylist is left in place, so the not-loaded
            // broadcast tells the receiver why.
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        }
        else
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured up front so the cancel and error broadcasts below can name the playlist.
            String playlistId = playlist.id;

            // Each resource id defaults to 0 when its extra is absent; all four are passed to
            // getStringArray.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING and
            // an error broadcast.
            if (!"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }
            Playlist expandedPlaylist = null;
            // A cancel that arrived before the build stops here, before any builder is created.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else
            if (playlist == null) {
                // Nothing to expand
            }
            else
            if ((resources = getResources()) != null) {
                // The builder starts from the current playlist's id and title and copies its link,
                // source and image URL, so the expanded playlist keeps the same identity.
                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.link = playlist.link;
                    expander.source = playlist.source;
                    expander.imageUrl = playlist.imageUrl;
                    // The arrays go to addTracks in the order files, titles, descriptions, track
                    // types, and build() yields the expanded playlist.
                    expandedPlaylist = expander.addTracks(files, titles, descriptions,
                        trackTypes).build();
                }
            }
            // A cancel during addTracks or build is seen through the builder's own flag and takes
            // precedence over a built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                // The status is EXPANDED before the broadcast so a receiver calling readStatus
                // already sees it; the broadcast also makes the expanded playlist current before
                // any save.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    broadcastPlaylistExpanded(expandedPlaylist);
                }
                // Saving runs on the same worker thread after the broadcast, moving the status
                // through SAVING to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Writes whatever playlist is current; savePlaylist checks both the playlist and the
            // filename.
            savePlaylist(playlist, filename);
        }
        else
        if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    /**
     * Loads playlist for filename.
     * @param filename filename to get the playlist info from
     * @return the loaded playlist or null if an error occurred
     */
    private Playlist loadPlaylist(final String filename,
        final long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The loader is stored in the field before load() so a cancel from the main thread can
        // mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load() so slow reads do not make the playlist look
                // older than it is.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING for the caller to turn into
                // CANCELLED_LOADING; a failed one becomes NOT_FOUND; both return null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading canceled or info file not found
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.NOT_FOUND);
                    }
                } else {
                    // Example: with a limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                    // STALE; a timestamp ahead of now gives a negative age, also STALE; a limit of
                    // 0 skips the check.
                    long ageMilliSecs = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0 &&
                        (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        // The saved playlist is too old
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Only a playlist that passed the age check is built from the loader and
                    // marked FRESH.
                    playlist = loader.getPlaylist(this);
                    // The loader has now loaded a valid playlist
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // There is no valid playlist for this filename
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new loader wrapping the playlist; the result is both stored as status and
     * broadcast, with the filename, for plain saves and expand-and-save alike.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Required parameter is missing
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again because expand calls this method directly, skipping the SAVING step in
        // onHandleIntent; onDestroy reads it to leave the write alone.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets a cancel intent mark this save's loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by writing its state, the builder through cancel();
                    // the worker checks these flags once the call in progress returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            "com.callara.Podcast38375.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() finishes the write before returning, so the stored status is current
                // when the following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise maps the stored name back with
     * valueOf, so enum constant names are the stored format.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.callara.Podcast38375.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }


    /**
     * Broadcasts that the playlist was loaded.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist,
        final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // currentPlaylist is set before sending so receivers calling getCurrentPlaylist get this
        // playlist.
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the playlist was not loaded, with the current status.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the playlist was expanded.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the playlist was saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error with the current status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, so setStatus(ERROR_SAVING) followed by this call sends
        // EXTRA_STATUS "ERROR_SAVING".
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These checks read the stored status rather than the field, so any ContextWrapper can use
     * them without a reference to the service.
     */
    static boolean isExpanding(android.content.ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = Podcast38375_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = Podcast38375_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Matches the prefix of the action and broadcast constants, not of the extra keys, which begin
     * with com.callara.PlaylistManager.extra.
     */
    public static String getPackagePrefix() {
        return "com.callara.Podcast38375.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that expand and save act on without running a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is only set here, so every broadcast helper depends on onCreate
        // having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a save in progress.
        if (status != PlaylistStatus.SAVING) {
            // A loader is cancelled only while loading or saving and only when the status isn't
            // SAVING, so a save in progress survives stopSelf.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whenever it is running or pending, whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public Podcast38375_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast38375_PlaylistManager.class.getSimpleName());
    }

}
