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
 * Runs load, expand and save requests one at a time on the IntentService worker thread, keeps the
 * status in shared preferences and reports results through local broadcasts.
 */
public class Podcast38343_PlaylistManager extends IntentService {

    /*
     ====================================================================================
     * Public, Package Constants
     ====================================================================================
     */

    static final String ACTION_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
    /**
     * Extras keys; the expand extras carry string-array resource ids.
     */
    static final String ACTION_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    static final String ACTION_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    static final String ACTION_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String ACTION_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String ACTION_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_STATUS = "com.callara.PlaylistManager.extra.STATUS";
    static final String ACTION_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    static final String ACTION_MAX_AGE_MILLISECS = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Action and broadcast names begin with the value returned by getActionPrefix, while the extra
     * keys use a shorter prefix.
     */
    static final String ACTION_LOAD = "com.callara.Podcast38343.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.callara.Podcast38343.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.callara.Podcast38343.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.callara.Podcast38343.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.callara.Podcast38343.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callara.Podcast38343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.callara.Podcast38343.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.callara.Podcast38343.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.callara.Podcast38343.PlaylistManager.broadcast.ERROR";

    /*
     ====================================================================================
     * Class Fields
     ====================================================================================
     */

    /*
     * Current playlist content
     */
    private static Playlist currentPlaylist;

    /*
     * Current loader and expander, kept so they can be cancelled
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /*
     * true once a CANCEL intent was sent to the service
     */
    private volatile boolean cancelled;

    /*
     * Manager used to send broadcasts about loading/expanding/saving status
     */
    private LocalBroadcastManager broadcastManager;

    /*
     * Current status of service
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     * Constructor
     */
    public Podcast38343_PlaylistManager() {
        // The name is used for the worker thread.
        super("Podcast38343_PlaylistManager");
    }

    /*
     ====================================================================================
     * Static Methods
     ====================================================================================
     */

    /*
     * Create an intent to load the file with the given name, whatever its age.
     */
    static Intent createLoadIntent(Context packageContext,
                    String fileName) {
        // Create the service spec intent
        Intent serviceIntent = new Intent(Podcast38343_PlaylistManager.ACTION_LOAD,
                null, packageContext, Podcast38343_PlaylistManager.class);

        // Required: name of file with playlist
        serviceIntent.putExtra(Podcast38343_PlaylistManager.ACTION_FILENAME, fileName);

        // 0 means the saved file is used however old it is
        serviceIntent.putExtra(Podcast38343_PlaylistManager.ACTION_MAX_AGE_MILLISECS, 0L);

        // done with service spec intent
        return serviceIntent;

    } // createLoadIntent

    /*
     ====================================================================================
     * Private Instance Methods
     ====================================================================================
     */

    /*
     * Load the local file with the given name. Returns null if it could not be
     * loaded or is older than maxAgeInMilliseconds (when that is positive).
     */
    private Playlist loadPlaylist(String fileName,
                        long maxAgeInMilliseconds) {

        Playlist playlist = null;
        // A new loader replaces any earlier one, so a later cancel reaches only the one running
        // now.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Cache this
                long currentTimeMilliseconds = System.currentTimeMillis();

                loader.load(this, fileName);

                // A cancelled load returns null without changing the status, so it stays at what
                // the caller set, such as LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long dateSaved = loader.timestamp;
                    // Example: saved at 1000 and read at 5000 gives an age of 4000 ms, which is
                    // too old when the limit is 3000.
                    long age = currentTimeMilliseconds - dateSaved;

                    // A limit of 0 or less turns off the age check, so a file with any date is
                    // used.
                    if ((maxAgeInMilliseconds > 0L)
                            && ((age < 0L) || (age > maxAgeInMilliseconds))) {
                        // Loaded but file is too old (or dated in the future)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller broadcasts the loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);

                    } // if file is fresh enough
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } // if loader not cancelled or failed
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // try/catch loading
        } // if loader successfully constructed

        return playlist;

    } // loadPlaylist

    /*
     * Get the state of this service from the Shared Preferences store.
     * Static so we can get it from any process that wants to know it
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences appStatus = contextWrapper.getSharedPreferences(
                "com.callara.Podcast38343.PlaylistManager", Context.MODE_PRIVATE);
        if (appStatus != null) {
            if (appStatus.contains("STATUS")) {
                // Stored as the enum's name
                status = PlaylistStatus.valueOf(
                        appStatus.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            } // if shared preferences has a value for STATUS key
        } // if we got shared preferences

        // return the last saved state
        // (or unknown, as the case may be)
        return status;

    } // getStatus

    /*
     * Prefix used for actions and broadcasts of this service
     */
    public static String getActionPrefix() {
        return "com.callara.Podcast38343.PlaylistManager.";
    } // getActionPrefix

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    } // setCurrentPlaylist

    /*
     * Save the given playlist to a file with the given name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name or a null playlist falls through to ERROR_SAVING.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) { // have playlist & file name
            setStatus(PlaylistStatus.SAVING);

            // This overwrites the loader field, so a later cancel or onDestroy acts on this save
            // rather than on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } // if loader
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Fall through to the error handling at the bottom
            } // try/catch saving
        } // if file name and playlist

        // Reached on bad input and on an IOException; a successful save has already returned.
        setStatus(PlaylistStatus.ERROR_SAVING); // can't save
        broadcastError(fileName, null);
    } // savePlaylist

    /*
     ====================================================================================
     * Private Methods that Touch the Preferences and/or Status
     ====================================================================================
     */

    /*
     * Set the status and store it in the Shared Preferences store
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Stored so other components can read it through getStatus.
        storeStatus("STATUS", status);
    } // setStatus

    /*
     * Broadcast to the application that a playlist has been saved.
     */
    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(ACTION_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    } // broadcastPlaylistSaved

    /*
     * Save the value for the given enum to the Shared Preferences store,
     * so we remember the last status before quitting and coming back
     */
    private void storeStatus(String prefKeyString, PlaylistStatus statusEnum) {
        SharedPreferences appStatus = getSharedPreferences(
                "com.callara.Podcast38343.PlaylistManager", Context.MODE_PRIVATE);
        if (appStatus != null) {
            SharedPreferences.Editor editor = appStatus.edit();
            if (editor != null) {
                editor.putString(prefKeyString, statusEnum.name());
                // commit writes synchronously, so getStatus called straight after sees the new
                // value.
                editor.commit();
            } // if the editor get
        } // if we got shared pref
    } // storeStatus

    /*
     * Send a local broadcast that it wasn't possible to do something
     */
    private void broadcastError(String initialPlaylistFileName, String expandedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers tell the kind of failure apart by the status name carried here.
        intent.putExtra(ACTION_STATUS, status.name());

        if (initialPlaylistFileName != null) {
            intent.putExtra(ACTION_FILENAME, initialPlaylistFileName);
        } // if we have a file name
        if (expandedPlaylistId != null) {
            intent.putExtra(ACTION_PLAYLIST_ID, expandedPlaylistId);
        } // if we have a playlist
        broadcastManager.sendBroadcast(intent);

    } // broadcastError

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // getCurrentPlaylist

    /*
     ====================================================================================
     * Boolean Getters
     ====================================================================================
     */

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        // Reads the stored status, not this instance's field, so it works without a running
        // service.
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        } // if we're currently expanding
        return isExpanding;
    } // isExpanding

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isBusy = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            isBusy = true;
        } // loading or expanding
        return isBusy;
    } // isLoadingOrExpanding

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isWriting = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            isWriting = true;
        } // if saving or expanding
        return isWriting;
    } // isSavingOrExpanding

    /*
     ====================================================================================
     * Service Methods
     ====================================================================================
     */

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    } //onCreate

    @Override
    public void onDestroy() {

        // Cancel a running loader unless it is saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    // Cancelling is done by setting the state directly; the loader is expected to
                    // check it.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } // if task is still running
            } // if task is not null
        } // if not actually writing

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            } // running
        } // if it has been instantiated

        super.onDestroy();

    } // onDestroy

    /*
     * A CANCEL action sets the cancelled flag, cancels the current loader
     * and expander and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Handled here because onStartCommand runs on the main thread right away, while
                // onHandleIntent would only reach the cancel after earlier queued work finishes.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } // if task is not null
                if (expander != null) {
                    expander.cancel();
                }
                // The flag is never reset, so later requests sent to this same instance are
                // treated as cancelled.
                stopSelf();
            } // if cancelling
        } // if there was an intent

        return super.onStartCommand(intent, flags, startId);

    } // onStartCommand

    /*
     * Load, expand or save the playlist, as given by the intent's action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the file name check, so a missing name moves the status from LOADING
                // to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(ACTION_FILENAME);

                // Default maximum age is one day
                final long maxAgeInMilliseconds = intent.getLongExtra(ACTION_MAX_AGE_MILLISECS,
                        86400000L);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName,
                            maxAgeInMilliseconds);
                    // A cancel that comes during the load overrides any result, including a
                    // playlist that loaded.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                                Podcast38343_PlaylistManager.currentPlaylist = playlist;

                                playlistLoaded.putExtra(ACTION_FILENAME, fileName);

                                playlistLoaded.putExtra(ACTION_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoaded);
                            } // send broadcast
                        } else {
                            // A playlist that was not found, was stale or failed to load ends up
                            // here, with the status from loadPlaylist.
                            Intent error = new Intent();
                            error.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra(ACTION_STATUS, status.name());
                            error.putExtra(ACTION_FILENAME, fileName);
                            broadcastManager.sendBroadcast(error);
                        } // if playlist loaded
                    } else { // loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } // if service hasn't been cancelled
                } else { // no file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } // if have file name
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local, so a setCurrentPlaylist call during expansion does not
                // change which playlist is built.
                Playlist currentPlaylist = Podcast38343_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    // A missing id comes back as 0, and getStringArray then throws
                    // Resources.NotFoundException.
                    int assignedFilesId = intent.getIntExtra(ACTION_FILES_RES_ID, 0);
                    int assignedTitlesId = intent.getIntExtra(ACTION_TITLES_RES_ID, 0);
                    int assignedDescriptionsId = intent.getIntExtra(ACTION_DESCRIPTIONS_RES_ID, 0);
                    int assignedTrackTypesId = intent.getIntExtra(ACTION_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(ACTION_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(fileName)
                            && intent.getBooleanExtra(ACTION_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    } // if asked to save afterwards

                    Playlist playlist = null;
                    // A cancel that arrived before this point skips the build and ends the request.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist
                                    .title);
                            if (expander != null) {
                                String[] assignedFiles = resources.getStringArray(assignedFilesId);
                                String[] assignedTitles = resources.getStringArray(assignedTitlesId);
                                String[] assignedDescriptions = resources.getStringArray(
                                        assignedDescriptionsId);
                                String[] assignedTrackTypes = resources.getStringArray(
                                        assignedTrackTypesId);

                                // Copy the current playlist's settings into the builder
                                Playlist.PlaylistBuilder builder = expander;
                                // Only these four fields are copied, along with the id and title
                                // given to the constructor.
                                builder.author = currentPlaylist.author;
                                builder.language = currentPlaylist.language;
                                builder.category = currentPlaylist.category;
                                builder.copyright = currentPlaylist.copyright;
                                playlist = builder.addTracks(
                                                assignedFiles, assignedTitles,
                                                assignedDescriptions, assignedTrackTypes).build();
                            }
                        } // if resources
                    } // if not cancelled

                    // Checked first, so a cancel during the build reports cancelled even when a
                    // playlist was produced.
                    if ((expander != null) && expander.isCancelled()) {
                        // user cancelled expander
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the playlist from before expansion, and this
                        // happens before the expanded one becomes current.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            Podcast38343_PlaylistManager.currentPlaylist = playlist;

                            playlistExpanded.putExtra(ACTION_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpanded);
                        } // send broadcast

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } // if expanded
                } else {
                    // no current loaded playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } // if have current playlist
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, then sets SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(ACTION_FILENAME);
                savePlaylist(Podcast38343_PlaylistManager.currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            } // load/expand/save
        } // if there was an intent
    } //onHandleIntent
}
