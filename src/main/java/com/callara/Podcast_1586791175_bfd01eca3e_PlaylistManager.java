/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The active playlist lives in a static field that
 * the static accessors also use. Each step records a status both in a volatile field and in shared
 * preferences, so static checks such as isExpanding can read it from any context. Cancel requests
 * are handled in onStartCommand on the main thread before the intent is queued, and they mark the
 * loader and builder so the worker sees the cancel when its current step returns. Expanding needs
 * a current playlist set by an earlier load or by setCurrentPlaylist.
 */
package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and broadcasts the results.
 */
public class Podcast_1586791175_bfd01eca3e_PlaylistManager extends IntentService {
    /**
     * Request actions handled in onHandleIntent; CANCEL is acted on in onStartCommand instead and
     * ignored once it reaches the queue.
     */
    private static final String ACTION_LOAD = "com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.action.CANCEL";
    
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys use a shorter prefix than the actions; senders and receivers must use these exact
     * strings.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the shared preferences file that holds the status; it is public so other classes can
     * open the same file.
     */
    public static final String PLAYLIST_MANAGER_SETTINGS_ID = "com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static, so it outlives a single request and service instance; expand and save read it, while
     * load and expand broadcasts and setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcasts copy its name into the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a CANCEL request on the main thread and checked by the load and expand branches on
     * the worker thread.
     */
    private volatile boolean cancelled;

    public Podcast_1586791175_bfd01eca3e_PlaylistManager() {
        // The name passed to super becomes the name of the worker thread.
        super("Podcast_1586791175_bfd01eca3e_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //stop reading or parsing
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } 
        // A builder that is pending or running is cancelled whatever the status.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an intent for starting this service to load a local playlist file
     * @param context
     *            context
     * @param filename
     *            filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586791175_bfd01eca3e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted;
        // an intent without this extra gets one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a cancel reaches the loader or builder while the
        // worker is still busy with an earlier intent; stopSelf then ends the service, and
        // onDestroy cancels again.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the single worker thread, so loads, expansions and
        // saves never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty filename fails at once with ERROR_LOADING and no file is
                // read.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    //load it from the file.
                    Playlist p = loadPlaylist(filename, maxAge);
                    
                    // If not cancelled, broadcast about it
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // Any cancel from the flag, the loader or the builder overrides the
                        // result, even when a playlist came back, and replaces the status
                        // loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null)
                        broadcastPlaylistLoaded(p, filename);
                    else
                        broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a concurrent setCurrentPlaylist cannot swap the
                // playlist in the middle of expansion.
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    Playlist p = null;
                    final String playlistId = original.id;
                    // All four resource ids are expected; an id that is not sent arrives as 0, and
                    // that value goes straight to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra to be true and a non-empty filename; a null filename
                    // passes this test, but savePlaylist then rejects it and broadcasts
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // If cancelled, broadcast about it
                    if (cancelled) {
                        // A cancel that came before any work returns early, so no builder is
                        // created.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else {
                        final Resources resources = getResources();
                        if (resources != null) {
                          // Kept in the field so onStartCommand and onDestroy can cancel it while
                          // addTracks and build run.
                          playlistBuilder = new Playlist.PlaylistBuilder(original.id,
                                                                         original.title);
                          if (playlistBuilder != null) {
                              // The four arrays are passed to addTracks in this order, so the same
                              // index is read from each array.
                              final String[] files = resources.getStringArray(filesResId);
                              final String[] titles = resources.getStringArray(titlesResId);
                              final String[] descriptions = resources.getStringArray(descriptionsResId);
                              final String[] trackTypes = resources.getStringArray(trackTypesResId);
                              // The builder is given only id and title, so the remaining metadata
                              // is copied from the original.
                              playlistBuilder.description = original.description;
                              playlistBuilder.imageUrl = original.imageUrl;
                              playlistBuilder.author = original.author;
                              playlistBuilder.link = original.link;
                              p = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                          }
                        }
                    }

                    // A cancel that arrives while the builder runs wins over its result.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                    }
                    else {
                        if (p != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the original playlist object; the expanded p
                            // becomes current only inside broadcastPlaylistExpanded.
                            AudioService.onPlaylistExpanded(original);
                            // Listeners hear about the expansion before any save starts, and the
                            // save then sends its own saved or error broadcast.
                            broadcastPlaylistExpanded(p);
                            if (saveAfterExpanding)
                                savePlaylist(p, filename);
                        }
                        else {
                            // Reached when getResources returned null, so no playlist was built.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this moment; a null playlist or an empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                //  ignore, handled in onStartCommand()
            }
        }
    }

    /**
     * Checks if the stored status is saving or expanding
     * @param wrapper The context wrapper
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        // Reads the stored status rather than the field, so the answer is the last status written
        // and holds after the service has stopped.
        PlaylistStatus status = getStatus(wrapper);
        boolean isSaving = (status == PlaylistStatus.SAVING) || 
               (status == PlaylistStatus.EXPANDING);
        return isSaving;
    }
   
    /**
     * Checks if the stored status is expanding
     * @param wrapper The context wrapper
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Checks if the stored status is loading or expanding
     * @param wrapper The context wrapper
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        // Every ACTION_ constant, request and result alike, begins with this string, but the
        // EXTRA_ keys do not.
        return "com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code choose the playlist that a later EXPAND or SAVE request works on.
        Podcast_1586791175_bfd01eca3e_PlaylistManager.currentPlaylist = playlist;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only if the file loads without cancel or failure and is fresh enough.
        // Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or leaves
        // LOADING if the loader was cancelled.
        Playlist p = null;
        // Stored in the field so a cancel from the main thread can set its state while load runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before load, so the time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
    
                playlistFile.load(this, filename);
    
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    // With the default one-day maxAge of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before now gives an age over the limit and STALE; a future timestamp gives a
                    // negative age, also STALE unless maxAge <= 0.
                    long age = now - playlistFile.timestamp;
    
                    // Discard outdated file
                    if (maxAge <= 0 || (age >= 0  && age <= maxAge)) {
    
                        // The playlist goes to AudioService here, but it becomes current only when
                        // onHandleIntent broadcasts it after the cancel check.
                        p = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Send the playlist to AudioService
                        AudioService.onPlaylistLoaded(p);
                    }
                    else 
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // Caught before IOException, which it extends, so a missing file shows up as
                // NOT_FOUND in the not-loaded broadcast instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    private void savePlaylist(Playlist p, String filename) {
        // Exactly one broadcast results: saved on success, or an error for a null playlist, a null
        // or empty filename, or an IOException.
        boolean broadcastComplete = false;
        if (p != null && filename != null && !"".equals(filename)) {
            // Status SAVING tells onDestroy to leave this loader running.
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist to the file.
            playlistFile = new Playlist.PlaylistLoader(p);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    broadcastComplete = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Covers both rejected input and a failed write, so callers always get an answer.
        if (!broadcastComplete) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when nothing has been stored; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_ID, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PLAYLIST_MANAGER_STATUS)) {
            final String loadStatusName = settings.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(loadStatusName);
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts, and the stored copy feeds the static status
        // checks.
        this.status = status;
        saveStatus(PLAYLIST_MANAGER_STATUS, status);
    }

    private void saveStatus(String statusField, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_ID, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(statusField, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Podcast_1586791175_bfd01eca3e_PlaylistManager.currentPlaylist;
    }

    /**
     * Makes the loaded playlist the current one and broadcasts that it
     * has been loaded.
     * @param playlist
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending, so receivers that call getCurrentPlaylist see the new
        // playlist.
        Podcast_1586791175_bfd01eca3e_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells why nothing was loaded, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends an intent to the app about errors pertaining to the currently-loaded
     * items. These include initial loading of a playlist file and includes expansion
     * and save errors.
     * @param playlistId 
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells which step failed or was cancelled; filename and playlist id are added
        // only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast about expanding playlist, but do not save it.
     * The expanded playlist becomes the current one.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending, so later EXPAND or SAVE requests act on the expanded
        // playlist.
        Podcast_1586791175_bfd01eca3e_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast about the saving of the playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
}
