/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes both to a volatile field
 * and to SharedPreferences, so the static helpers let other components query progress without
 * binding. The static loadedPlaylist caches the playlist from the last loaded or expanded
 * broadcast. EXPAND and SAVE work on that cache, so a load or setLoadedPlaylist must come first. A
 * CANCEL intent is handled on the main thread in onStartCommand; it flags the running work, and
 * the worker checks those flags after the current step returns.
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

public class Podcast38385_PlaylistManager extends IntentService {
	
	// Modified by the service thread, read by other threads
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Like loader above, volatile because cancel() and onDestroy() run on the main thread and must
	 * see the loader or builder the worker thread is using.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Holds the last status passed to setStatus. The error and not-loaded broadcasts send its
	 * name, so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Set by onStartCommand, read by the service thread
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance. It is replaced whenever a loaded or
	 * expanded broadcast is sent or setLoadedPlaylist is called.
	 */
	private static Playlist loadedPlaylist;	// The last one expanded or loaded successfully

    /**
     * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

	public Podcast38385_PlaylistManager() {
		super("Podcast38385_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request. The max age evaluates to 1000*60*60*24*0 = 0 ms, and loadPlaylist
	 * skips its age check unless the max age is positive, so a playlist loaded from this intent is
	 * never marked STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.callara.Podcast38385.PlaylistManager.action.LOAD", null, context, Podcast38385_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 1000 * 60 * 60 * 24 * 0);
        return intent;
	}
	
	/**
	 * Returns the playlist only when the load succeeds and the file's timestamp is within the max
	 * age; otherwise it returns null, and the status says why. The local variable shadows the
	 * static cache, which is updated later when the loaded broadcast is sent.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
		     	// Captured before the load, so the time a slow read takes does not count toward
		     	// the playlist's age.
		     	final long currentTime = System.currentTimeMillis();
				loader.load(this,  playlistFilename);
				// A cancelled load returns null without changing the status, which stays LOADING as
				// set by onHandleIntent; a failed one ends in ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				 	return loadedPlaylist;
				}
				// Example: a max age of 86,400,000 ms and a timestamp 90,000,000 ms old gives
				// STALE. A timestamp in the future gives a negative age, which is also STALE.
				final long playlistAgeInMilliseconds = currentTime - loader.timestamp;
				if ((maxAgeMilliseconds > 0) && ((playlistAgeInMilliseconds < 0) || (playlistAgeInMilliseconds > maxAgeMilliseconds))) {
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}
			   	loadedPlaylist = loader.getPlaylist(this);
			   	setStatus(PlaylistStatus.FRESH);
			   	// The audio service learns of the playlist here, before the worker broadcasts it.
			   	AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException e) {
				// Could not load the playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Reads the status that setStatus persisted and returns UNKNOWN when none is stored.
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
 		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.callara.Podcast38385.PlaylistManager",MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.callara.Podcast38385.PlaylistManager.";
	}
	
	// Does not save the status to preferences
	static void setLoadedPlaylist(Playlist playlist) {
		// Seeds the cache that the EXPAND and SAVE requests read.
		Podcast38385_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * The status goes to SAVING and then to SAVED with a saved broadcast. It goes instead to
	 * ERROR_SAVING with an error broadcast when the playlist is null, the filename is null or
	 * empty, or the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean isSaved = false;
		if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename))) {
 			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this,  playlistFilename);
					isSaved = true;
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (isSaved) sendSavedBroadcast(playlistFilename);
			else {
			 	setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(playlistFilename,null);
			}
		} else {
		 	setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFilename,null);
		}
	}
	
	/**
	 * commit() writes synchronously, so static queries from other components see the new status as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPreferences("STATUS",status);
	}
	
	private void sendSavedBroadcast(String filename) {
       	Intent broadcastIntent = new Intent();
       	broadcastIntent.setAction("com.callara.Podcast38385.PlaylistManager.broadcast.PLAYLIST_SAVED");
       	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	 	broadcastIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);

       	broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatusToPreferences(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.callara.Podcast38385.PlaylistManager",MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key,status.name());
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
       	Intent broadcastIntent = new Intent();
       	broadcastIntent.setAction("com.callara.Podcast38385.PlaylistManager.broadcast.ERROR");
       	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	 	// The status extra is read from the field at send time, which is why every caller sets the
	 	// error status before calling this.
	 	broadcastIntent.putExtra("com.callara.PlaylistManager.extra.STATUS", status.name());
	 	if (filename != null) broadcastIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
	 	if (playlistId != null) broadcastIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlistId);

       	broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread. It raises the flag and marks the active loader and builder
	 * cancelled; onHandleIntent checks them after its step returns and reports CANCELLED_LOADING
	 * or CANCELLED_EXPANDING.
	 */
	private void cancel() {
		cancelled = true;
		if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null) expander.cancel();
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status, and counts EXPANDING as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		// Reads the persisted status, and counts EXPANDING as saving as well as SAVING.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops a running load (unless saving) and a running expansion
     */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			String filename;
			if ("com.callara.Podcast38385.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, which is 1000*60*60*24 or one day, when the intent
				// carries no max age.
				final long maxAge = intent.getLongExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFilename == null || "".equals(playlistFilename)) {
			 		setStatus(PlaylistStatus.ERROR_LOADING);
			 		sendErrorBroadcast(playlistFilename,null);
				} else {
					playlist = loadPlaylist(playlistFilename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// ends in CANCELLED_LOADING and an error broadcast, not a not-loaded
					// broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				 		setStatus(PlaylistStatus.CANCELLED_LOADING);
				 		sendErrorBroadcast(playlistFilename,null);
					} else {
						if (playlist != null) {
                            sendPlaylistLoadedBroadcast(playlist, playlistFilename);
                        } else {
                            // Reached for a STALE, NOT_FOUND or ERROR_LOADING result; the status
                            // extra tells receivers which one.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.callara.Podcast38385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.callara.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
					}
				}
			} else if ("com.callara.Podcast38385.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion reads the cached playlist; without one it ends at once in
				// ERROR_EXPANDING.
				final Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist == null) {
			 		setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final int filesResourceId = intent.getIntExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResourceId = intent.getIntExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResourceId = intent.getIntExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceId = intent.getIntExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String playlistFilename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
				final String oldPlaylistId = currentPlaylist.id;
				// Saving is turned off for an empty filename. A null filename still reads the
				// extra, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(playlistFilename)) ? false : intent.getBooleanExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
			 		playlist = null;
			 		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null,oldPlaylistId);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the cached playlist's id and title and copies its
						// metadata. It then adds tracks from four string-array resources whose ids
						// come from the intent extras.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id,currentPlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.author = currentPlaylist.author;
							expander.link = currentPlaylist.link;
							expander.description = currentPlaylist.description;
							expander.language = currentPlaylist.language;
							playlist = expander
									.addTracks(files,titles,descriptions,trackTypes)
									.build()
									;
						}
					}
				}
				// Tested before the playlist result, so a cancelled builder is reported as
				// cancelled even if build() returned a playlist.
				if (expander != null && expander.isCancelled()) {
			 		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null,oldPlaylistId);
					return;
				} else if (playlist != null) {
			 		setStatus(PlaylistStatus.EXPANDED);
					// Notify the audio service of the expansion
					AudioService.onPlaylistExpanded(currentPlaylist);
					// Notify listeners that the playlist has been expanded
					if (playlist != null) sendPlaylistExpandedBroadcast(playlist);
					// Runs after the expanded broadcast has already replaced the static cache. The
					// status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(playlist, playlistFilename);
				} else {
			 		setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null,oldPlaylistId);
				}
			} else if ("com.callara.Podcast38385.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is cached; if it is null, savePlaylist reports
				// ERROR_SAVING.
				playlist = loadedPlaylist;
				filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/*
	 * Cancelling is handled here, before the intent is queued for the service thread
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.callara.Podcast38385.PlaylistManager.action.CANCEL".equals(action)) {
				cancel();
				// Stopping the service leads to onDestroy, which also cancels a loader or builder
				// that is still running.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}


    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
        sendPlaylistRefreshBroadcast("com.callara.Podcast38385.PlaylistManager.broadcast.PLAYLIST_LOADED", playlist, filename);
    }
	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        sendPlaylistRefreshBroadcast("com.callara.Podcast38385.PlaylistManager.broadcast.PLAYLIST_EXPANDED", playlist, null);
    }

    /**
     * The first argument is the full broadcast action. The cache is replaced before sending, so
     * receivers calling getLoadedPlaylist get the playlist named by the PLAYLIST_ID extra; nothing
     * is sent when the playlist is null.
     */
    private void sendPlaylistRefreshBroadcast(String broadCastPrefix, Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadCastPrefix);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Podcast38385_PlaylistManager.loadedPlaylist = playlist;
        if (Podcast38385_PlaylistManager.loadedPlaylist != null) {
            if (filename != null) broadcastIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
