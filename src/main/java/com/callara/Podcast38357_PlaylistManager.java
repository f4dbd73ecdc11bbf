/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile field and in private SharedPreferences, so the static readStatus helpers let other
 * components check progress without holding the service. A loaded or expanded playlist is kept in
 * the static sharedPlaylist, which EXPAND and SAVE read, so a LOAD or a setSharedPlaylist call has
 * to come first for them to have input. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the loader, the builder and the cancelled field that the worker checks.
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

public class Podcast38357_PlaylistManager extends IntentService {

	///////////////
	// Constants //
	///////////////

	private static final String PREF_PREFIX = "com.callara.Podcast38357.PlaylistManager.";

	/**
	 * Preferences file that holds the last status under PLAYLIST_STATUS_PREF; saveStatus writes it
	 * and readStatus reads it.
	 */
	private static final String PREFS_NAME = "com.callara.Podcast38357.PlaylistManager";

	public static final String PLAYLIST_LOADED_BROADCAST =
			PREF_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST =
			PREF_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST =
			PREF_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST =
			PREF_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST =
			PREF_PREFIX + "broadcast.ERROR";

	public static final String LOAD_ACTION =
			"com.callara.Podcast38357.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION =
			"com.callara.Podcast38357.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION =
			"com.callara.Podcast38357.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION =
			"com.callara.Podcast38357.PlaylistManager.action.CANCEL";

	private static final String EXTRA_PREFIX =
			"com.callara.PlaylistManager.extra.";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String PLAYLIST_STATUS_PREF = "STATUS";

	////////////
	// Fields //
	////////////

	private static Playlist sharedPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read by onDestroy and broadcastError; volatile so a read on
	 * another thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by loadPlaylist and savePlaylist; onStartCommand and onDestroy reach through it to mark
	 * a running load cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so every later LOAD
	 * or EXPAND handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;


	//////////////////////////
	// Constructor & Setup  //
	//////////////////////////

	public Podcast38357_PlaylistManager() {
		super("Podcast38357_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(LOAD_ACTION, null, context, Podcast38357_PlaylistManager.class);
		i.putExtra(FILENAME_EXTRA, filename);
		i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return i;
	}

	/////////////
	// Private //
	/////////////

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// Returns the playlist only when the load ends neither cancelled nor failed and is not
		// stale; every other path returns null and leaves the reason in status. Example: now
		// 10,000, file timestamp 4,000, max age 5,000 gives an age of 6,000, so status becomes
		// STALE and null is returned.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// now is taken before load so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					// A max age of zero or less skips the check; a negative age, meaning the
					// stored timestamp is later than now, also counts as stale.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						// The playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException so that a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves through a loader built around the playlist, then reports SAVED with a PLAYLIST_SAVED
	 * broadcast, or ERROR_SAVING with an error broadcast; a null playlist or a null or empty
	 * filename fails without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored preference in step; broadcastError reads the field, so status
	 * has to be set before it is called.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_STATUS_PREF, status);
	}

	private void saveStatus(String pref, PlaylistStatus value) {
		SharedPreferences preferences =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(pref, value.name());
				// commit writes synchronously on the worker thread, so a readStatus call that
				// follows sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name plus whichever of filename and playlist id is non-null, so
	 * receivers can tell kinds of failure apart by STATUS_EXTRA.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			i.putExtra(FILENAME_EXTRA, filename);
		}
		if (id != null) {
			i.putExtra(PLAYLIST_ID_EXTRA, id);
		}
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(intent);
	}

	//////////////
	// Static   //
	//////////////

	public static String getPrefix() {
		return PREF_PREFIX;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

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

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PLAYLIST_STATUS_PREF)) {
				status = PlaylistStatus.valueOf(
						preferences.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	///////////////
	// Overrides //
	///////////////

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result is sent through the broadcaster, so it must exist before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks an active load or save as cancelled on shutdown, but leaves the loader alone when
		// status says a save is under way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// A pending or running builder is told to cancel as well.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 * Handles CANCEL_ACTION as soon as it arrives instead of queueing it, cancelling
	 * the loader and the expander
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy, so it only sets flags
		// that the worker checks; the CANCEL intent is still passed on to the queue, where
		// onHandleIntent ignores it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which also asks any active loader or builder to cancel.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {

				// LOADING is stored first so that isLoadingOrExpanding reports true while the file
				// is being read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra the max age defaults to 86,400,000 ms, one day;
				// createLoadIntent always supplies 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a playlist that finished
					// loading just as a cancel arrived is still reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_LOADED_BROADCAST);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast so that a receiver
							// can fetch it with getSharedPlaylist.
							setSharedPlaylist(playlist);
							i.putExtra(FILENAME_EXTRA, filename);
							i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE or
						// NOT_FOUND as set by loadPlaylist.
						i.putExtra(STATUS_EXTRA, status.name());
						i.putExtra(FILENAME_EXTRA, filename);
						broadcaster.sendBroadcast(i);
					}
				}

			} else if (EXPAND_ACTION.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the shared playlist; with none loaded it fails with
				// ERROR_EXPANDING and no playlist id.
				Playlist playlist = getSharedPlaylist();

				String playlistId = null;

				if (playlist != null) {

					playlistId = playlist.id;

					// Each resource id is 0 when its extra is absent.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename turns saving off; a null filename still passes this test
					// and is then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						// Cancelled before expansion started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the source playlist's id and title, and its
							// metadata is copied over below; only the tracks come from the four
							// resource arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// A cancel already reported before expansion started is not reported again.
					// Otherwise only the builder's own cancel flag is checked here. A cancel that
					// arrives after this check still lets the expanded result through.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported as cancelled
					} else if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {

						// On success the expanded playlist replaces the shared one before the
						// broadcast, and the optional save that follows sends its own SAVED or
						// error broadcast.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED_BROADCAST);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setSharedPlaylist(expandedPlaylist);
							i.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcaster.sendBroadcast(i);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						// Reached when no playlist was built, for example when getResources
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (SAVE_ACTION.equals(action)) {

				// savePlaylist stores SAVING again and then SAVED or ERROR_SAVING; it fails when
				// nothing has been loaded or expanded yet.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getSharedPlaylist();
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);

			} else if (CANCEL_ACTION.equals(action)) {

				// Cancelling is handled in onStartCommand()
			}
		}
	}
}
