/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. A load reads a file through PlaylistLoader, rejects
 * it when it is older than the allowed age, and keeps the result in the static currentPlaylist. An
 * expand builds a new playlist from that current one plus four string-array resources, and can
 * then save it. A save writes the current playlist. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static query helpers can read it without the service. A
 * cancel intent is acted on in onStartCommand, before it reaches the work queue.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1598721708_901894e561_PlaylistManager extends IntentService {

    /**
     * Default maximum age in milliseconds for previously loaded/downloaded
     * playlist files to be considered fresh/valid. (24 hours)
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MSECS = 24 * 3600 * 1000;

    /**
     * These action strings pick the branch in onHandleIntent; the cancel action is also matched in
     * onStartCommand so that it takes effect ahead of queued work.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.callara.Podcast_1598721708_901894e561.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.callara.Podcast_1598721708_901894e561.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.callara.Podcast_1598721708_901894e561.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST_OPERATION =
            "com.callara.Podcast_1598721708_901894e561.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used both on request intents and on the result broadcasts; the four resource-id
     * extras are read only by the expand branch.
     */
    private static final String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can map it back
     * with valueOf.
     */
    private static final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";

    // Name of the SharedPreferences file holding the current status
    private static final String PREFS_NAME =
            "com.callara.Podcast_1598721708_901894e561.PlaylistManager";

    // e.g.PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"
    // is a broadcast action for notifying the client that a Playlist was
    // loaded by the PlaylistManager
    private static final String ACTION_BROADCAST_PREFIX =
            "com.callara.Podcast_1598721708_901894e561.PlaylistManager.broadcast.";
    /**
     * Receivers can match these only with the default category, since every broadcast sent here
     * adds CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so the latest loaded or expanded playlist outlives any one service instance and is
     * shared with callers through the static getter and setter.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; they point at the loader or builder currently in use so a cancel can reach
     * it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a cancel intent; load and expand check it after or before their work to choose a
     * CANCELLED status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError reads it, so it must be set before any
     * error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager; // for sending broadcast

    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public Podcast_1598721708_901894e561_PlaylistManager() {
        super("Podcast_1598721708_901894e561_PlaylistManager");
    }

    /**
     * Creates an Intent for this IntenService that will tell it to load
     * the Playlist in the specified file.
     *
     * @param context the caller's Context
     * @param filename the name of the file containing the playlist
     * @return an Intent that can be handed to startService()
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent reach only this service, with the action
        // choosing the load branch.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Podcast_1598721708_901894e561_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Always 0 here, which loadPlaylist treats as no age limit; the 24-hour default only
        // applies to load intents that lack this extra.
        long maxAgeMsecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMsecs);

        return intent;
    }

    /**
     * Convenience method that calls PlaylistLoader.load() on the
     * specified input file and handles thrown exceptions by setting
     * the current status to an appropriate value.
     *
     * @param filename  the name of the file containing the Playlist
     * @param maxAgeMsecs the maximum age of the file in milliseconds in order for
     * its contents to be considered fresh and hence returned (0 = no limit)
     * @return a Playlist, or null if an error occurred
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        // It's possible for more than one client (or client task) to call
        // this simultaneously. So grab a local reference to the member
        // variable once and work from that.
        PlaylistLoader loader = new PlaylistLoader();
        // Published to the field so that a cancel arriving on the main thread can mark this loader
        // cancelled mid-load.
        this.loader = loader;

        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load() so the age is measured against the moment the request
                // started, not when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load falls through with no status change here; onHandleIntent then
                // sees the cancellation and sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Load was successful
                    long age = now - loader.timestamp;
                    // Example: maxAgeMsecs 86,400,000 (24 h) and a timestamp 25 h old give age
                    // 90,000,000, so the result is STALE and null is returned; a timestamp later
                    // than now gives a negative age and is also STALE.
                    if (maxAgeMsecs > 0 && (age < 0 || age > maxAgeMsecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist here, before onHandleIntent
                        // broadcasts it to other clients.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass;
                // reversing the order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null whenever the file was missing, unreadable, stale or cancelled; the caller tells
        // these apart only through the status.
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can query it without binding to
     * the service; a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            String statusCode =
                    pref.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusCode);
        }
        return status;
    }

    /**
     * Clients append "broadcast." plus a suffix such as "PLAYLIST_LOADED" to this to build the
     * broadcast action strings.
     */
    public static String getActionPrefix() {
        return "com.callara.Podcast_1598721708_901894e561.PlaylistManager.";
    }

    /**
     * Lets callers replace the shared playlist that the expand and save actions work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty arguments skip the save and end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set the status once for overall save operation, regardless of how
            // many files are actually saved
            setStatus(PlaylistStatus.SAVING);
            // The save goes through a loader built around the playlist and stored in the field, so
            // onDestroy can see it; onDestroy leaves it running while the status is SAVING.
            loader = new PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // On success the method returns here, so the error status below is reached only
                // for bad arguments or an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set before broadcastError because that broadcast copies the current status field.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null); // will use current status
    }

    /**
     * Keeps the field and the preferences in step; the field serves this instance, the preferences
     * serve the static query helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Sent only through the local broadcast manager, so only receivers in this app process get
        // it.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after setStatus returns sees the
     * new value.
     */
    private void putStatus(String tag, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                String statusCode = status.name();
                editor.putString(tag, statusCode);
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * extra being missing.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was last set, which is why every caller sets a status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last step recorded even if the service is no
     * longer running.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        if (readStatus(context) ==  PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * True for LOADING or EXPANDING only; SAVING and all finished states give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status ==  PlaylistStatus.LOADING ||
                status ==  PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * True for SAVING or EXPANDING only.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status ==  PlaylistStatus.SAVING ||
                status ==  PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because all the broadcast helpers use this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't try to interrupt the save operation - let it finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() ||
                loader.isSaving())) {
            // Transition to terminal canceled state
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        // Pending or running builders are cancelled so an expand in progress ends in a cancelled
        // state when the service goes away.
        if (expander != null && (expander.isPending() ||
                expander.isRunning())) {
            // Transition to terminal canceled state
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent the Intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one after another on the worker thread, so only one of these
        // branches runs at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Recorded before the file name is checked, so isLoadingOrExpanding is true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MSECS);
                Playlist candidate = null;
                // A null or empty name skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if ((filename != null) &&("".equals(filename) == false)) {
                    candidate = loadPlaylist(filename, maxAgeMsecs);
                    // If Playlist load was cancelled, handle it here.
                    // Otherwise let other clients know what to do with
                    // the Playlist.
                    if( (cancelled == true)
                            || ((loader != null) && (loader.isCancelled() == true))
                            || ((expander != null) && (expander.isCancelled() == true))) {
                        // A cancel takes priority over the load result, even if a playlist was
                        // returned.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        if (candidate != null) {
                            Playlist playlist = candidate;
                            Intent result = new Intent();
                            result.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(result);
                        } else {
                            // A null result that was not cancelled means missing, stale or failed;
                            // the status extra says which.
                            Intent result = new Intent();
                            result.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                } else {
                    // Filename missing/invalid
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The broadcast carries the same ERROR_LOADING status just set.
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Recorded first so isExpanding and the combined helpers are true while the
                // builder works.
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, which is why the static is assigned by its
                // class-qualified name further down.
                Playlist currentPlaylist = Podcast_1598721708_901894e561_PlaylistManager.getCurrentPlaylist();
                String id = null;
                if (currentPlaylist != null) {
                    id = currentPlaylist.id;
                    // Each resource id defaults to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    String defaultValue = "";
                    boolean saveAfterExpanding = false;
                    // A null file name also passes this test, since only an exact empty string is
                    // excluded; savePlaylist then rejects it.
                    if (!defaultValue.equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expanded = null;
                    // If Playlist expand was cancelled, handle it here.
                    // Otherwise let other clients know what to do with
                    // the result.
                    if(cancelled == true) {
                        // A cancel already recorded skips building entirely and reports the
                        // current playlist's id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;

                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            PlaylistBuilder builder =
                                    new PlaylistBuilder(currentPlaylist.id,
                                            currentPlaylist.title);
                            // Stored in the field before addTracks so a cancel from the main
                            // thread can reach this builder while it adds tracks.
                            expander = builder;
                            if (expander != null) {
                                // The four arrays are read from resources and handed to addTracks
                                // together.
                                String[] mediaFiles = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Description and category are copied from the current playlist so
                                // the expanded one keeps them.
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;

                                // It's possible for this Playlist operation to be cancelled before
                                // the expand is completed
                                PlaylistBuilder tmp =
                                        expander.addTracks(mediaFiles, titles, descriptions, trackTypes);
                                expanded = tmp.build();
                            }
                        }
                    }

                    // If Playlist expand was cancelled, handle it here.
                    // Otherwise let other clients know what to do with
                    // the result.
                    if(expander != null && expander.isCancelled() == true) {
                        // Checked after building, so a cancel that arrived during addTracks or
                        // build wins over a non-null result.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);

                    } else {

                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the playlist as it was before expansion,
                            // since this local still holds the old one.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            Playlist playlist = expanded;
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // From here on, getCurrentPlaylist returns the expanded playlist,
                                // and later save intents write this one.
                                Podcast_1598721708_901894e561_PlaylistManager.currentPlaylist = playlist;
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                            // The save runs only after the expanded broadcast, so receivers see
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // No current Playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist id is available, so the error broadcast carries only the status.
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, so this call only matters for the brief span
                // before it.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = Podcast_1598721708_901894e561_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing file name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(action)) {
                // Will be handled by onStartCommand()
            } else {
                // Unknown intent action - do nothing
            }
        } // else no intent
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued for
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handling cancel here rather than in onHandleIntent lets it interrupt work in
            // progress instead of waiting behind it.
            if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(action)) {
                // Set first so the load and expand branches see the cancel even if no loader or
                // builder exists yet.
                cancelled = true;

                if (loader != null) {
                    // Transition to terminal canceled state
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    // Transition to terminal canceled state
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();

            } else {
                // Unknown intent action - do nothing
            }
        } // else no intent

        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
