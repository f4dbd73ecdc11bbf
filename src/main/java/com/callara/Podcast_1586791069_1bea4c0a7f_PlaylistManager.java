package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.callara.Playlist.PlaylistBuilder;
import com.callara.Playlist.PlaylistLoader;
import com.callara.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to load and expand or save playlists in their own separate thread,
 * notifying registered BroadcastReceivers of errors in the case of I/O
 * problems and of its own actions and status changes.
 * <h4>Actions</h4> The actions which can be taken are:
 * <ul>
 * <li>{@link #ACTION_LOAD}</li>
 * <li>{@link #ACTION_SAVE}</li>
 * <li>{@link #ACTION_EXPAND}</li>
 * </ul>
 * To cancel the ongoing action (load, save, or expand), just send the action
 * {@link #ACTION_CANCEL}.
 * <h4>Extras</h4> The following extras are used throughout various combinations of
 * actions:
 * <ul>
 * <li>{@link #EXTRA_FILENAME}</li>
 * <li>{@link #EXTRA_MAX_AGE_MILLISECS}</li>
 * <li>{@link #EXTRA_FILES_RES_ID}</li>
 * <li>{@link #EXTRA_TITLES_RES_ID}</li>
 * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}</li>
 * <li>{@link #EXTRA_TRACK_TYPES_RES_ID}</li>
 * <li>{@link #EXTRA_SAVE_AFTER_EXPANDING}</li>
 * <li>{@link #EXTRA_STATUS}</li>
 * <li>{@link #EXTRA_PLAYLIST_ID}</li>
 * </ul>
 * <h4>Broadcasts</h4> The following broadcasts are sent by this Service:
 * <ul>
 * <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 * <li>{@link #BROADCAST_ERROR}</li>
 * </ul>
 * <p>
 * When started with only a {@link #ACTION_SAVE} action and the extra
 * {@link #EXTRA_FILENAME}, the current playlist will get saved to the file
 * noted in EXTRA_FILENAME.
 * </p>
 */
public class Podcast_1586791069_1bea4c0a7f_PlaylistManager extends IntentService {
	// /////////////////////////////////////////////////////////////////////////
	// Commands
	// /////////////////////////////////////////////////////////////////////////
	private static final String ACTION_PREFIX = getActionPrefix();

	/**
	 * Standard intent action to load a playlist. Each playlist loaded is
	 * passed to the AudioService.
	 * <p>
	 * This action requires the extras {@link #EXTRA_FILENAME}
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Standard intent action to save the current playlist.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Standard intent action to build (expand) a customized playlist from the
	 * current playlist.
	 * <p>
	 * This action requires the extras {@link #EXTRA_FILES_RES_ID},
	 * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID}, and
	 * {@link #EXTRA_TRACK_TYPES_RES_ID}.
	 * </p>
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Standard intent action to stop a load, save, or expand operation.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// /////////////////////////////////////////////////////////////////////////
	// Extras for actions
	// /////////////////////////////////////////////////////////////////////////
	private static final String EXTRA_PREFIX = "com.callara.PlaylistManager.extra.";

	/**
	 * When used with the {@link #ACTION_LOAD} action to build or expand a
	 * playlist, the value of this extra is the configuration file name from
	 * which a simple playlist will be loaded.
	 */
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";

	/**
	 * When used with the {@link #ACTION_LOAD} action, this extra specifies the
	 * maximum age of the stored playlist in milliseconds. An older playlist is
	 * reported as stale and not loaded. A value of 0 or less disables the
	 * check. If not supplied, the default of 24 hours will be used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * The resource id of the string array of file names.
	 */
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	/**
	 * The resource id of the string array of titles.
	 */
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	/**
	 * The resource id of the string array of descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	 * The resource id of the string array of track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Defaults to false. Specify this extra, setting it to true, if you want
	 * the PlaylistManager to resave the customized playlist once it has been
	 * expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The name of the current {@link PlaylistStatus}, sent with error and
	 * not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";

	/**
	 * The id of the playlist that has been loaded (or expanded).
	 */
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	// /////////////////////////////////////////////////////////////////////////
	// Broadcasts sent from this service
	// /////////////////////////////////////////////////////////////////////////
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Sent after a load succeeds, with the config file name and the id of the playlist that became
	 * current.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Sent after a save succeeds, carrying the file name that was written.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Sent when the current playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Sent when a load finishes without a playlist, for example a stale, missing or unreadable
	 * file; EXTRA_STATUS tells which.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Sent on failure or cancellation; EXTRA_STATUS holds the status name at the time of sending.
	 */
	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	// /////////////////////////////////////////////////////////////////////////
	// Private variables
	// /////////////////////////////////////////////////////////////////////////
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both touch these fields.
	 */
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile boolean cancelled;

	public
	static String getActionPrefix() {
		return "com.callara.Podcast_1586791069_1bea4c0a7f.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param newPlaylist the current main playlist received; can be null.
	 */
	static void setCurrentPlaylist (final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	} // setCurrentPlaylist

	/**
	 * Gets the cross-thread visible value of the current playlist as set by
	 * {@link #setCurrentPlaylist(Playlist)}.
	 * 
	 * @return the current playlist, or null if none has been set.
	 */
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	} // getCurrentPlaylist

	/**
	 * Reads the status persisted by putStatus, so other components can query it without binding to
	 * the service. Returns UNKNOWN when no status was ever written; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static
	PlaylistStatus readStatus (final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the preferences name used in putStatus, or readers and writer see different
		// files.
		final String PLAYLIST_MANAGER_PREFERENCES =
				"com.callara.Podcast_1586791069_1bea4c0a7f.PlaylistManager";
		final String KEY_STATUS = "STATUS";
		final SharedPreferences settings =
				context.getSharedPreferences(
						PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);

		if (settings != null) {
			final String statusStr;

			if (settings.contains(KEY_STATUS)) {
				statusStr = settings.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}
	static
	boolean isExpanding (final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	} // isExpanding

	static
	boolean isLoadingOrExpanding (final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static
	boolean isSavingOrExpanding (final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent to load a certain configuration file and build its
	 * playlist off of it. The maximum age is 0, so the stored version is never
	 * considered stale.
	 */
	static
	Intent createLoadIntent (final Context context, final String configFileName) {
		// The constructor is specifying the name of the class that is to receive
		// the intent
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Podcast_1586791069_1bea4c0a7f_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, configFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * IntentService needs a worker thread name; intents are handled one at a time on that thread.
	 */
	public Podcast_1586791069_1bea4c0a7f_PlaylistManager () {
		super("Podcast_1586791069_1bea4c0a7f_PlaylistManager");
	}

	/**
	 * Loads and builds the playlist; returns null when cancelled, failed, stale, missing or
	 * unreadable, with the status set to tell which. Only a fresh build is handed to AudioService.
	 */
	private Playlist loadPlaylist (final String configFileName,
			final long maxAge) {
		Playlist loaded = null;
		this.loader = new PlaylistLoader();

		if (this.loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the request
				// rather than after a slow read.
				final long now = System.currentTimeMillis();

				this.loader.load(this, configFileName);

				// If neither cancelled nor failed
				if (! this.loader.isCancelled() && ! this.loader.hasFailed()) {
					final long age = now - this.loader.timestamp;

					// If file is older than the max age
					if (maxAge > 0 && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loaded);
					} // if age outside limit
				} // if not cancelled
				else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// The catch blocks below fall through to the final return, so on an exception the
				// result is always null.
				return loaded;
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // catch
		} // if a loader was able to be constructed

		return loaded;
	} // loadPlaylist

	/**
	 * Saves the Playlist to the store configuration file.
	 *
	 * @param playlist the Playlist to save. If null, an error is broadcast.
	 * @param configFileName the name of the local file pertaining to the
	 * playlist. If null or empty, an error is broadcast.
	 */
	private void savePlaylist (final Playlist playlist,
			final String configFileName) {
		// An empty file name is rejected the same way as null; either case ends in ERROR_SAVING
		// plus an error broadcast.
		if (playlist != null && configFileName != null &&
				! "".equals(configFileName)) {
			this.setStatus(PlaylistStatus.SAVING);

			this.loader = new PlaylistLoader(playlist);

			if (this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, configFileName);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(configFileName);
				// Returning here skips the error status and broadcast below, which run only when a
				// check or the save fails.
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			} // catch
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(configFileName, null);
	} // savePlaylist

	/**
	 * Keeps the in-memory field and the persisted copy in step, so readStatus in other components
	 * sees the same value.
	 */
	private
	void setStatus (final PlaylistStatus status) {
		this.status = status;
		this.putStatus("STATUS", status);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Broadcasts sent from this service
	// /////////////////////////////////////////////////////////////////////////
	private void broadcastPlaylistSaved (final String configFileName) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, configFileName);
		this.broadcaster.sendBroadcast(intent);
	}

	private
	void putStatus (final String key, final PlaylistStatus status) {
		final String PLAYLIST_MANAGER_PREFERENCES =
				"com.callara.Podcast_1586791069_1bea4c0a7f.PlaylistManager";
		SharedPreferences settings =
				getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the next step of
				// this worker thread runs.
				editor.commit();
			}
		}
	} // putStatus

	/**
	 * The first argument goes into EXTRA_FILENAME, not a separate message extra; null arguments
	 * are simply left out of the intent.
	 */
	private void broadcastError (final String shortMessage, final String id) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (shortMessage != null) {
			intent.putExtra(EXTRA_FILENAME, shortMessage);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		this.broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate () {
		super.onCreate();

		// Created here because every broadcast method uses it; the broadcasts are local to this
		// app's process.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	} // onCreate

	/**
	 * Handles intents sent to the IntentService, one request at a time.
	 * <p>
	 * This method overrides {@link IntentService#onHandleIntent(Intent)}.
	 * </p>
	 * 
	 * @param intent
	 * the intent can ask to load, save, or expand a playlist
	 */
	@Override
	protected
	void onHandleIntent (Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before validation, so even an immediate failure passes through LOADING and
				// ends in ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				final String configFileName =
						intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means 86400000 ms, which is 24 hours. createLoadIntent passes 0,
				// which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (configFileName == null || "".equals(configFileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(configFileName, null);
				} else {
					final Playlist loaded =
							this.loadPlaylist(configFileName, maxAgeMillis);

					// If neither this service, the loader nor the expander was
					// cancelled
					if (! this.cancelled &&
							(this.loader == null || ! this.loader.isCancelled()) &&
							(this.expander == null || ! this.expander.isCancelled())) {
						if (loaded != null) { // else not loaded
							if (loaded != null) {
								final Intent loadedIntent = new Intent();

								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist becomes current before the broadcast is sent, so
								// receivers calling getCurrentPlaylist see the new one.
								setCurrentPlaylist(loaded);

								loadedIntent.putExtra(EXTRA_FILENAME, configFileName);
								loadedIntent.putExtra(
										EXTRA_PLAYLIST_ID, loaded.id);
								this.broadcaster.sendBroadcast(loadedIntent);
							}
						} else { // Playlist not loaded
							final Intent loadedIntent = new Intent();

							loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, configFileName);
							this.broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(configFileName, null);
					} // else process cancellation
				} // else do the load
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local because the static field can be replaced from other threads
				// during the expansion.
				Playlist lastPlaylist = currentPlaylist;

				if (lastPlaylist != null) {
					final String lastPlaylistId = lastPlaylist.id;

					Playlist customized = null;
					// A missing resource id defaults to 0, which is not a valid resource, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String configFileName =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfter =
							! "".equals(configFileName) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, lastPlaylist.id);
						return;
					} else if (lastPlaylist != null) {
						Resources config = this.getResources();

						if (config != null) {
							this.expander = new PlaylistBuilder(lastPlaylist.id, lastPlaylist.title);

							if (this.expander != null) {
								final String[] customFiles =
										config.getStringArray(filesId);
								final String[] customTitles =
										config.getStringArray(titlesId);
								final String[] customDescriptions =
										config.getStringArray(descriptionsId);
								final String[] customTrackTypes =
										config.getStringArray(trackTypesId);
								this.expander.author = lastPlaylist.author;
								this.expander.language = lastPlaylist.language;
								this.expander.description = lastPlaylist.description;
								this.expander.copyright = lastPlaylist.copyright;
								customized =
										this.expander
												.addTracks(customFiles, customTitles,
														customDescriptions, customTrackTypes)
												.build();
							} // if an expander was able to be instantiated
						} // if config was obtained
					}

					// Checked after the build because onStartCommand or onDestroy may call
					// cancel() on the expander during addTracks or build.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, lastPlaylistId);
					} else {

						if (customized != null) { // If Playlist expanded
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the playlist that existed before expansion,
							// while the expanded one becomes current below.
							AudioService.onPlaylistExpanded(lastPlaylist);

							if (customized != null) {
								final Intent loadedIntent = new Intent();

								loadedIntent.
										setAction(BROADCAST_PLAYLIST_EXPANDED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(customized);

								loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
										customized.id);
								this.broadcaster.sendBroadcast(loadedIntent);
							}

							// Saving happens after the expanded broadcast, so receivers may see
							// EXPANDED before the save finishes or fails.
							if (saveAfter) {
								this.savePlaylist(customized, configFileName);
							} // if
						} else { // Did not expand
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, lastPlaylistId);
						}
					} // else not cancelled
				} else { // No current playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reads the static field at call time; if it is
				// null, the save ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String configFileName =
						intent.getStringExtra(EXTRA_FILENAME);

				this.savePlaylist(currentPlaylist, configFileName);
			}
		} // if intent is not null
	} // onHandleIntent

	@Override
	public
	void onDestroy () {
		// While saving, the loader is not interrupted, so a write already in progress can finish
		// when the service stops.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isLoading() ||
					this.loader.isSaving()))
			{
				this.loader.state = LoaderState.CANCELLED;
			} // if
		} // if not already saving

		if (this.expander != null && (this.expander.isRunning() ||
				this.expander.isPending()))
		{
			this.expander.cancel();
		} // if

		super.onDestroy();
	} // onDestroy

	/**
	 * Cancel requests are handled here on the main thread, because onHandleIntent is busy with the
	 * current request and would only see them after it ends.
	 */
	@Override
	public
	int onStartCommand (final Intent intent, final int flags,
			final int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// This flag is never reset on this instance, so later requests handled before the
				// service is destroyed also report cancellation.
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = LoaderState.CANCELLED;
				} // loader

				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			} // cancel
		} // if intent is not null

		// Cancel intents are still passed to super, so IntentService also queues them;
		// onHandleIntent ignores the CANCEL action.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand
} // class Podcast_1586791069_1bea4c0a7f_PlaylistManager
