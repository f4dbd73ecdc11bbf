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
 * Handles loading, expansion, and saving of the Playlist track info.
 * Intents sent to this Service must include an Action and any associated parameters implied by that action.
 * Status is published by this Service as local Intent broadcasts.
 * Get instant status via the readStatus() call.
 * The Action prefix is given by getActionPrefix().
 *
 * @see Playlist
 */
public class Podcast38346_PlaylistManager extends IntentService {

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Playlist manager Intent Actions                                                              //
    //////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Loads a saved Playlist from internal storage.
     * <p/>
     * Expects extra:
     * <p/>
     * EXTRA_FILENAME
     * <p/>
     * The name of the file to load.
     * <p/>
     * Expects extra:
     * <p/>
     * EXTRA_MAX_AGE_MILLISECS
     * <p/>
     * If > 0, then the max age (milliseconds) after which a saved playlist is considered stale.
     * A negative age indicates a clock change, and therefore the saved playlist is considered stale.
     */
    public static final String ACTION_LOAD = "com.callara.Podcast38346.PlaylistManager.action.LOAD";

    /**
     * Expands the currently loaded Playlist using the specified String array resources.
     * <p/>
     * Expects extras:
     * <p/>
     * EXTRA_FILES_RES_ID
     * <p/>
     * The resource ID of the String array containing the files to match to descriptive titles.
     * <p/>
     * Also expects extras:
     * <p/>
     * EXTRA_TITLES_RES_ID
     * <p/>
     * The resource ID of the String array containing descriptive titles to match to included files.
     * <p/>
     * EXTRA_DESCRIPTIONS_RES_ID
     * <p/>
     * The resource ID of the String array containing descriptive track details to match to included files.
     * <p/>
     * EXTRA_TRACK_TYPES_RES_ID
     * <p/>
     * The resource ID of the String array containing track types to match to included files.
     */
    public static final String ACTION_EXPAND = "com.callara.Podcast38346.PlaylistManager.action.EXPAND";

    /**
     * Saves the currently loaded Playlist to internal storage.
     * <p/>
     * Expects extra:
     * <p/>
     * EXTRA_FILENAME
     * <p/>
     * The name of the file to save.
     */
    public static final String ACTION_SAVE = "com.callara.Podcast38346.PlaylistManager.action.SAVE";

    /**
     * Cancels any load, expansion, or save in-progress.
     * <p/>
     * Expects no params.
     */
    public static final String ACTION_CANCEL = "com.callara.Podcast38346.PlaylistManager.action.CANCEL";

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Playlist manager Intent Broadcast Actions                                                    //
    //////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Published by the Playlist manager each time a Playlist is successfully loaded.
     * This broadcast indicates the Playlist manager is FRESH.
     * <p/>
     * Broadcasts extras:
     * <p/>
     * EXTRA_FILENAME
     * <p/>
     * The simple filename name of the loaded Playlist.
     * <p/>
     * EXTRA_PLAYLIST_ID
     * <p/>
     * The unique ID of the loaded Playlist.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.callara.Podcast38346.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Published by the Playlist manager each time a Playlist is not loaded.
     * <p/>
     * Broadcasts extras:
     * <p/>
     * EXTRA_STATUS
     * <p/>
     * The current status of the Playlist manager.
     * <p/>
     * EXTRA_FILENAME
     * <p/>
     * The simple filename name of the not-loaded Playlist.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.callara.Podcast38346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Published by the Playlist manager each time a Playlist is expanded.
     * This broadcast indicates the Playlist manager is EXPANDED.
     * <p/>
     * Broadcasts extra:
     * <p/>
     * EXTRA_PLAYLIST_ID
     * <p/>
     * The unique ID of the expanded Playlist.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.callara.Podcast38346.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Published by the Playlist manager each time a Playlist is saved.
     * This broadcast indicates the Playlist manager is SAVED.
     * <p/>
     * Broadcasts extra:
     * <p/>
     * EXTRA_FILENAME
     * <p/>
     * The simple filename name of the saved Playlist.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.callara.Podcast38346.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Published by the Playlist manager each time an operation is cancelled or an error occurs.
     * This broadcast indicates the Playlist manager is in a cancelled state or ERROR state.
     * <p/>
     * Broadcasts extras:
     * <p>
     * EXTRA_STATUS
     * <p>
     * The status indicating the operation CANCELLED or ERROR'd.
     * <p>
     * EXTRA_FILENAME
     * <p>
     * The simple filename name of the Playlist involved in the error, if known.
     * <p>
     * EXTRA_PLAYLIST_ID
     * <p>
     * The unique ID of the Playlist involved in the error, if known.
     */
    public static final String ACTION_BROADCAST_ERROR =
            "com.callara.Podcast38346.PlaylistManager.broadcast.ERROR";

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Playlist manager Intent Extra Parameter Keys                                                 //
    //////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Intent extra String parameter giving a file name.
     */
    static final String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra int identifying a String array resource.
     */
    public static final String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra int identifying a String array resource.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra int identifying a String array resource.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra int identifying a String array resource.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The Intent long extra for Playlist staleness detection.
     * If provided in the LOAD action and > 0, then a Playlist older than this age is considered STALE
     * and is not loaded.
     * A negative age indicates a clock change, and therefore the saved playlist is considered stale.
     * A Playlist is presumed current if the current age of the file is >= 0 and <= this age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An Intent boolean extra.
     * If this extra is present and TRUE, then expansion is followed by a save.
     * The save occurs in the same asynchronous thread as expansion.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extra String parameter giving a Playlist status code.
     */
    static final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";

    /**
     * Intent extra String parameter giving a Playlist unique identifier.
     */
    static final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Class instance variables                                                                     //
    //////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * The Playlist manager broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The latest playlist loader instantiated, used for loading and saving.
     *
     * @see Playlist.PlaylistLoader
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * The latest playlist builder instantiated, used for expansion.
     *
     * @see Playlist.PlaylistBuilder
     */
    private volatile Playlist.PlaylistBuilder expander;

    // Set by a CANCEL request in onStartCommand() and checked in onHandleIntent().
    private volatile boolean cancelled;

    /**
     * The status of the current playlist operation.
     *
     * @see #readStatus(ContextWrapper)
     * @see PlaylistStatus
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loaded/expanded Playlist.
     * The reference is kept static so that the current list is independent of the service
     * instance lifetime.
     *
     * @see #getCurrentPlaylist()
     * @see #setCurrentPlaylist(Playlist)
     */
    private static Playlist currentPlaylist;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // PlaylistManager constructor and lifecycle methods                                        //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Basic constructor.
     */
    public Podcast38346_PlaylistManager() {
        // The name labels the single worker thread that IntentService uses to run
        // onHandleIntent(), so requests are handled one at a time in arrival order.
        super("Podcast38346_PlaylistManager");
    }

    /**
     * Builds a LOAD request for this service with the staleness check turned off, so a saved
     * playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(Podcast38346_PlaylistManager.ACTION_LOAD,
                null, context, Podcast38346_PlaylistManager.class);

        intent.putExtra(Podcast38346_PlaylistManager.EXTRA_FILENAME, filename);

        // A value of zero disables the staleness check.
        intent.putExtra(Podcast38346_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Loading.                                                                                 //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Instantiates a new loader and performs a load operation.
     *
     * @param fileName      the playlist filename
     * @param nMaxAgeMillis the staleness age
     * @return the loaded playlist, or null if none was loaded
     */
    private Playlist loadPlaylist(final String fileName, long nMaxAgeMillis) {

        Playlist playlist = null;
        // Each load replaces the shared loader reference, so a CANCEL from onStartCommand() or
        // onDestroy() acts on the newest loader only.
        store = new Playlist.PlaylistLoader();

        if (store != null) {

            try {

                // The time is sampled before the file is opened, so the time spent opening does
                // not count toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();

                // Open the playlist file.
                store.load(this, fileName);

                if (!store.isCancelled() && !store.hasFailed()) {

                    // Example: saved at 1,000,000 and now 1,090,000 gives an age of 90,000 ms;
                    // with a max age of 60,000 the playlist is STALE. A saved time later than now
                    // gives a negative age, which is also STALE.
                    long age = currentTimeMillis - store.timestamp;
                    // A max age of zero or less skips the check entirely, so any saved age is
                    // accepted.
                    if (nMaxAgeMillis > 0L && (age < 0L || age > nMaxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // The status becomes FRESH and the audio service is told only after the read
                    // returns without throwing; a read that throws leaves the status at NOT_FOUND
                    // or ERROR_LOADING.
                    playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }

                // A failed open sets ERROR_LOADING; a cancelled one returns null with the status
                // left at LOADING, and the caller then reports cancellation.
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;

            } catch (FileNotFoundException e) {

                // There is no such stored playlist file.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                // The exception is not rethrown; callers learn of it only through the
                // ERROR_LOADING status and a null return.
                e.printStackTrace();

                // There was a device error during reading.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status.
     *
     * @param ctx the caller context
     * @return the read status
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {

        // UNKNOWN is returned when nothing has been persisted yet, such as on first run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file name must match the one in saveStatus(), or readers will never see
        // the written status.
        SharedPreferences prefs = ctx.getSharedPreferences("com.callara.Podcast38346.PlaylistManager",
                MODE_PRIVATE);

        // valueOf() throws if the stored string is not a PlaylistStatus constant name, for example
        // after a constant is renamed.
        if (prefs != null && prefs.contains("STATUS")) {
            // Retrieve and return the restored status.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // PlaylistStatus utility methods.                                                          //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Gets the prefix of the actions used by this Service.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // The result matches the common prefix of the ACTION_ constants, so receivers can filter
        // on it.
        String s = "com.callara.Podcast38346.";
        return (s + "PlaylistManager" + ".");
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the new current Playlist
     * @see #getCurrentPlaylist()
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The reference is static and is not synchronized; it is written on the worker thread and
        // may be read from other threads.
        currentPlaylist = playlist;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Facade methods to manage status and playlists in memory and in the playlist file.         //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Instantiates the playlist store and attempts to save the given playlist.
     *
     * @param aPlaylist the given playlist
     * @param fileName  the name of the file to save
     */
    private void savePlaylist(Playlist aPlaylist, String fileName) {

        boolean b = true;
        // A null playlist, a null file name or an empty file name skips the save and falls through
        // to the ERROR_SAVING broadcast.
        if (aPlaylist != null && fileName != null && !"".equals(fileName)) {
            b = true;
        } else {
            b = false;
        }

        if (b) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the shared loader here means a later CANCEL targets this save rather than
            // any earlier load.
            store = new Playlist.PlaylistLoader(aPlaylist);

            if (store == null) {
                return;
            }

            // Save the playlist to the playlist file.
            try {
                store.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // A successful save returns early so that the error broadcast below is sent only
                // on failure.
                sendPlaylistSaved(fileName);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An error occurred.  Reflect the error in the status broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The playlist ID is not known here, so only the file name is reported.
        broadcastError(fileName, null);
    }

    /**
     * Stores the provided status in a known location.
     *
     * @param status the ongoing status to persist.
     * @see #readStatus(ContextWrapper)
     */
    private void setStatus(PlaylistStatus status) {

        // The in-memory field serves broadcasts from this instance; the persisted copy lets other
        // components read the status through readStatus() without holding this instance.
        this.status = status;
        // Every status change is persisted, so the busy checks below follow the latest step even
        // across service restarts.
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts that a Playlist was saved.
     *
     * @param fileName the playlist file name
     */
    private void sendPlaylistSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Podcast38346_PlaylistManager.EXTRA_FILENAME, fileName);

        // broadcastManager is set in onCreate(), so this must not be called before the service is
        // created.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the provided key/value pair in a known location.
     *
     * @param key    the shared preference key
     * @param status the ongoing status to persist.
     * @see #readStatus(ContextWrapper)
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = this.getSharedPreferences("com.callara.Podcast38346.PlaylistManager",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the next step
                // runs; this blocks only the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a cancellation or error together with the current status.
     *
     * @param fileName   the fileName of the Playlist in error, or null
     * @param playlistId the ID of the Playlist in error, or null
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Always include current status, which is assumed to represent an error status.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Accessors for the current playlist.                                                      //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the current playlist or NULL if none is available.
     *
     * @return the current playlist reference
     * @see #currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // PlaylistStatus accessor methods (persisted status).                                      //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    static boolean isExpanding(ContextWrapper caller) {

        // This reads the persisted status, which can stay EXPANDING if the process dies during an
        // expansion.
        PlaylistStatus status = readStatus(caller);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether loading or expansion is in progress.
     *
     * @param ctx the caller context
     * @return true if busy loading or expanding
     */
    static boolean isBusyLoading(ContextWrapper ctx) {

        PlaylistStatus status = readStatus(ctx);

        // EXPANDING counts as busy for both loading and saving, because an expansion may be
        // followed by a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicates whether saving or expansion is in progress.
     *
     * @param ctx the caller context
     * @return true if busy saving or expanding
     */
    static boolean isBusySaving(ContextWrapper ctx) {

        PlaylistStatus status = readStatus(ctx);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // This must run before any request is handled, since every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancels any in-progress load or expansion operation.
    @Override
    public void onDestroy() {

        // Cancel any in-progress loader operation, unless saving.
        if ((status != PlaylistStatus.SAVING) && store != null
                && (store.isLoading() || store.isSaving())) {
            // A loader that is saving is left running, so that destroying the service does not cut
            // a file write short.
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel any in-progress builder operation.
        if (this.expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // IntentService methods to process asynchronous requests on the worker thread.             //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age defaults to one day (86,400,000 ms);
                // createLoadIntent() always sends 0 instead.
                final long nMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                boolean isOK = ((fileName != null) && !"".equals(fileName));

                if (isOK) {

                    final Playlist playlist = loadPlaylist(fileName, nMaxAgeMillis);

                    // Any cancel signal wins, including a cancel of a builder left over from an
                    // earlier expand, even if a playlist was read.
                    final boolean isCancelled = cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled());

                    if (isCancelled) {
                        // The cancelled status gets sent in an error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else if (playlist == null) {
                        // Report the unloaded playlist together with the current status.
                        final Intent mBroadcastIntent = new Intent();
                        mBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        mBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        mBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(mBroadcastIntent);

                    } else if (playlist != null) {

                        // Publish the newly-loaded Playlist for use by the app.
                        final Intent mBroadcastIntent = new Intent();
                        mBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is set before broadcasting, so receivers that call
                        // getCurrentPlaylist() see the new list.
                        setCurrentPlaylist(playlist);

                        // Include the loaded filename.
                        if (fileName != null) {
                            mBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        }

                        // Include the loaded playlist ID.
                        mBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(mBroadcastIntent);
                    }

                } else {
                    // No file name was given.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                final Playlist aPlaylist = getCurrentPlaylist();

                if (aPlaylist != null) {

                    // Initialize the input parameters.
                    String playlistId = aPlaylist.id;
                    // A missing resource ID extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException on this thread.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this test; savePlaylist() then rejects it and
                    // reports ERROR_SAVING.
                    boolean doSave = !"".equals(fileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // Expand the playlist if the operation has not been cancelled.
                    Playlist expanded = null;
                    // Once set, the cancelled flag is never cleared, so every later expand on this
                    // instance reports CANCELLED_EXPANDING.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aPlaylist.id);
                        return;

                    } else if (aPlaylist != null) {

                        Resources res = getResources();

                        if (res != null) {

                            // The builder is published in the field before tracks are added, so a
                            // concurrent CANCEL can stop the work in progress.
                            expander = new Playlist.PlaylistBuilder(aPlaylist.id, aPlaylist.title);

                            if (expander != null) {

                                String[] mFiles = res.getStringArray(filesResId);
                                String[] mTitles = res.getStringArray(titlesResId);
                                String[] mDescriptions = res.getStringArray(descriptionsResId);
                                String[] mTypes = res.getStringArray(typesResId);

                                // Initialize the expander from the playlist properties.
                                expander.folder = aPlaylist.folder;
                                expander.link = aPlaylist.link;

                                // The four arrays are passed in parallel, matched by index.
                                expanded = expander.addTracks(mFiles, mTitles, mDescriptions, mTypes).build();
                            }
                        }
                    }

                    // Generate a status based on the expansion results.
                    boolean isCancelled = expander != null && expander.isCancelled();

                    // Cancellation overrides expansion error and value.
                    if (isCancelled) {
                        // The cancelled status gets sent in an error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expanded != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service with the playlist that was expanded.
                        AudioService.onPlaylistExpanded(aPlaylist);

                        if (expanded != null) {

                            // Publish the expanded Playlist for use by the app.
                            final Intent mBroadcastIntent = new Intent();
                            mBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded list replaces the current playlist before receivers are
                            // notified.
                            setCurrentPlaylist(expanded);

                            // Include the expanded playlist ID.
                            mBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcastManager.sendBroadcast(mBroadcastIntent);
                        }

                        // Also save the expanded playlist if this was requested.
                        if (doSave) {
                            // The save runs on the same worker thread, so no other queued request
                            // is handled between the expand and the save.
                            savePlaylist(expanded, fileName);
                        }

                    } else {
                        // An error occurred.  Reflect the error in the status broadcast.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist() sets SAVING again and then sends SAVED or an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is already handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int aflags, int startId) {
        // Handle the cancel request immediately, before the next operation starts.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // A CANCEL runs here on the main thread rather than waiting in the IntentService
                // queue behind the work it is meant to stop.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() leads to onDestroy(), which cancels running workers other than a
                // save; requests still queued may not run.
                stopSelf();
            }
        }

        // Default behavior.
        return super.onStartCommand(intent, aflags, startId);
    }
}
