/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time: LOAD reads a stored
 * playlist and rejects it if it is older than a maximum age, EXPAND rebuilds the current playlist
 * with tracks from string-array resources and may save the result, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers can read the last status without an instance. Results go
 * out as local broadcasts whose extras carry the status, filename or playlist id. CANCEL is caught
 * in onStartCommand on the main thread, where it flags the loader, the builder and the cancelled
 * field, which the worker checks after each step.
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

public class Podcast38358_PlaylistManager
        extends IntentService {



    /**
     * Base for strings used in actions.  Prepended to other string values;
     * initialized in a static block so it can be used below.
     */
    private static String actionPrefix;
    static {
       actionPrefix = "com.callara.Podcast38358.PlaylistManager.";
    }

    /**
     * Written by setStatus on the worker thread and read by onDestroy and the broadcasts; volatile
     * so the main thread sees the latest value. It mirrors the value persisted under statusKey.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds an explicit LOAD intent aimed at this service. It sets the maximum age to 0, so the
     * stored playlist is accepted whatever its age; a LOAD intent without that extra falls back to
     * one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(actionPrefix + "action.LOAD", null, context, Podcast38358_PlaylistManager.class);
        intent.putExtra(extraPrefix + "FILENAME", filename);
        intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Load a playlist from the given filename.
     * @param filename      simple (no path) filename of a playlist
     * @param maxAgeMillis  maximum accepted age of the stored playlist; 0 or less
     *                      accepts any age
     * @return              <code>Playlist</code> created from the file, or
     *                      <code>null</code> if the file is not found, too old,
     *                      cannot be read, or loading did not complete
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The loader is stored in the field before loading so that onStartCommand or onDestroy can
        // set its state to CANCELLED while load runs on the worker thread.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A cancelled load leaves the status at LOADING and returns null; onHandleIntent
                // checks for cancellation afterwards. A failed load is an ERROR_LOADING.
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!playlistFile.isCancelled()) {
                    // Worked example: with the one-day default of 86,400,000 ms and a timestamp
                    // 172,800,000 ms before now, the age exceeds the limit and the status becomes
                    // STALE. A timestamp later than now gives a negative age, which is also STALE;
                    // with maxAgeMillis 0 neither test applies.
                    long age = now - playlistFile.timestamp;
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is returned and passed to AudioService; every
                        // other branch leaves playlist null.
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND; FileNotFoundException is caught
                // before the broader IOException, which maps to ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static final String statusKey = "STATUS";

    /**
     * Names the preferences file shared by putStatusPreference and readStatus; both must use it
     * together with statusKey for the status to round-trip.
     */
    private static final String prefsKey = "com.callara.Podcast38358.PlaylistManager";
    /**
     * Reads the persisted status, so callers need only a context, not a running service. It
     * returns UNKNOWN when nothing has been stored yet; the stored string is turned back into a
     * constant by name, matching value.name() in putStatusPreference.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(statusKey)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Prefix for every extra key, both in intents this service reads and in the broadcasts it
     * sends; receivers must build keys the same way, for example extraPrefix + "FILENAME".
     */
    static final String extraPrefix = "com.callara.PlaylistManager.extra.";

    public static String getActionPrefix() {
        return actionPrefix;
    }

    public Podcast38358_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Podcast38358_PlaylistManager");
    }



    /**
     * Local broadcasts reach only receivers registered in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before any onHandleIntent, so the manager is ready for
        // every broadcast sent from the worker.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so destroying the service does not
        // mark a running save as cancelled; otherwise a loader that is still loading or saving is
        // flagged CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) &&
                    (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled only when it is pending or running; a finished builder is left
        // as it is.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Main part of the <code>Android IntentService</code> class.  Handles
     * starting asynchronous actions when the service is started.
     * @param intent    the intent used to start the service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, so a LOAD, EXPAND or SAVE here can block without holding up
        // onStartCommand, which sees CANCEL at once.
        if (intent != null) {
            final String action = intent.getAction();

            if ((actionPrefix + "action.LOAD").equals(action)) {
                // LOADING is written before the filename is checked, so readers see a load in
                // progress even for a request that will fail.
                setStatus(PlaylistStatus.LOADING);

                String filename =
                        intent.getStringExtra(extraPrefix + "FILENAME");
                // A missing max-age extra defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, which
                // is one day.
                long maxAgeMillis =
                        intent.getLongExtra(extraPrefix + "MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));

                if ((filename != null) && !"".equals(filename)) {
                    // load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loadPlaylist returns; any of the three flags gives
                    // CANCELLED_LOADING, even when a playlist was loaded and the status had
                    // briefly been FRESH.
                    if (cancelled ||
                        ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();

                            resultIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is set before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);

                            resultIntent.putExtra(extraPrefix + "FILENAME", filename);
                            resultIntent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        Intent resultIntent = new Intent();

                        resultIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The NOT_LOADED broadcast carries the status that loadPlaylist left:
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        resultIntent.putExtra(extraPrefix + "STATUS", status.name());
                        resultIntent.putExtra(extraPrefix + "FILENAME", filename);

                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist; broadcastError then
                    // omits FILENAME when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((actionPrefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever LOAD or an earlier EXPAND stored in the static current
                // playlist, which outlives any one service instance.
                Playlist cPlaylist = getCurrentPlaylist();
                if (cPlaylist != null) {
                    String cPlaylistId = cPlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing and is passed to
                    // getStringArray unchanged.
                    int filesResId =
                            intent.getIntExtra(extraPrefix + "FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra(extraPrefix + "TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra(extraPrefix + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID", 0);
                    String filename =
                            intent.getStringExtra(extraPrefix + "FILENAME");
                    // Saving after expansion needs a filename that is not empty and
                    // SAVE_AFTER_EXPANDING set to true; a null filename passes this test and is
                    // rejected later by savePlaylist.
                    boolean saveExpandedPlaylist =
                            (!"".equals(filename) && intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    // A cancel that arrives before the build starts ends the request here without
                    // creating a builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cPlaylist.id);
                        return;
                    } else if (cPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in the field so onStartCommand and onDestroy can
                            // cancel it during the build; the constructor takes only the id and
                            // title, so folder, description and image URL are copied across below.
                            playlistExpander = new Playlist.PlaylistBuilder(cPlaylist.id, cPlaylist.title);
                            if (playlistExpander != null) {
                                // The four arrays are handed to addTracks in matching order:
                                // files, titles, descriptions, track types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.folder = cPlaylist.folder;
                                playlistExpander.description = cPlaylist.description;
                                playlistExpander.imageUrl = cPlaylist.imageUrl;

                                expandedPlaylist =
                                        playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result is used, because a cancel from the main thread may
                    // interrupt the build.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set and broadcast before any save, so listeners see
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(cPlaylist);

                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();

                            resultIntent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expandedPlaylist);

                            resultIntent.putExtra(extraPrefix + "PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, cPlaylistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand; the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((actionPrefix + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist cPlaylist = getCurrentPlaylist();

                String filename =
                        intent.getStringExtra(extraPrefix + "FILENAME");

                // A null current playlist, or a null or empty filename, ends in ERROR_SAVING with
                // an error broadcast.
                savePlaylist(cPlaylist, filename);
            } else if ((actionPrefix + "action.CANCEL").equals(action)) {
                // ignore here; handled in onStartCommand()
            }
        }
    }

    /**
     * Additional skeleton for the <code>Android IntentService</code> class. Overriden
     * here to handle receiving "cancel" intents.
     * @param intent    the intent used to start the service
     * @param flags     status flags for the initiating intent
     * @param startId   an identifier for this start request
     * @return flags for the service just started
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect at once instead of waiting behind the job being handled.
            if ((actionPrefix + "action.CANCEL").equals(action)) {
                // The flag stays set for the rest of this instance's life.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued like any other; onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The order matters: the field must be set before a broadcast is built, since broadcastError
     * and the NOT_LOADED intent read status to fill STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatusPreference(statusKey, status);
    }

    private void putStatusPreference(String key, PlaylistStatus value) {
        Context context = this;

        // commit writes synchronously, so the status is stored before setStatus returns and any
        // later readStatus call sees it.
        SharedPreferences preferences = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // The saver is stored in playlistFile; onDestroy sees status SAVING and leaves it
            // running.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);

                // SAVED is set and broadcast only after save returns without an exception.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or after an IOException; the error broadcast carries
        // ERROR_SAVING and the filename when it is not null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();

        resultIntent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra(extraPrefix + "FILENAME", filename);

        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();

        resultIntent.setAction(actionPrefix + "broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // STATUS takes the value of the field at this moment, so callers set the status first.
        resultIntent.putExtra(extraPrefix + "STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra(extraPrefix + "FILENAME", filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(resultIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static, so the playlist persists across service instances while the process lives and is
     * shared with every caller of the static getter.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker; volatile makes the
     * write visible to the worker.
     */
    private volatile boolean cancelled = false;

    /**
     * These three helpers read the persisted status rather than the field, so they report the last
     * written status even when no service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Both are replaced on the worker thread and read by onStartCommand and onDestroy on the main
     * thread; each stays null until this instance first builds or loads or saves.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistFile;

}
