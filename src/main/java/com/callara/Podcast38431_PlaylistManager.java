/*
 * Runs playlist load, expand and save requests on a background worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. Loading reads
 * a file through a Playlist.PlaylistLoader. Expanding rebuilds the current playlist with tracks
 * from string-array resources through a Playlist.PlaylistBuilder. Saving writes the current
 * playlist out. Every state change goes through setStatus, which keeps the latest PlaylistStatus
 * in memory and in shared preferences, so other components can poll it with readStatus, isLoading
 * and the related checks. A loaded or expanded playlist is kept in a static field shared with the
 * rest of the app. A CANCEL intent is acted on in onStartCommand by flagging the loader and the
 * builder that the worker is using.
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

public class Podcast38431_PlaylistManager extends IntentService {
	/**
	 * The returned prefix is the common start of every action string matched in onHandleIntent and
	 * every broadcast action sent below.
	 */
	public static String getActionPrefix() { return ("com.callara.Podcast38431.PlaylistManager."); }

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives this service instance and is shared with every caller of
	 * getCurrentPlaylist; it is replaced by a successful load or expansion here, or by
	 * setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return (currentPlaylist); }

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; it is only ever set to true, so later work handled by the
	 * same instance is treated as cancelled.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Both are assigned on the worker thread just before use, so onStartCommand and onDestroy on
	 * the main thread can reach the object that is currently running and flag it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * The in-memory copy is updated first, so a broadcast sent right after this call carries the
	 * new status name, and the persisted copy serves readers in other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}

	// Saved in shared preferences so it can be read back by readStatus
    private void persistStatus(String key, PlaylistStatus value) {
		// This file name must match the one in readStatus; commit writes synchronously, so the
		// value is readable as soon as setStatus returns.
		SharedPreferences preferences = this.getSharedPreferences("com.callara.Podcast38431.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = wrapper.getSharedPreferences("com.callara.Podcast38431.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// Returns UNKNOWN when nothing has been stored; valueOf throws
			// IllegalArgumentException if the stored string is not a constant name.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

    	return(result);
    }

    // Check to see if the background service is either loading or expanding a playlist.
    static boolean isLoading(ContextWrapper wrapper) {
    	PlaylistStatus status = readStatus(wrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Check to see if the background service is expanding a playlist.
    static boolean isExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = readStatus(wrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING is not included here, unlike isLoading, which counts LOADING and EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = readStatus(wrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Track the currently loaded playlist.
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	public Podcast38431_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast38431_PlaylistManager");
	}

	/**
	 * Create an intent to load the playlist from the specified file.
	 * @param context The context to use to create the intent.
	 * @param filename The name of the file to load.
	 * @return The intent created.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.callara.Podcast38431.PlaylistManager.action.LOAD", null, context, Podcast38431_PlaylistManager.class);

		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
		// A value of 0 turns off the age check in loadPlaylist, where any maxAgeMillisecs of 0 or
		// less accepts a playlist of any age. This overrides the one-day default that
		// onHandleIntent uses when the extra is absent.
		long maxAgeMillisecs = 0L;
		intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		return(intent);
	}

	/**
	 * Load the playlist from the specified file.
	 * @param filename The name of the file to load.
	 * @param maxAgeMillisecs Maximum age in milliseconds allowed for the playlist.
	 * @return The playlist that was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Stored in the field before the read starts so that a CANCEL arriving mid-read can mark
		// this loader cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before the read, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read leaves the status as it was before, LOADING when called from
				// onHandleIntent; a failed read sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp; 
					// Example with the one-day limit of 86,400,000 ms: a timestamp 2 hours old
					// gives age 7,200,000 and FRESH, while 25 hours old gives STALE. A timestamp
					// later than now gives a negative age and STALE, unless the limit is 0 or
					// less. Only the FRESH branch returns a playlist.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent publishes it in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException exception) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// for a missing file to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException oops) {
				oops.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}

	/**
	 * Save the playlist to the specified file.
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejected before SAVING is set, so the status goes straight to ERROR_SAVING; when
		// filename is null the error broadcast carries no filename extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The field now holds a loader that wraps the playlist being written, so a CANCEL or
		// onDestroy during the save reaches this loader and not the one from an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		// SAVED is stored before the PLAYLIST_SAVED broadcast, so a receiver that polls readStatus
		// sees the final state.
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException oops) {
			oops.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method depends on this; onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left unflagged so that a write in progress is not marked
		// cancelled; in any other state, an active load or save is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy(); 
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.callara.Podcast38431.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the extras are read, so a missing filename moves the status from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
				// The one-day default of 86,400,000 ms applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a cancel reports
					// CANCELLED_LOADING even if the file was read. The expander check also catches
					// a builder cancelled during an earlier EXPAND on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
				        Intent loadedIntent = new Intent();
				        loadedIntent.setAction("com.callara.Podcast38431.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Published before the broadcast, so receivers that call
				    	// getCurrentPlaylist get the new playlist.
				    	currentPlaylist = playlist;
				        loadedIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
				        loadedIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				        broadcastManager.sendBroadcast(loadedIntent);
					} else {
				        Intent notLoadedIntent = new Intent();
				        notLoadedIntent.setAction("com.callara.Podcast38431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status name here is one of STALE, NOT_FOUND or ERROR_LOADING,
				        // because a cancelled loader is handled by the first branch.
				        notLoadedIntent.putExtra("com.callara.PlaylistManager.extra.STATUS", status.name());
				        notLoadedIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
				        broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.callara.Podcast38431.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Copied to a local so that a setCurrentPlaylist call during the build cannot
				// change the source playlist.
				final Playlist original = currentPlaylist;
				if (original != null) {
					final String resultId = original.id;

					// Each resource ID is 0 when its extra is missing.
					final int filesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
					// If filename is null, "".equals(null) is false, so saveAfter follows the
					// extra and savePlaylist later rejects the null name with ERROR_SAVING; an
					// empty filename always makes saveAfter false.
					final boolean saveAfter = (("".equals(filename)  == false) && intent.getBooleanExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A cancel that arrived before this point skips building entirely and returns.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder reuses the original ID and title, so the expanded
							// playlist keeps the same ID; it is held in the field so CANCEL can
							// reach it.
							expander = new Playlist.PlaylistBuilder(original.id, original.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								Playlist.PlaylistBuilder builder = expander;
								// Copies the metadata that the builder constructor does not take.
								builder.description = original.description;
								builder.author = original.author;
								builder.imageUrl = original.imageUrl;
								builder.link = original.link;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						playlist = null;
					}

					// Cancellation wins over a built result, so a cancelled build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, resultId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(original);
				        Intent expandedIntent = new Intent();
				        expandedIntent.setAction("com.callara.Podcast38431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	currentPlaylist = playlist;
				        expandedIntent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				        broadcastManager.sendBroadcast(expandedIntent);
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, resultId);
					}
				} else {
					// With no current playlist there is nothing to identify, so the error
					// broadcast has neither a filename nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.callara.Podcast38431.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.callara.PlaylistManager.extra.FILENAME");
				// If no playlist has been loaded or set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.callara.Podcast38431.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while earlier work is still running; the super call still queues it, and
		// onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.callara.Podcast38431.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asking the service to stop leads to onDestroy, which repeats the cancellation
				// except while a save is in progress.
				stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}

	/**
	 * The current status name is always included; the filename and playlist ID are added only when
	 * they are non-null.
	 */
	private void broadcastError(final String filename, final String resultId) {
        Intent intent = new Intent();
        intent.setAction("com.callara.Podcast38431.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callara.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        }
        if (resultId != null) {
        	intent.putExtra("com.callara.PlaylistManager.extra.PLAYLIST_ID", resultId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.callara.Podcast38431.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

}
