/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent picks a path
 * by the intent action: loadPlaylist, the expand branch or savePlaylist. Each step records its
 * PlaylistStatus through setStatus, which keeps it in a volatile field and in SharedPreferences,
 * so the static readStatus helpers can query it from any ContextWrapper. The loaded or expanded
 * Playlist goes into the static currentPlaylist, which later expand and save actions read. A
 * cancel intent is acted on in onStartCommand as soon as it arrives, by flagging the loader and
 * builder in use.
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

import static com.callara.PlaylistStatus.*;

/**
 *
 * Runs a background thread that loads and saves Playlists.
 * Sends notification when a Playlist is loaded or saved.
 *
 */
public class Podcast_1598721227_20baf49213_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, and every broadcast goes through it, so the broadcasts stay inside the
     * app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel intent in onStartCommand on the main thread and read on the worker
     * thread, hence volatile. It is never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelRequested;

    /**
     * Holds the last status given to setStatus. broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and builder of the current or last job. They are volatile because onStartCommand
     * and onDestroy cancel them from the main thread while the worker thread uses them.
     */
    private volatile PlaylistLoader storage;
    private volatile PlaylistBuilder expander;

    /**
     * Shared by all instances and by callers through getCurrentPlaylist and setCurrentPlaylist. It
     * is replaced after a successful load or expand, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    private static final String TAG =
            Podcast_1598721227_20baf49213_PlaylistManager.class.getSimpleName();
    /**
     * Prefix of every action and broadcast name. The EXTRA keys below use a different prefix.
     */
    private static final String LOCAL_APP_PREFIX =
            "com.callara.Podcast_1598721227_20baf49213.PlaylistManager.";
    private static final String ACTION_LOAD =
            LOCAL_APP_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            LOCAL_APP_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            LOCAL_APP_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE =
            LOCAL_APP_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED =
            LOCAL_APP_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            LOCAL_APP_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            LOCAL_APP_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            LOCAL_APP_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            LOCAL_APP_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys shared by incoming request intents and outgoing broadcasts; senders and receivers
     * must use the same strings.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.callara.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "com.callara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.callara.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Podcast_1598721227_20baf49213_PlaylistManager() {
        // IntentService uses the name passed to super to name its worker thread.
        super(TAG);
    }

    /**
     * Builds a load request with a max age of 0, which turns off the age check in loadPlaylist, so
     * any saved copy that loads cleanly is accepted. Without this extra, onHandleIntent would
     * apply 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1598721227_20baf49213_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads filename with a new PlaylistLoader kept in storage, so the cancel paths can reach it.
     * Returns the Playlist only when loading neither failed nor was cancelled and the copy passes
     * the age check; otherwise returns null, with the reason left in status. A load that was
     * cancelled without failing leaves the status unchanged, so onHandleIntent can report
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        storage = new PlaylistLoader();
        if (storage != null) {
            PlaylistStatus failureStatus = null;
            try {
                // The clock is read before loading, so time spent loading does not count toward
                // the playlist's age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long playlistAgeMilliSecs =
                            currentTimeMilliSecs - storage.timestamp;
                    // A max age of 0 or less accepts any timestamp; otherwise the age must lie
                    // between 0 and the max. With a max of 86400000 and a file saved 3600000 ms
                    // earlier, the age is 3600000, giving FRESH. A timestamp later than now gives
                    // a negative age, and so STALE.
                    if ((maxAgeMilliSecs <= 0L)
                            || ((playlistAgeMilliSecs >= 0L)
                            && (playlistAgeMilliSecs <= maxAgeMilliSecs))) {
                        playlist = storage.getPlaylist(this);
                        setStatus(FRESH);

                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                } else if (storage.hasFailed()) {
                    failureStatus = ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two cases apart.
                failureStatus = NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = ERROR_LOADING;
            }
            // The failure status is applied once, after the try block, so the failed-state branch
            // and both catches share one path.
            if (failureStatus != null) {
                setStatus(failureStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last stored by writeStatus, from the same preferences file and key, and
     * returns UNKNOWN when nothing is stored. The stored text must be a PlaylistStatus name, since
     * valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.callara.Podcast_1598721227_20baf49213.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS",
                    UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    public static String getPrefix() {
        return LOCAL_APP_PREFIX;
    }

    /**
     * Replaces the playlist used by later expand and save actions. This service also overwrites it
     * after each successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a new PlaylistLoader, moving the status from SAVING to
     * SAVED or ERROR_SAVING, and broadcasts either the saved filename or an error. A null
     * playlist, or a null or empty filename, fails at once with ERROR_SAVING before anything is
     * written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);

        storage = new PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            setStatus(SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the in-memory field and the stored copy read by
     * readStatus agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        // commit writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns. The file name and key must match those in readStatus.
        SharedPreferences prefs = getSharedPreferences(
                "com.callara.Podcast_1598721227_20baf49213.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports a failure with the current status name. filename and playlistId are added only when
     * not null, so receivers must allow either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers look only at the stored status, so they answer without a running service
     * instance; after the service stops, they report the last status it stored.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return ((status == LOADING) || (status == EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return ((status == SAVING) || (status == EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On stop, a loader that is still loading or saving is marked cancelled, except while the
        // status is SAVING, so a save under way is left alone. A running or pending builder is
        // cancelled.
        if ((status != SAVING) && (storage != null)
                && (storage.isLoading() || storage.isSaving())) {
            storage.state = LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread for each queued intent in turn; a null intent is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // Load an existing saved Playlist from disk.
        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra, a max age of 86400000 ms applies.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Cancellation is checked after loading because a cancel intent can flag the loader
            // while load runs, and it takes priority over any playlist that was returned.
            if (cancelRequested || (storage != null) && storage.isCancelled()
                    || (expander != null) && expander.isCancelled()) {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes currentPlaylist before the broadcast is sent, so
                    // receivers can fetch it with getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // Not loaded and not cancelled: status carries the reason left by loadPlaylist,
                // such as STALE or NOT_FOUND.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        // Expand the current Playlist.
        } else if (ACTION_EXPAND.equals(action)) {
            // Expanding builds a new Playlist from the id, title and general info of
            // currentPlaylist plus the tracks in four string-array resources whose ids come from
            // the intent. Each of those extras must name a string-array resource.
            setStatus(EXPANDING);
            Playlist playlist = null;
            // currentPlaylist is read once into a local, so a later setCurrentPlaylist cannot
            // change the source mid-build. Without a current playlist there is nothing to expand.
            Playlist workingCopy = currentPlaylist;
            String playlistId = null;
            if (workingCopy == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = workingCopy.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the flag and a filename that is not empty. A null
            // filename still passes this test and then ends in ERROR_SAVING inside savePlaylist.
            final boolean saveAfterExpanding = !("".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);
            if (cancelRequested) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, workingCopy.id);
                return;
            } else if (workingCopy != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new PlaylistBuilder(workingCopy.id,
                            workingCopy.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(
                                descriptionsResId);
                        String[] trackTypes = resources.getStringArray(
                                trackTypesResId);

                        // Copy the general info of the current Playlist.
                        expander.author = workingCopy.author;
                        expander.link = workingCopy.link;
                        expander.description = workingCopy.description;
                        expander.imageUrl = workingCopy.imageUrl;

                        playlist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A builder cancelled by onStartCommand or onDestroy takes priority over any built
            // playlist. A null result without cancellation is reported as ERROR_EXPANDING.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(EXPANDED);

                AudioService.onPlaylistExpanded(workingCopy);

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving runs on this same worker thread right after the broadcast, so the status
                // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        // Save a Playlist to disk.
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds now, whether it came from an earlier load, an
            // expand or setCurrentPlaylist.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here. See 'onStartCommand'.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (storage != null) {
                storage.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
