/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * reports each outcome as a local broadcast, and records a status both in a volatile field and in
 * private shared preferences. Callers build LOAD intents with createLoadIntent or send EXPAND,
 * SAVE or CANCEL actions; onStartCommand acts on CANCEL at once on the main thread, while
 * onHandleIntent dispatches the queued actions. Loading goes through a loader that also checks the
 * file's age, expansion builds a new playlist from string-array resources on top of the static
 * current playlist, and saving writes a playlist through a loader. The static current playlist is
 * replaced whenever a loaded or expanded playlist is broadcast, and the static helpers read the
 * stored status so other components can poll progress.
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

/** An IntentService subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Podcast38373_PlaylistManager extends IntentService {

    /**
     * Passes a max age of 0, which makes loadPlaylist skip the staleness check, so a successfully
     * read file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filespec) {
        Intent intent = new Intent("com.callara.Podcast38373.PlaylistManager.action.LOAD", null, context, Podcast38373_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filespec);
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Last status set through setStatus; broadcasts copy its name, and onDestroy reads it to
     * decide whether the loader may be cancelled. Volatile because onStartCommand and onDestroy
     * run on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request on the main thread and checked by onHandleIntent after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, for a load or a save, so a cancel request and onDestroy can
     * reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Shared across service instances and with other components through the static accessors;
     * replaced when a loaded or expanded playlist is broadcast.
     */
    private static Playlist currentPlaylist = null;

    public Podcast38373_PlaylistManager() {
        super("Podcast38373_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.callara.Podcast38373.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper sends through
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left untouched; otherwise a loader that is
        // loading or saving is marked cancelled, and a pending or running expander is cancelled
        // too.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because onHandleIntent runs queued intents one after another, so
        // a cancel queued behind a running load or expansion would only be seen after it finished.
        // The intent is still passed to super, and onHandleIntent then ignores it.
        if (intent != null && "com.callara.Podcast38373.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.callara.Podcast38373.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filespec = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty file name fails at once with ERROR_LOADING and an error
                // broadcast carrying no playlist id.
                if (filespec == null || "".equals(filespec)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filespec, null);
                    return;
                }
                Playlist pl = loadPlaylist(filespec, maxAgeMillisecs);
                // Cancellation outranks the load result, even when loadPlaylist returned a
                // playlist: the status becomes CANCELLED_LOADING and an error broadcast is sent
                // instead.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filespec, null);
                    return;
                }
                // A null result covers stale, not-found and failed loads; the not-loaded broadcast
                // carries the status loadPlaylist set so receivers can tell these apart.
                if (pl != null) {
                    broadcastPlaylistLoaded(filespec, pl);
                } else {
                    broadcastPlaylistNotLoaded(filespec);
                }
            } else if ("com.callara.Podcast38373.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the static current playlist, so a load or setCurrentPlaylist
                // must have set it first; with none, the request fails with ERROR_EXPANDING.
                Playlist basePl = getCurrentPlaylist();
                if (basePl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String basePlId = basePl != null ? basePl.id : null;
                String id = basePlId;
                // The four extras name string-array resources that are read as parallel arrays of
                // files, titles, descriptions and track types; an absent extra yields id 0.
                final int filesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descrsResId = intent.getIntExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                final String filespec = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
                // Saving after expanding needs the flag and a file name other than the empty
                // string; savePlaylist further rejects a null name.
                final boolean doSave = !"".equals(filespec) &&
                        intent.getBooleanExtra(
                                "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                        );
                Playlist newPlaylist=null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePl.id);
                    return;
                } else if (basePl != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the base playlist's id and title and is given its
                        // description, image URL, author and category, so the expanded playlist
                        // carries the base metadata plus the tracks from the resources.
                        expander = new Playlist.PlaylistBuilder(basePl.id, basePl.title);
                        if (expander != null) {
                            final String[] filesArray = res.getStringArray(filesResId),
                                    titlesArray = res.getStringArray(titlesResId),
                                    descrsArray = res.getStringArray(descrsResId),
                                    trackTypesArray = res.getStringArray(trackTypesResId);
                            expander.description = basePl.description;
                            expander.imageUrl = basePl.imageUrl;
                            expander.author = basePl.author;
                            expander.category = basePl.category;
                            newPlaylist = expander.addTracks(
                                    filesArray, titlesArray, descrsArray, trackTypesArray
                            ).build();
                        }
                    }
                }
                // Checked after building because cancel may arrive from the main thread while
                // tracks are being added.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (newPlaylist != null) {
                    // The audio service is told about the base playlist, then the broadcast makes
                    // the new playlist current, and only then is it saved, so a failed save still
                    // leaves the expansion reported and the current playlist replaced.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(basePl);
                    broadcastPlaylistExpanded(newPlaylist);
                    if (doSave) {
                        savePlaylist(newPlaylist, filespec);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ("com.callara.Podcast38373.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, or with an empty or missing file
                // name, savePlaylist reports ERROR_SAVING.
                Playlist pl = currentPlaylist;
                final String filespec = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
                savePlaylist(pl, filespec);
            } else if ("com.callara.Podcast38373.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; other paths return null after setting a status, except a cancelled load, which
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filespec, long maxAgeMillisecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the computed
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filespec);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageInMillis = now - loader.timestamp;
                    // A negative age, from a timestamp later than now, also counts as stale. For
                    // example, with the one-day default of 86400000 ms and a file stamped two days
                    // earlier, the age is 172800000 ms, above the limit, so the status is STALE
                    // and null is returned.
                    if (maxAgeMillisecs > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    }
                    pl = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pl);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Succeeds only with a playlist and a non-empty name; rejected input or an IOException ends in
     * ERROR_SAVING and an error broadcast naming the file.
     */
    private void savePlaylist(Playlist pl, String filespec) {
        if (pl != null && filespec != null && !"".equals(filespec)) {
            try {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the shared loader field lets onStartCommand and onDestroy see the save
                // in progress.
                loader = new Playlist.PlaylistLoader(pl);
                if (loader == null) return;
                loader.save(this, filespec);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filespec);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filespec, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist pl) {
        if (pl != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.callara.Podcast38373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist gets the one just announced.
            currentPlaylist = pl;
            broadcastIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", pl.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.callara.Podcast38373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.callara.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
        if (pl != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.callara.Podcast38373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = pl;
            broadcastIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", pl.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.callara.Podcast38373.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.callara.Podcast38373.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled; file name and
        // playlist id are added only when known.
        broadcastIntent.putExtra("com.callara.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes both the field and the shared preference, so the in-process value and the one
     * readStatus returns stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.callara.Podcast38373.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is already in place when the
                // broadcast that follows a setStatus call is sent.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("com.callara.Podcast38373.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Counts expansion as loading as well.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }
}
