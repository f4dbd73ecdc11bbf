/*
 * Background IntentService that loads, expands and saves a playlist on request and reports each
 * outcome through local broadcasts. Requests arrive as intents whose action picks a branch in
 * onHandleIntent, which handles them one at a time on the service's worker thread. CANCEL is
 * intercepted in onStartCommand on the main thread; it flags the instance and cancels whichever
 * PlaylistLoader or PlaylistBuilder the volatile fields hold. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so the static helpers can answer status queries from
 * any context. The last loaded or expanded playlist lives in a static field, which EXPAND reads
 * and SAVE writes to a file.
 */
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
 * A CANCEL sent while another request is being handled still takes effect at once, because
 * onStartCommand is not queued behind onHandleIntent.
 */
public class Podcast38381_PlaylistManager extends IntentService 
{
    
    /**
     * Request actions: LOAD, SAVE and EXPAND are handled in onHandleIntent, while CANCEL takes
     * effect in onStartCommand and does nothing when it later reaches the queue.
     */
    public final static String LOAD_ACTION = "com.callara.Podcast38381.PlaylistManager.action.LOAD";
    public final static String SAVE_ACTION = "com.callara.Podcast38381.PlaylistManager.action.SAVE";
    public final static String EXPAND_ACTION = "com.callara.Podcast38381.PlaylistManager.action.EXPAND";
    public final static String CANCEL_ACTION = "com.callara.Podcast38381.PlaylistManager.action.CANCEL";
    
    /**
     * Extra keys used both on request intents and on the broadcasts below; unlike the action
     * strings, they do not start with the getActionPrefix prefix.
     */
    public final static String FILENAME_EXTRA = "com.callara.PlaylistManager.extra.FILENAME";
    public final static String MAX_AGE_MILLISECS_EXTRA = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String SAVE_AFTER_EXPANDING_EXTRA = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String FILES_RES_ID_EXTRA = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    public final static String TITLES_RES_ID_EXTRA = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    public final static String DESCRIPTIONS_RES_ID_EXTRA = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String TRACK_TYPES_RES_ID_EXTRA = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String PLAYLIST_ID_EXTRA = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    public final static String STATUS_EXTRA = "com.callara.PlaylistManager.extra.STATUS";
    
    /**
     * Outcome broadcasts are sent with LocalBroadcastManager, so only receivers in this process
     * see them. ERROR_ACTION covers save and expand failures, an empty load filename and
     * cancellations, while a load that simply returns no playlist gets PLAYLIST_NOT_LOADED.
     */
    public final static String PLAYLIST_LOADED_ACTION = "com.callara.Podcast38381.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_NOT_LOADED_ACTION = "com.callara.Podcast38381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_SAVED_ACTION = "com.callara.Podcast38381.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String PLAYLIST_EXPANDED_ACTION = "com.callara.Podcast38381.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String ERROR_ACTION = "com.callara.Podcast38381.PlaylistManager.broadcast.ERROR";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a LOAD intent carries no max-age
     * extra, and createLoadIntent always supplies 0.
     */
    public final static long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; //1 day
    
	//the current playlist
    private static Playlist currentPlaylist;
    
    //fields to help deal with cancellation requests
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast read this field, not the persisted value, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader and builder in use so that onStartCommand and onDestroy, which run on the
     * main thread, can cancel work on the worker thread; volatile makes the newest assignment
     * visible there. savePlaylist reuses playlistLoader for its save loader.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager; 
    
    public Podcast38381_PlaylistManager() 
    {
        // IntentService uses this name, the class's simple name, for its worker thread.
        super(Podcast38381_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Builds a LOAD request with max age 0, which turns off the staleness check in
        // loadPlaylist, so a file that loads without failure is used whatever its age.
        Intent intent = new Intent(LOAD_ACTION, null,
                                   context, Podcast38381_PlaylistManager.class);

    	intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        
        return intent;
    }
    
    /**
     * Set the static playlist field
     * 
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	// Static, so the value outlives each service instance and is shared with the rest of the
    	// package.
    	currentPlaylist = playlist;
    }   
    
    /**
     * Accessor
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	// Reads the persisted status, so the answer does not need a running service instance; the
    	// three checks differ only in which PlaylistStatus values count.
    	return (PlaylistStatus.EXPANDING == getStatus(context));
    }
 
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	
    	return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	
    	return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    public static String getActionPrefix()
    {
        // Every action constant above starts with this string; the extra keys do not.
        return "com.callara.Podcast38381.PlaylistManager.";
    }

    /**
     * Load a Playlist
     *
     *   	CALL FROM BACKGROUND THREAD
     *
     * @return the playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	// Returns a playlist only when the file loads, is not cancelled and passes the age check.
    	// Any other path returns null after setting STALE, NOT_FOUND or ERROR_LOADING, except a
    	// plain cancel, which leaves LOADING for onHandleIntent to replace.
    	Playlist playlist = null;

    	// Stored in the field before load starts, so onStartCommand can mark it CANCELLED while
    	// the load runs.
    	playlistLoader = new PlaylistLoader();

    	if(null != playlistLoader)
    	{
    		try
    		{            
    			// The time is taken before load so a slow load does not make the file look older
    			// than it is.
    			long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                //stop if the loader was cancelled or failed
                if(playlistLoader.isCancelled() ||
                   playlistLoader.hasFailed())
                {
                	// A failed load ends in ERROR_LOADING; the cancelled check in onHandleIntent or
                	// the not-loaded broadcast reports the outcome.
                	if(playlistLoader.hasFailed())
                	{
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                	return playlist;   
                }	    

                //is the playlist stale?
                long diff = now - playlistLoader.timestamp;
                
                //determine staleness ONLY if a max-age value greater than zero is provided
                if(maxAge > 0L && (diff < 0L || diff > maxAge))
                {
                	// Example with maxAge 86,400,000: a file stamped two days before now gives
                	// diff 172,800,000, which exceeds maxAge and marks STALE. A timestamp later
                	// than now gives a negative diff and is also STALE. With maxAge 0, neither
                	// test applies.
                	setStatus(PlaylistStatus.STALE);
                }
                else
                {
                	// Only a fresh load turns the loader's data into a Playlist and notifies
                	// AudioService; for a stale file the loader has run, but getPlaylist is
                	// skipped.
                	playlist = playlistLoader.getPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
                	AudioService.onPlaylistLoaded(playlist);                	
                }
                
                return playlist;
    		}
    		catch(FileNotFoundException e)
            {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of it; a missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }	
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
    	
    	return playlist;
    }
    
    /**
     * Retrieve the status of the Playlist's processing
     * 
     * @return one of PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context)
	{
    	// Falls back to UNKNOWN when nothing has been stored yet. A stored string that is not a
    	// PlaylistStatus name makes valueOf throw IllegalArgumentException. The preference file
    	// name and the STATUS key must match those used by setStatus.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(
    					"com.callara.Podcast38381.PlaylistManager", Context.MODE_PRIVATE);
    	
        if((null != prefs) && prefs.contains("STATUS"))
        {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    	
        return status;
	}
    
    /**
     * Save the current Playlist
     * 
     *   	CALL FROM BACKGROUND THREAD
     *       
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null playlist or a null or empty filename skips the loader and falls through to
    	// ERROR_SAVING and an error broadcast; an IOException from save takes the same path.
    	boolean success = false;
    	
    	if((null != playlist) && (null != filename) && (false == "".equals(filename)))
    	{
        	setStatus(PlaylistStatus.SAVING);
        	
        	// Replaces the field with a save loader, so a CANCEL during the save targets this
        	// loader and the earlier load loader can no longer be cancelled.
        	playlistLoader = new PlaylistLoader(playlist);
        	
        	if(null == playlistLoader)
        	{
        		return;
        	}
        	
        	try
        	{
        		playlistLoader.save(this, filename);
        		success = true;
        	}
            catch(IOException e)
            {
                e.printStackTrace();
            }
    	}

        if(success)
        {
        	setStatus(PlaylistStatus.SAVED);
        	// The saved broadcast carries only the filename.
        	broadcastPlaylistSaved(filename);
        }   
        else
        {
        	//squash any SAVING status to an ERROR_SAVING status
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	// No playlist id is sent, and the status extra reads ERROR_SAVING because setStatus
        	// ran just before.
        	broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
    	// The field is updated first, then the same name is committed to shared preferences under
    	// the given key.
    	this.status = status;
    	
    	persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(FILENAME_EXTRA, filename);
        
        broadcastManager.sendBroadcast(intent);        
    }
    
    private void persistStatus(String key, PlaylistStatus status)
    {
    	//persist the status
        SharedPreferences prefs = getSharedPreferences("com.callara.Podcast38381.PlaylistManager", Context.MODE_PRIVATE);

        if(null != prefs)
        { 
        	SharedPreferences.Editor editor = prefs.edit();
        	        	
        	if(null != editor)
        	{
        		editor.putString(key, status.name());
        		// commit writes synchronously, so a getStatus call made after setStatus returns
        		// sees the new value.
        		editor.commit();
        	}        	
        }    	
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Reads the status field, so callers set the status before calling. Filename and playlist
        // id are added only when non-null, so receivers must allow for their absence.
        intent.putExtra(STATUS_EXTRA, status.name());
        
        if(null != filename)
        {
        	intent.putExtra(FILENAME_EXTRA, filename);
        }
        
        if(null != playlistId)
        {
        	intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        
        //notify all registered receivers of the error
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any ongoing loading or expanding
     */
    @Override
    public void onDestroy() 
    {
    	//avoid stopping a save
    	if(PlaylistStatus.SAVING != status) 
    	{
    		// The loader is stopped by setting its state field directly, while the builder gets a
    		// cancel call; both mirror what onStartCommand does for CANCEL.
    		if((null != playlistLoader) &&
    		   (playlistLoader.isLoading() || playlistLoader.isSaving()))
    		{
    			playlistLoader.state = LoaderState.CANCELLED;
    		}
    	}
    	
    	//stop the expander if it is still busy
        if((null != playlistExpander) &&
           (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
        	playlistExpander.cancel();
        }    
        
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) 
    {
        // A null intent is ignored, so no status is set and nothing is broadcast.
        if(null == intent) 
        {
        	return;
        }    
        
        final String action = intent.getAction();
        
        //------------------------------------------------------
        //LOAD
        //------------------------------------------------------
        if(LOAD_ACTION.equals(action)) 
        {
        	// LOADING is persisted before the filename is checked, so status readers see that the
        	// load has begun.
        	setStatus(PlaylistStatus.LOADING);
        	
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
   
            //if no max age is passed in, a default of one day applies
            final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
                        
            // Null and empty filenames both fail here; broadcastError then omits the filename
            // extra for null but sends it for an empty string.
            if((null == filename) || ("".equals(filename)))
            {
            	//squash any LOADING status to ERROR_LOADING status
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	
                return;            	
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            //stop if the loading was cancelled
            if (cancelled					||
               ((null != playlistLoader) &&
                 playlistLoader.isCancelled())		||
               ((null != playlistExpander)  &&
                 playlistExpander.isCancelled()))
            {
            	// The instance flag, the loader's state or a builder left over from an earlier
            	// EXPAND can each turn this load into CANCELLED_LOADING, even when loadPlaylist
            	// returned a playlist; currentPlaylist is then left unchanged.
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	
            	return;
            }
            	
            //store the current playlist
            if(null != playlist)
            {
            	if(null != playlist)
            	{
                    Intent loadedIntent = new Intent();
                    
                    loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Within this service, currentPlaylist is replaced only by a successful load
                    // or expansion; failed or cancelled loads keep the previous one.
                    currentPlaylist = playlist;
                    
                    loadedIntent.putExtra(FILENAME_EXTRA, filename);
                    loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    
                    //notify all registered receivers that the loading of a playlist has 
                    //completed successfully
                    broadcastManager.sendBroadcast(loadedIntent);        
                }
            }
            else
            {
            	Intent loadFailedIntent = new Intent();
            	
                loadFailedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // The status extra tells receivers why no playlist came back, such as STALE,
                // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                loadFailedIntent.putExtra(STATUS_EXTRA, status.name());
                loadFailedIntent.putExtra(FILENAME_EXTRA, filename);
                
                //notify all registered receivers that the loading of a playlist has failed
                broadcastManager.sendBroadcast(loadFailedIntent);                	
            }
        }
        //------------------------------------------------------
        //EXPAND
        //------------------------------------------------------
        else if(EXPAND_ACTION.equals(action))
        {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	Playlist playlist = null;
        	
        	//the playlist to expand is the current one
        	String playlistId = null;
        	String filename = null;
        	boolean saveAfterExpanding = false;
        	// Snapshot of the static field, taken once, so the expansion works from the playlist
        	// that was current at the start even if the field is replaced meanwhile.
        	Playlist originalPlaylist = currentPlaylist;
        	
        	if(null != originalPlaylist)
        	{
        		playlistId = originalPlaylist.id;
        	
	        	//get the params
	        	int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
	        	int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
	        	int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
	        	int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
	            filename = intent.getStringExtra(FILENAME_EXTRA);
	            // A save follows only when the extra asks for it and the filename is not empty. A
	            // null filename still takes the extra, and savePlaylist then reports ERROR_SAVING.
	            saveAfterExpanding = (("".equals(filename) ? false : 
	            									    intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)));
	
	        	// A cancelled request is reported here once and ends.
	        	if(cancelled)
	        	{
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, originalPlaylist.id);                	
	            	
	            	return;
	        	}
	            else if(null != originalPlaylist)
	            {
	            	Resources resources = getResources();
	            	
	            	if(null != resources)
		            {
	            		//a new PlaylistBuilder, seeded with the original playlist's id
	            		//and name, performs the expansion
	            		playlistExpander = new PlaylistBuilder(originalPlaylist.id, 
	            				                               originalPlaylist.title);
	
	                	if(null != playlistExpander)
		                {
		            		// Each of the four ids must name a string-array resource; the default
		            		// 0 names none, so getStringArray throws Resources.NotFoundException.
		            		String[] files = resources.getStringArray(filesResId);
		            		String[] titles = resources.getStringArray(titlesResId);
		            		String[] descriptions = resources.getStringArray(descriptionsResId);
		            		String[] trackTypes = resources.getStringArray(trackTypesResId);
		            		
		            		//configure the expander using the ORIGINAL playlist
		            		playlistExpander.description = originalPlaylist.description;
		            		playlistExpander.imageUrl = originalPlaylist.imageUrl;
		            		playlistExpander.author = originalPlaylist.author;
		            		playlistExpander.language = originalPlaylist.language;
			            	// The build runs on the worker thread; a CANCEL arriving meanwhile
			            	// calls cancel on this builder, which is checked right after.
			            	playlist = playlistExpander.addTracks(files, 
				                                                titles, 
				                                                descriptions, 
				                                                trackTypes).build();
		                }	            
		            }                
	            }
        	}
        	else
        	{
        		// With no current playlist there is nothing to expand, so the error carries
        		// neither filename nor id.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		
        		return;
        	}
	            
        	//the expansion may have been cancelled
        	if((null != playlistExpander) && playlistExpander.isCancelled())
        	{
        		// This check comes before the result check, so a cancelled build reports
        		// CANCELLED_EXPANDING even when build returned a playlist.
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        		
        		return;		    
        	}
        	else if(null != playlist)
        	{
        		// EXPANDED is set and AudioService notified before currentPlaylist is switched to
        		// the expanded playlist.
        		setStatus(PlaylistStatus.EXPANDED);
        		
        		//hand the ORIGINAL playlist to the AudioService
        		AudioService.onPlaylistExpanded(originalPlaylist);	            		

            	if(null != playlist)
            	{
                    Intent expandedIntent = new Intent();
                    
                    expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // From here on, a later SAVE writes the expanded playlist.
                    currentPlaylist = playlist;
                    
                    expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    
                    //notify all registered receivers that the expansion of the playlist
                    //has completed successfully
                    broadcastManager.sendBroadcast(expandedIntent);        
                }
        		
        		//save the new playlist if requested
            	if(saveAfterExpanding)
        		{
            		// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so EXPANDED is
            		// overwritten and a second broadcast follows the expanded one.
            		savePlaylist(playlist, filename);
        		}
	        }
        	else
            {
            	// Reached when no playlist came out of the build steps, for example when resources
            	// were unavailable or build returned null.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
        }        
        //------------------------------------------------------
        //SAVE
        //------------------------------------------------------
        else if(SAVE_ACTION.equals(action))
        {
        	// SAVING is set here and again inside savePlaylist; a null currentPlaylist or a
        	// missing filename ends as ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));            
        }
        //------------------------------------------------------
        //CANCEL
        //------------------------------------------------------
        else if(CANCEL_ACTION.equals(action))
        {
        	//do nothing
        	//onStartCommand() handles the cancellation
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread for every start, even while onHandleIntent is busy, so
		// cancellation is done here rather than waiting in the queue.
		if((null != intent) && CANCEL_ACTION.equals(intent.getAction()))
		{
			// Nothing in this instance clears this flag, so any later LOAD, or EXPAND with a
			// current playlist, queued on it also ends as cancelled.
			cancelled = true;
			
			//tell the loader to bail
			if(null != playlistLoader)
			{
				playlistLoader.state = LoaderState.CANCELLED;
			}
			
			//stop the expander
	        if(null != playlistExpander)
	        {
	        	playlistExpander.cancel();
	        }
			
			// stopSelf ends the service, which leads to onDestroy; the intent is still handed to
			// super below, which queues it like any other.
			stopSelf();
		}
		
		return(super.onStartCommand(intent, flags, startId));
	}
}
