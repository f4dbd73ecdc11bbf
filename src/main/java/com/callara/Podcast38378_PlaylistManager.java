/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The current playlist lives in a static
 * field, readable and writable through the getter and setter by other classes; a successful load
 * or expansion replaces it, and expand and save read it. That means an expand or save intent finds
 * a playlist only after an earlier load, an earlier expansion or a setCurrentPlaylist call. Every
 * status change is written both to a volatile field and to private shared preferences, so the
 * static readStatus helpers can query it from any ContextWrapper. Cancel intents are handled in
 * onStartCommand on the main thread, which marks the active loader and builder cancelled for the
 * worker thread to notice.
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

public class Podcast38378_PlaylistManager extends IntentService {
	
	// actions
	public final static String ACTION_LOAD = "com.callara.Podcast38378.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.callara.Podcast38378.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.callara.Podcast38378.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.callara.Podcast38378.PlaylistManager.action.CANCEL";
	
	// broadcasts
	public final static String BROADCAST_PLAYLIST_LOADED = "com.callara.Podcast38378.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.callara.Podcast38378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.callara.Podcast38378.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.callara.Podcast38378.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.callara.Podcast38378.PlaylistManager.broadcast.ERROR";

	// extra data
	public final static String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";
	
	// other
	private final static String PREF_STATUS = "STATUS";
	/**
	 * Loader for the load or save in progress. Each loadPlaylist or savePlaylist call replaces it,
	 * and onStartCommand and onDestroy read it from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Builder of the expansion in progress, created per ACTION_EXPAND so that a cancel arriving
	 * mid-build can reach it.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel intent and cleared by nothing here, so for the rest of this instance's
	 * life every load reports CANCELLED_LOADING and every expand reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the value persisted under PREF_STATUS; not-loaded and error broadcasts
     * send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
    	currentPlaylist = newPlaylist;
    }
    
    /**
     * Prefix shared by the action and broadcast names above; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix()
    {
    	return "com.callara.Podcast38378.PlaylistManager.";
    }
    
    // load intent that accepts a playlist of any age
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38378_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 skips the staleness test in loadPlaylist, whereas a missing extra would
    	// make onHandleIntent default to one day.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Reads the preference file setStatus writes and returns UNKNOWN when the key is absent; a
     * stored name matching no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences("com.callara.Podcast38378.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null)
    	{
	    	if (prefs.contains(PREF_STATUS))
	    		result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
    /**
     * Like the two helpers below, this reflects the last status written, which stays in
     * preferences after the service stops.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
    	return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    } 
    
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    //
    // Local Members
    //
    
	public Podcast38378_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Podcast38378_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Local broadcasts reach only receivers registered with LocalBroadcastManager in this
		// app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// interrupt loading or expanding if we are shutting down
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isLoading() || playlistStore.isSaving())
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, that is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A playlist counts only if neither the service flag, the loader nor the
					// builder shows cancellation; otherwise status becomes CANCELLED_LOADING even
					// if a playlist was read.
					if ((!cancelled) && ((playlistStore == null) || (!playlistStore.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
			        		// The status sent here is whatever loadPlaylist left, such as STALE or
			        		// NOT_FOUND, so receivers can tell why nothing was loaded.
			        		final Intent updaterIntent = new Intent();
			        	    updaterIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        	    updaterIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	    	updaterIntent.putExtra(EXTRA_STATUS, status.name());
			        	    updaterIntent.putExtra(EXTRA_FILENAME, filename);
			        	    broadcastManager.sendBroadcast(updaterIntent);
			        	}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// Reached for a null or empty filename, before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Podcast38378_PlaylistManager.currentPlaylist;
				if (playlist != null)
				{
					// Kept so the error broadcasts below can name the playlist that was being
					// expanded.
					String originalId = playlist.id;
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: flag true with no filename extra gives "".equals(null) false, so
					// the save is still attempted and savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && (!"".equals(filename));
					Playlist expanded = null;
					// A cancel received before this intent ran stops here, before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Assigned to the volatile field before building, so onStartCommand or
							// onDestroy can cancel this builder while build runs.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								// make sure new expansions have the same config as the previous playlist version
								playlistExpander.source = playlist.source;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a builder cancelled during the
					// build reports CANCELLED_EXPANDING even if build returned a playlist.
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					}
					else if (expanded != null)
					{
						// broadcastPlaylistExpanded also makes the expanded playlist current; the
						// optional save then runs on this same worker thread.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(expanded);
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				}
				else
				{
					// With no current playlist the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets ERROR_SAVING and broadcasts an error if there is no current
				// playlist or no filename.
				savePlaylist(Podcast38378_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier intent; the worker sees
			// the flags after load or build returns.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping ends the IntentService's looper, which drops intents still queued;
				// onDestroy then runs its own cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgePlaylistMillisecs)
	{
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// Taken before loading, so a playlist's age is measured from when the load began.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled load leaves status LOADING here; onHandleIntent then turns it into
				// CANCELLED_LOADING.
				if ((playlistStore.isCancelled()) || (playlistStore.hasFailed()))
				{
					// loading was interrupted
					if (playlistStore.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					boolean stale = false;
					// A limit of 0 or less accepts a playlist of any age.
					if (maxAgePlaylistMillisecs > 0)
					{
						// Example: limit 86400000 and timestamp 90000000 ms in the past give age
						// 90000000, which is over the limit, so STALE; a timestamp in the future
						// gives a negative age and is also stale.
						long playlistAge = currentTime - playlistStore.timestamp;
						if ((playlistAge < 0) || (playlistAge > maxAgePlaylistMillisecs))
							stale = true;
					}
					if (!stale)
					{
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads, before the loaded broadcast
						// goes out.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException extends IOException, so it must be caught first to get
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
    		final Intent updaterIntent = new Intent();
    	    updaterIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	    updaterIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    // The static playlist is replaced before sending, so receivers that call
    	    // getCurrentPlaylist get the one named in EXTRA_PLAYLIST_ID.
    	    Podcast38378_PlaylistManager.currentPlaylist = playlist;
    	    updaterIntent.putExtra(EXTRA_FILENAME, filename);
    	    updaterIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    broadcastManager.sendBroadcast(updaterIntent);    		
    	}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
    		final Intent updaterIntent = new Intent();
    	    updaterIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	    updaterIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    Podcast38378_PlaylistManager.currentPlaylist = playlist;
    	    updaterIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    broadcastManager.sendBroadcast(updaterIntent);    		
    	}
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);					
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// A fresh loader wrapping the playlist becomes playlistStore, so a cancel intent can
			// mark it during the save.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);					
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent updaterIntent = new Intent();
	    updaterIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    updaterIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    updaterIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(updaterIntent);    		
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent updaterIntent = new Intent();
	    updaterIntent.setAction(BROADCAST_ERROR);
	    updaterIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Status is always attached; the filename and playlist id are added only when known.
    	updaterIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
	    	updaterIntent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	updaterIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(updaterIntent);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		// commit writes synchronously on this worker thread, so the new status is in preferences
		// before any broadcast that follows.
		saveStatus(PREF_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus valueStatus)
	{
		SharedPreferences prefs = getSharedPreferences("com.callara.Podcast38378.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, valueStatus.name());
				editor.commit();
			}
		}
	}
	
}
