/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The steps record a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers can answer from any context. A
 * loaded or expanded playlist is kept in the static sharedPlaylist, which the expand and save
 * actions then read, so a load or setSharedPlaylist must come first. A CANCEL intent is caught on
 * the main thread and sets flags that the running request checks.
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

public class Podcast38361_PlaylistManager extends IntentService {
	/**
	 * Last loaded or expanded playlist, shared process-wide; it is replaced before the matching
	 * broadcast is sent, so receivers calling getSharedPlaylist see the new one.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent; load checks it after reading and expand checks it before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the current load or save; loadPlaylist and savePlaylist each replace it with a new
	 * instance.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	/**
	 * Builder of the current expand, kept in a field so a cancel can stop it mid-build.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a LOAD built here accepts a
	 * file of any age; without the extra the default is 86,400,000 ms, that is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {		
		Intent intent = new Intent("com.callara.Podcast38361.PlaylistManager.action.LOAD", null, context, Podcast38361_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;		
	}
	
	/**
	 * These helpers read the persisted status rather than a service instance, so they work while
	 * the service is stopped, and a status left from an earlier run counts too.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {	
	    PlaylistStatus currentStatus = readStatus(contextWrapper);
	    return currentStatus == PlaylistStatus.LOADING || 
	    		currentStatus == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {	
	    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {		
	    PlaylistStatus currentStatus = readStatus(contextWrapper);
	    return currentStatus == PlaylistStatus.SAVING || 
	    		currentStatus == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored enum name is parsed
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.callara.Podcast38361.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));			
		}
		return playlistStatus;		
	}
	
	static Playlist getSharedPlaylist()	                    {return sharedPlaylist;}
	static void setSharedPlaylist(Playlist playlist)		{Podcast38361_PlaylistManager.sharedPlaylist = playlist;}
	public static String getActionPrefix()				    {return "com.callara.Podcast38361.PlaylistManager.";}	
	
	/**
	 * Starts as UNKNOWN; the name passed to super names the worker thread.
	 */
	public Podcast38361_PlaylistManager() {
		super("Podcast38361_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched once here because every broadcast below is sent through it from the worker
		// thread.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-flight load is marked cancelled, but the loader is left alone while status is
		// SAVING so a stop doesn't flag a file write; a pending or running build is cancelled
		// either way.
		if (status != PlaylistStatus.SAVING && 
				playlistIo != null &&
				(playlistIo.isLoading() || playlistIo.isSaving() )) {
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning() )) {
			expander.cancel();			
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as the intent arrives, ahead of queued work,
			// so CANCEL reaches the request running in onHandleIntent instead of waiting behind
			// it.
			if ("com.callara.Podcast38361.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;					
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}		
		// Every intent, CANCEL included, goes to super, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			String action = intent.getAction();
			if ("com.callara.Podcast38361.PlaylistManager.action.LOAD".equals(action)) {	
				// Set first so isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
				long maxAgeInMilliseconds = intent.getLongExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 
																86400000L);
				// A missing or empty name is an error; the FILENAME extra is left off the error
				// broadcast when the name is null.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeInMilliseconds);				
					// Even a successfully read playlist is dropped as CANCELLED_LOADING when the
					// service flag, the loader or an earlier builder reports a cancel.
					if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						// Null here means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING,
						// which the broadcast passes on in its STATUS extra.
						if (playlist == null) {						
							Intent broadcastIntent = new Intent();
				   		    broadcastIntent.setAction("com.callara.Podcast38361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				   		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				   		    broadcastIntent.putExtra("com.callara.PlaylistManager.extra.STATUS", status.name());
				   		    broadcastIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {							
							if (playlist != null) {			
								Intent broadcastIntent = new Intent();
					   		    broadcastIntent.setAction("com.callara.Podcast38361.PlaylistManager.broadcast.PLAYLIST_LOADED");
					   		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so receivers of PLAYLIST_LOADED can fetch
								// it with getSharedPlaylist and match the id.
								Podcast38361_PlaylistManager.sharedPlaylist = playlist;
					   		    broadcastIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", fileName);
					   		    broadcastIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);	
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if ("com.callara.Podcast38361.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = Podcast38361_PlaylistManager.sharedPlaylist;
				// Without a shared playlist there is nothing to expand, and the error broadcast
				// carries neither filename nor id.
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					// Each id goes straight to getStringArray, so a caller must supply all four; a
					// missing extra defaults to 0. The FILES id feeds the fileNames array and the
					// TITLES id feeds channel.
					int channelTitleResId = intent.getIntExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", 0);
					int releaseTitlesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId  = intent.getIntExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId   = intent.getIntExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty filename plus the SAVE_AFTER_EXPANDING flag; a null
					// filename passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = 
							!"".equals(filename) &&
							intent.getBooleanExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					// When cancelled before the build, the cancel is reported once here and the
					// request ends.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {				
						if (basePlaylist != null) {
							// Get the string arrays from the resources.
							Resources r = getResources();
							if (r != null) {
								// The builder is put in the field before addTracks runs, so
								// onStartCommand or onDestroy can cancel it mid-build.
								this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title); 
								if (this.expander != null) {
										String[] fileNames   = r.getStringArray(channelTitleResId);
										String[] channel = r.getStringArray(releaseTitlesResId);
										String[] descriptionList = r.getStringArray(descriptionsResId);
										String[] trackTypes  = r.getStringArray(trackTypesResId);
										// Header fields are copied from the base so the expanded
										// playlist keeps them; the arrays go to addTracks in
										// files, titles, descriptions, types order.
										expander.title = basePlaylist.title;
										expander.author = basePlaylist.author;
										expander.description = basePlaylist.description;
										expander.category = basePlaylist.category;
										playlist = expander.addTracks(fileNames, channel, descriptionList, trackTypes).build();
								}	
								
							}
						}							
					}
					
					// A cancelled build wins over a result: the status is CANCELLED_EXPANDING even
					// if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the base playlist, before sharedPlaylist is
						// swapped for the expanded one.
						AudioService.onPlaylistExpanded(basePlaylist);

						if (playlist != null) {
							// Build the playlist-expanded intent and broadcast it.							
							Intent broadcastIntent = new Intent();
				   		    broadcastIntent.setAction("com.callara.Podcast38361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				   		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast38361_PlaylistManager.sharedPlaylist = playlist;
				   		    broadcastIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on this same worker thread, so the status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)	{							
							savePlaylist(playlist, filename);
						}
					} else {
						// Reached when no playlist came back and nothing was cancelled, for
						// example when getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if ("com.callara.Podcast38361.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
				// Saves whatever sharedPlaylist holds; null there gives ERROR_SAVING.
				savePlaylist(Podcast38361_PlaylistManager.sharedPlaylist, filename);				
			} else if ("com.callara.Podcast38361.PlaylistManager.action.CANCEL".equals(action)) {
				// This is already handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and is fresh
	 * enough; every other path returns null after setting a status, except a cancel, which leaves
	 * the status for onHandleIntent to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
       	this.playlistIo = new Playlist.PlaylistLoader(); 
       	if (playlistIo != null) {
       		try {
       			// Taken before the read so the time spent loading does not count toward the file's
       			// age.
       			long now = System.currentTimeMillis();
       			playlistIo.load(this, filename);

				if (playlistIo.isCancelled() || playlistIo.hasFailed() ) {
					//cancelled.
					if (!playlistIo.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {					
					long loadedfilePlaylistAge = now - playlistIo.timestamp;
					// Example: now 10,000, file timestamp 4,000 and max age 5,000 give age 6,000,
					// so STALE and null; a timestamp after now gives a negative age, also stale,
					// and a max age of 0 or below skips the check.
					if (maxAgeInMilliseconds > 0 && 
							(loadedfilePlaylistAge < 0 ||
							 loadedfilePlaylistAge > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistIo.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the load here, before onHandleIntent stores and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				return playlist;
			} catch (FileNotFoundException e) {				
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
       	}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise a
	 * fresh loader wraps the playlist and replaces playlistIo, so a later CANCEL targets this
	 * save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);				
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.playlistIo = new Playlist.PlaylistLoader(playlist); 
			if (playlistIo == null) {
				return;
			}
			
			try {
				playlistIo.save(this, filename);
				// SAVED is stored before the broadcast so a receiver reading the status sees the
				// final value.
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {	
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);					
			}
		}
	}
	
	/**
	 * The field feeds the STATUS extra of broadcasts and the persisted name feeds readStatus;
	 * status must be non-null because name() is called on it.
	 */
	private void setStatus(PlaylistStatus status) {		
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences preferences =
    		this.getSharedPreferences("com.callara.Podcast38361.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null) {    		
    	    SharedPreferences.Editor editor = preferences.edit();
    	    if (editor != null) {
        	    editor.putString(key, status.name());
        	    // commit writes synchronously, so the new status is readable as soon as setStatus
        	    // returns.
        	    editor.commit();	    		
    	    }
    	}
	}	
	
	/**
	 * STATUS carries the current status field, so setStatus must run before this; filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {			
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.callara.Podcast38361.PlaylistManager.broadcast.ERROR");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.callara.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	broadcastIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	    	broadcastIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    broadcastManager.sendBroadcast(broadcastIntent);	    
	}
	
	/**
	 * Sent only after a successful save, carrying the filename the playlist was written to.
	 */
	private void broadcastPlaylistSaved(String filename) {			
	    Intent localIntent = new Intent();
	    localIntent.setAction("com.callara.Podcast38361.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    localIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}
}
