/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. It records each step's status in the volatile status field and in shared preferences,
 * and reports results through local broadcasts. LOAD reads a file through Playlist.PlaylistLoader
 * and keeps a fresh result in the static loadedPlaylist. EXPAND builds a new playlist from that
 * one plus string-array resources, and can then save it. SAVE writes loadedPlaylist to a file.
 * CANCEL is acted on in onStartCommand on the main thread, so it can reach a loader or builder
 * already working on the worker thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1586779914_1e6ce0c11b_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. Each load and each save replaces it, so a cancel always reaches the loader
     * in use at that moment.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Assigned only by EXPAND. It is cancelled by CANCEL and by onDestroy, and LOAD also checks
     * whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set by a CANCEL intent and never cleared in this class. LOAD checks it after loading, and
     * EXPAND checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * The last value passed to setStatus. Error and not-loaded broadcasts send its name, and
     * onDestroy reads it so that it does not cancel a save that is underway.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** A playlist that has been loaded. There can only be one at a time. */
    private static Playlist loadedPlaylist;
    /**
     * Obtained in onCreate; every broadcast method depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast_1586779914_1e6ce0c11b_PlaylistManager() {
        super("Podcast_1586779914_1e6ce0c11b_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which needs maxAge > 0. An
     * intent without this extra gets one day instead, the default read in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.action.LOAD",
            null, context, Podcast_1586779914_1e6ce0c11b_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without failure or cancellation and the
     * data is young enough; every other path returns null. Example: with maxAge 86400000 and a
     * timestamp 90000000 ms before now, age 90000000 > maxAge gives STALE and null. A timestamp in
     * the future (negative age) is also stale. If the loader was cancelled without failing, no
     * status is set here, and onHandleIntent records CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String id, final long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load starts, so the age is measured from when the
                // request began.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, id);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that putStatus writes, and returns UNKNOWN when
     * nothing is stored yet. Enum.valueOf throws IllegalArgumentException if the stored string is
     * not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager", Context.MODE_PRIVATE
        );
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The action and broadcast names in this class begin with this prefix; the extra keys use a
     * shorter one.
     */
    public static String getPackagePrefix() {
        return "com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.";
    }

    /**
     * The static field is shared by every instance. A successful LOAD or EXPAND replaces it, and
     * SAVE writes whatever it holds.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast carrying the filename. Success sends PLAYLIST_SAVED and returns early. An
     * IOException falls through to the same error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both copies, so this service's broadcasts and other components calling readStatus
     * see the same value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus made after this returns
     * sees the new value.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
            "com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager", Context.MODE_PRIVATE
        );
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers get the filename that was written, so they can tell which save finished.
     */
    private void broadcastSaved(final String filename) {
        final Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Only EXPANDING counts here, while isLoading and isSaving both also count EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether a playlist is being loaded or expanded, according to the stored status.
     * This indicator may not be accurate, e.g., if the playlist-service expired or was not
     * properly notified of its cancellation.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether a playlist is being saved or expanded, according to the stored status.
     * This indicator may not be accurate, e.g., if the playlist-service expired or was not
     * properly notified of its cancellation.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStaus = readStatus(contextWrapper);
        return playlistStaus == PlaylistStatus.SAVING || playlistStaus == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcast manager must exist before any intent reaches onHandleIntent, which
     * IntentService calls only after onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader whose status is SAVING is left to finish; otherwise a loader still loading or
        // saving is flagged cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A builder that is pending or running is cancelled, so a build in progress can see the
        // cancellation.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles an intent with a load, expand, save or cancel action.
     *
     * @param intent An {@link Intent} whose action selects the task; the load action may
     * have "extras" providing options.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the max age is one day; createLoadIntent passes 0
                // instead, which disables the age test.
                final long maxAge = intent.getLongExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastMessage = new Intent();
                            broadcastMessage.setAction("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver calling
                            // getLoadedPlaylist gets this playlist, and later EXPAND and SAVE
                            // requests use it.
                            loadedPlaylist = playlist;
                            broadcastMessage.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
                            broadcastMessage.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastMessage);
                        }
                    } else {
                        // Carries the status name so receivers can tell STALE, NOT_FOUND and
                        // ERROR_LOADING apart.
                        final Intent broadcastMessage = new Intent();
                        broadcastMessage.setAction("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastMessage.putExtra("com.callara.PlaylistManager.extra.STATUS", status.name());
                        broadcastMessage.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastMessage);
                    }
                }
            } else if ("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taken once, so the whole expansion works on the same playlist even if
                // setLoadedPlaylist replaces the static field meanwhile.
                final Playlist original = loadedPlaylist;
                if (null == original) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String originalId = original.id;
                    // These four ids name string-array resources, which are read and passed
                    // together to addTracks.
                    final int fileNamesRes = intent.getIntExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes = intent.getIntExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRes = intent.getIntExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRes = intent.getIntExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(filename) &&
                        intent.getBooleanExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before the build returns here without building, and
                    // loadedPlaylist stays unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field rather than a local, so CANCEL and onDestroy can
                            // reach it while addTracks and build run.
                            playlistExpander = new Playlist.PlaylistBuilder(original.id, original.title);
                            if (playlistExpander != null) {
                                final String[] fileNames = res.getStringArray(fileNamesRes);
                                final String[] titles = res.getStringArray(titlesRes);
                                final String[] descriptions = res.getStringArray(descriptionsRes);
                                final String[] trackTypes = res.getStringArray(trackTypesRes);
                                // The builder starts with the original's metadata, and the
                                // resource arrays give its entries.
                                final Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.description = original.description;
                                expander.author = original.author;
                                expander.category = original.category;
                                playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation of the builder wins over a playlist it may already have built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, before loadedPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null) {
                            final Intent broadcastMessage = new Intent();
                            broadcastMessage.setAction("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastMessage.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastMessage);
                        }
                        // Saving happens only after the EXPANDED broadcast, and it moves the
                        // stored status on to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                }
            } else if ("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is currently held in the static field.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for every start, before super queues the intent for onHandleIntent.
     * That timing lets CANCEL flag the current loader and builder while another request is still
     * running. The CANCEL intent is still queued but does nothing when handled.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Always carries the current status name, so receivers can tell which operation failed and
     * how. The filename and id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent broadcastMessage = new Intent();
        broadcastMessage.setAction("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.ERROR");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra("com.callara.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastMessage.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastMessage.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcastMessage);
    }
}
