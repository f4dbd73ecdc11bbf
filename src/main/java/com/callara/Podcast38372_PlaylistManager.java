/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every step is also written as a status name into
 * private SharedPreferences, so other components can poll readStatus, isLoading, isBusy or
 * isExpanding without a receiver. A finished playlist is not put in the broadcast: it is stored in
 * a static field first, and receivers fetch it with getSharedPlaylist. A cancel intent is acted on
 * in onStartCommand on the main thread, while onHandleIntent may still be busy. EXPAND builds on
 * whatever playlist an earlier LOAD or EXPAND left in the shared field, so one of those must run
 * before it.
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

public class Podcast38372_PlaylistManager extends IntentService {

	/**
	 * Shared by every action and broadcast name, and returned by getActionPrefix.
	 */
	private static final String actionPrefix = "com.callara.Podcast38372.PlaylistManager.";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String extraPrefix = "com.callara.PlaylistManager.";

	/**
	 * readStatus and saveStatus must use the same preferences file name, or pollers will only ever
	 * see UNKNOWN.
	 */
	private static final String PREFS_NAME = "com.callara.Podcast38372.PlaylistManager";

	/**
	 * The value stored under this key is PlaylistStatus.name(), which readStatus turns back with
	 * valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL does its work in onStartCommand
	 * instead.
	 */
	public static final String PLAYLISTMANAGER_LOAD_PLAYLIST = actionPrefix + "action.LOAD";

	public static final String PLAYLISTMANAGER_EXPAND_PLAYLIST = actionPrefix + "action.EXPAND";

	public static final String PLAYLISTMANAGER_CANCEL_PLAYLIST = actionPrefix + "action.CANCEL";

	public static final String PLAYLISTMANAGER_SAVE_PLAYLIST = actionPrefix + "action.SAVE";
	
	/**
	 * Each broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT. ERROR always
	 * carries STATUS, and carries FILENAME and PLAYLIST_ID only when they are non-null.
	 */
	public static final String PLAYLISTMANAGER_BR_ERROR = actionPrefix + "broadcast.ERROR";

	public static final String PLAYLISTMANAGER_BR_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when loading ends without a playlist and without a cancel; its STATUS extra says why,
	 * for example STALE or NOT_FOUND.
	 */
	public static final String PLAYLISTMANAGER_BR_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String PLAYLISTMANAGER_BR_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

	public static final String PLAYLISTMANAGER_BR_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";

	public static final String PLAYLISTMANAGER_EXTRA_FILENAME = extraPrefix + "extra.FILENAME";

	/**
	 * A value of 0 or less loads the file whatever its age. When the extra is absent, the limit is
	 * DEFAULT_MAX_AGE_MILLISECS.
	 */
	public static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";

	/**
	 * Ignored when FILENAME is the empty string. A null FILENAME still lets the flag through, and
	 * savePlaylist then reports ERROR_SAVING.
	 */
	public static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

	public static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

	public static final String PLAYLISTMANAGER_EXTRA_STATUS = extraPrefix + "extra.STATUS";

	/**
	 * This and the next three extras name string-array resources for EXPAND; an absent extra reads
	 * as 0.
	 */
	public static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";

	public static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";

	public static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";

	public static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86400000.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile. No code in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and each save; cancel and onDestroy set its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Holds the builder from the latest expand, so that a cancel arriving mid-build can stop it.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError reads it, and
	 * onDestroy uses it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Hand-off point between the worker thread and broadcast receivers. It is static, so it
	 * outlives the service instance for as long as the process lives.
	 */
	private static Playlist sharedPlaylist;

    public Podcast38372_PlaylistManager() {
        super("Podcast38372_PlaylistManager");
    }

    public static String getActionPrefix()
    {
    	return actionPrefix;
    }

    /**
     * Passes a max age of 0, so this load never comes back STALE.
     */
    static Intent newLoadIntent(Context context, String filename)
	{
		Intent ret = new Intent(Podcast38372_PlaylistManager.PLAYLISTMANAGER_LOAD_PLAYLIST, null, context,
				Podcast38372_PlaylistManager.class);
		ret.putExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		ret.putExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;

	}

    @Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, so it must exist before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
            if (Podcast38372_PlaylistManager.PLAYLISTMANAGER_CANCEL_PLAYLIST.equals(intent.getAction()))
			{
				this.cancelled = true;
				if (null != this.playlistFile)
				{
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != this.playlistExpander)
				{
					this.playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels an expander still running
				// or pending.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{

		// Don't cancel if we are still saving
		if ((PlaylistStatus.SAVING != this.status)
				&& (null != this.playlistFile)
				&& (this.playlistFile.isLoading() || this.playlistFile
						.isSaving())) {
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((null != this.playlistExpander)
				&& (this.playlistExpander.isRunning() || this.playlistExpander
						.isPending())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
        String action;
        String filename;
        long maxAgeMillis;
        int expandArrayResId;
        int trackBundleArrayResId;
        int descriptionsArrayResId;
        int trackTypesArrayResId;		
		Playlist playlist;
		Playlist source;
		String playlistId;
		boolean saveAfterExpanding;
		
        if (intent != null)
        {
	        action = intent.getAction();

			if (Podcast38372_PlaylistManager.PLAYLISTMANAGER_LOAD_PLAYLIST.equals(action))
	    	{
				// Status is saved before the work starts, so isLoading returns true for the whole
				// load.
				this.setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME);
				// Missing extra means one day, whereas newLoadIntent passes 0 for no age limit.
				maxAgeMillis = intent.getLongExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS,
						Podcast38372_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename is an ERROR_LOADING; when it is null, the error
				// broadcast has no FILENAME.
				if ((null != filename) && (!"".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns, from the flag, the
					// loader or the expander. It overrides whatever result and status loadPlaylist
					// produced.
					if (this.cancelled
							|| ((null != this.playlistFile) && this.playlistFile
									.isCancelled())
							|| ((null != this.playlistExpander) && this.playlistExpander
									.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							Intent hIntent = new Intent();
							hIntent.setAction(Podcast38372_PlaylistManager.PLAYLISTMANAGER_BR_PLAYLIST_LOADED);
							hIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast is sent, so a receiver reading
							// getSharedPlaylist sees this playlist.
							Podcast38372_PlaylistManager.setSharedPlaylist(playlist);
							hIntent.putExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME, filename);
							hIntent.putExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_PLAYLIST_ID,
									playlist.id);
							this.broadcastManager.sendBroadcast(hIntent);
						}
					}
					// Not found or error
					else
					{
						// STATUS here is whatever loadPlaylist last set: STALE, NOT_FOUND or
						// ERROR_LOADING. It is FRESH if getPlaylist itself returned null.
						Intent hIntent = new Intent();
						hIntent.setAction(Podcast38372_PlaylistManager.PLAYLISTMANAGER_BR_PLAYLIST_NOT_LOADED);
						hIntent.addCategory(Intent.CATEGORY_DEFAULT);
						hIntent.putExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_STATUS, this.status.name());
						hIntent.putExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(hIntent);
					}

				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			}
			else if (Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXPAND_PLAYLIST.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// The playlist from the last LOAD or EXPAND; if there is none, the result is
				// ERROR_EXPANDING with no filename or id.
				source = Podcast38372_PlaylistManager.getSharedPlaylist();

				if (null == source)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlistId = source.id;
					expandArrayResId = intent.getIntExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILES_RES_ID,
							0);
					trackBundleArrayResId = intent.getIntExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_TITLES_RES_ID,
							0);
					descriptionsArrayResId = intent.getIntExtra(
							Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesArrayResId = intent.getIntExtra(
							Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME);
					// Example: FILENAME "" with the flag true gives false; FILENAME "a" with the
					// flag true gives true.
					saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// A cancel that arrived before building starts is reported with the source id,
					// and nothing is built.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (null != source)
					{
						Resources res = this.getResources();
						if (null != res)
						{
							// The new builder takes the source's id, title and metadata, then the
							// tracks from the four resource arrays in the order files, titles,
							// descriptions, track types.
							this.playlistExpander = new Playlist.PlaylistBuilder(source.id,
									source.title);
							if (null != this.playlistExpander)
							{
								String[] files = res.getStringArray(expandArrayResId);
								String[] titles = res.getStringArray(trackBundleArrayResId);
								String[] descriptions = res.getStringArray(descriptionsArrayResId);
								String[] trackTypes = res.getStringArray(trackTypesArrayResId);
								this.playlistExpander.description = source.description;
								this.playlistExpander.author = source.author;
								this.playlistExpander.imageUrl = source.imageUrl;
								this.playlistExpander.link = source.link;
								playlist = this.playlistExpander
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}

					// A builder cancelled during build throws its result away, even if build
					// returned a playlist.
					if ((null != this.playlistExpander)
							&& this.playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (null != playlist)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist here, not the newly built one.
						AudioService.onPlaylistExpanded(source);

						if (null != playlist)
						{
							Intent hIntent = new Intent();
							hIntent.setAction(Podcast38372_PlaylistManager.PLAYLISTMANAGER_BR_PLAYLIST_EXPANDED);
							hIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the source, so a later SAVE with no
							// new LOAD writes the expanded one.
							Podcast38372_PlaylistManager.setSharedPlaylist(playlist);
							hIntent.putExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_PLAYLIST_ID,
									playlist.id);
							this.broadcastManager.sendBroadcast(hIntent);
						}

						if (saveAfterExpanding)
						{
							// Saving runs on this same thread right after the EXPANDED broadcast,
							// which then gets its own SAVED or ERROR broadcast.
							this.savePlaylist(playlist, filename);
						}

					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (Podcast38372_PlaylistManager.PLAYLISTMANAGER_SAVE_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves the current shared playlist; savePlaylist sets SAVING again, or
				// ERROR_SAVING if the playlist or filename is missing.
				this.savePlaylist(Podcast38372_PlaylistManager.getSharedPlaylist(), intent.getStringExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME));
			} else if (Podcast38372_PlaylistManager.PLAYLISTMANAGER_CANCEL_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
        }
	}

    /**
     * Loads a playlist from a file.
     *
     * @param filename     Path/name of the playlist file
     * @param maxAgeMillis If 0 or less the file will always be loaded regardless of age, else will only load if
     *                     not older than this
     * @return Playlist or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		long currTimeMillis;
		long fileAgeMillis;

		this.playlistFile = new Playlist.PlaylistLoader();

		if (null != this.playlistFile)
		{
			try
			{
				// Time is taken before load, so the file's age is measured from when loading
				// started.
				currTimeMillis = System.currentTimeMillis();
				this.playlistFile
						.load(this, filename);
				// A cancelled or failed load returns null with the matching status, and the age
				// test is skipped.
				if ((this.playlistFile.isCancelled())
						|| (this.playlistFile.hasFailed()))
				{
					this.setStatus(this.playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: with maxAge 86400000 and a timestamp two days back, the age is
				// 172800000, which gives STALE and null. A timestamp in the future gives a
				// negative age, which is also STALE unless maxAge is 0 or less.
				fileAgeMillis = currTimeMillis
						- this.playlistFile.timestamp;
				if ((maxAgeMillis <= 0)
						|| ((fileAgeMillis >= 0) && (fileAgeMillis <= maxAgeMillis)))
				{
					playlist = this.playlistFile.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh loads.
                    AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					this.setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    static PlaylistStatus readStatus(ContextWrapper cWrapper)
	{
		SharedPreferences prefs;
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		prefs = cWrapper.getSharedPreferences(Podcast38372_PlaylistManager.PREFS_NAME,
				MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(Podcast38372_PlaylistManager.PREF_STATUS))
		{
			ret = PlaylistStatus.valueOf(prefs.getString(
					Podcast38372_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

    static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

    static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

    static boolean isExpanding(ContextWrapper cWrapper)
	{
		return Podcast38372_PlaylistManager.readStatus(cWrapper) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoading(ContextWrapper cWrapper)
	{
		PlaylistStatus status = Podcast38372_PlaylistManager.readStatus(cWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

    static boolean isBusy(ContextWrapper cWrapper)
	{
		PlaylistStatus status = Podcast38372_PlaylistManager.readStatus(cWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.saveStatus(Podcast38372_PlaylistManager.PREF_STATUS, status);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent hIntent = new Intent();
		hIntent.setAction(Podcast38372_PlaylistManager.PLAYLISTMANAGER_BR_ERROR);
		hIntent.addCategory(Intent.CATEGORY_DEFAULT);
		hIntent.putExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_STATUS, this.status.name());
		if (null != filename)
		{
			hIntent.putExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			hIntent.putExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(hIntent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = this.getSharedPreferences(Podcast38372_PlaylistManager.PREFS_NAME,
				MODE_PRIVATE);
		if (null != prefs)
		{
			editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows it is sent.
				editor.commit();
			}
		}

	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((null == playlist) || (null == filename) || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		// The loader is swapped for one wrapping this playlist. With status SAVING, onDestroy will
		// not cancel it.
		this.playlistFile = new Playlist.PlaylistLoader(
				playlist);
		if (null == this.playlistFile)
		{
			return;
		}
		try
		{
			this.playlistFile.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	private void broadcastSaved(String filename)
	{
		Intent hIntent = new Intent();
		hIntent.setAction(Podcast38372_PlaylistManager.PLAYLISTMANAGER_BR_PLAYLIST_SAVED);
		hIntent.addCategory(Intent.CATEGORY_DEFAULT);
		hIntent.putExtra(Podcast38372_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(hIntent);
	}
}
