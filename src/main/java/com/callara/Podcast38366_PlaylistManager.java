/*
 * Runs playlist work on the single background worker of an IntentService: load, expand and save
 * requests arrive as intents and are handled one at a time in onHandleIntent, which hands reading,
 * writing and track building to a PlaylistLoader or PlaylistBuilder. Each step records a
 * PlaylistStatus through setStatus, which keeps it in a field and commits it to shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. Results go out as local broadcasts. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests read. A cancel intent is caught in
 * onStartCommand, where it flags the service and stops the running loader and builder.
 */
package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.callara.Playlist.PlaylistBuilder;
import com.callara.Playlist.PlaylistLoader;
import com.callara.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * Accepts and starts queued requests to load, expand, and save playlists, as well as requests to stop particular operations.
 * Actual work takes place in PlaylistLoader and PlaylistBuilder objects, which are launched directly from this service object.
 * Broadcast notifications are sent at points in time where the rest of the program needs to be alerted about this service's changing state.
 * Cancel requests are handled in onStartCommand, so they take effect while queued work is still running.
 *
 */

public class Podcast38366_PlaylistManager extends IntentService {

    /**
     * Prefix shared by the action and broadcast strings below; getActionPrefix returns it.
     */
    static final String EventPrefix = "com.callara.Podcast38366.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last status under StatusName; readStatus
     * and saveStatus both open it.
     */
    private static final String PrefsName = "com.callara.Podcast38366.PlaylistManager";
    static final String StatusName = "STATUS";

    /**
     * Request actions; onHandleIntent dispatches on the first three, while ActionCancel is acted
     * on only in onStartCommand.
     */
    static final String ActionLoad = "com.callara.Podcast38366.PlaylistManager.action.LOAD";
    static final String ActionExpand = "com.callara.Podcast38366.PlaylistManager.action.EXPAND";
    static final String ActionSave = "com.callara.Podcast38366.PlaylistManager.action.SAVE";
    static final String ActionCancel = "com.callara.Podcast38366.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used both in request intents and in outgoing broadcasts; unlike the actions, they
     * use a prefix without the app number.
     */
    static final String ExtraFilename = "com.callara.PlaylistManager.extra.FILENAME";
    static final String ExtraMaxAgeMilliseconds = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String ExtraStatus = "com.callara.PlaylistManager.extra.STATUS";
    static final String ExtraPlaylistId = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the four string arrays read during expansion; each absent id defaults to 0,
     * for which getStringArray throws Resources.NotFoundException.
     */
    static final String ExtraFilesResId = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    static final String ExtraTitlesResId = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    static final String ExtraDescriptionsResId = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String ExtraTrackTypesResId = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String ExtraSaveAfterExpanding = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions of the local broadcasts sent through broadcastManager, each sent with
     * CATEGORY_DEFAULT added.
     */
    static final String Broadcast_PlaylistSaved = "com.callara.Podcast38366.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String Broadcast_Error = "com.callara.Podcast38366.PlaylistManager.broadcast.ERROR";
    static final String Broadcast_PlaylistLoaded = "com.callara.Podcast38366.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String Broadcast_PlaylistNotLoaded = "com.callara.Podcast38366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String Broadcast_PlaylistExpanded = "com.callara.Podcast38366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Default maximum age of a loaded playlist file: one day.
     */
    static final long PlaylistTimeout = 86400000L;

    /**
     * The object which loads and saves playlists and cancels playlist loading requests.
     */
    private volatile PlaylistLoader loader;

    /**
     * The object which performs playlist expansions and cancels them if requested.
     */
    private volatile PlaylistBuilder expander;

    /**
     * The broadcast manager used to broadcast messages to the rest of the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True if we've received a request to cancel current work.
     */
    private volatile boolean cancelled;

    /**
     * Status of the most recent operation; it is also stored in the shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist that's been most recently loaded or expanded.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Builds an explicit ActionLoad intent addressed to this service; the caller still passes it
     * to startService itself.
     */
    static Intent createLoadIntent(Context caller, String filename) {
        Intent loadIntent = new Intent(Podcast38366_PlaylistManager.ActionLoad, null, caller, Podcast38366_PlaylistManager.class);
        loadIntent.putExtra(ExtraFilename, filename);
        // A maximum age of 0 means the loaded playlist is never treated as stale.
        loadIntent.putExtra(ExtraMaxAgeMilliseconds, 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist and returns it to the caller if it isn't too old.
     * @return  The playlist loaded from the permanent file or null, if no playlist could be returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        // This local shadows the static field, so the method does not publish the playlist itself;
        // onHandleIntent stores a non-null result in currentPlaylist.
        Playlist currentPlaylist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can cancel it
        // while load runs.
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The current time is sampled before the read; loader.timestamp is read once load has
            // returned and compared with it below.
            long currentTimeMillisec = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled read returns null without touching the status, so the caller's cancel
            // check decides what is reported; a failed read is reported as ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return currentPlaylist;
            }
            long diff = currentTimeMillisec - loader.timestamp;
            // For example, with maxAgeMillisec 86400000 and a diff of 90000000, the copy is STALE;
            // a negative diff, meaning a timestamp later than now, is stale too; a limit of 0 or
            // less skips the age test entirely.
            if ((0 < maxAgeMillisec) && ((diff < 0) || (maxAgeMillisec < diff))) {
                setStatus(PlaylistStatus.STALE);
                return currentPlaylist;
            }
            // Reached only for a copy that passed the age test; FRESH is committed before
            // AudioService is told about the playlist.
            currentPlaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(currentPlaylist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return currentPlaylist;
    }

    /**
     * Reads the status last committed by saveStatus, or UNKNOWN when none is stored; valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(StatusName)) {
            status = PlaylistStatus.valueOf(prefs.getString(StatusName, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return EventPrefix;
    }

    /**
     * Lets other code supply the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist current) {
        // Not synchronized: a caller may briefly see an older playlist while it is being replaced.
        currentPlaylist = current;
    }

    /**
     * Writes the playlist through a new PlaylistLoader that wraps it: a null playlist, a null or
     * empty filename, or an IOException ends in ERROR_SAVING plus an error broadcast, while
     * success ends in SAVED plus a PLAYLIST_SAVED broadcast. The status reads SAVING during the
     * write, which onDestroy checks before cancelling the loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel from onStartCommand now targets this save.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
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

    /**
     * Keeps the field and the stored value in step after each change; broadcastError reads the
     * field, so setStatus is called before it.
     */
    private void setStatus(PlaylistStatus that) {
        status = that;
        saveStatus(StatusName, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Broadcast_PlaylistSaved);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ExtraFilename, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is on disk before any
     * broadcast that follows it.
     */
    private void saveStatus(String keyName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name plus whichever of filename and playlistId are non-null;
     * receivers tell failure kinds apart by ExtraStatus.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(Broadcast_Error);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(ExtraStatus, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(ExtraFilename, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(ExtraPlaylistId, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * The string passed to IntentService names its worker thread.
     */
    public Podcast38366_PlaylistManager() {
        super("Podcast38366_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so they work from any ContextWrapper without a reference to
     * the running service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return PlaylistStatus.EXPANDING == readStatus(cw);
    }

    /**
     * EXPANDING counts as both loading and saving here, so a caller checking either sees the
     * service as busy during an expansion.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent is handled, and every broadcast helper
        // uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked CANCELLED, except while the status is
        // SAVING, when the write is left to finish; a pending or running expansion is cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist workingPlaylist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ActionLoad.equals(action)) {
                // LOADING is committed before any checks so that isLoading reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(ExtraFilename);
                // Unless the request gives another maximum age, a playlist counts as stale once its saved copy is more than a day old.
                long MaxPlaylistFileAge = intent.getLongExtra(ExtraMaxAgeMilliseconds, PlaylistTimeout);
                // A missing or empty filename fails at once with ERROR_LOADING, without touching
                // the file system.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                workingPlaylist = loadPlaylist(filename, MaxPlaylistFileAge);

                // Checked after loading, so a cancel overrides whatever status loadPlaylist set
                // and even a loaded playlist is discarded as CANCELLED_LOADING. The expander field
                // is kept from an earlier expansion, so its cancelled state also counts here.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (workingPlaylist != null) {
                    if (workingPlaylist != null) {
                        Intent loadedPlaylistBroadcast = new Intent();
                        loadedPlaylistBroadcast.setAction(Broadcast_PlaylistLoaded);
                        loadedPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared currentPlaylist that expand
                        // and save requests read.
                        currentPlaylist = workingPlaylist;
                        loadedPlaylistBroadcast.putExtra(ExtraFilename, filename);
                        loadedPlaylistBroadcast.putExtra(ExtraPlaylistId, workingPlaylist.id);
                        broadcastManager.sendBroadcast(loadedPlaylistBroadcast);
                    }
                } else {
                    // Sent instead of an error broadcast when the load returned no playlist.
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(Broadcast_PlaylistNotLoaded);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set during loading (STALE, NOT_FOUND or ERROR_LOADING)
                    // so receivers know why.
                    notLoadedBroadcast.putExtra(ExtraStatus, status.name());
                    notLoadedBroadcast.putExtra(ExtraFilename, filename);
                    broadcastManager.sendBroadcast(notLoadedBroadcast);
                }
            } else if (ActionExpand.equals(action)) {
                // Expansion starts from currentPlaylist, so a load or setCurrentPlaylist must have
                // supplied one; otherwise the request ends as ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                workingPlaylist = sourcePlaylist;
                // The id is taken before workingPlaylist can become null, so later cancel and
                // error broadcasts can still name the playlist.
                String cancelBroadcastId = workingPlaylist.id;
                int filesRef = intent.getIntExtra(ExtraFilesResId, 0);
                int titlesRef = intent.getIntExtra(ExtraTitlesResId, 0);
                int descriptionsRef = intent.getIntExtra(ExtraDescriptionsResId, 0);
                int typesRef = intent.getIntExtra(ExtraTrackTypesResId, 0);
                String filename = intent.getStringExtra(ExtraFilename);
                // Saving follows only when the flag is set and the filename is not empty; a null
                // filename passes this test, reaches savePlaylist and ends there as ERROR_SAVING.
                final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(ExtraSaveAfterExpanding, false);

                // A cancel that arrives before the builder exists stops the request here, before
                // any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, cancelBroadcastId);
                    return;
                } else if (workingPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // Stored in the field so a cancel from onStartCommand can reach it while
                        // addTracks runs; it takes the source playlist's id and title, and its
                        // metadata is copied below.
                        expander = new PlaylistBuilder(workingPlaylist.id, workingPlaylist.title);

                        if (expander != null) {
                            String[] filesToExpand = r.getStringArray(filesRef);
                            String[] titlesToExpand = r.getStringArray(titlesRef);
                            String[] descriptionsToExpand = r.getStringArray(descriptionsRef);
                            String[] trackTypesToExpand = r.getStringArray(typesRef);
                            expander.author = workingPlaylist.author;
                            expander.description = workingPlaylist.description;
                            expander.category = workingPlaylist.category;
                            expander.imageUrl = workingPlaylist.imageUrl;

                            workingPlaylist = expander.addTracks(filesToExpand, titlesToExpand, descriptionsToExpand, trackTypesToExpand).build();
                        } else {
                            workingPlaylist = null;
                        }
                    } else {
                        workingPlaylist = null;
                    }
                }

                // A cancel during building wins over any built result; otherwise a non-null
                // playlist means success and null means the resources or the builder were
                // unavailable.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, cancelBroadcastId);
                } else if (workingPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, while
                    // currentPlaylist and the broadcast get the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (workingPlaylist != null) {
                        Intent expandedPlaylistBroadcast = new Intent();
                        expandedPlaylistBroadcast.setAction(Broadcast_PlaylistExpanded);
                        expandedPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = workingPlaylist;
                        expandedPlaylistBroadcast.putExtra(ExtraPlaylistId, workingPlaylist.id);
                        broadcastManager.sendBroadcast(expandedPlaylistBroadcast);
                    }

                    // The save runs on the same worker thread right after the broadcast, so its
                    // SAVED or ERROR_SAVING status replaces EXPANDED.
                    if (saveAfterExpansion) {
                        savePlaylist(workingPlaylist, filename);
                    }
                } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, cancelBroadcastId);
                    }
            } else if (ActionSave.equals(action)) {
                // savePlaylist sets SAVING again and turns a null currentPlaylist or a null or
                // empty filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(ExtraFilename));
            } else if (ActionCancel.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches work already running
        // on the worker. cancelled stays true for the rest of this instance, so any load or expand
        // it handles afterwards reports as cancelled; stopSelf then ends the service, which runs
        // onDestroy.
        if ((intent != null) && ActionCancel.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Every intent, including a cancel, is passed on to be queued for onHandleIntent, where
        // ActionCancel has no further effect.
        return super.onStartCommand(intent, flags, startId);
    }

}
