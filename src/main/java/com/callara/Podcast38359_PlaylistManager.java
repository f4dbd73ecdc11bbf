/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in
 * the volatile status field and in private shared preferences, so other components can poll it
 * through readStatus and the isXxx helpers without a service instance. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a successful LOAD
 * or a setCurrentPlaylist call must come first. CANCEL intents are acted on in onStartCommand,
 * which sets flags on the running loader or expander for the worker to see.
 */
package com.callara;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.callara.Playlist.PlaylistBuilder;
import com.callara.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38359_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.callara.Podcast38359.PlaylistManager.action";
	static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age; without this extra,
	 * onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38359_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
	/**
	 * These three fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker; each new load, save or expand replaces
	 * the loader or expander, so a cancel reaches only the latest one.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private static final String BROADCAST_PREFIX = "com.callara.Podcast38359.PlaylistManager.broadcast";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";	
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";	
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * broadcastError copies this value into EXTRA_STATUS, so callers set the status before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String EXTRA_PREFIX = "com.callara.PlaylistManager.extra";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String STATUS_PREFS_NAME = "com.callara.Podcast38359.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Static, so the playlist outlives a single service instance; it is replaced after each
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast38359_PlaylistManager() {
		super("Podcast38359_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and its age is
	 * within the limit; otherwise it returns null and leaves ERROR_LOADING, STALE or NOT_FOUND as
	 * status, or on cancel leaves the status for the caller to set. Example: a max age of
	 * 86,400,000 ms and a file stamped 90,000,000 ms before now gives STALE; a timestamp later
	 * than now gives a negative age, which is also rejected unless the max age is zero or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load starts, so the time spent loading is not added to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long playlistAge = now - playlistLoader.timestamp;							
					// A max age of zero or less accepts a playlist of any age.
					if (maxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent stores
						// it and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						status = PlaylistStatus.STALE;
						setStatus(status);
					}
				}	
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} 
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			} 
		} 
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written; otherwise the stored enum name written by
	 * putStatus is parsed back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String status = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			value = PlaylistStatus.valueOf(status);
		}
		return value;		
	}	

	public static String getPrefsName() {
		return STATUS_PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast38359_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast
	 * without writing anything; otherwise it ends in SAVED with a saved broadcast, or ERROR_SAVING
	 * with an error broadcast if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);			
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					status = PlaylistStatus.SAVED;
					setStatus(status);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					status = PlaylistStatus.ERROR_SAVING;
					setStatus(status);			
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the field and the preference in step; both must change together because the static
	 * helpers read only the preference.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREF_KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * commit writes synchronously, so another component reading the status right after setStatus
	 * returns sees the new value.
	 */
	private void putStatus(String prefName, PlaylistStatus noType) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, noType.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * File name and playlist id are added only when non-null, so receivers must tolerate either
	 * extra being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, not the field, so they work from any ContextWrapper
	 * even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast path uses it, and onHandleIntent only runs after
		// onCreate.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone so it can finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;			
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				boolean isFinished = true;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				// Marking the load unfinished stops the LOADED or NOT_LOADED broadcast from
				// following this error.
				if (fileName == null || "".equals(fileName)) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(fileName, null);
					isFinished = false;
				} else {
					playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Any of the three flags counts, since a CANCEL can arrive through
					// onStartCommand while loadPlaylist is running; a cancelled expander left from
					// an earlier EXPAND in this instance also counts.
					isFinished = !(cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled()));
					if (!isFinished) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				if (isFinished) {
					if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}			
					} else {
						// Here the load finished without a playlist, and the status extra tells
						// receivers whether it was STALE, NOT_FOUND or ERROR_LOADING.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on the playlist held in currentPlaylist; with none held it
				// reports ERROR_EXPANDING.
				final Playlist loadedPlaylist = currentPlaylist;
				Playlist playlist = null;
				if (loadedPlaylist == null) {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				} else {
					String playlistId = loadedPlaylist.id;
					// All four resource ids must be supplied, since a missing extra yields 0 and
					// getStringArray has no array under id 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty name; a null name still passes
					// this check and is then rejected by savePlaylist with ERROR_SAVING.
					boolean save = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder copies the loaded playlist's id, title, folder,
							// image URL and description, then adds the tracks from the four
							// resource arrays.
							playlistExpander = new PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] tracks = resources.getStringArray(trackTypesResId);
								playlistExpander.folder = loadedPlaylist.folder;
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;
								playlistExpander.description = loadedPlaylist.description;
								playlist = playlistExpander.addTracks(files, titles, descriptions, tracks).build();
							}
						}
					}
					// Checked before the result, so a cancel during the build wins even when build
					// returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						status = PlaylistStatus.EXPANDED;
						setStatus(status);
						// AudioService receives the playlist as it was before expansion, while
						// currentPlaylist switches to the newly built one.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}	
						if (save) {
							savePlaylist(playlist, fileName);
						}
					} else {
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again, or
				// ERROR_SAVING if the playlist is null.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {					
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread because an intent passed to onHandleIntent would wait
		// behind the task it is meant to cancel; stopSelf then ends the service, and onDestroy
		// cancels the same workers again.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;					
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();;
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
