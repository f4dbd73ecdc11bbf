/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread. Each phase is
 * recorded as a PlaylistStatus in the status field and in private SharedPreferences, so other
 * components can poll it through readStatus and the isXxx helpers without a service instance.
 * Results go out as local broadcasts, and a loaded or expanded playlist is kept in the static
 * currentPlaylist. EXPAND and SAVE both work on that static playlist, so a LOAD (or
 * setCurrentPlaylist) must come first. CANCEL is caught in onStartCommand before the intent is
 * queued, flagging the loader and builder that the worker checks after each step.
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

public class Podcast_1586779681_ab4d3232dc_PlaylistManager extends IntentService {
    /**
     * Key under which setStatus stores the PlaylistStatus name in the PREF_PLAYLIST_MANAGER
     * preferences file.
     */
    public static final String PREF_STATUS_KEY = "STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISEC = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four *_RES_ID extras carry string-array resource IDs that EXPAND passes to
     * Resources.getStringArray as parallel file, description, title and track-type lists.
     */
    public static final String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Actions and broadcasts share this prefix, so the constants below never collide with another
     * service's names.
     */
    public static final String ACTION_PREFIX = "com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered inside this app
     * process get them.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";

    public static final String PREF_PLAYLIST_MANAGER = "com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager";

    /**
     * Static so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty; later EXPAND and SAVE intents and other components read it from here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because these fields are written on the worker thread in onHandleIntent and read or
     * changed on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService.  Invoked by their name for instantiation by a Context.
     */
    public Podcast_1586779681_ab4d3232dc_PlaylistManager() {
        super("Podcast_1586779681_ab4d3232dc_PlaylistManager");
    }

    static public String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call of any instance; gives
     * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
        if(null != prefs)
        {
            if(prefs.contains(PREF_STATUS_KEY))
            {
                String statusName = prefs.getString(PREF_STATUS_KEY,PlaylistStatus.UNKNOWN.name());
                playlistStatus =  PlaylistStatus.valueOf(statusName);
            }
        }

        return playlistStatus;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Podcast_1586779681_ab4d3232dc_PlaylistManager.ACTION_LOAD, null, context, Podcast_1586779681_ab4d3232dc_PlaylistManager.class);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a LOAD built here
        // accepts a file of any age.
        intent.putExtra(Podcast_1586779681_ab4d3232dc_PlaylistManager.EXTRA_MAX_AGE_MILLISEC, 0L);
        intent.putExtra(Podcast_1586779681_ab4d3232dc_PlaylistManager.EXTRA_FILENAME, filename);

        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast helper uses this manager, which is set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy()
    {
        // If saving a playlist we want that to be allowed to complete.

        if(this.status != PlaylistStatus.SAVING && playlistLoader != null)
        {
            // Marking an in-flight loader cancelled makes loadPlaylist return null once load
            // returns.
            if(playlistLoader.isLoading() || playlistLoader.isSaving())
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(playlistBuilder != null)
        {
            // Only a builder that is still running or pending is cancelled; a finished one is left
            // alone.
            if(playlistBuilder.isRunning() || playlistBuilder.isPending())
            {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Derived from the persisted status rather than the field, so callers need only a
     * ContextWrapper, not a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null)
        {
            String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit defaults to one day: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 1000L * 60 * 60 * 24);
                Playlist playlist = null;

                // A null or empty filename fails at once with ERROR_LOADING; broadcastError leaves
                // out a null filename but includes an empty one.
                if(null != filename && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so a cancel that arrived mid-load replaces whatever
                // status loadPlaylist set, even FRESH, with CANCELLED_LOADING.
                if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and
                // broadcastPlaylistNotLoaded sends that status as EXTRA_STATUS.
                if(null != playlist)
                {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else
                {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                Playlist originalPlaylist = getCurrentPlaylist();

                String playlistId = null;

                if(null != originalPlaylist)
                {
                    playlistId = originalPlaylist.id;

                    // Missing IDs default to 0, which names no resource, so getStringArray below
                    // would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than ""; a null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else
                    {
                        if(originalPlaylist != null)
                        {
                            Resources resources = this.getResources();

                            if(null != resources)
                            {
                                // Stored in the field so a CANCEL handled on the main thread can
                                // cancel the build while it runs.
                                this.playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                                if(null != playlistBuilder)
                                {

                                    String[] fileList = resources.getStringArray(filesResId);
                                    String[] titleList = resources.getStringArray(titlesResId);
                                    String[] descriptionList = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeList = resources.getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the original's id, title and
                                    // metadata, while its tracks come only from the four resource
                                    // arrays.
                                    playlistBuilder.description = originalPlaylist.description;
                                    playlistBuilder.language = originalPlaylist.language;
                                    playlistBuilder.author = originalPlaylist.author;
                                    playlistBuilder.imageUrl = originalPlaylist.imageUrl;

                                    expandedPlaylist = playlistBuilder.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                               }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled build reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if(this.playlistBuilder != null && this.playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        // Status is set before broadcasting, so receivers that call readStatus see
                        // EXPANDED; broadcastExpandedPlaylist also makes the expanded playlist the
                        // current one.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about originalPlaylist, the playlist before expansion,
                        // while the broadcast carries expandedPlaylist.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        broadcastExpandedPlaylist(expandedPlaylist);
                        if (saveAfterExpanding)
                        {
                            // Saving runs after the broadcast, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist exists to expand, so the error broadcast carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static current playlist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename =  intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist,filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();

            // This runs on the main thread as the intent arrives, so cancellation reaches work
            // already running on the worker instead of waiting behind it in the queue. The
            // cancelled flag is never reset, so any later LOAD or EXPAND this instance handles
            // ends as cancelled.
            if(ACTION_CANCEL.equals(action))
            {
                // Attempt to stop a file transfer
                this.cancelled = true;
                if(this.playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(null != this.playlistBuilder)
                {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent, CANCEL included, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        long currentTimeMillis;

        // Kept in the field so CANCEL and onDestroy can mark it cancelled during load.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null)
            return null;
        try {
            // Time is taken before loading, so age is measured from when the request began, not
            // from when reading finished.
            currentTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            if(playlistLoader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled loader returns null with the status still LOADING; onHandleIntent then
            // sets CANCELLED_LOADING.
            if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
                return null;
            final long age = currentTimeMillis - playlistLoader.timestamp;
            // Example: with a max of 86,400,000 ms and a timestamp 90,000,000 ms old, age exceeds
            // the max and the result is STALE; a timestamp in the future makes age negative and is
            // also STALE; a max of 0 or less skips the check.
            if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about a fresh, accepted playlist, never a stale or failed
            // one.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, since FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Starts as true, so every path that does not reach a successful save ends with
        // ERROR_SAVING and an error broadcast.
        boolean hasError = true;
        if(null != playlist && null != fileName && !"".equals(fileName))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the field's loader; onDestroy does not cancel it while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(null != playlistLoader)
            {
                try
                {
                    playlistLoader.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    hasError = false;
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if(hasError)
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field feeds the EXTRA_STATUS of broadcasts, and the preference feeds the static
        // readers, so both are updated together.
        this.status = status;
        saveStatusPref(PREF_STATUS_KEY, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(Podcast_1586779681_ab4d3232dc_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current playlist is set before sending, so receivers that call getCurrentPlaylist
        // get this playlist.
        Podcast_1586779681_ab4d3232dc_PlaylistManager.setCurrentPlaylist(playlist);
        loadedIntent.putExtra(Podcast_1586779681_ab4d3232dc_PlaylistManager.EXTRA_FILENAME, filename);
        loadedIntent.putExtra(Podcast_1586779681_ab4d3232dc_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(Podcast_1586779681_ab4d3232dc_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(Podcast_1586779681_ab4d3232dc_PlaylistManager.EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(Podcast_1586779681_ab4d3232dc_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void broadcastExpandedPlaylist(Playlist playlist)
    {
        if(null != playlist)
        {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(Podcast_1586779681_ab4d3232dc_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast_1586779681_ab4d3232dc_PlaylistManager.setCurrentPlaylist(playlist);
            expandedIntent.putExtra(Podcast_1586779681_ab4d3232dc_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction(Podcast_1586779681_ab4d3232dc_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(Podcast_1586779681_ab4d3232dc_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }


    /**
     * Receivers tell which operation failed from EXTRA_STATUS; filename and playlist id are
     * attached only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errIntent = new Intent();
        errIntent.setAction(Podcast_1586779681_ab4d3232dc_PlaylistManager.BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(Podcast_1586779681_ab4d3232dc_PlaylistManager.EXTRA_STATUS, status.name());
        if(null != filename)
        {
            errIntent.putExtra(Podcast_1586779681_ab4d3232dc_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if(null != playlistId)
        {
            errIntent.putExtra(Podcast_1586779681_ab4d3232dc_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
        if(null != prefs)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if(null != ed)
            {
                ed.putString(key, status.name());
                // commit writes synchronously, so readStatus on any thread sees the new value once
                // setStatus returns.
                ed.commit();
            }
        }
    }
}
