/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Callers send ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intents, and onHandleIntent hands each one to loadPlaylist,
 * expandPlaylist or savePlaylist. Those methods drive a Playlist.PlaylistLoader or
 * Playlist.PlaylistBuilder that is held in a field so it can be cancelled. Every status change
 * goes both to an instance field and to shared preferences, so the static readStatus helpers can
 * answer from other components. Expand and save requests take the static current playlist as their
 * input, so a load or setCurrentPlaylist must come first, and ACTION_CANCEL is caught in
 * onStartCommand on the main thread instead of waiting in the queue.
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

public class Podcast38374_PlaylistManager extends IntentService {
	public Podcast38374_PlaylistManager() {
		super("Podcast38374_PlaylistManager");
	}

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Static, so it outlives each service instance; expand and save requests read it as their
     * source, and successful load and expand broadcasts replace it.
     */
    private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Starts as UNKNOWN; its name is copied into error and not-loaded broadcasts, so it must be
	 * set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by ACTION_CANCEL and not cleared again, so later load and expand requests handled by
     * this service instance report as cancelled after their work step.
     */
    private volatile boolean cancelled;
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load intent carries no
     * max-age extra.
     */
    static private final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000;
    
    /**
     * Sets a max age of 0, which loadPlaylist treats as no limit, so a file of any age is accepted
     * and never marked STALE.
     */
    static Intent createLoadIntent(Context context, String filepath) {
    	Intent retval = new Intent(context, Podcast38374_PlaylistManager.class);
    	retval.setAction(ACTION_LOAD);
    	retval.putExtra(EXTRA_FILENAME, filepath);
    	retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return retval;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// A null intent carries no action, so there is nothing to dispatch.
    	if (intent == null)
    		return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is persisted before any check so that isLoadingOrExpanding reports true
        	// while the file is read.
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);
        	// A missing or empty filename fails at once with ERROR_LOADING; if it was null, the
        	// error broadcast carries no filename extra.
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
            // loadPlaylist leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still
            // LOADING if the loader was cancelled without failing.
            final Playlist toLoad = loadPlaylist(filename, maxAgeMillis);
            
            // Checked after loading so that a cancel arriving mid-load wins over whatever was
            // read; the result is dropped and the static playlist is left unchanged.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
            		|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            
            // A null result goes out as NOT_LOADED with the status name set by loadPlaylist, for
            // example STALE for a file older than the max age.
            if (toLoad != null) {
                broadcastPlaylistLoaded(toLoad, filename);
            } else {
                broadcastPlaylistNotLoaded(null, filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Takes one snapshot of the static playlist so a load or setCurrentPlaylist on another
        	// thread cannot swap the source partway through the expansion.
        	final Playlist sourcePlaylist = currentPlaylist;
        	if (sourcePlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	final String sourcePlaylistId = sourcePlaylist.id;
        	// Each resource id defaults to 0 when its extra is absent, and
        	// Resources.getStringArray rejects 0 with NotFoundException, so callers must supply
        	// all four ids.
        	final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes the empty-string test, so with the save flag set it still
        	// reaches savePlaylist, which then reports ERROR_SAVING.
        	final boolean shouldSave = ! "".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	
            final Playlist expanded = expandPlaylist(filesId, titlesId, descriptionsId, trackTypesId, sourcePlaylist);
            
            if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, sourcePlaylistId);
            	return;
            }

            if (expanded != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			
                // AudioService is told about the source playlist before the broadcast swaps the
                // static playlist for the expanded one.
                AudioService.onPlaylistExpanded(sourcePlaylist);
                
                broadcastPlaylistExpanded(expanded);
                
                // Saving comes after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (shouldSave)
                	savePlaylist(expanded, saveFilename);
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, sourcePlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);

        	// Saves whatever the static playlist holds; if it is null, savePlaylist reports
        	// ERROR_SAVING.
        	final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        	final Playlist sourcePlaylist = currentPlaylist;
        	
        	savePlaylist(sourcePlaylist, saveFilename);
        }
    }
    
    static public String getActionPrefix() {
    	return "com.callara.Podcast38374.PlaylistManager.";
    }

    static public final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static public final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static public final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static public final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys use their own fixed prefix, separate from the action names; senders and receivers
     * must use these constants for the keys to match.
     */
    static public final String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_MAX_AGE_MILLISECS = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    static public final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
     * get them.
     */
    static public final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static public final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the current status from the shared preferences
     * @param contextWrapper - must not be null
     * @return the last written status, PlaylistStatus.UNKNOWN if never written (or no shared preference available)
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the preference file has no STATUS entry, such as before any
        // request has run.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.callara.Podcast38374.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	// setStatus stores status.name(), which valueOf maps back to the enum; any other
        	// stored string would make valueOf throw IllegalArgumentException.
        	retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted value, so a LOADING or EXPANDING status written by work that
     * never finished keeps reporting busy until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Keeps the in-memory field, which feeds the broadcast extras, in step with the preference
     * that readStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	writeStatus("STATUS", status);
    }
    
    private void writeStatus(String propertyName, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(
                "com.callara.Podcast38374.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(propertyName, status.name());
    			// commit writes synchronously, so readStatus on another thread sees the new value
    			// as soon as this returns.
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Lets other components choose the source for later expand and save requests; successful load
     * and expand broadcasts overwrite it.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
    	Podcast38374_PlaylistManager.currentPlaylist = newPlaylist;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        
        // Created before any onHandleIntent call, because every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy () {
        // Don't cancel a running save.
    	if (status != PlaylistStatus.SAVING) { 
	        // Only a loader that is still loading or saving is marked CANCELLED; one that has
	        // already finished is left alone.
	        if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
	            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

        // The builder is cancelled whatever the status is, so an expansion still pending or
        // running stops when the service is destroyed.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, which
        // lets a cancel reach work already running in onHandleIntent.
        if (intent!= null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                // The flag covers the gap before a loader or builder exists; onHandleIntent checks
                // it after each work step.
                cancelled = true;
            
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                
                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist!= null) {
            final Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes the static source for later expand and save requests
            // before the broadcast is sent.
            currentPlaylist = playlist;
            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(result);
        }        
    }

    private void broadcastPlaylistNotLoaded(Playlist playlist, String filename) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // status.name() carries the reason, such as STALE or NOT_FOUND; the playlist argument is
        // not used.
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source, so a second expand request builds from
            // the already expanded playlist.
            currentPlaylist = playlist;
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(result);
        }        
    }

    private void broadcastPlaylistSaved(String filename) {
    	final Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);        
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed, for example ERROR_EXPANDING or
        // CANCELLED_LOADING; the filename and id are added only when not null.
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	result.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(result);        
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && ! "".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);

            // Stored in the field so that onStartCommand and onDestroy can mark this save
            // cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below; only an IOException from save falls
                // through to it.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } 

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    /**
     * Loads the playlist from the given file. If maxAgeMillis is positive and
     * the file is older than that, the status becomes STALE and nothing is
     * loaded.
     * 
     * @param filename
     *            The file to load.
     * @param maxAgeMillis
     *            The maximum age, in milliseconds, that's acceptable for this
     *            playlist.
     * @return the loaded playlist, or null if it was not loaded
     * */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A fresh loader for each request, kept in the field so that a cancel can mark it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;
        
        Playlist retval = null;
        try {
        	// now is taken before reading, so the file's age is measured from the moment the load
        	// began.
        	final long now = System.currentTimeMillis();
        	playlistLoader.load(this, filename);
        	if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
	            long age = now - playlistLoader.timestamp;
	            // A maxAgeMillis of 0 or less disables the check. For example, a max age of
	            // 86,400,000 and a timestamp 3,600,000 ms before now give an age of 3,600,000, so
	            // the status is FRESH; a timestamp later than now gives a negative age, so the
	            // status is STALE.
	            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
	                retval = playlistLoader.getPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
	                // AudioService hears of the playlist before the caller's cancel check, so it
	                // is told even if the load then reports cancelled.
	                AudioService.onPlaylistLoaded(retval);
	            } else {
	            	setStatus(PlaylistStatus.STALE);
	            }
        	} else if (playlistLoader.hasFailed()) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        } catch (FileNotFoundException ex) {
        	// FileNotFoundException is caught before its superclass IOException, so a missing file
        	// reports NOT_FOUND and not ERROR_LOADING.
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
        	ex.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return retval;
    }

    /**
     * Builds an expanded copy of the source playlist from the string arrays
     * with the given resource ids.
     * 
     * @param filesId
     *            - resource id for the String[] of filenames
     * @param titlesId
     *            - resource id for the String[] of titles
     * @param descriptionsId
     *            - resource id for the String[] of descriptions
     * @param trackTypesId
     *            - resource id for the String[] of the TrackType names for the
     *            files
     * @param sourcePlaylist
     *            - the playlist to expand
     * @return the expanded playlist, or null if cancelled or not built
     * */
    private Playlist expandPlaylist(int filesId, int titlesId, int descriptionsId, int trackTypesId,
    		Playlist sourcePlaylist) {
        Playlist retval = null;
        // Checked before any resources are read so a cancel queued earlier avoids the work; the
        // caller reports the cancel.
        if (cancelled) {
            return retval;
        }
        if (sourcePlaylist == null)
            return retval;

        final Resources resources = getResources();
        if (resources == null)
            return retval;

        // Held in the field so that a cancel from the main thread can reach it while tracks are
        // added.
        playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id,
        		sourcePlaylist.title);
        if (playlistBuilder == null)
            return retval;

        final String[] files = resources.getStringArray(filesId);
        final String[] titles = resources.getStringArray(titlesId);
        final String[] descriptions = resources.getStringArray(descriptionsId);
        final String[] trackTypes = resources.getStringArray(trackTypesId);

        // Copies the source's metadata, so the expanded playlist keeps its id, title, author,
        // image, description and link while its tracks come from the resource arrays.
        final Playlist.PlaylistBuilder builder = playlistBuilder;
        builder.author = sourcePlaylist.author;
        builder.imageUrl = sourcePlaylist.imageUrl;
        builder.description = sourcePlaylist.description;
        builder.link = sourcePlaylist.link;
        retval = builder.addTracks(files, titles, descriptions, trackTypes)
                .build();

        return retval;
    }
}
