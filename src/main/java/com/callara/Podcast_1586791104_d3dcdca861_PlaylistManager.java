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
 * A background service to load, expand or save a playlist. 
 * 
 * When loading a playlist, this service first checks to see if
 * a serialized version of the playlist exists under the given file name.
 * If so, it deserializes that and uses it as the currently-loaded
 * playlist.
 * 
 * NB: This may be an outdated version of the playlist.
 * 
 * After loading an outdated version of the playlist, use the EXPAND action
 * to cause this service to add the tracks defined in the resource arrays.
 * 
 * SAVE serializes the current playlist under the file
 * name given on the PlaylistManager.extra.FILENAME parameter.
 */
public class Podcast_1586791104_d3dcdca861_PlaylistManager extends IntentService {
	
	/** 	
	 * Identifies the prefix for actions and broadcasts that
	 * are specific to this service implementation
	 * (so we don't have to duplicate long-winded string constants).
	 */
	public static String getPrefix() { return "com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager."; }
	
	/**
	 * Name of the "private" SharedPreferences instance holding the status.
	 */
	private static final String PREFERENCES_NAME
	  = "com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager";
	
	/**
	 * Identifies the action to load a playlist. Used as the
	 * value of the "action" attribute in the Intent used to
	 * perform this type of request.
	 */
	public static final String ACTION_LOAD 
	  = Podcast_1586791104_d3dcdca861_PlaylistManager.getPrefix() + "action.LOAD"; 
	
	/**
	 * Identifies the action to expand a playlist. Used as the
	 * value of the "action" attribute in the Intent used to
	 * perform this type of request.
	 */
	public static final String ACTION_EXPAND 
	  = Podcast_1586791104_d3dcdca861_PlaylistManager.getPrefix() + "action.EXPAND";
	
	/**
	 * Identifies the action to save a playlist. Used as the
	 * value of the "action" attribute in the Intent used to
	 * perform this type of request.
	 */
	public static final String ACTION_SAVE 
	  = Podcast_1586791104_d3dcdca861_PlaylistManager.getPrefix() + "action.SAVE";
	
	/**
	 * Identifies the action to cancel a playlist request. 
	 * Used as the value of the "action" attribute 
	 * in the Intent used to perform this type of request.
	 */
	public static final String ACTION_CANCEL 
	  = Podcast_1586791104_d3dcdca861_PlaylistManager.getPrefix() + "action.CANCEL";
	
	/**
	 * Used as an extra, to indicate the name of the file contain
	 * the serialized playlist.
	 */
	public static final String EXTRA_FILENAME 
	  = "com.callara.PlaylistManager.extra.FILENAME";
	
	/**
	 * Used as an extra, to indicate the R.array id of the
	 * array of files to include in the playlist.
	 */
	public static final String EXTRA_FILES_RES_ID 
	  = "com.callara.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Used as an extra, to indicate the R.array id of the
	 * array of title strings to include in the playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID 
	  = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Used as an extra, to indicate the R.array id of the
	 * array of description strings to include in the playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID 
	  = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Used as an extra, to indicate the R.array id of the
	 * array of track types to include in the playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID 
	  = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	
	/**
	 * Used as an extra, to indicate the playlist ID.
	 */
	public static final String EXTRA_PLAYLIST_ID
	  = "com.callara.PlaylistManager.extra.PLAYLIST_ID";	

	/**
	 * Used as an extra, to indicate whether this service should
	 * save the playlist after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING 
	  = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Used as an extra, to indicate the maximum allowable
	 * age of a playlist to be re-loaded from a serialized
	 * version. If no such value is provided,
	 * we default to 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS
	  = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Used as an extra, to indicate the status of this PlaylistManager.
	 */
	public static final String EXTRA_STATUS
	  = "com.callara.PlaylistManager.extra.STATUS";
	
	/**
	 * Used as a key in our "private" SharedPreferences instance.
	 */
	public static final String KEY_STATUS = "STATUS";
	
	/** 
	 * Identifies the broadcast sent when a playlist has been loaded
	 * and deserialized.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED 
	  = Podcast_1586791104_d3dcdca861_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/** 
	 * Identifies the broadcast sent when a serialized playlist could not
	 * be loaded, because it is stale or there is some other ERROR_LOADING
	 * condition. 
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 
	  = Podcast_1586791104_d3dcdca861_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Indentifies the broadcast sent when a playlist has been expanded 
	 * to include the tracks from the resource arrays. 
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED 
	  = Podcast_1586791104_d3dcdca861_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Identifies the broadcast sent when a playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED 
	  = Podcast_1586791104_d3dcdca861_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";

	/** 
	 * Indentifies the broadcast sent when there is some error condition
	 * in this service.
	 */
	public static final String BROADCAST_ERROR 
	  = Podcast_1586791104_d3dcdca861_PlaylistManager.getPrefix() + "broadcast.ERROR";
	
	/**
	 * Used as the status value for this service
	 * when it is in a neutral, possibly uninitialized state.
	 */
	private static final PlaylistStatus UNKNOWN_STATUS = PlaylistStatus.UNKNOWN;
	
	/**
	 * Used as the status value for this service
	 * when it is trying to load a serialized playlist.
	 */
	private static final PlaylistStatus LOADING = PlaylistStatus.LOADING;

	/**
	 * Used as the status value for this service
	 * when it is cancelling a request to load a serialized playlist.
	 */
	private static final PlaylistStatus CANCELLED_LOADING = PlaylistStatus.CANCELLED_LOADING;
	
	/** 
	 * Used as the status value for this service
	 * when it detects that the serialized version of the playlist 
	 * is older than the allowed maximum age.
	 */
	private static final PlaylistStatus STALE = PlaylistStatus.STALE;
	
	/**
	 * Used as the status value for this service
	 * when it has successfully loaded a serialized playlist.
	 */
	private static final PlaylistStatus FRESH = PlaylistStatus.FRESH;
	
	/** 
	 * Used as the status value for this service
	 * when it detects that the serialized version of the playlist 
	 * does not actually exist.
	 */
	private static final PlaylistStatus NOT_FOUND = PlaylistStatus.NOT_FOUND;

	/** 
	 * Used as the status value for this service
	 * when an error occurred loading the 
	 * serialized version of the playlist.
	 */
	private static final PlaylistStatus ERROR_LOADING = PlaylistStatus.ERROR_LOADING;
	
	/**
	 * Used as the status value for this service
	 * when it is saving a playlist.
	 */
	private static final PlaylistStatus SAVING = PlaylistStatus.SAVING;
	
	/**
	 * Used as the status value for this service
	 * when it is expanding a playlist to include all 
	 * the tracks defined in the resource arrays.
	 */
	private static final PlaylistStatus EXPANDING = PlaylistStatus.EXPANDING;

	/**
	 * Used as the status value for this service
	 * when it is cancelling a request to expand a playlist.
	 */
	private static final PlaylistStatus CANCELLED_EXPANDING = PlaylistStatus.CANCELLED_EXPANDING;
	
	/**
	 * Used as the status value for this service
	 * when it has successfully expanded a loaded
	 * playlist to include all the tracks defined
	 * in the resource arrays.
	 * 
	 * Note well that this does not indicate that the playlist has been saved.
	 */
	private static final PlaylistStatus EXPANDED = PlaylistStatus.EXPANDED;
	
	/** 
	 * Used as the status value for this service
	 * when it has saved the playlist.
	 */
	private static final PlaylistStatus SAVED = PlaylistStatus.SAVED;
	
	/**
	 * Uses as the status value for this service
	 * when it encounters an error saving a playlist.
	 */
	private static final PlaylistStatus ERROR_SAVING = PlaylistStatus.ERROR_SAVING;

	/** 
	 * Used as the status value for this service
	 * when it encounters an error expanding a loaded playlist.
	 */
	private static final PlaylistStatus ERROR_EXPANDING = PlaylistStatus.ERROR_EXPANDING;
	
	/**
	 * Written through setStatus so the SharedPreferences copy stays in step; broadcasts read this
	 * field, so it must be set before each broadcastError or not-loaded broadcast.
	 */
	private volatile PlaylistStatus status = UNKNOWN_STATUS;

	/**
	 * Replaced on every load or save; onStartCommand and onDestroy reach the most recent one to
	 * cancel it from another thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by ACTION_CANCEL on the main thread and read by the worker thread in onHandleIntent; it
	 * is never reset, so every later request handled by this instance sees it as cancelled.
	 */
	private volatile boolean cancelled;

	/** 
	 * The currently-loaded playlist. May be null, if no playlist has been loaded.
	 */
	private static Playlist currentPlaylist;
	
	/** 
	 * Sets up the LOAD Intent with the file name of the serialized playlist
	 * and a maximum age of zero.
	 */
	static Intent loadIntent(Context context, String playlistFileName) {

		// The null data URI and explicit class make the intent target this service directly,
		// whatever filters are declared.
		Intent intent = new Intent(Podcast_1586791104_d3dcdca861_PlaylistManager.ACTION_LOAD, 
      null, context, Podcast_1586791104_d3dcdca861_PlaylistManager.class);
    intent.putExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_FILENAME, playlistFileName);
    
    // A maximum age of zero disables the staleness check
    final long immediateMaxAgeMillis = 0l;
    // Passed explicitly so the 24 hour default in onHandleIntent does not apply; isFresh treats
    // any value of zero or less as always fresh.
    intent.putExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, immediateMaxAgeMillis);
	
	  return intent;
	}
	
	/**
	 * Builds an expanded copy of the given playlist that also holds
	 * the default tracks defined in the resource arrays.
	 * 
	 * @return the expanded playlist, or null if it could not be built.
	 */
	private Playlist expandPlaylist(Playlist currentPlaylist, 
														  int defaultFilesResId, 
														  int defaultTitlesResId, 
														  int defaultDescResId,
														  int defaultTrkTypesResId) {
		
		Playlist playlist = null;
		

		Resources resources = this.getResources();
		
		// A cancelled request builds nothing; the caller reports the cancel.
		if (this.cancelled) {
			// Nothing to expand
		} else if (currentPlaylist == null) {
			// Nothing to expand
		} else if (resources == null) {				
			// No resources to expand from
		} else {

			// The builder is kept in a field so onDestroy and onStartCommand can cancel it while
			// addTracks runs.
			this.builder = new Playlist.PlaylistBuilder(currentPlaylist.id, 
					                              currentPlaylist.title);
			
			if (this.builder != null) {
			
				// Populate the defaults stored in the resource arrays
				
				String[] audioUrls = resources.getStringArray(defaultFilesResId);
				String[] titles = resources.getStringArray(defaultTitlesResId);
				String[] descriptions = resources.getStringArray(defaultDescResId);
				String[] trackTypes = resources.getStringArray(defaultTrkTypesResId);
			
				// Shuffle and repeat are carried over so expanding does not
				// reset where the listener was.
				this.builder.shuffleMode = currentPlaylist.shuffleMode;
				this.builder.repeatMode = currentPlaylist.repeatMode;
				
				// Resource ids default to 0 when an extra is missing, and getStringArray then
				// throws Resources.NotFoundException rather than returning an empty array.
				playlist = builder.addTracks(audioUrls, titles, descriptions, trackTypes).build();
			}
			
		}
		
		return playlist;
	}
	
	/**
	 * Despite its name, intentForAction is sent under EXTRA_FILENAME; callers pass a file name or
	 * null. EXTRA_STATUS carries the current status, so set the status first.
	 */
	private void broadcastError(String intentForAction, String forPlaylistId) {
						
		// Inform anyone listening about the error condition . . .
		Intent intent = new Intent();
		intent.setAction(Podcast_1586791104_d3dcdca861_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status property is always set here
		intent.putExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_STATUS, this.status.name());
		
		// and optional info is in here
		if (intentForAction != null) {
			intent.putExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_FILENAME, intentForAction);
		}
		
		if (forPlaylistId != null) {		
			intent.putExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_PLAYLIST_ID, forPlaylistId);
		}
		
	  this.broadcastManager.sendBroadcast(intent);
		
	}
	
	/**
	 * Broadcasts a message that the playlist has been saved.
	 * Use Intent.getExtra(EXTRA_FILENAME) to recover the name of the
	 * file used for persisting the playlist.
	 * 
	 * @param filename
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Podcast_1586791104_d3dcdca861_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
		
	/**
	 * The field and the preference are updated together so static queries from other components
	 * see the same state as this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatus(Podcast_1586791104_d3dcdca861_PlaylistManager.KEY_STATUS, status);
	}
	
	/**
	 * Saves the playlist under the given file name. Without a playlist
	 * or a file name, or if saving fails, the status becomes ERROR_SAVING.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Save it for fast access next time . . .
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			// SAVING makes onDestroy leave the loader running, so a save is not cut short when the
			// service stops.
			this.setStatus(SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader != null) {
			
				try {
					// When save throws, SAVED and the saved broadcast are skipped; only
					// IOException is caught, so other exceptions leave the status at SAVING.
					this.loader.save(this, filename);
					this.setStatus(SAVED);
					this.broadcastSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					this.setStatus(ERROR_SAVING);
					this.broadcastError(filename, null);
				}
				
			}
		} else {
			// An empty or null file name or a null playlist is reported as a save error, not
			// ignored.
			this.setStatus(ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		
	}
	
	
	/**
	 * Inserts (or replaces) the status of the PlaylistManager into the appropriate
	 * key-value pair in the private SharedPreferences instance.
	 * 
	 * @param key
	 * @param status
	 */
	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs 
		  = this.getSharedPreferences(Podcast_1586791104_d3dcdca861_PlaylistManager.PREFERENCES_NAME, 
			                            Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the next step; this
				// runs on the worker thread, so the blocking does not hit the UI.
				editor.commit();
			}
		}	
	}
	
	/**
	 * Retrieves the status of the PlaylistManager instance from
	 * the given context.
	 * 
	 * @param context - must not be null
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returned when the preference file has no status key yet, for example before the first
		// request.
		PlaylistStatus result = UNKNOWN_STATUS; 
		
		final SharedPreferences prefs = 
	    context.getSharedPreferences(Podcast_1586791104_d3dcdca861_PlaylistManager.PREFERENCES_NAME, 
	    														 Context.MODE_PRIVATE);
		if (prefs != null) {
				
			final String key = Podcast_1586791104_d3dcdca861_PlaylistManager.KEY_STATUS;
			if (prefs.contains(key)) {
			
				final String value = prefs.getString(key, UNKNOWN_STATUS.name());
				// valueOf throws IllegalArgumentException if the stored name is no longer a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(value);
			}
		}	
		
		return result;
	}
	
		
	public Podcast_1586791104_d3dcdca861_PlaylistManager() {
		// IntentService uses this name for its worker thread; requests are handled one at a time
		// on it.
		super(Podcast_1586791104_d3dcdca861_PlaylistManager.class.getSimpleName());

	}

  @Override
  public void onCreate() {
  	super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


	@Override
  public void onDestroy() {
  	// Loader cancellation is skipped only while saving, so a half-written file is not left behind.
  	if (this.status != SAVING) {
	  	// It's ok to interrupt all but a save operation
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}  		
  	}
  	
  	// The builder is cancelled regardless of the status
  	
		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
			this.builder.cancel();
		}
  	
  	super.onDestroy();
  }

 	@Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if (Podcast_1586791104_d3dcdca861_PlaylistManager.ACTION_LOAD.equals(action)) {
      	
      	// -- Status
      	
      	this.setStatus(LOADING);
      	
      	// -- Recover Intent properties
      	
      	final String playlistFileName = intent
      			    	 															.getStringExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_FILENAME);
      	
      	// 24 hours in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. Used when the intent has no
      	// max-age extra.
      	final long DAY_AGE = 1000l * 60l * 60l * 24l;
      	
      	final long maxAge = intent.getLongExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
      			                                    DAY_AGE);
      	
      	if (playlistFileName == null || "".equals(playlistFileName)) {
      		this.setStatus(ERROR_LOADING);
      		this.broadcastError(playlistFileName, null);
      		return;
      	}
      	
      	// -- Load the playlist
      	
				Playlist playlist = this.loadPlaylist(playlistFileName, maxAge);
				
				// Any of the three cancellation sources turns the result into CANCELLED_LOADING,
				// even if a playlist was loaded.
				final boolean cancel 
				  = (this.cancelled
				  		 || (this.loader != null && this.loader.isCancelled())
				       || (this.builder != null && this.builder.isCancelled()));
				
				if (!cancel) {
				
					// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell
					// them apart by EXTRA_STATUS.
					if (playlist == null) {
						
						// Any errors in the prior call will have been reflected in the property "this.status"
						
						Intent ibroadcast = new Intent();
						ibroadcast.setAction(Podcast_1586791104_d3dcdca861_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
						// The status property is always set here
						ibroadcast.putExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_STATUS, this.status.name());
						ibroadcast.putExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_FILENAME, playlistFileName);
						
					  this.broadcastManager.sendBroadcast(ibroadcast);
					  
					} else {
						
						if (playlist != null) {
		
							// Broadcast to anyone who has cared to listen . . .
							Intent intent_loaded = new Intent();
							intent_loaded.setAction(Podcast_1586791104_d3dcdca861_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							intent_loaded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored only on success, so a failed load keeps the previous current
							// playlist.
							this.currentPlaylist = playlist;
							
							intent_loaded.putExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_FILENAME, playlistFileName);
							intent_loaded.putExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(intent_loaded);
							
						}
					}
				} else {
					this.setStatus(CANCELLED_LOADING);
					this.broadcastError(playlistFileName, null);
				}	
					
      		
      	
      } else if (Podcast_1586791104_d3dcdca861_PlaylistManager.ACTION_EXPAND.equals(action)) {
      	
      	// -- Status
      	
      	this.setStatus(EXPANDING);
      	
      	// -- Recover Intent properties
      	
      	// Grab the "current" playlist, regardless of whether its complete or not . . .
      	Playlist loadedPlaylist = this.currentPlaylist;
      	
      	// EXPAND works only on a playlist already set by LOAD, EXPAND or setCurrentPlaylist.
      	if (loadedPlaylist == null) {
      		this.setStatus(ERROR_EXPANDING);
      		this.broadcastError(null, null);
      		return;
      	}
      	
      	final String id = loadedPlaylist.id;
      	
      	// Grab info about the default tracks to include in the playlist
      	final int defaultFilesResId = intent
															  					.getIntExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_FILES_RES_ID, 
															  															 0);
      	final int defaultTitlesResId = intent
															  					.getIntExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_TITLES_RES_ID, 
															  															 0);
				
      	final int defaultDescriptionsResId = intent
					  															 .getIntExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 
					  																			        0);
      	final int defaultTrackTypesResId = intent
																					  .getIntExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 
																					  						         0);
      	// Grab the "current" filename, if any . . .
      	final String playlistFilename = intent.getStringExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_FILENAME);
      	
      	// Grab the save property . . unless the filename is empty
      	final boolean requestToSave = !"".equals(playlistFilename) ?
      			                              intent.getBooleanExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
      	  								                                   false) : false;
      	
      	// -- Expand the current playlist
      	
      	Playlist expandedPlaylist = this.expandPlaylist(loadedPlaylist, 
      																				 defaultFilesResId, 
      																				 defaultTitlesResId, 
      																				 defaultDescriptionsResId, 
      																				 defaultTrackTypesResId);
      	
      	
      	// Both the cancelled flag, for which expandPlaylist builds nothing, and a cancelled
      	// builder are reported here once.
      	final boolean cancel 
				  = this.cancelled || (this.builder != null && this.builder.isCancelled());
				
				if (cancel) {

					this.setStatus(CANCELLED_EXPANDING);
					this.broadcastError(null, id);
					
				} else if (expandedPlaylist == null) {
					
					this.setStatus(ERROR_EXPANDING);
					this.broadcastError(null, id);
					
				} else {
					
					this.setStatus(EXPANDED);
					
					// AudioService is told about the pre-expansion playlist, not the expanded one.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					
					// A call to savePlaylist resets the status to SAVING.
					if (expandedPlaylist != null) {
						
						// Broadcast to anyone who has cared to listen . . .
						Intent intent_expanded = new Intent();
						intent_expanded.setAction(Podcast_1586791104_d3dcdca861_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						intent_expanded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist becomes current before any save, so a later SAVE
						// writes the expanded tracks.
						this.currentPlaylist = expandedPlaylist;
						
						intent_expanded.putExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(intent_expanded);
						
					}
					
					if (requestToSave) {
						this.savePlaylist(expandedPlaylist, playlistFilename);
					}
					
				}				
      	
      	
      } else if (Podcast_1586791104_d3dcdca861_PlaylistManager.ACTION_SAVE.equals(action)) {
      	
      	// -- Status
      	
      	this.setStatus(SAVING);
      	
      	// -- Recover Intent properties
      	
      	final String playlistFilename = intent.getStringExtra(Podcast_1586791104_d3dcdca861_PlaylistManager.EXTRA_FILENAME);
      	
      	// -- Save the playlist
      	
      	this.savePlaylist(Podcast_1586791104_d3dcdca861_PlaylistManager.getCurrentPlaylist(), 
      										playlistFilename);
      	
      	
      } else if (Podcast_1586791104_d3dcdca861_PlaylistManager.ACTION_CANCEL.equals(action)) {
      	
      	// Cancelling is handled in onStartCommand()
      	
      } 
    }
  }

 	@Override
  public int onStartCommand(Intent intent, int flags, int startId) {
 		
 		if (intent != null) {
      final String action = intent.getAction();
      
      if (Podcast_1586791104_d3dcdca861_PlaylistManager.ACTION_CANCEL.equals(action)) {
      	
      	// Set here, not in onHandleIntent, because the worker thread is busy with the running
      	// request; CANCEL intents still queue and do nothing there.
      	this.cancelled = true;
      	
    		if (this.loader != null) {
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (this.builder != null) {
    			this.builder.cancel();
    		}

    		// Stopping destroys the service once the queue drains, which also runs the
    		// cancellation in onDestroy.
    		stopSelf();
    					
      } 
 		}
  	
  	// The super call queues the intent for onHandleIntent, so cancel intents also pass through the
  	// worker.
  	return super.onStartCommand(intent, flags, startId);
  }

	private boolean isFresh(long now, long loaddate, long maxAge) {
		long age = now - loaddate;
		// A negative age, meaning a creation date in the future, counts as not fresh. Example:
		// maxAge 86,400,000 and age 90,000,000 gives stale.
		return maxAge <= 0 || (age >= 0 && age <= maxAge);
	}

	/**
	 * Load deserializes the playlist from storage given the filename.
	 * 
	 * Callers may supply an upper limit on the allowable age of the playlist - 
	 * a value of zero or less means the age of the playlist is of no
	 * concern; any positive value means the age in milliseconds.
	 * 
	 * @param filename
	 * @param maxAgeMilliSecsIfNotFresh
	 * @return	null if the playlist is not available or stale, fully populated playlist
	 *          if not stale and available.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecsIfNotFresh) {
	
		Playlist result = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			
			try {
				
				// Taken before loading, so time spent reading the file does not add to the
				// playlist's age.
				final long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				
				// Creation date is stored as part of the Loader instance
				final long createDate = this.loader.timestamp;
				
				boolean loadingFailed = this.loader.isCancelled() || this.loader.hasFailed();
				
				if (!loadingFailed) {
				
					boolean fresh = this.isFresh(now, createDate, 
						                           maxAgeMilliSecsIfNotFresh);
					
					// The second test repeats what isFresh already covers for maxAge of zero or
					// less.
					if (fresh || maxAgeMilliSecsIfNotFresh <= 0L) {
						result = this.loader.getPlaylist(this);
						this.setStatus(FRESH);
						
						AudioService.onPlaylistLoaded(result);						
						
					} else {
						this.setStatus(STALE);
					}
					
				} else if (this.loader.hasFailed()) {
					this.setStatus(ERROR_LOADING);
				}
				
			} catch (FileNotFoundException ex) {
				// A missing file leaves result null and sets NOT_FOUND without printing a trace,
				// unlike other IO errors.
				this.setStatus(NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(ERROR_LOADING);
			}
		}	
		
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return Podcast_1586791104_d3dcdca861_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast_1586791104_d3dcdca861_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Whether the PlaylistManager is in the EXPANDING state.
	 * Uses the private SharedPreferences instance associated with the context.
	 * 
	 * @param context - must not be null.
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		
		final PlaylistStatus status = Podcast_1586791104_d3dcdca861_PlaylistManager.getStatus(context);
		result = status == EXPANDING;

		return result;
	}


	/**
	 * Whether the PlaylistManager is in the LOADING or EXPANDING states.
	 * Uses the private SharedPreferences instance associated with the context.
	 * 
	 * @param context - must not be null.
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		
		final PlaylistStatus status = Podcast_1586791104_d3dcdca861_PlaylistManager.getStatus(context);
		
		result = status == LOADING || status == EXPANDING;

		return result;
	}
	
	/**
	 * Whether the PlaylistManager is in the SAVING or EXPANDING states.
	 * Uses the private SharedPreferences instance associated with the context.
	 * 
	 * @param context - must not be null.
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		
		final PlaylistStatus status = Podcast_1586791104_d3dcdca861_PlaylistManager.getStatus(context);
		
		result = status == SAVING || status == EXPANDING;

		return result;
	}


}
