/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling one queued
 * intent at a time according to its action. Each step records its progress as a PlaylistStatus,
 * both in a field and in a private preference file, so the static readStatus, isBusy, isLoading
 * and isExpanding helpers can query progress from any component without a service instance.
 * Results go out as local broadcasts carrying a filename, playlist id or status name. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read as their
 * input. CANCEL is acted on in onStartCommand on the main thread, so it can flag the running
 * loader or builder while another intent is still being handled.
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

public class Podcast38436_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced by each loadPlaylist and savePlaylist call and kept afterwards, so CANCEL and
     * onDestroy act on whichever load or save ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest EXPAND request, kept so the main thread can cancel it while it builds.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND handled
     * by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance; LOAD and EXPAND replace it only on success,
     * and the package-private accessors share it with other classes.
     */
    private static Playlist currentPlaylist;

    /**
     * Every action string this service matches is this prefix plus "action.NAME"; broadcast
     * actions use the same prefix, but extra keys use a shorter one.
     */
    public static String getActionPrefix()
    {
        return "com.callara.Podcast38436.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name persistStatus writes; no stored STATUS key yields UNKNOWN, and
        // Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        // name.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.callara.Podcast38436.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
        {
            status = Enum.valueOf(PlaylistStatus.class, preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isBusy(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as both busy and loading, so isBusy and isLoading can both be true at
        // once.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    public Podcast38436_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Podcast38436_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast below goes through this instance, so results reach only receivers
        // registered in this process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A load still in progress is marked cancelled, but nothing is touched while the status is
        // SAVING, so a running save is left to finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
        {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.callara.Podcast38436.PlaylistManager.action.LOAD".equals(action))
            {
                // Set before the filename is checked, so readers briefly see LOADING even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, 24 hours, when the extra is absent; createLoadIntent
                // passes 0, which turns the age check in loadPlaylist off.
                long maxAge = intent.getLongExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The ERROR broadcast includes the filename only when it is non-null, so an
                    // empty string is still sent.
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading, so a CANCEL that arrived during the read, or earlier in
                // this instance, yields CANCELLED_LOADING even when a playlist was read; the
                // expander check can also fire here because the field keeps the last EXPAND
                // builder.
                if ((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.callara.Podcast38436.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.callara.Podcast38436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here loadPlaylist has left STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING if the loader failed without throwing, and that name lets receivers
                    // tell the cases apart.
                    notLoadedIntent.putExtra("com.callara.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
                    this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if ("com.callara.Podcast38436.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever the last LOAD or EXPAND stored; with nothing stored the request
                // fails at once with ERROR_EXPANDING.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = inputPlaylist.id;

                // The four extras are string-array resource ids; callers must supply all of them,
                // since 0 is not a valid resource id for getStringArray.
                int filesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");

                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpand = (!"".equals(filename)) && (intent.getBooleanExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist outputPlaylist = null;
                // A CANCEL already received by this instance stops the request before any
                // resources are read.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                }
                else if (inputPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Assigned to the field before building so a CANCEL on the main thread can
                        // reach the builder mid-build; it takes id and title here, the lines below
                        // copy the remaining metadata, and tracks come from the four resource
                        // arrays.
                        this.expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                        if (this.expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = this.expander;
                            builder.description = inputPlaylist.description;
                            builder.author = inputPlaylist.author;
                            builder.imageUrl = inputPlaylist.imageUrl;
                            builder.link = inputPlaylist.link;
                            outputPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A CANCEL may have hit the builder while it ran; the id read before the build
                // labels the error broadcast.
                if ((this.expander != null) && (this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (outputPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(inputPlaylist);

                    if (outputPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.callara.Podcast38436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = outputPlaylist;
                        expandedIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
                        this.localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Without the save flag the request ends at EXPANDED; with it, savePlaylist
                    // moves the status on to SAVING and then SAVED or ERROR_SAVING and sends its
                    // own broadcast.
                    if (!saveAfterExpand)
                    {
                        return;
                    }
                    savePlaylist(outputPlaylist, filename);
                }
                else
                {
                    // Reached when resources were unavailable or the build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.callara.Podcast38436.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves currentPlaylist as it stands; savePlaylist reports ERROR_SAVING if nothing
                // is loaded or the filename is null or empty.
                Playlist inputPlaylist = currentPlaylist;
                String filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
                savePlaylist(inputPlaylist, filename);
            }
            else if ("com.callara.Podcast38436.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // Each status change goes through here so the field and the persisted copy read by
        // readStatus stay in step.
        this.status = newStatus;
        persistStatus("STATUS", this.status);
    }

    private void persistStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences preferences = getSharedPreferences("com.callara.Podcast38436.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                // commit writes synchronously; this only runs on the worker thread, so the main
                // thread is not blocked, and readStatus sees the value as soon as it returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded and is new enough; otherwise it returns null
     * and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            PlaylistStatus localStatus = null;
            try
            {
                // Taken before the read, so age is measured from the start of the request rather
                // than after a slow load.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
                {
                    // For example, with maxAge 86400000 a file stamped 2 hours ago has age 7200000
                    // and is FRESH, one stamped 30 hours ago is STALE, and with maxAge 0 both are
                    // FRESH.
                    long age = now - this.loader.timestamp;

                    // A positive maxAge rejects files that are older than that or dated in the future
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
                    {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first; each catch only records a status, which the single setStatus below
                // writes.
                localStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                localStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (localStatus != null)
            {
                setStatus(localStatus);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Rejects a null playlist or a null or empty filename with ERROR_SAVING before any loader
        // is made.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field makes this save the object that CANCEL and onDestroy act on.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null)
        {
            try
            {
                this.loader.save(this, filename);

                // SAVED is persisted before the broadcast so a receiver reading the status sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.callara.Podcast38436.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.callara.Podcast38436.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always sent; filename and playlist id only when non-null, so
        // receivers must treat both as optional.
        intent.putExtra("com.callara.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
        {
            intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service; a max age of 0 makes loadPlaylist accept the file
        // whatever its timestamp.
        Intent intent = new Intent("com.callara.Podcast38436.PlaylistManager.action.LOAD", null, context, Podcast38436_PlaylistManager.class);

        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread when each start request arrives, before the intent is queued,
        // which is why CANCEL can take effect while onHandleIntent is still busy with an earlier
        // intent.
        if ((intent != null) && ("com.callara.Podcast38436.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null)
            {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null)
            {
                this.expander.cancel();
            }
            // stopSelf with no start id requests a stop even if other intents are still queued.
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
