package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Podcast_1586779618_606b6c5dc9_PlaylistManager extends IntentService {
	
    /**
     * Action strings are matched with equals() in onStartCommand and onHandleIntent, so any change
     * must be made in every intent that sends them.
     */
    private static final String ACTION_LOAD = "com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.action.CANCEL";
    
    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys are shared by the incoming intents and the outgoing broadcasts; clients read
	 * FILENAME, STATUS and PLAYLIST_ID back under these same names.
	 */
	private static final String FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
	private static final String STATUS = "com.callara.PlaylistManager.extra.STATUS";
	private static final String MAX_AGE_MILLISECS = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";

	/** Key under which the status is kept in the shared preferences. */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand runs on the main thread and may cancel this task while
	 * onHandleIntent runs it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Task to expand a playlist.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;

	/** The current playlist data. */
	private static Playlist currentPlaylist;

	/** The current status of the playlist manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** 
	 * Used for broadcasting messages from this service to clients 
	 * in the application.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/** <code>true</code> if and only if the user asked that this
	 * service be stopped.
	 */ 
	private volatile boolean cancelled;
	
	/**
	 * Also names the shared preferences file holding the status, so renaming it makes loadStatus
	 * fall back to UNKNOWN until the next setStatus.
	 */
	private static final String NAME = 
		"com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager";
	
	/** Constructor. */
	public Podcast_1586779618_606b6c5dc9_PlaylistManager() {
		super("Podcast_1586779618_606b6c5dc9_PlaylistManager");
	}

	/**
	 * Creates a new Intent for loading a playlist from a file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Podcast_1586779618_606b6c5dc9_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A zero maximum age turns off the age check in loadPlaylist; without this extra
		// onHandleIntent would default to one day.
		intent.putExtra(MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	    
	@Override
	public void onCreate() {
		super.onCreate();

		// Get a reference to the singleton instance of the broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);	
	}
	
	@Override
	public void onDestroy() {
		// A running save also goes through loadTask, so it is left alone here and only a load is
		// cancelled.
		if(status != PlaylistStatus.SAVING && loadTask != null 
				&& (loadTask.isLoading() || loadTask.isSaving())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Stop loading the playlist
		}
		
		if(expandTask != null && (expandTask.isRunning() 
				|| expandTask.isPending())) {
			expandTask.cancel(); // Call stop on the expand task			
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Cancel is handled here, before the intent is queued, because the worker thread is
			// busy with earlier intents; the flag is then seen by onHandleIntent.
			if(ACTION_CANCEL.equals(action)) {
				// Also stop the service
				cancelled = true;
				if(loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel loading the playlist					
				}
				if(expandTask != null) {
					expandTask.cancel(); // Call stop on the expand task
				}
				stopSelf();
			}
		}
		
		// Every intent, cancel included, is still passed on, so a cancel intent also reaches
		// onHandleIntent, which ignores its action.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * IntentService method called whenever an activity calls Context.startService to
	 * load, expand or save a playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME);
				// Absent extra means a playlist older than one day (86400000 ms) is treated as
				// stale and not loaded.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after loading so a cancel that arrived mid-read discards the result and
				// currentPlaylist keeps its old value.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) 
						|| (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (pl != null) {
					if(pl != null) {
						Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful, uncancelled load.
						currentPlaylist = pl;
				        broadcastIntent.putExtra(FILENAME, filename);
				        broadcastIntent.putExtra(PLAYLIST_ID, pl.id);
				        broadcastManager.sendBroadcast(broadcastIntent);	
					}
				} else {
					Intent broadcastIntent = new Intent();
		        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // STATUS tells clients why nothing loaded, for example STALE or NOT_FOUND as
			        // set by loadPlaylist.
			        broadcastIntent.putExtra(STATUS, status.name());
			        broadcastIntent.putExtra(FILENAME, filename);
			        broadcastManager.sendBroadcast(broadcastIntent);				
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied once so later changes to the static field through setCurrentPlaylist do
				// not affect this expansion.
				Playlist origPlaylist = currentPlaylist;

				if(origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				

				final String origPlaylistId = origPlaylist.id;
				// A missing resource id is 0, which makes getStringArray throw rather than return
				// an empty array.
				final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(FILENAME);
				// A null filename still passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent
						.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

				Playlist pl = null;			

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else if (origPlaylist != null) {
					Resources r = getResources();
					
					if(r != null) {
		            	expandTask = new Playlist.PlaylistBuilder(origPlaylist.id,
		            			origPlaylist.title);	            		            	
		            	
		            	if(expandTask != null) {
			            	final String[] allAudioFiles = r.getStringArray(filesResId);		
					    	final String[] allTitles = r.getStringArray(titlesResId);				
					    	final String[] allDescriptions = r.getStringArray(descriptionsResId);
					    	final String[] allTrackTypes = r.getStringArray(trackTypesResId);					
					    	
							// The shuffle and repeat modes are carried over to the expanded playlist.
							expandTask.shuffleMode = origPlaylist.shuffleMode;
						    expandTask.repeatMode = origPlaylist.repeatMode;
						    pl = expandTask
						    		.addTracks(allAudioFiles, allTitles, allDescriptions, allTrackTypes)
						    		.build();			    	
		            	}
					}
				}
				
				// Checked after build so a cancel during expansion wins over a finished result and
				// nothing is broadcast as expanded.
				if((expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
		        	return; // The user wants to stop expanding
				}
				
				if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the playlist as it was before expansion, not the expanded one.
					AudioService.onPlaylistExpanded(origPlaylist);
					
					if(pl != null) {
						// Tell clients that the playlist has been expanded
				    	Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);				        
						// The expanded playlist replaces the current one before it is saved, so a
						// later ACTION_SAVE writes the expanded version.
						currentPlaylist = pl;
						broadcastIntent.putExtra(PLAYLIST_ID, pl.id);
				    	broadcastManager.sendBroadcast(broadcastIntent);	
					}
					
			        if(saveAfterExpanding) {
			        	savePlaylist(pl, filename);
			        }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(FILENAME);
				// Saves whatever playlist is current when this intent is handled, which may be
				// null and then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	/**
	 * Tries to read the specified file and convert it to a playlist object.
	 *
	 * @param filename	A filename from which playlist data can be loaded.
	 * @param maxAgeMillisecs If positive, the playlist will only load if the file it is 
	 * 					contained in is not older than the number of milliseconds specified.
	 * 
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();
		if (loadTask == null) {
			return playlist;
		}

		try {
			// Taken before the read so a slow read does not count toward the file age.
			final long now = System.currentTimeMillis();
			loadTask.load(this, filename);
			if (loadTask.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loadTask.isCancelled() || loadTask.hasFailed()) {
				return null;
			}

			// In what measure is the playlist file old?
			final long fileAge = now - loadTask.timestamp;
			// A negative age means the file time is in the future, which is treated as stale as
			// well. Example: with a limit of 86400000, a file 90000000 ms old is stale.
			if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loadTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Only called for a fresh playlist; stale, missing or failed loads return null
				// without notifying AudioService.
				AudioService.onPlaylistLoaded(playlist); 
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * @param	instance	The activity or service whose current status we need to get.
	 * @return	The current or most recently previous status of the playlist manager.
	 */
	static PlaylistStatus loadStatus(ContextWrapper instance) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = instance
        		.getSharedPreferences(NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
        	String statusName = sp
        			.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored name is not a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
	}
	
	/** @return The package prefix that also prefixes intent actions.*/
	public static String getPackagePrefix() {
		return NAME + ".";
	}
	
	/**
	 * Use with care!
	 * @param p	The playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	
	/* Saves the given playlist to a file. */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set again here because the expand path reaches this method while the status is still
		// EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		
		// Reuses loadTask so onStartCommand and onDestroy can reach the saving task as well.
		loadTask = new Playlist.PlaylistLoader(playlist);
		
		if (loadTask == null) {
			return;
		}

		try {
			loadTask.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(filename, null);
		}
	}
	
	/**@return The active playlist 
	 * @see IntentService*/
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Status is persisted on every change so other components can read it through loadStatus
	 * without binding to the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences sp = getSharedPreferences(NAME, MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() is synchronous, so the stored status is current before the following
				// broadcast is sent.
				editor.commit();
			}
		}
	}		
	
	private void broadcastError(String filename, String playlistIdOrNull) {
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		        
        // Carries the status set just before, so clients can tell which step failed or was
        // cancelled.
        broadcastIntent.putExtra(STATUS, status.name());
        if(filename != null) {
        	broadcastIntent.putExtra(FILENAME, filename);
        }
        if(playlistIdOrNull != null) {
        	broadcastIntent.putExtra(PLAYLIST_ID, playlistIdOrNull);
        }
        broadcastManager.sendBroadcast(broadcastIntent);	
	}

	private void broadcastPlaylistSaved(String filename) {
		
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		        
        broadcastIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);	
	}

	/**
	 * Tell whether expanding a playlist is in progress or not.
	 *
	 * @return true if the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper instance) {
		return loadStatus(instance) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Tell whether the playlist is loading or expanding in another thread.
	 *
	 * @return true if the playlist is being loaded from a file or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper instance) {
		PlaylistStatus s = loadStatus(instance);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Tell whether the playlist is saving or expanding in another thread.
	 *
	 * @return true if the playlist is being saved to a file or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper instance) {
		PlaylistStatus s = loadStatus(instance);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
}
