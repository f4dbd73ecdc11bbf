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
 * An {@link IntentService} that manages loading, expanding and saving the
 * playlist in a background thread.
 * 
 * Actions requested from the calling thread are handled in the
 * {@link #onHandleIntent} method. Status updates are broadcast to the calling
 * thread. The playlist loaded or expanded by this class is available in the
 * {@link #getCurrentPlaylist()} so this class maintains the app's playlist
 * state.
 */

public class Podcast_1586791143_ddc0d4b860_PlaylistManager extends IntentService
{
    // INTENT ACTIONS - to initiate operations
    /**
     * Action to load a playlist file.
     */
    private static final String ACTION_LOAD = "com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.action.LOAD";
    
    /**
     * Action to save the current playlist.
     */
    private static final String ACTION_SAVE = "com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.action.SAVE";
    
    /**
     * Action to expand a playlist's items after it has been loaded or saved.
     */
    private static final String ACTION_EXPAND = "com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.action.EXPAND";
    
    /**
     * Action to cancel loading or expanding the playlist.
     */
    private static final String ACTION_CANCEL = "com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.action.CANCEL";

    // OUTGOING BROADCAST ACTIONS - to send status events to other threads
    /**
     * Broadcast action that the playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action that the playlist has not been loaded successfully.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action that the playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Broadcast action that the playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action that an error has occurred.
     */
    private static final String BROADCAST_ERROR =
            "com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.broadcast.ERROR";

    // EXTRA DATA
    /**
     * Intent extra data parameter for the filename of the playlist to load or
     * save.
     */
    private static final String EXTRA_FILENAME =
            "com.callara.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra data parameter for the limit on the age of the playlist file
     * loaded in milliseconds. If the playlist file is older than this limit,
     * the playlist will not be loaded. The default is 1 day. You can disable
     * any file expiration by passing 0 as the age limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent extra data parameter for a {@link String} version of a
     * {@link PlaylistStatus} for an error broadcast message. The value can be
     * converted into a PlaylistStatus using
     * {@link PlaylistStatus#valueOf(String)}.
     */
    private static final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";

    /**
     * Intent extra data parameter for the unique ID of a playlist. The ID
     * corresponds to the playlist that is being loaded or has been loaded.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Intent extra data parameter for the string array resource identifier
     * that holds the audio files.
     */
    private static final String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Intent extra data parameter for the string array resource identifier
     * that holds the audio file titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Intent extra data parameter for the string array resource identifier
     * that holds the audio file descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Intent extra data parameter for the string array resource identifier
     * that holds the audio file track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra data parameter for indicating a playlist should be saved
     * automatically after it is first expanded.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // FOR STATUS UPDATE
    /** The current playlist loaded or expanded by this {@link IntentService}. */
    private static Playlist currentPlaylist;
    
    /**
     * Set only in onCreate, so the broadcast helpers below must not run before the service has
     * been created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a cancel request on the main thread and never reset in this class, so once set every
     * later load or expand request in this service instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    
    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     */
    public Podcast_1586791143_ddc0d4b860_PlaylistManager()
    {
        // The name is used for the IntentService worker thread, which handles queued intents one
        // at a time.
        super("Podcast_1586791143_ddc0d4b860_PlaylistManager");
    }
    
    /**
     * Creates an intent that starts this service to load the playlist in the
     * specified filename without any limit on the file's age.
     * 
     * @param context Caller's context used to start the service.
     * @param params Filename of the playlist to load.
     * @return Intent for starting the load action.
     * 
     * @see IntentService
     */
    static Intent newLoadIntent(Context context, String params)
    {
        // Passing the service class makes this an explicit intent; the action string selects the
        // branch taken in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1586791143_ddc0d4b860_PlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME, params);
        // An age limit of 0 disables the staleness check, whereas omitting the extra makes
        // onHandleIntent fall back to one day.
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads a playlist file for later expansion.
     * 
     * @param params Filename of the playlist to load.
     * @param maxAgeMilliSecs If greater than 0, the file must have been created
     *        less than maxAgeMilliSecs before the current time or the status
     *        becomes {@link PlaylistStatus#STALE}.
     * @return New {@link Playlist} instance loaded from the file, or null if
     *         loading was cancelled, failed or the file is too old.
     */
    private Playlist loadPlaylist(String params, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        // Stored in the field rather than a local so that a cancel request or onDestroy can mark
        // this loader cancelled while open is still running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before opening so the age reflects the moment the request
                // began, not the time after a slow read.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, params);
                if (playlistLoader.isCancelled() == false &&
                        playlistLoader.hasFailed() == false)
                {
                    // For example, a timestamp 90,000,000 ms old against the one-day limit of
                    // 86,400,000 ms is stale; a negative age, meaning a file time in the future,
                    // is also treated as stale.
                    long age = currentTime - playlistLoader.timestamp;
                    // When the file is stale or the loader was cancelled or failed, null is
                    // returned and the caller decides between the cancelled and not-loaded
                    // broadcasts.
                    if (maxAgeMilliSecs > 0 &&
                            (age < 0 || age > maxAgeMilliSecs))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // Returning here skips the shared status update below, which only records the
                // exception outcomes.
                return playlist;
            }
            catch (FileNotFoundException x)
            {
                // Checked before IOException because FileNotFoundException is a subclass and would
                // otherwise be swallowed by the broader catch.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException x)
            {
                x.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        
        return playlist;
    }
    
    /**
     * @param context Context from accessing the shared preferences.
     * @return Returns a {@link PlaylistStatus} value from the context's shared
     *         preferences.
     */
    static PlaylistStatus loadStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains("STATUS"))
        {
            String name = sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches an enum
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * @return Returns the prefix of this service's action and broadcast names.
     */
    public static String getPrefix()
    {
        return "com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager.";
    }

    /**
     * Updates the static current playlist field.
     * 
     * @param playlist Updated playlist instance.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist =  playlist;
    }
    
    /**
     * Saves a playlist to a file with the specified filename.
     * 
     * The base class onCreate method must be called before this method can be
     * invoked.
     * 
     * @param playlist The playlist instance to save now (typically the static
     *        one returned by a call to {@link #getCurrentPlaylist()}).
     * @param filename Filename to write the playlist information to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename all fall through to the error
        // status and error broadcast at the end.
        if (playlist != null && filename != null && "".equals(filename) == false)
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from also reporting ERROR_SAVING below.
                return;
            }
            catch (IOException x)
            {
                x.printStackTrace();
            }
        }
        // Reached for invalid arguments and for an IOException while writing, so both cases
        // produce the same error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the current status and saves the new value to the shared
     * preferences.
     * 
     * @param status New status to save.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The in-memory field serves this instance's broadcasts, and the preference copy serves
        // the static is...() checks made from other components.
        saveStatus("STATUS", status);
    }
    
    /**
     * Broadcasts an intent that the playlist has been saved successfully.
     * 
     * @param filename Filename where the playlist has been saved.
     */
    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Broadcasts an intent that an error has occurred.
     * 
     * @param filename Filename of the playlist being requested can be solely
     *        used to uniquely identify a playlist if the playlist id cannot be
     *        loaded successfully.
     * @param newPlaylistId New playlist ID.
     */
    private void broadcastError(String filename, String newPlaylistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whichever status was set last, so callers must call setStatus before
        // broadcasting an error.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (newPlaylistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * @return Returns the current playlist with has been loaded or expanded.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * @param context Context from accessing the shared preferences.
     * @return Returns true if the status is {@link PlaylistStatus#EXPANDING}
     *         for the application context.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param context Context from accessing the shared preferences.
     * @return Returns true if the status is {@link PlaylistStatus#LOADING} or
     *         {@link PlaylistStatus#EXPANDING} for the application context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param context Context from accessing the shared preferences.
     * @return Returns true if the status is {@link PlaylistStatus#SAVING} or
     *         {@link PlaylistStatus#EXPANDING} for the application context.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Save status change to the cross-process storage in
     * {@link Context#getSharedPreferences} for callers of
     * {@link #loadStatus(ContextWrapper)}.
     * 
     * @param key Key used for saving to the shared preferences.
     * @param status Playlist status to save.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences =
                this.getSharedPreferences("com.callara.Podcast_1586791143_ddc0d4b860.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is readable by loadStatus before
                // the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone while the status is SAVING, so that shutting down
        // the service does not cut off a save in progress.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (
                playlistLoader.isLoading() || playlistLoader.isSaving())
                )
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistBuilder != null && (
                playlistBuilder.isPending() || playlistBuilder.isRunning())
                )
            playlistBuilder.cancel();
        super.onDestroy();
    }

    /**
     * Handle action load, expand and save playlist actions in a worker thread.
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day in milliseconds: 24 × 60 × 60 × 1000 =
                // 86,400,000.
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24L * 60 *
                        60 * 1000);
                if (filename != null && "".equals(filename) == false)
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    
                    // Cancellation is checked first so a cancelled load reports CANCELLED_LOADING
                    // even if a partial playlist came back.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else
                    {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works from the playlist stored by an earlier load; without one, the
                // request fails with ERROR_EXPANDING.
                Playlist parsedPlaylist = getCurrentPlaylist();
                if (parsedPlaylist != null)
                {
                    String playlistId = parsedPlaylist.id;
                    // A missing resource id defaults to 0, which is not a valid resource, so
                    // getStringArray below would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Auto-save is only honoured when a filename was given; with no filename,
                    // savePlaylist would fail and broadcast ERROR_SAVING.
                    boolean autoSave = "".equals(filename) == false ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    // See if the service was asked to cancel.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parsedPlaylist.id);
                        return;
                    }
                    else if (parsedPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field so a cancel request or onDestroy can cancel the
                            // build while the items are being added.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    parsedPlaylist.id, parsedPlaylist.title);
                            if (playlistBuilder != null)
                            {
                                String[] files = resources.getStringArray(
                                        filesResId);
                                String[] titles = resources.getStringArray(
                                        titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(
                                        trackTypesResId);
                                playlistBuilder.title = parsedPlaylist.title;
                                playlistBuilder.link = parsedPlaylist.link;
                                playlistBuilder.description = parsedPlaylist.description;
                                playlistBuilder.imageUrl = parsedPlaylist.imageUrl;
                                playlist = playlistBuilder.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null builder means expansion never started, so only the success or error
                    // path applies.
                    if (playlistBuilder == null || playlistBuilder.isCancelled() == false)
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the parsed playlist, while the broadcast and
                            // currentPlaylist receive the newly built one.
                            AudioService.onPlaylistExpanded(parsedPlaylist);
                            broadcastPlaylistExpanded(playlist);
                            // The save runs only after the expanded broadcast, so listeners
                            // receive EXPANDED before SAVING or SAVED.
                            if (autoSave)
                                savePlaylist(playlist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again; this earlier write also covers the time spent
                // fetching the arguments.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * This method gets called when the service is started with
     * {@link Context#startService(Intent)}.
     * 
     * Check to see if we should cancel this action. If it is a cancel action,
     * use it to notify any waiting threads that they should stop.
     * 
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // The cancel request is handled here on the main thread because onHandleIntent would
            // only see it after the current job on the worker queue had finished.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // stopSelf leads to onDestroy, which cancels any loader or builder that is still
                // active.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued to onHandleIntent, where the ACTION_CANCEL branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Broadcast to any interested parties in the playlist having been loaded.
     * 
     * @param playlist Loaded playlist.
     * @param filename Filename specified in the load request.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(
                BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Save the resulting playlist for use in later operations.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Broadcast to any interested parties in the playlist not having been
     * loaded.
     * 
     * @param filename Filename specified in the load request.
     */
    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Broadcast to any interested parties in the playlist having been expanded.
     * 
     * @param playlist Expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the parsed playlist with the expanded one before listeners are notified.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }
}
