/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome with local broadcasts. A LOAD reads a file through a
 * PlaylistLoader, may reject it as stale, and publishes the result in a static field that EXPAND
 * and SAVE later read. EXPAND rebuilds that playlist from four string-array resources with a
 * PlaylistBuilder and can save it straight away. Every status change is kept in a field and also
 * written to private SharedPreferences, so the static query helpers can report progress without a
 * service instance. A CANCEL intent is caught in onStartCommand on the main thread, where it flags
 * the running job and stops the service, which is why the fields it touches are volatile.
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
 * Helper methods are available for populating intent parameters for supported
 * actions.
 */
public class Podcast38367_PlaylistManager extends IntentService {

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Shared by all instances and static callers: set by a successful LOAD or EXPAND and read by
     * EXPAND and SAVE, so either of those run before any load ends in ERROR_EXPANDING or
     * ERROR_SAVING.
     */
    private static Playlist loadedPlaylist;
    /**
     * Replaced by each load or save; onDestroy and CANCEL write CANCELLED into its state from the
     * main thread while the worker thread may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Holds the builder from the latest EXPAND so CANCEL and onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name as
     * the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
     * checks it before building.
     */
    private volatile boolean cancelled;

    public Podcast38367_PlaylistManager() {
        super("Podcast38367_PlaylistManager");
    }

    /**
     * Intents must use this prefix plus action.LOAD, action.EXPAND, action.SAVE or action.CANCEL;
     * onHandleIntent does nothing for any other action.
     */
    public static String getActionPrefix()
    {
        return( "com.callara.Podcast38367.PlaylistManager.");
    }

    /**
     * Extra keys use a different prefix from actions, so senders must build keys from this exact
     * string plus names such as extra.FILENAME.
     */
    private static String getExtraPrefix()
    {
        return( "com.callara.PlaylistManager.");
    }

    /**
     * Name of the private preferences file where the STATUS key lives.
     */
    private static String getPrefsName()
    {
        return( "com.callara.Podcast38367.PlaylistManager");
    }

    /**
     * Prefix for the ERROR, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and
     * PLAYLIST_EXPANDED broadcast actions.
     */
    private String getBroadcastPrefix()
    {
        return( "com.callara.Podcast38367.PlaylistManager.broadcast.");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a LOAD built here
     * accepts any readable file however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Podcast38367_PlaylistManager.class);
        intent.putExtra(getExtraPrefix() + "extra.FILENAME", fileName);
        intent.putExtra(getExtraPrefix() + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist or null; on null the status tells which of NOT_FOUND, STALE,
     * ERROR_LOADING or CANCELLED_LOADING applied, and AudioService is told only on success.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled() &&
                        !playlistStore.hasFailed()) {
                    long age = currentTime - playlistStore.timestamp;
                    // Staleness applies only when maxAge is positive: with maxAge 86,400,000 and a
                    // timestamp 90,000,000 ms before now the age is too large and the status
                    // becomes STALE; a timestamp in the future gives a negative age and is also
                    // STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    // A loader that neither failed nor finished cleanly is taken as cancelled.
                    setStatus(playlistStore.hasFailed() ?
                            PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to yield NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus; a missing key yields UNKNOWN, and a stored string
     * that names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                ctx.getSharedPreferences(
                        getPrefsName(),
                        Context.MODE_PRIVATE
                );
        if (prefs != null) {
            String tmpStatus = PlaylistStatus.UNKNOWN.name();
            if (prefs.contains("STATUS")) {
                tmpStatus =
                        prefs.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()
                        );
                status = PlaylistStatus.valueOf(tmpStatus);
            }
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted value, not the instance field, so they work from any
     * component that has a context.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If saving, allow it to complete before aborting the thread
        // completely.
        if (status != PlaylistStatus.SAVING &&
            playlistStore != null &&
            (playlistStore.isLoading() ||
             playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A builder that is still pending or running is stopped; one that has finished is left
        // alone.
        if (playlistBuilder != null &&
            (playlistBuilder.isPending() ||
             playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Receivers must read extra.STATUS to learn which step failed; a null file name or playlist id
     * is just left out of the intent.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getBroadcastPrefix() + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra(getExtraPrefix() + "extra.FILENAME",
                    fileName);
        }
        if (playlistId != null) {
            intent.putExtra(getExtraPrefix() + "extra.PLAYLIST_ID",
                    playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every transition goes through here so that the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(
                        getPrefsName(),
                        Context.MODE_PRIVATE
                );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes to disk before returning, unlike apply, so the stored status is
                // current when the next step runs.
                editor.commit();
            }
        }
    }

    private void sendPlaylistSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getBroadcastPrefix() + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING; otherwise the
     * status goes SAVING and then SAVED or ERROR_SAVING, and each outcome is followed by a
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null &&
               fileName != null &&
               !fileName.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            // With this saver in playlistStore and the status SAVING, onDestroy leaves the write
            // running.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(fileName,
                            null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName,
                    null);
        }
    }

    /**
     * Executes the intent, loading, expanding or saving a playlist.
     *
     * @param intent The intent to be executed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the file name is checked, so a bad request briefly
                // shows as loading before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        getExtraPrefix() +
                                "extra.FILENAME");
                // If the extra is absent the limit is 86,400,000 ms, i.e. 24 hours.
                long maxAge = intent.getLongExtra(
                        getExtraPrefix() +
                                "extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fileName == null ||
                        "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Stop if cancelled, by request or by the loader or builder.
                if (cancelled ||
                    (playlistStore != null && playlistStore.isCancelled()) ||
                    (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getBroadcastPrefix() + "PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so receivers can fetch
                        // it with getLoadedPlaylist.
                        Podcast38367_PlaylistManager.loadedPlaylist = playlist;
                        loadedIntent.putExtra(getExtraPrefix() + "extra.FILENAME", fileName);
                        loadedIntent.putExtra(getExtraPrefix() + "extra.PLAYLIST_ID",
                                playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getBroadcastPrefix() + "PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name carries the reason the load produced no playlist.
                    notLoadedIntent.putExtra(getExtraPrefix() + "extra.STATUS", status.name());
                    notLoadedIntent.putExtra(getExtraPrefix() + "extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local copy hides the static field inside this branch, which is why the
                // assignment further down names the class explicitly.
                Playlist loadedPlaylist = Podcast38367_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String loadedPlaylistId = loadedPlaylist.id;
                // Callers must supply all four resource ids; a missing one defaults to 0, which is
                // not a valid resource id.
                int filesResId = intent.getIntExtra(getExtraPrefix() + "extra." + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(getExtraPrefix() + "extra." + "TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "extra." + "DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "extra." + "TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra(getExtraPrefix() + "extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null file name passes this test; a save requested with it is then rejected in
                // savePlaylist with ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING", false);
                }
                // The cancel flag is checked before the resource arrays are read and the builder
                // is created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, loadedPlaylist.id);
                    return;
                } else {
                    if (loadedPlaylist != null) {
                        Resources res;
                        if ((res = getResources()) != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    loadedPlaylist.id,
                                    loadedPlaylist.title
                            );
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistBuilder.description = loadedPlaylist.description;
                                playlistBuilder.imageUrl = loadedPlaylist.imageUrl;
                                playlistBuilder.author = loadedPlaylist.author;
                                playlistBuilder.language = loadedPlaylist.language;
                                playlist = playlistBuilder.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }
                }
                // A CANCEL that arrives while addTracks or build is running shows up here through
                // the builder.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null,
                            loadedPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist object from before expansion; the expanded
                    // one replaces the static field just below.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getBroadcastPrefix() + "PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast38367_PlaylistManager.loadedPlaylist = playlist;
                        expandedIntent.putExtra(getExtraPrefix() + "extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, loadedPlaylistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Outside the EXPAND branch the name loadedPlaylist refers to the static field, so
                // SAVE writes whatever the last LOAD or EXPAND published.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(getExtraPrefix() +
                        "extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once; the
     * intent is still passed to super and later does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or builder still
            // active.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
