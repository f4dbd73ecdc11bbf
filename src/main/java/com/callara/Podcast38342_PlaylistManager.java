package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist of Podcast38342 on one worker thread. The status of the
 * last step is kept in shared preferences, so the activity can read it after a restart.
 */
public class Podcast38342_PlaylistManager extends IntentService
{
    /**
     * Unique to this podcast, so each podcast's manager has its own actions and broadcasts.
     */
    private static final String PREFIX = "com.callara.Podcast38342.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extra names are shared by all podcasts' managers.
     */
    private static final String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";

    // Shared preferences holding the status of the last step
    private static final String PREFERENCES = "com.callara.Podcast38342.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // The playlist last loaded or expanded, or handed in by the activity before EXPAND and SAVE
    private static Playlist playlist = null;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     * The same holds for loader and builder.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;

    public Podcast38342_PlaylistManager()
    {
        super("Podcast38342_PlaylistManager");
    }

    /** Returns the prefix of this service's actions and broadcasts. */
    static String getPrefix()
    {
        return PREFIX;
    }

    /** Returns an intent that loads the playlist from the given file, however old it is. */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38342_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }

    static void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
    }

    /** Returns the saved status; UNKNOWN when none was saved yet. */
    static PlaylistStatus getStatus(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /** True while a playlist is on its way: being loaded, or being expanded. */
    static boolean hasPlaylist(Context context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(Context context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** True while a save is under way; an expansion counts too, since it ends with a save. */
    static boolean isSavePending(Context context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // A save under way is left to finish; a load or an expansion is cancelled.
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
            handleLoad(intent.getStringExtra(EXTRA_FILENAME), intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
        else if (ACTION_EXPAND.equals(action))
            handleExpand(intent);
        else if (ACTION_SAVE.equals(action))
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
    }

    // Loads the playlist and broadcasts PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED with the reason
    private void handleLoad(String filename, long maxAgeMillis)
    {
        // Stored first, so hasPlaylist is true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        if (filename == null || filename.isEmpty())
        {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist loaded = loadPlaylist(filename, maxAgeMillis);
        // loadPlaylist always sets loader. Cancellation is checked before the result, so a load
        // cancelled after the read still reports CANCELLED_LOADING.
        if (loader.isCancelled())
        {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        }
        else if (loaded != null)
        {
            // The playlist is stored before the broadcast, so receivers can fetch it with getPlaylist
            playlist = loaded;
            Intent loadedIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
        else
        {
            // status holds the reason loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING.
            Intent notLoadedIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
        }
    }

    // Returns the playlist saved in the file, or null when it is missing, unreadable or older
    // than maxAgeMillis (0 or less accepts any age)
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist loaded = null;
        // A fresh loader per load, so a cancel aimed at an earlier one does not carry over. It is
        // kept in the field so onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        try
        {
            // The age is taken from the start of the load, so a slow read does not age the file
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                long age = now - loader.timestamp;
                // A negative age, meaning a save time later than now, counts as stale. With the
                // 24-hour default, a file saved 25 hours ago is 90000000 ms old and STALE.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                {
                    loaded = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Called on the worker thread, before PLAYLIST_LOADED is broadcast.
                    AudioService.onPlaylistLoaded(loaded);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
            else if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    // Fills the playlist set by the activity with the tracks of the resource arrays (a feed entry
    // brings in the feed's episodes), broadcasts PLAYLIST_EXPANDED and saves it if asked to
    private void handleExpand(Intent intent)
    {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once, so a setPlaylist during the expansion does not change which playlist is
        // built.
        Playlist shell = playlist;
        if (shell == null)
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        Resources resources = getResources();
        builder = new Playlist.PlaylistBuilder(shell.id, shell.title);
        builder.description = shell.description;
        builder.author = shell.author;
        builder.category = shell.category;
        builder.language = shell.language;
        // All four resource ids must be in the intent. A missing one is 0, and getStringArray
        // throws for it.
        Playlist expanded = builder.addTracks(resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
                                              resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
                                              resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
                                              resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)))
                                   .build();
        // Checked first because build also gives null after a cancel.
        if (builder.isCancelled())
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, shell.id);
        }
        else if (expanded != null)
        {
            setStatus(PlaylistStatus.EXPANDED);
            // The player is told with the playlist as it was before the expansion
            AudioService.onPlaylistExpanded(shell);
            playlist = expanded;
            Intent expandedIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(expandedIntent);
            // The save follows the EXPANDED broadcast, so receivers see the new playlist first
            if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                savePlaylist(expanded, intent.getStringExtra(EXTRA_FILENAME));
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, shell.id);
        }
    }

    // Saves the playlist to the file and broadcasts PLAYLIST_SAVED, or ERROR with ERROR_SAVING
    private void savePlaylist(Playlist toSave, String filename)
    {
        // A missing playlist or file name gives ERROR_SAVING without touching any file.
        if (toSave != null && filename != null && !filename.isEmpty())
        {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(toSave);
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // The ERROR broadcast carries the status, which tells receivers which step failed
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    // The status is committed at once, so a read right after sees it
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PREF_STATUS, newStatus.name()).commit();
    }
}
