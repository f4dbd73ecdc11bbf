/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static readStatus helpers. The last loaded or expanded playlist is held in a static field.
 * Expand and save read that field, so they depend on an earlier load or a call to
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread: it sets a
 * flag and marks the active loader and builder cancelled, and the worker checks these after its
 * current step.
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

import com.callara.Playlist.PlaylistBuilder;
import com.callara.Playlist.PlaylistLoader;
import com.callara.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast38345_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value passed to setStatus. Error and not-loaded broadcasts read it to report
	 * why work ended. onDestroy reads it on the main thread while the worker writes it, which is
	 * why it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader and builder for the request now running. Each load, save or expand replaces them, so
	 * onStartCommand and onDestroy can cancel whichever one is active.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent. Nothing here resets it, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives any single service instance. A successful load, a successful expand
	 * or setCurrentPlaylist writes it.
	 */
	private static Playlist currentPlaylist;
	
    public Podcast38345_PlaylistManager() {
        super("Podcast38345_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept a playlist of any age. A LOAD intent without this
     * extra defaults to one day instead.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38345_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only if the load was not cancelled, did not fail and was fresh enough.
     * Otherwise it returns null and sets status to STALE, NOT_FOUND or ERROR_LOADING, or leaves it
     * at LOADING if the loader reports cancelled. Example: maxAge 86400000 with a timestamp
     * 90000000 ms old gives age > maxAge, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
    	Playlist result = null;
    	
    	store = new PlaylistLoader();
    
    	if (store != null) {
		    try {
		    	// The time is captured before loading, so the playlist's age is measured from when
		    	// the request started, not from when loading finished.
		    	long expDate = System.currentTimeMillis();
			    store.load(this, playlistFileName);
			    if ((!store.isCancelled()) && (!store.hasFailed())) {
			    	long age = expDate - store.timestamp;
			    	// A negative age, meaning a timestamp in the future, is treated as stale
			    	// unless maxAge is 0 or less.
			    	if ((maxAgeMilliSecs <= 0L) || ((age >= 0L) && (age <= maxAgeMilliSecs))) {
					    result = store.getPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);
					    // AudioService is told about the playlist here, before onHandleIntent
					    // sends the loaded broadcast.
					    AudioService.onPlaylistLoaded(result);
			    	}
			    	//else The playlist is stale
			    	else {
			    		setStatus(PlaylistStatus.STALE);
			    	}
			    }
			    else if (store.hasFailed()) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    }
		    }
		    catch (FileNotFoundException e) {
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    }
		    catch (IOException e) {
		    	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
    	}
    	
    	return result;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS)) {
    			String statusVal = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
    			result = PlaylistStatus.valueOf(statusVal);
    		}
    	}
    	
    	return result;
    }
    
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips saving and goes straight to ERROR_SAVING.
	 * An IOException falls through to the same error path. Only a successful save returns early
	 * with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String saveFileName) {
		
		if ((playlist != null) && (saveFileName != null) && (!"".equals(saveFileName))) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistLoader(playlist);
		    if (store == null) {
		    	return;
		    }
			try {
	    		store.save(this, saveFileName);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(saveFileName);
	    		return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFileName, null);
	}

	/**
	 * Updates the in-memory field first, then persists the value, so readStatus in another
	 * component sees the new status once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus ;
		putStatus(STATUS, status);	
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * commit() writes synchronously and blocks the calling worker thread until the value is
	 * stored.
	 */
	private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
    }
	
	/**
	 * Carries the current status name so receivers can tell which step failed. The file name and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    /**
     * These checks read the persisted status rather than the field. The stored value outlives the
     * service, so a status such as LOADING remains until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any intent is handled, so the broadcast helpers can rely on broadcastManager
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so stopping the service does not
		// mark an in-progress save cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ( (store != null)  && (store.isLoading() || store.isSaving()) ) {
		    	store.state = LoaderState.CANCELLED;
			}
		}
		if ( (builder != null) && (builder.isRunning() || builder.isPending()) ) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to DateUtils.DAY_IN_MILLIS, one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((playlistFileName == null) || ("".equals(playlistFileName))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(playlistFileName, null);
                	return;
                }
                
                Playlist pl = loadPlaylist(playlistFileName, maxAgeMilliSecs);
                // Cancellation is checked after loading and takes priority, so a playlist that
                // loaded before the cancel arrived is discarded.
                if (cancelled || ((store != null) && store.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(playlistFileName, null);
                }
                else if (pl != null) {
                	if (pl != null) {
                		Intent localIntent = new Intent();
	        			localIntent.setAction(ACTION_PLAYLIST_LOADED);
	        			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// currentPlaylist is set before the broadcast, so receivers calling
	        			// getCurrentPlaylist see the new playlist.
	        			currentPlaylist = pl;
	        			
	        			localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
	        			localIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
	        			broadcastManager.sendBroadcast(localIntent);
                	}
                }
                else {
	                // Broadcasts an Intent indicating that the playlist could not be loaded.
	        		Intent localIntent = new Intent();
	        		localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	        		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		// Status is FRESH/STALE/NOT_FOUND/ERROR_LOADING from loadPlaylist.
	        		localIntent.putExtra(EXTRA_STATUS, status.name());
	        		localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
	        		broadcastManager.sendBroadcast(localIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	// Expansion needs an existing currentPlaylist. Without one it ends in
            	// ERROR_EXPANDING with neither a file name nor an id.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist pl = currentPlaylist;
            	String playlistId = null;
            	if (pl != null) {
	            	playlistId = pl.id;
	            	Playlist expandedPlaylist = null;
	            	
	                final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty file name disables saving after expansion even if the extra is
	                // true. A null name does not, and savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = ("".equals(saveFileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, pl.id);
	                	return;
	                }
	            	else if (pl != null) {
		            	Resources res = getResources();
		                if (res != null) {
		                	// The expanded playlist keeps the current playlist's id, title and
		                	// metadata. Its tracks come from four string-array resources named by
		                	// the intent extras.
		                	builder = new PlaylistBuilder(pl.id, pl.title);
		                	if (builder != null) {
			                    String[] playlistFiles = res.getStringArray(playlistFilesResId);
			                    String[] playlistTitles = res.getStringArray(playlistTitlesResId);
			                    String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResId);
			                    String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesResId);
			
			                    builder.description = pl.description;
			                    builder.category = pl.category;
			                    builder.author = pl.author;
			                    builder.language = pl.language;
			                    expandedPlaylist = builder.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
		                	}
		                }
	            	}
	                // A cancelled builder takes priority over a successfully built playlist.
	                if ((builder != null) && builder.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
	                else if (expandedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
                		// pl still refers to the playlist before expansion at this point, because
                		// it is reassigned only afterwards.
                		AudioService.onPlaylistExpanded(pl);
                		if (expandedPlaylist != null) {
    	                	Intent localIntent = new Intent();
    	        			localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
    	        			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                pl = expandedPlaylist;
    	        			currentPlaylist = pl;
    	        			localIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    	        			broadcastManager.sendBroadcast(localIntent);
                		}
	                	// The save happens after the EXPANDED broadcast, so status moves on to
	                	// SAVING and then SAVED or ERROR_SAVING.
	                	if (saveAfterExpanding) {
	                		savePlaylist(pl, saveFileName);
	                	}
	                }
	                else {
	                	//Broadcasts an Intent indicating that the playlist could not be expanded.
                	    setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
	                	return;
	                }
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	Playlist pl = currentPlaylist;
            	final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(pl, saveFileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// onStartCommand runs on the main thread before the intent is queued, so a cancel
    		// reaches the running task at once instead of waiting its turn. The CANCEL intent
    		// itself is still passed on and handled in onHandleIntent as a no-op.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (store != null) {
    				store.state = LoaderState.CANCELLED;
    			}
    			if (builder != null) {
    				builder.cancel();
    			}
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Action and broadcast names use this prefix, which getActionPrefix exposes. Extra keys use a
	 * separate fixed prefix.
	 */
	private static final String PREFIX = "com.callara.Podcast38345.PlaylistManager.";
    
    //Intent actions
    public static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = 
    		PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = 
    		PREFIX + "action.CANCEL";

    //Defines broadcast Intent actions
    public static final String ACTION_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED =
    		PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
    		PREFIX + "broadcast.ERROR";

    // Defines Intent extra keys.
    public static final String EXTRA_FILES_RES_ID =
            "com.callara.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Defines prefs keys
    private static final String STATUS_PREFS_KEY = "com.callara.Podcast38345.PlaylistManager";
    /**
     * Key under which setStatus stores the status name in the private preferences file.
     */
    public static final String STATUS = "STATUS";
    
    //Defines keys for extras in Intents.
    public static final String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";
}
