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
 * Runs each LOAD, EXPAND and SAVE intent in turn on one worker thread; the status of the last step
 * is kept in shared preferences so other components can read it after restarts.
 */
public class Podcast38395_PlaylistManager extends IntentService {

	public Podcast38395_PlaylistManager() {
		super("Podcast38395_PlaylistManager");
	}

    /**
     * Actions handled by the service.
     */
    private static final String ACTION_PREFIX = "com.callara.Podcast38395.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";

    // Name of the shared preferences holding the persisted status.
    private static final String PREFS_NAME = ACTION_PREFIX + "PlaylistManager";

    /**
     * Broadcasts sent by the service.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX;
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "PlaylistManager.broadcast.ERROR";
    
    

    private static final String EXTRA_PREFIX = "com.callara.";

    /**
     * Filename to load a playlist from or save it to.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";

    /**
     * Maximum age in milliseconds of a saved playlist to be loaded,
     * or 0 for indefinite age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Used with EXPAND command to save after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";


    // Status, saved persistently and available through readStatus 
    // from other entities that may be destroyed & restarted.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loader used by the current LOAD or SAVE action.
    private volatile Playlist.PlaylistLoader store;

    // Builder used by the current EXPAND action.
    private volatile Playlist.PlaylistBuilder expander;

    // The most recently loaded or expanded playlist.
    // This is not persisted.
    private static Playlist loadedPlaylist = null;

    // Flag to indicate that the user wants to cancel loading or expansion.
    private volatile boolean cancelled = false;

    // Sends the service's broadcasts within the app.
    private LocalBroadcastManager broadcastManager;
    

	public static String getPrefix() {
		return Podcast38395_PlaylistManager.ACTION_PREFIX + "PlaylistManager.";
	}
	// Returns the last saved status of the playlist operations.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status was ever saved; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
	        String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	        value = PlaylistStatus.valueOf(statusStr);
	    }
		return value;
	}

	

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	// Returns whether the saved status shows a playlist being expanded.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == 
				PlaylistStatus.EXPANDING;
	}
	
	// Saves the given status under the given preference key
	// so that it persists across restarts.
	private void saveStatus(String prefId, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
				editor.putString(prefId, value.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
		    }
		}
	}
	
	
    // Broadcasts that the playlist was saved to the given file.
	private void broadcastSaved(String filename)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status that was set just before the error, which tells them which step
        // failed.
        intent.putExtra(EXTRA_STATUS, 
        		status.name());
        if (filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, 
        		filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
	
	// Returns an intent to request loading the playlist from the
	// given filename.
	// See startService.
	static Intent createLoadIntent(Context context, String filename)
	{
        Intent load = new Intent(ACTION_LOAD, 
                null, 
                context, 
                Podcast38395_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, 
        		filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 
        		(long) 0);
        return load;
	}
	
	 
    // Gets the local broadcast manager when the service is created.
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// When the service is destroyed, cancel the loading or expanding.
	@Override
	public void onDestroy() {
		// Saving is not interrupted
		if (status != PlaylistStatus.SAVING)
		{
			if (store != null)
			{
				if (store.isLoading() || store.isSaving())
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null 
		&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
    // A cancel intent is handled here, so that it takes effect while
	// another intent is still being handled: the cancelled flag is set
	// and the loader and expander are cancelled.
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL reaches a load or
        // expansion still running on the worker thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
	            if (store != null)
	            {
	            	store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null)
	            {
	            	expander.cancel();
	            }
    			// Ends the service once queued intents are done; onDestroy then cancels any loader
    			// or builder still running.
    			stopSelf();
            }
        }
    	// The cancel intent is still queued; onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, saved playlists older than one day (24 * 3600 * 1000 =
                // 86400000 ms) are treated as stale; createLoadIntent always passes 0, which
                // accepts any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                // A null or empty filename skips loading and reports ERROR_LOADING instead.
                if (filename != null && !"".equals(filename))
                {
                	// Load the playlist
                    Playlist results = loadPlaylist(filename, maxAgeMillisecs);
	                // If processing was cancelled, report an error instead of the result
                    if (cancelled 
                    		|| (store != null && store.isCancelled())
                    		|| (expander != null && expander.isCancelled()))
                    {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    }
                    else if (results != null)
                    {
                    	if (results != null)
                        {
                            // Keep the loaded playlist for later EXPAND and SAVE actions
                        	
                			// Broadcast playlist load completed
        	                Intent loadedIntent = new Intent();
        	                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	                // Kept in a static field so later EXPAND and SAVE intents, and other
        	                // components, can use it after this intent is done.
        	                loadedPlaylist = results;
        	                loadedIntent.putExtra(EXTRA_FILENAME, 
        	                		filename);
        	                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
        	                		results.id);
        	                broadcastManager.sendBroadcast(loadedIntent);
                        }

                    }
                    else // playlist not loaded
                    {
                		// Broadcast playlist load not completed
        	            Intent notLoadedIntent = new Intent();
        	            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	                // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND,
        	                // so receivers can tell why nothing was loaded.
        	                notLoadedIntent.putExtra(EXTRA_STATUS, 
        	                		status.name());
        	                notLoadedIntent.putExtra(EXTRA_FILENAME, 
        	                		filename);
                		    broadcastManager.sendBroadcast(notLoadedIntent);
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
            	// Expand the loaded playlist and broadcast
            	// BROADCAST_PLAYLIST_EXPANDED
            	Playlist expanded = null;

            	Playlist newPlaylist = loadedPlaylist;
            	if (newPlaylist != null)
            	{
                	String playlistId = newPlaylist.id;

                	// A missing resource id is read as 0, which getStringArray cannot resolve; the
                	// caller must supply all four ids.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving after expansion needs the flag; a filename that is null but not empty
                	// still passes this test and is rejected later in savePlaylist.
                	boolean saveAfterExpanding = !"".equals(filename) 
                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                		false);

                	// Checked before the builder is created, so a cancel that arrived during an
                	// earlier intent stops the expansion.
                	boolean cancelledBeforeExpanding = cancelled;
                	if (cancelledBeforeExpanding) 
                	{ 
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
                		broadcastError(null, newPlaylist.id);
                	} 
                	else if (newPlaylist != null)
					{
	                  	Resources resources = getResources();
	                	if (resources != null) 
	            		{
		                	expander = new Playlist.PlaylistBuilder(newPlaylist.id, 
		                		newPlaylist.title);
	                    	if (expander != null)
	            			{
	                    		String[] files = resources.getStringArray(filesResId);
	                    		String[] titles = resources.getStringArray(titlesResId);
	                    		String[] descriptions = resources.getStringArray(descriptionsResId);
	                    		String[] trackTypes = resources.getStringArray(trackTypesResId);
	                    		expander.description = newPlaylist.description;
	                    		expander.category = newPlaylist.category;
	                    		expander.author = newPlaylist.author;
	                    		expander.language = newPlaylist.language;
			                	expanded = 
	                    		expander.addTracks(files,
	    							titles,
	    							descriptions,
	    							trackTypes)
	    							.build();
	            			}
	            		}
					}
                	// Cancelled: report an error instead of the
                	// post-expanding activities
                    if (cancelledBeforeExpanding)
                    {
                    	// Already reported above
                    }
                    else if (expander != null && expander.isCancelled()) 
                    { 
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
                		broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                		setStatus(PlaylistStatus.EXPANDED);
                		// Notified with the playlist as it was before expanding; loadedPlaylist is
                		// replaced by the expanded one only afterwards.
                		AudioService.onPlaylistExpanded(newPlaylist);
            			// Broadcast playlist expanded
            	        Intent expandedIntent = new Intent();
            	        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            	        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	        loadedPlaylist = expanded;
            	        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            	        broadcastManager.sendBroadcast(expandedIntent);
                        // Saving runs after the EXPANDED broadcast, so receivers see the expanded
                        // playlist before SAVED or an error arrives.
                        if (saveAfterExpanding)
                        {
                            // Optionally save playlist
                            	savePlaylist(expanded, filename);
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
					// No playlist was loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
             		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) 
            {
            	setStatus(PlaylistStatus.SAVING);
            	// Save the loaded playlist
            	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        	else if (ACTION_CANCEL.equals(action)) 
        	{
            	// Handled in onStartCommand
            }
        }
    }

	// Returns whether the saved status shows a playlist being
	// loaded or expanded.
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Saving is not counted as busy here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Returns whether the saved status shows a playlist being
	// saved or expanded.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Set the status and save it.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	// Loads the playlist from the given file; returns null if it
	// is stale, missing or could not be read.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		Playlist results = null;
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				long loadTime = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed())
				{
					// Age is measured from when the load started; a saved time in the future gives
					// a negative age and is treated as stale unless maxAgeMillisecs is 0 or less.
					long dataAge = loadTime - store.timestamp;
					// Example: with a max age of 86400000 ms, data saved 90000000 ms earlier is
					// stale.
					if (maxAgeMillisecs <= 0 
					|| dataAge >= 0 && dataAge <= maxAgeMillisecs)
					{
						results = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(results);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// Reported separately from other read errors so a missing file can be told apart
				// from a broken one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return results;
	}

	// Saves the given playlist to the given filename.
	private void savePlaylist(Playlist playlist, String filename)
	{
        // Invalid input reports ERROR_SAVING without touching the existing store.
        if (playlist == null || filename == null || "".equals(filename))
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
        }
        else
        {
        	setStatus(PlaylistStatus.SAVING);
            // Replacing store makes a later CANCEL or onDestroy act on this save rather than an
            // earlier load.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null)
            {
            	try
            	{
            		store.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
            		broadcastSaved(filename);
            	}
            	catch (IOException e)
            	{
            		e.printStackTrace();
            		setStatus(PlaylistStatus.ERROR_SAVING);
            		broadcastError(filename, null);
            	}
            }
        }
	}

}
