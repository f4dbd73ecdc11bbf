/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records progress as a status that is mirrored into private SharedPreferences, and it reports
 * each outcome as a local broadcast. A load reads a file through a PlaylistLoader, checks the
 * file's age, and publishes the result to the static currentPlaylist and to AudioService. An
 * expand builds a new playlist from four resource string arrays plus the current playlist's
 * metadata, replaces currentPlaylist, and can then save it. A CANCEL intent is caught on the main
 * thread in onStartCommand, which flags the volatile fields that the worker checks between steps.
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
 * Static helpers such as readStatus and isLoading read the persisted status, so other components
 * can query progress without holding this service.
 */
public class Podcast_1586779862_9e0b23ab34_PlaylistManager extends IntentService
{
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast method can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status;
    /**
     * Held in a field so that onStartCommand and onDestroy, on the main thread, can mark the
     * loader in flight as cancelled.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once CANCEL arrives, later LOAD and EXPAND work on this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by all instances and outlives a destroyed service within the
     * process; getCurrentPlaylist and setCurrentPlaylist expose it.
     */
    private static Playlist currentPlaylist;
    
    public Podcast_1586779862_9e0b23ab34_PlaylistManager() {
        super("Podcast_1586779862_9e0b23ab34_PlaylistManager");
        // Sets only the in-memory status; the persisted value keeps whatever the previous run
        // wrote.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra defaults to 86400000 ms (24 h).
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.action.LOAD", null, context, Podcast_1586779862_9e0b23ab34_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only if the loader neither failed nor was cancelled and the file's age
     * passes the check. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND.
     * If the loader was cancelled without failing, the status stays LOADING. Example: with maxAge
     * 86400000 and a timestamp two days old, the age is 172800000, which is more than the limit,
     * so the result is STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.fileLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.fileLoader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.fileLoader.load(this, filename);
                if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
                    final long computedAgeOfFileInMillisecs = currentTimeMillis - this.fileLoader.timestamp;
                    // a non-positive maximum age accepts the file regardless of its age
                    if (maxAgeMillis > 0L && (computedAgeOfFileInMillisecs < 0L || computedAgeOfFileInMillisecs > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.fileLoader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.fileLoader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Works from any ContextWrapper and returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Action and broadcast names start with this prefix; extras use the separate
     * "com.callara.PlaylistManager.extra." prefix.
     */
    public static String getPrefix() {
        return "com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Podcast_1586779862_9e0b23ab34_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
     * broadcast. An IOException falls through to the same ending, and success gives SAVED and
     * PLAYLIST_SAVED. It replaces fileLoader, so a CANCEL during the save marks this save loader
     * as cancelled.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.fileLoader = new Playlist.PlaylistLoader(playlist);
            if (this.fileLoader == null) {
                return;
            }
            try {
                this.fileLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Uses commit rather than a deferred write, so readStatus in other components sees the new
     * value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatusToPrefs("STATUS", status);
    }
    
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatusToPrefs(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Always carries the current status name so receivers can tell which failure happened; the
     * filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callara.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Podcast_1586779862_9e0b23ab34_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True for EXPANDING as well as LOADING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True for EXPANDING as well as SAVING, so during an expansion both isLoading and isSaving
     * report true.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.fileLoader != null && (this.fileLoader.isLoading() || this.fileLoader.isSaving())) {
            this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before the filename is checked, so even an instant failure first
            // passes through LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load because CANCEL can arrive on the main thread
            // during it. Any flag set gives CANCELLED_LOADING even when a playlist was loaded, and
            // an expander left over from an earlier EXPAND on this instance counts too.
            if (!this.cancelled && (this.fileLoader == null || !this.fileLoader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        Podcast_1586779862_9e0b23ab34_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
                // was cancelled without failing.
                notLoadedIntent.putExtra("com.callara.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
            }
        }
        else if ("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so that a setCurrentPlaylist call during expansion does not change
            // the source midway.
            final Playlist currentPlaylist = Podcast_1586779862_9e0b23ab34_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                final int filesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
                // A save happens only when the flag is true and the filename is not empty; a null
                // filename passes this test and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    expanded = null;
                    if (resources != null) {
                        // The builder takes the id and title; the other metadata is copied next,
                        // before the tracks from the four arrays are added and build runs.
                        this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        expanded = null;
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = currentPlaylist.description;
                            this.expander.author = currentPlaylist.author;
                            this.expander.imageUrl = currentPlaylist.imageUrl;
                            this.expander.category = currentPlaylist.category;
                            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after building because onStartCommand may cancel the expander on the
                // main thread while build runs.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, since
                    // currentPlaylist is replaced only after this call.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast_1586779862_9e0b23ab34_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }
        else if ("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again and saves whatever the static holds; a null playlist
            // there gives ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Podcast_1586779862_9e0b23ab34_PlaylistManager.currentPlaylist, intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME"));
        }
        else {
            "com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.action.CANCEL".equals(action);
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileLoader != null) {
                this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
