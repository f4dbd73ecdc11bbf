/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. A load reads a file through Playlist.PlaylistLoader and, if it
 * is fresh enough, publishes it as the process-wide current playlist. An expand builds a new
 * playlist from that current one plus four string-array resources, and can then save it. A save
 * writes the current playlist to a file. Progress and outcome are recorded as a PlaylistStatus in
 * SharedPreferences, so static helpers can query it from any ContextWrapper. A CANCEL intent is
 * handled in onStartCommand on the main thread, where it marks the loader, the builder and a flag
 * that the worker checks.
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

/**
 * As an IntentService, onHandleIntent handles queued intents one at a time on a worker thread,
 * while onStartCommand and onDestroy run on the main thread. The volatile fields below are read
 * and written across those two threads.
 */
public class Podcast38398_PlaylistManager extends IntentService {
    
    // We use SharedPreferences to store the status of the PlaylistManager
    // rather than just instance fields so that the status can be
    // checked when passed a context that is not this instance.

    private static final String PREFERENCES_NAME = "com.callara.Podcast38398.PlaylistManager";
    /**
     * The single preferences key holds PlaylistStatus.name(), and getStatus parses it back with
     * valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on only in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.callara.Podcast38398.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.callara.Podcast38398.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.callara.Podcast38398.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.callara.Podcast38398.PlaylistManager.action.CANCEL";

    /**
     * Actions of the broadcasts sent on each outcome; receivers must register with
     * LocalBroadcastManager to get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.callara.Podcast38398.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callara.Podcast38398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.callara.Podcast38398.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.callara.Podcast38398.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.callara.Podcast38398.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used when a LOAD intent has no max-age extra: 86,400,000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;
    
    /**
     * Being static, the playlist outlives any one service instance and is shared with callers of
     * getCurrentPlaylist. LOAD and EXPAND replace it on success, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * In-memory copy of the last status set here. broadcastError and the NOT_LOADED broadcast read
     * this field, so setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a CANCEL intent on the main thread and checked by later LOAD and EXPAND work in this
     * instance; nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;



    public Podcast38398_PlaylistManager() {
        super("Podcast38398_PlaylistManager");
    }


    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38398_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 disables the staleness check, so the playlist
        // is loaded however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }


    /**
     * Returns the playlist only when the file loads and passes the age check. Otherwise it returns
     * null, with the status set to STALE, NOT_FOUND or ERROR_LOADING. The loader is kept in
     * playlistStore so that a cancel arriving on the main thread can mark it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {

            PlaylistStatus errorStatus = null;

            try {
                
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // When the loader is cancelled, no status is set here, so the status stays LOADING
                // and null is returned; a failed loader sets ERROR_LOADING and returns null.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // A max age of 0 or less lets every age pass. With the default of 86,400,000
                    // ms, a timestamp 90,000,000 ms before now is STALE. A timestamp in the future
                    // gives a negative age, which is also STALE.
                    if (maxAgeMilliseconds <= 0 || age >= 0 && age <= maxAgeMilliseconds) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistStore.isCancelled()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }


    /**
     * Reads the persisted status rather than an instance field, so it works from an activity or
     * any other context. With no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                String statusName = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    

    /**
     * These predicates read the persisted status, so they reflect the last status written by any
     * instance of the service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Matches the start of every action and broadcast name above, but not the extra keys, which
     * use a different prefix.
     */
    public static String getPrefix() {
        return "com.callara.Podcast38398.PlaylistManager.";
    }


    /**
     * Called by the worker after a successful load or expand. It can also be called from outside
     * to install the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Writes the playlist through a new loader, then reports SAVED with a PLAYLIST_SAVED broadcast
     * or ERROR_SAVING with an ERROR broadcast. A null playlist, or a null or empty file name,
     * fails at once without touching storage.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName , null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Stored in playlistStore so that onStartCommand can mark it cancelled; onDestroy leaves
        // it alone while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if(playlistStore == null) return;

        try {
            playlistStore.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            
        }
    }


    /**
     * Updates both the field and SharedPreferences, so in-process reads and the static getStatus
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }


    /**
     * Sends ERROR with the current status name, which tells the receiver which failure occurred.
     * The file name and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String extraValue, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (extraValue != null)
            intent.putExtra(EXTRA_FILENAME, extraValue);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    
    private void broadcastPlaylistSaved (String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    
    /**
     * commit() writes synchronously, so the status is stored before the worker moves on to its
     * next step.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onCreate runs before any intent
        // reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // An active loader is marked cancelled during teardown, unless the status is SAVING, in
        // which case a save under way is not marked.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A builder that is still running or pending is cancelled so the expand loop on the worker
        // can stop.
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()){ 
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }


    /**
     * Dispatches on the intent action. EXPAND and SAVE both start from the static current
     * playlist, so a LOAD (or a call to setCurrentPlaylist) must have succeeded first. If not,
     * they end in ERROR_EXPANDING or ERROR_SAVING.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent carry 0, which skips the age check. Senders
                // that omit the extra get the 24-hour default.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (fileName != null && !"".equals(fileName)) {

                    playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Cancellation by the flag, the loader or the builder wins over the load
                    // result. The result then becomes CANCELLED_LOADING plus an ERROR broadcast,
                    // even if a playlist was returned.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why no playlist came back.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    
                } else {
                    // A missing or empty file name fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

                return;
            }

            // Rebuilds the current playlist with tracks from four string-array resources. It keeps
            // the current playlist's id, title, description, link, author and category.
            if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                
                int filesStringArrayResId = 0;
                int titlesStringArrayResId = 0;
                int descriptionsStringArrayResId = 0;
                int typesStringArrayResId = 0;
                
                Playlist loadedPlaylist = Podcast38398_PlaylistManager.currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Resources resources = null;
                String loadedPlaylistId = loadedPlaylist.id;
                
                // Each extra defaults to 0. The arrays are read with getStringArray, so the intent
                // must carry the IDs of existing string-array resources.
                filesStringArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesStringArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsStringArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                typesStringArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty name turns saving off. A missing (null) name still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else {
                    
                    if (!(loadedPlaylist == null)) {
                        resources = getResources();
                        if (!(resources == null)) {
                            // Kept in the playlistBuilder field so that a CANCEL or onDestroy on
                            // the main thread can cancel the build.
                            playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesStringArrayResId);
                                String[] titles = resources.getStringArray(titlesStringArrayResId);
                                String[] descriptions = resources.getStringArray(descriptionsStringArrayResId);
                                String[] types = resources.getStringArray(typesStringArrayResId);
                                playlistBuilder.description = loadedPlaylist.description;
                                playlistBuilder.link = loadedPlaylist.link;
                                playlistBuilder.author = loadedPlaylist.author;
                                playlistBuilder.category = loadedPlaylist.category;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                }
    
                // A builder cancelled during the build is checked first, so its result is not
                // published and the status becomes CANCELLED_EXPANDING.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save uses expandedPlaylist directly and replaces the EXPANDED status
                    // with SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            }
            
            
            // Writes the static current playlist. SAVING is set here, and again inside
            // savePlaylist when its inputs are valid.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = Podcast38398_PlaylistManager.currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, fileName);
            }
            
            
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
            
        }
    }
    
    
    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect while a long load
     * or expand is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation checks on the loader
                // and builder.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still handed to IntentService, so it reaches onHandleIntent, which
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
}
