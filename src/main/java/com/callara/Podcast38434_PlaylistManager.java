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
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expanding and
 * saving operations requested in a service on a separate thread.
 */
public class Podcast38434_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by this service's action, broadcast and preference names; callers build intent
	 * actions from it.
	 */
	public static String getPrefix() {return "com.callara.Podcast38434.PlaylistManager.";};
	
	/**
	 * Mirrors the value last written to preferences; volatile so onDestroy and onStartCommand on
	 * the main thread see what the worker thread set.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so activities can read the loaded or expanded playlist through getCurrentPlaylist
	 * without binding to the service.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread between steps, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	
	public Podcast38434_PlaylistManager() {
		super("Podcast38434_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the playlist from the given file, accepting the local file
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.callara.Podcast38434.PlaylistManager.action.LOAD", null, context,
				Podcast38434_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 makes loadPlaylistFile accept the local file whatever its age, unlike the
		// one-day default used when the extra is absent.
		intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void putStatus(String prefix, PlaylistStatus statusValue)
	{
		// Status is kept in preferences so activities can query it through getStatus even after
		// the service has stopped.
		SharedPreferences prefs = getSharedPreferences("com.callara.Podcast38434.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
	    	SharedPreferences.Editor prefsEdit = prefs.edit();
	    	if (prefsEdit != null) {
		    	String key = prefix;
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				prefsEdit.putString(key, statusValue.name()).commit();
	    	}
        }             	
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.callara.Podcast38434.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell which operation failed from this status, so setStatus must run before
		// every call here.
		intent.putExtra("com.callara.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		IOException ex = null;
		boolean error = true;
		// A null playlist or a null or empty file name skips saving and falls through to
		// ERROR_SAVING, since error starts true.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					error = false;
				} catch (IOException e) {
					ex = e;
				}
			} else {
				// Only reachable if the constructor returned null; this path counts as no error
				// and broadcasts nothing.
				error = false;
			}
		}
		if (error) {
			if (ex != null) {
				ex.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);			
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left running while a file is being saved; otherwise running loads are
		// cancelled. A running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
    		if (fileLoader != null) {
    			if (fileLoader.isLoading() || fileLoader.isSaving()) {
    				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
		}
    	if (playlistExpander != null) {
	    	if (playlistExpander.isPending() || playlistExpander.isRunning()) {
	    		playlistExpander.cancel();
	    	}
    	}
		super.onDestroy();
	}
	
	/**
	 * Broadcast the results of asynchronously saving the playlist.
	 * 
	 * @param fileName the name of the file that was saved
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.callara.Podcast38434.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Set the status of the internal operations (within the service).
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;
		// Every status change is persisted under the single key "STATUS", overwriting the previous
		// value.
		putStatus("STATUS", status);
	}
	
	/**
	 * Load the playlist from the given internal file.
	 * 
	 * @param filename the name of the file to load the Playlist from
	 * @param maxAgeMillisecs the max age (in milliseconds) of the file to consider the file fresh
	 * enough to use the local copy.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		IOException ex = null;
		boolean error = false;
		boolean notFound = false;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
				try {
					// Taken before loading, so the time spent reading the file does not count
					// toward its age.
					long now = System.currentTimeMillis();
					fileLoader.load(this, filename);
					if (!(fileLoader.isCancelled() || fileLoader.hasFailed())) {
						long fileDate = fileLoader.timestamp;
						long age = now - fileDate;
						// Check if the local file is too old to be considered fresh.
						// A max age of 0 or less accepts the local file whatever its age.
						if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
							playlist = fileLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// Only a fresh file reaches the audio service; a stale one leaves the
							// playlist null and makes the caller broadcast PLAYLIST_NOT_LOADED.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else if (fileLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException e) {
					notFound = true;
					error = true;
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					ex = e;
					error = true;
				}
		}
		// A missing file already set NOT_FOUND and is not logged; any other IOException sets
		// ERROR_LOADING.
		if (error && !notFound) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}	
		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Get the status of the internal operations (within the service).
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = activity.getSharedPreferences("com.callara.Podcast38434.PlaylistManager", MODE_PRIVATE);
		// Without a stored "STATUS" the result is UNKNOWN. valueOf throws if the stored string is
		// not a PlaylistStatus name.
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		
		return result;
	}

	/**
	 * Returns true if the internal operations (within the service) are expanding a playlist.
	 * 
	 * @param activity the context to get the preferences from
	 */
	static boolean isExpanding(ContextWrapper activity) {
		return (getStatus(activity) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the internal operations (within the service) are loading or expanding a
	 * playlist.
	 * 
	 * @param activity the context to get the preferences from
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus currentStatus = getStatus(activity);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the internal operations (within the service) are saving or expanding a
	 * playlist.
	 * 
	 * @param activity the context to get the preferences from
	 */
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus currentStatus = getStatus(activity);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time; it would only see this one after the current work ended.
			if ("com.callara.Podcast38434.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels a running loader and expander.
				this.stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Required override to do the work for the service. This is called in a separate thread to
	 * make sure the main activities UI will not be blocked.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.callara.Podcast38434.PlaylistManager.action.LOAD".equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					final String fileName = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");

					// Default to 1 day (86400000)
					final long maxAgeMS = intent.getLongExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

					if (fileName == null || "".equals(fileName)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(fileName, null);
					} else {
						Playlist playlist = loadPlaylistFile(fileName, maxAgeMS);
						// The expander is checked as well because it persists from an earlier
						// EXPAND intent in the same service instance.
						if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
							returnStatus = PlaylistStatus.CANCELLED_LOADING;
							setStatus(returnStatus);
							broadcastError(fileName, null);
						} else {
							if (playlist == null) {
								Intent errIntent = new Intent();
								errIntent.setAction("com.callara.Podcast38434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								errIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Carries the status set by loadPlaylistFile, such as STALE,
								// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
								// was loaded.
								errIntent.putExtra("com.callara.PlaylistManager.extra.STATUS", status.name());
								errIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", fileName);
								broadcastManager.sendBroadcast(errIntent);
							} else {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.callara.Podcast38434.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// already see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", fileName);
								loadedIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
			} else if ("com.callara.Podcast38434.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// A missing resource id stays 0, which makes getStringArray throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
					boolean saveBool = intent.getBooleanExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A null file name still passes this check; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && saveBool;
					Playlist playlist;
					if (cancelled) {
						returnStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(returnStatus);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						// call the expand method here
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] fileTitles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.link = sourcePlaylist.link;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								// The four arrays are passed as parallel arrays of track files,
								// titles, descriptions and types.
								playlist = playlistExpander.addTracks(fileNames, fileTitles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// build can return a playlist even after a cancel, so the cancel check comes
					// before the success check.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						returnStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(returnStatus);
						broadcastError(null, playlistId);
					} else {
				    	if (playlist != null) {
				    		returnStatus = PlaylistStatus.EXPANDED;
				    		setStatus(returnStatus);
				    		// The audio service is given the source playlist, before
				    		// currentPlaylist is replaced with the expanded one.
				    		AudioService.onPlaylistExpanded(sourcePlaylist);
				    		Intent expandedIntent = new Intent();
				    		expandedIntent.setAction("com.callara.Podcast38434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = playlist;
				    		expandedIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    		broadcastManager.sendBroadcast(expandedIntent);
				    		if (saveAfterExpanding) {
				    			// Runs only after the expanded broadcast, so listeners get
				    			// PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
				    			savePlaylist(playlist, fileName);
				    		}
				    	} else {
				    		returnStatus = PlaylistStatus.ERROR_EXPANDING;
				    		setStatus(returnStatus);
				    		broadcastError(null, playlistId);
				    	}
					}
				} else {
					 // Expanding needs an earlier LOAD or setCurrentPlaylist to have supplied
					 // currentPlaylist.
					 returnStatus = PlaylistStatus.ERROR_EXPANDING;
					 setStatus(returnStatus);
					 broadcastError(null, null);
				}
	    	} else if ("com.callara.Podcast38434.PlaylistManager.action.SAVE".equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			} else if ("com.callara.Podcast38434.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
	    	}
		}
	}
}
