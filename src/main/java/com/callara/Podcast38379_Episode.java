/*
 * Shows one podcast episode from the shared current playlist and drives its playback and offline
 * download through two bound services: an audio service that plays tracks and an audio cache
 * service that downloads files and keeps play positions. onStart loads the playlist, binds both
 * services and registers three local broadcast receivers; onStop saves the cache, unbinds the
 * services and unregisters the receivers, so the bindings and receivers exist only between those
 * two callbacks. Track display is centralised in loadTrack, which sets trackIndex, fills the
 * header and description views, and then resyncs the status text, seek bar, menu items and
 * play/pause buttons. Most broadcast handlers first check that the broadcast concerns the file or
 * track selected by trackIndex. Menu and button actions either call the bound services directly or
 * send them intents through startService.
 */
package com.callara;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast38379_Episode extends AndromoActivity
{
    /**
     * Constructor
     */
    public Podcast38379_Episode()
    {
    	// A value of -1 in themeId and trackIndex means unset. onCreate looks the theme id up only
    	// while it is still -1, and the restore paths in onCreate and onStart treat a trackIndex
    	// of -1 as no track loaded yet.
    	themeId = -1;
    	trackIndex = -1;
    	shareEnabled = true;
    	
    	// This is only the initial mode. onStart overwrites playerType with
    	// PodcastPreferences.getDefaultPlayMode every time the activity starts.
    	playerType = PlayerType.STREAM;
    	
    	// Default ARGB tint for the play/pause icons and the time and status texts.
    	// applyThemeColor replaces it with the toolbar theme's text color or with the swatch text
    	// color.
    	toolbarIconColor = 0xDFFFFFFF;
    }
    
    /**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
        // The same instance is kept for the activity's lifetime, so onStop unregisters the
        // receivers through the manager that onStart registered them with.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	
		/*
		 * Set the title.
		 */		
		setToolbarTitle(R.string.Podcast38379_activity_title);
		
		/*
		 * Inflate the center toolbar if present
		 */
        final ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the episode controls layout. Because the inflated id is set to
        // NO_ID, the inflated root keeps whatever id its own layout gives it.
        if (toolbarStub != null)
        {
        	toolbarStub.setLayoutResource(R.layout.episode_controls);
        	toolbarStub.setInflatedId(ViewStub.NO_ID);
	        // Single inflation: Make it as if it was never there
	       View toolbarView = toolbarStub.inflate();
	       
	       // If inflation produced no view, the stub is hidden so it takes no space.
	       if (toolbarView == null)
	           toolbarStub.setVisibility(View.GONE);
        }

        /*
         * Hook up playback controls if present
         */
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        // Play and pause get the shared listener instances from the field initialisers. Both are
        // also registered for the long-press menu that onCreateContextMenu builds.
        if (playButton != null)
        {
            playButton.setOnClickListener(playButtonListener);

            this.registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseButtonListener);

            this.registerForContextMenu(pauseButton);
        }        
        
        // The buttons container gets only a context menu here. Its click listener is chosen later
        // by updatePlayPauseButtons, according to the playback state.
        if (buttonsView == null)
        	buttonsView = findViewById(R.id.buttons);
        
        if (buttonsView != null)
        	this.registerForContextMenu(buttonsView);
        
        /*
         * Restore any saved info
         */
        if (themeId == -1)
        	themeId = ResourceLookup.getId(this, "com.callara.Podcast38379");
        
        // On recreation the index saved by onSaveInstanceState comes back under "Track". loadTrack
        // runs here only if a playlist reference is already set. Otherwise the restored index
        // stays in trackIndex, and onStart loads it after fetching the playlist.
        if (bundle != null)
        {
        	this.trackIndex = bundle.getInt("Track");
        	
        	if (this.playlist != null && this.trackIndex != -1)
        	{
        		//Stay on page during pause/resume/rotate
        		this.loadTrack(trackIndex);        		
        	}        	
        }
        
        // This branch needs both a playlist and no restored index. When it is skipped, onStart
        // performs the same intent-based initialisation.
        if (this.playlist != null && this.trackIndex == -1)
        {
        	//Initialize from start intent
    	    Intent startIntent = getIntent();
    	    if (startIntent != null)
    	    {
    			// The value is -1 when the intent has no TRACK_INDEX extra. loadTrack acts only if
    			// the playlist has an item at that index.
    			int index = startIntent.getIntExtra("TRACK_INDEX", -1);
    			
    			// The reference is refreshed from the playlist manager first, so the index is
    			// resolved against the current playlist.
    			this.playlist = Podcast38379_PlaylistManager.getCurrentPlaylist();
    			
    			this.loadTrack(index);
    	    }
        } 
        
		//Load initial ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);		
		// onDelayedAdLoad repeats this call into the same container.
		AdLoader.loadAd(this, adLayout);
		
    	// Hardware volume keys adjust the music stream while this activity is in front, even when
    	// nothing is playing.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	// Passing -1 makes applyThemeColor take its text color from the toolbar theme instead of a
    	// palette swatch.
    	this.applyThemeColor(-1);
	}
	
	/**************************************************
	 * AndromoActivity overrides
	 **************************************************/

	@Override
	protected void setContentView()
	{
		// Supplies the layout whose view ids every findViewById in this class relies on.
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38379_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatchColor of -1 means no swatch was found. The bars then keep their background, but
		// the text color is still applied below.
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			
			// The controls bar and the episode header both take the swatch color, so they match
			// the toolbar.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);					
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
			
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(this.toolbarColor);
		}
		
		// textColor may itself be -1, in which case applyThemeColor falls back to the toolbar
		// theme's text color.
		applyThemeColor(textColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return accessChecker.isReachable(this, "material");		
	}	
	
	/**
	 * Reload the ad once delayed ad loading is possible.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// The same container as in onCreate. It is looked up again because no reference to it is
		// kept.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Called when the activity is destroyed.
	 */
	@Override 
	public void onDestroy()
	{
		super.onDestroy();
		// Stops the current-time blink that startStatusBlink may have left running.
		if (this.blinkController != null)
			this.blinkController.stop();
	}	
		
	@Override
    public void onResume()
    {
    	super.onResume();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }
    
    @Override
    public void onBackPressed()
    {
    	// Back finishes this activity explicitly before the superclass back handling runs.
    	this.finish();
    	
    	super.onBackPressed();
    }
    
    /**
     * Handle onStart to load audio service and connect controls
     */
    @Override
    public void onStart()
    {    	
    	// The superclass runs first; the playlist lookup, service binds and receiver registration
    	// follow.
    	super.onStart();
    	
    	//Load the playlist if we don't have a reference
    	if (this.playlist == null)
    	{
        	// The playlist comes from the shared manager when this instance has none, as on a
        	// fresh instance after onCreate.
        	this.playlist = Podcast38379_PlaylistManager.getCurrentPlaylist();
    	}
    	// With a known trackIndex, whether restored or set earlier, the display is reloaded so it
    	// matches the current state after a restart. Otherwise TRACK_INDEX from the launching
    	// intent selects the track, and -1 loads nothing.
    	if (this.playlist != null)
    	{
	    	//Keep track index already loaded
	        if (this.trackIndex != -1)
	        {
	    		// Synchronize UI
	    		loadTrack(trackIndex);
	        }
	        else
	        {
	        	//Initialize from start intent
	    	    Intent startIntent = getIntent();
	    	    if (startIntent != null)
	    	    {
					int index = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						this.loadTrack(index);
	    	    
	    	    }
	        }       
    	}
    	
    	//Load the preference settings
    	playerType = PodcastPreferences.getDefaultPlayMode(this);
    	
        // Connect to the audio service
        if (!this.audioServiceBound && !this.audioBindPending)
        {
        	// The pending flag is set before bindService, so a second onStart before
        	// onServiceConnected does not bind twice. onStop clears it together with
        	// audioServiceBound.
        	this.audioBindPending = true;
        	
            Intent audioIntent = new Intent("com.callara.audio.action.START", 
            								null, 
            								getApplicationContext(), 
            								AudioService.class);	
            
            // Player type 2 is the same value this class writes into the audio service and checks
            // in STATE_CHANGED broadcasts.
            audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

            // The audio service is only bound here. playTrack starts it explicitly later through
            // startAndBindAudio.
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Connect to the audio cache service
        if (!this.cacheBound && !this.cacheBindPending)
        {
        	// Set before starting and binding, so repeated onStart calls do not bind again while
        	// the first bind is still pending.
        	this.cacheBindPending = true;
        	        	
            Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", 
            								null, 
            								getApplicationContext(), 
            								AudioCacheService.class);	
			
            //Start the service so it lives on past lifetime of bind
            startService(cacheIntent);
            
            //Then bind to it
            bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.cacheBound && this.audioCacheService != null)
        {
            //Preload the cache if needed
        	this.audioCacheService.setCurrentFile("audio_cache.dat");
        	// Repeats the file selection made in audioCacheServiceConnection, so an already bound
        	// cache service works on the same two cache files after a restart.
        	this.audioCacheService.preloadFile("Podcast38379_cache.dat");
        }
        
        //Create state change receiver if needed
        if (this.audioReceiver == null)
        {		        	
			// The receiver is created and registered only while the field is null. onStop
			// unregisters it and nulls the field, so each start/stop cycle registers it exactly
			// once.
			IntentFilter stateFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");					
			stateFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.callara.broadcast.ERROR");
			// Adding CATEGORY_DEFAULT lets broadcasts that carry that category match this filter.
			// Broadcasts without any category match regardless.
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	this.audioReceiver = new AudioServiceReceiver();
        	
    		if (this.audioReceiver != null)
    		{
    			this.localBroadcastManager.registerReceiver(audioReceiver, stateFilter);
    		}
        }
        
        //Create download progress receiver if needed
        if (this.fileDownloaderReceiver == null)
        {		        	
			// The progress, cancel and error actions are the ones FileDownloaderReceiver acts on.
			IntentFilter downloadFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");					
			downloadFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	this.fileDownloaderReceiver = new FileDownloaderReceiver();
        	
    		if (this.fileDownloaderReceiver != null)
    		{
    			this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloadFilter);
    		}
        }
        
        //Create cache changed receiver if needed
        if (this.audioCacheReceiver == null)
        {		        	
			// AudioCacheServiceReceiver has a branch for each of the eight actions registered
			// here.
			IntentFilter cacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	this.audioCacheReceiver = new AudioCacheServiceReceiver();
        	
    		if (this.audioCacheReceiver != null)
    		{
    			this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
    		}
        }
        
        // Synchronize UI
        this.updateSeekBar();
    }
    
    /**
     * Handle onStop to unbind from the services and free up resources
     */    
    @Override
    public void onStop()
    {    		
    	// The superclass runs first, then the cache progress is saved while audioCacheService
    	// still refers to the bound service; the reference is cleared further down.
    	super.onStop();
    	
    	//Save current download progress
    	AudioCacheService.saveCache(this, this.audioCacheService);
    	
    	//Free up audio service connection
        if (this.audioServiceBound || this.audioBindPending)
        {
        	// Unbinding also covers a bind that is still pending, because the connection was
        	// already passed to bindService. All three fields are reset so the next onStart binds
        	// again.
        	unbindService(audioServiceConnection);
        	
        	this.audioServiceBound = false;
        	this.audioBindPending = false;
        	this.audioService = null;
        }
        
    	//Free up cache service connection
        if (this.cacheBound)
        {
        	// cacheBindPending is cleared together with cacheBound, so onStart can start and bind
        	// the cache service afresh.
        	unbindService(audioCacheServiceConnection);
        	
        	this.cacheBound = false;
        	this.cacheBindPending = false;
        	this.audioCacheService = null;
        }
     
        //Unregister audio state change receiver
        if (this.audioReceiver != null)
        {
    		// Each receiver is unregistered and its field nulled, so the null checks in onStart
    		// recreate and re-register it.
    		this.localBroadcastManager.unregisterReceiver(audioReceiver);
    		
        	this.audioReceiver = null;
        }
        
        //Unregister download receiver
        if (this.fileDownloaderReceiver != null)
        {
    		this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
    		
        	this.fileDownloaderReceiver = null;
        }
        
        //Unregister cache change receiver
        if (this.audioCacheReceiver != null)
        {
    		this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
    		
        	this.audioCacheReceiver = null;
        }
        
        //Clear references
        this.statusText = null;
        // Cached view references are dropped. getSeekBar, updateStatusText and setStatusMessage
        // look them up again by id on next use.
        this.seekBar = null;
    }
    
    /**
     * Save the current track index
     */
    @Override
	public void onSaveInstanceState(Bundle bundle)
	{
    	// trackIndex is stored after the superclass state, under the "Track" key that onCreate
    	// reads back.
    	super.onSaveInstanceState(bundle);
    	
    	//Save the track index
    	bundle.putInt("Track", this.trackIndex);
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}
    
    /**
     * Handle a new intent by loading the requested track
     */
    @Override
    public void onNewIntent(Intent intent)
	{
    	//Ensure new intent is saved as the intent for the activity
    	if (intent != null)
    	{
	    	// The new intent replaces the stored one, so later getIntent calls in onStart read its
	    	// TRACK_INDEX.
	    	this.setIntent(intent);
    	
	    	Playlist newPlaylist = Podcast38379_PlaylistManager.getCurrentPlaylist();
			// A null current playlist keeps the previous reference instead of clearing it.
			if (newPlaylist != null)
			{
				this.playlist = newPlaylist;
			}
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing extra or -1 leaves the displayed track unchanged.
			if (index != -1)
				this.loadTrack(index);
    	}
	}
    
    //*********************************************************
    // Audio sync
    //*********************************************************
    
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
	    public void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder)service;

            // If the reference yields null, the connection is ignored. audioServiceBound then
            // stays false while audioBindPending stays true.
            audioService = (AudioService)binder.serviceReference.get();
            
            if (audioService == null)
            	return;            
   
            audioServiceBound = true;
            
            // The seek bar is synced as soon as the service is usable, before the playlist
            // reconciliation below.
            updateSeekBar();
            
        	//If playlist has been set
            if (playlist != null)
            {
            	//Make sure this is the active playlist
            	Playlist activePlaylist = audioService.getPlaylist();
            	// A non-empty playlist in the service is adopted when it is the same list,
            	// replaced when it is idle, and left alone while it is preparing, playing or
            	// paused. An empty or missing one is replaced by this activity's playlist.
            	if (activePlaylist != null && activePlaylist.size() != 0)
            	{
	            	// Taking the service's instance shares its current index and playback state
	            	// with this activity. A different list is swapped in only if none of the three
	            	// busy states holds.
	            	if (playlist.isSamePlaylist(activePlaylist))
	            	{
	            		//Sync the existing playlist
	            		playlist = activePlaylist;
	            	}
	            	else if (!(activePlaylist.playbackState == AudioService.PlaybackState.Preparing || 
	            			   activePlaylist.playbackState == AudioService.PlaybackState.Playing || 
	            			   activePlaylist.playbackState == AudioService.PlaybackState.Paused))
	            	{
	            		//If old playlist is no longer active
	            		audioService.setPlaylist(playlist);
	            		
	            		//Use the podcast player type
	    		    	audioService.playerType = 2;	            		
	            	}            	
            	}
            	else
            	{
            		//Start playback for this playlist
            		audioService.setPlaylist(playlist);
            		
            		//Use the podcast player type
    		    	audioService.playerType = 2;
            	}
            	
            	//Make sure menu refreshes
            	supportInvalidateOptionsMenu();
            	
            	if (audioService != null)
            	{
            		//Make sure UI matches current playback state
            		if (playlist.getCurrentIndex() == trackIndex)
        			{
                		// When the service is paused on this exact track and item, the time text
                		// is made steady instead of blinking.
                		if (audioService.state == AudioService.PlaybackState.Paused)
                		{
                			AudioItem currentItem = playlist.getCurrentItem();
            	    		if (currentItem != null)
            	    		{
            		    		if (currentItem.isSameAs(audioService.getCurrentItem()))
            		    		{
            		    			stopStatusBlink();
            		    		}
            	    		}
                		}
        			}
            	}
            
        	}
            else
            {
            	// Without a playlist, for example after a start with no track data, the service's
            	// saved playlist is adopted. This happens only when it is non-empty, was made with
            	// player type 2, and names this class either exactly or through its class-name
            	// fragment.
            	Playlist saved = audioService.getPlaylist();
            	if (saved != null && saved.size() > 0)
            	{
            		if (audioService.getPlayerType() == 2)
            		{
            			//Load saved playlist
	            		String Podcast38379Domain = getClass().getName();
	            		if (Podcast38379Domain.equals(saved.activityClassName) || Podcast38379Domain.contains(saved.classNameFragment))
	            		{
		            		playlist = saved;
		
			            	//Start display of position
		    	    		loadTrack(playlist.getCurrentIndex());
	            		}
            		}
            	}
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and the reference are cleared. audioBindPending keeps its value until
            // onStop.
            audioServiceBound = false;
            audioService = null;
        }
    };
    
    //*********************************************************
    // Audio cache sync
    //*********************************************************
    
    private boolean cacheBindPending;
    
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
	    public void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)service;

            // cacheBound is set even when the reference is null, so onStop still unbinds this
            // connection.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            
            cacheBound = true;
            
            if (audioCacheService != null)
            {
            	//Load primary cache file
            	audioCacheService.setCurrentFile("audio_cache.dat");
            	
            	//Set filename for the cache
            	audioCacheService.preloadFile("Podcast38379_cache.dat");
            	
            	if (playlist != null)
            	{
                	// With a playlist loaded, the status text is refreshed from the cache. The
                	// saved position is restored unless the audio service is already on this track
                	// of this playlist, in which case updateSeekBar has shown the live position
                	// instead.
                	AudioItem item = playlist.getItem(trackIndex);
                	if (item != null)
                	{
                		refreshStatus(item.uri);
                		
                		//Unless we are already sync'd to the audio service
                		if (audioService == null || 
                				((playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) == false)
                		{
		        			restoreProgress(item.uri);
                		}
                	}
                	
                	//Make sure menu refreshes
                	updateOptionsMenu();
            	}
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The reference is cleared, so every cache-dependent path falls back to its
            // null-service branch.
            cacheBound = false;
            audioCacheService = null;
        }
    };
    
    //************************************************************
    // Audio service receiver
    //************************************************************
    
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if ("com.callara.broadcast.STATE_CHANGED".equals(action))
	    	{
	    		// The state arrives as the name of an AudioService.PlaybackState constant and is
	    		// converted with valueOf below.
	    		final String playbackState = intent.getStringExtra("com.callara.extra.STATE");
	    		int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
	    		
	    		AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
	    		
	    		//If this is for Podcast38379 and for the current track
	    		if (playerType == 2 && playlist != null && currentItem != null &&
	    			playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
	    		{
		    		// Reached only for player type 2 broadcasts whose current item is the track on
		    		// screen. valueOf throws IllegalArgumentException for an unknown name and
		    		// NullPointerException if the extra is missing.
		    		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);					
	
	    			// Toggle Play and Pause button states
	    	        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
	    	        
	    	        // Synchronize UI state
	    	        if (state == AudioService.PlaybackState.Playing)
	    	        {
	    	        	// Playing restarts the once-per-second progress updater through
	    	        	// updateSeekBar. It also shows the cache status, or PLAYING if the cache
	    	        	// reports none.
	    	        	updateSeekBar();
	    	        	
	    	        	startStatusBlink();
	    	        	
	    	        	updateStatusText(getCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
	    	        	
	    	        	// The go-to-current-track item may need hiding now that this track is the
	    	        	// one playing.
	    	        	updateGotoCurrentItem();
	    			}
	    	        else if (state == AudioService.PlaybackState.Paused)
	    	        {
	    	        	stopStatusBlink();
	    	        	
	    	        	updateStatusText(CacheItem.CacheState.PAUSED);
	    	        }
	    	        else if (state == AudioService.PlaybackState.Stopped)
	    	        {
	        			// Stopped clears the position to 0:00. It shows the cache status, falling
	        			// back to STOPPED, which updateStatusText renders as empty text.
	        			resetSeekBar();
	        			
	    	        	startStatusBlink();
	    	        	
    	        		updateStatusText(getCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
	    	        }
	    	        else if (state == AudioService.PlaybackState.Preparing)
	    	        {
	    	        	startStatusBlink();
	    	        	
	    	        	if (playlist != null)
	    	        	{
	    	            	// Buffering is shown only for remote items that are not yet in the
	    	            	// cache. Local or downloaded items keep their current status.
	    	            	AudioItem item = playlist.getItem(trackIndex);
	    	            	if (item != null)
	    	            	{
	    	            		//If file needs to be downloaded
	    	            		if (item.isRemote() && (audioCacheService == null || audioCacheService.isDownloaded(item.uri) == false))
	    	            		{
	    	            			setStatusMessage(getString(R.string.buffering));
	    	            		}
	    	            	}
	    	        	}
	    	        }
	    		}
	    		else
	    		{
	    			// Any state change for another player type or another track returns this
	    			// screen to a stopped look: zero position, play button visible and blinking
	    			// time.
	    			resetSeekBar();
	    			
		        	updatePlayPauseButtons(false);
	    	        
		        	startStatusBlink();
	    		}
			}
	    	else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
	    	{	    			    		
	    		// Positions are accepted only for the file of the displayed track, compared by URI
	    		// through isCurrentFile.
	    		String sourceFile = intent.getStringExtra("com.callara.extra.FILE");
	    		
	    		//If the state changed for the current track
	    		if (isCurrentFile(sourceFile))
	    		{
	    			int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

	    			if (getSeekBar() != null)
	                {
	    		    	// Uses the seekBar field that getSeekBar has just filled in.
	    		    	seekBar.setProgress(seekPosition);
	    		    	
	    		    	setCurrentTime(TimeFormatter.formatTime(seekPosition));
	                }
	    			
	    			//Save current download progress
	    			if (audioCacheService != null)
	            	{
	                	// Each position update is also stored in the cache service, so
	                	// restoreProgress can show it when the page is opened again.
	                	audioCacheService.setLevel(sourceFile, seekPosition);
	            	}
	    		}
	    	}
	    	else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
	    		//Nothing to update
	    	}
	    	else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
	    	{
        		// This local trackIndex shadows the field, which is reached through
        		// Podcast38379_Episode.this. The page follows the service to a new track only when
        		// this activity's playlist is the active one.
        		int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
        		if (trackIndex != Podcast38379_Episode.this.trackIndex && isPlaylistActive())
        			loadTrack(trackIndex);
	    	}
	    	else if ("com.callara.broadcast.ERROR".equals(action))
	    	{
	    		// The generic error label is shown only while an audio service is bound; no file
	    		// check is made.
	    		if (audioService != null)
    			{
	    			updateStatusText(CacheItem.CacheState.ERROR);
    			}
	    	}        
	    }
	}
	
    //************************************************************
    // File downloader receiver
    //************************************************************
    
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
	    	{
	    		String sourceFile = intent.getStringExtra("com.callara.extra.FROM_URI");
	    		
	    		// Missing or empty source URIs are ignored in each branch of this receiver.
	    		if (sourceFile != null && sourceFile.length() > 0)
	    		{
		    		//If the state changed for the current track
		    		if (isCurrentFile(sourceFile))
		    		{
		    			long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
		    			long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
		    			// With a known total, the status reads as "x of y" and the bar is scaled.
		    			// With totalBytes 0, meaning the length is unknown, only the received
		    			// amount is shown.
		    			if (totalBytes > 0)
		    			{
		    				setStatusMessage(TimeFormatter.formatProgress(context, 
		    																	   progressBytes, 
		    																	   totalBytes, 
		    																	   context.getString(R.string.downloading_x_of_y_bytesize)));
		    			
		    				// Both sizes go through the same conversion, so the max and the
		    				// progress share a unit.
		    				int progressKilobytes = TimeFormatter.toProgressValue(progressBytes);
		    				int totalKilobytes = TimeFormatter.toProgressValue(totalBytes);
		
			    			if (downloadProgress == null)
			    				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
			    			
			    			if (downloadProgress != null)
			    			{
			    				downloadProgress.setMax(totalKilobytes);			    				
			    				downloadProgress.setProgress(progressKilobytes);
			    				
			    				// The bar stays visible while progress is below the total and is
			    				// hidden once they are equal, so a finished download leaves no
			    				// bar.
			    				if (progressKilobytes < totalKilobytes)
			    					downloadProgress.setVisibility(View.VISIBLE);
			    				else
			    					downloadProgress.setVisibility(View.GONE);
			    			}
		    			}
		    			else
		    			{
		    				setStatusMessage(TimeFormatter.formatBytes(context, 
		    																	   progressBytes, 
		    																	   context.getString(R.string.downloading_x_bytesize)));		    				
		    			}
		    			
		    	        // The menu is rechecked on every progress update. updateOptionsMenu
		    	        // invalidates it only when a visibility actually changes.
		    	        updateOptionsMenu();	    		    	        
		    		}
	    		}
	    	}
	    	else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
	    	{
	    		String sourceFile = intent.getStringExtra("com.callara.extra.FROM_URI");
	    		
	    		if (sourceFile != null && sourceFile.length() > 0)
	    		{
		    		//If the state changed for the current track
		    		if (isCurrentFile(sourceFile))
		    		{
		    			//This might not be from current AudioCacheService
		    			updateStatusText(CacheItem.CacheState.CANCELLED);
		    			
		    	        // Cancellation removes the progress bar and lets the download menu item
		    	        // reappear.
		    	        hideDownloadProgress();
	
						updateOptionsMenu();
		    		}
	    		}
	    	}
	    	else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
	    	{
	    		String sourceFile = intent.getStringExtra("com.callara.extra.FROM_URI");
	    		
	    		if (sourceFile != null && sourceFile.length() > 0)
	    		{
		    		//If the state changed for the current track
		    		if (isCurrentFile(sourceFile))
		    		{
		    			//We might not have a cache
		    			String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
		    			// A non-empty message from the sender is shown inside the error_message
		    			// string. Otherwise the generic ERROR label is used.
		    			if (errorMessage != null && errorMessage.length() > 0)
			    			setStatusMessage(context.getString(R.string.error_message, errorMessage));
		    			else
		    				updateStatusText(CacheItem.CacheState.ERROR);
	
			    		hideDownloadProgress();
	
						updateOptionsMenu();
		    		}
	    		}
	    	}    	
	    }
	}	
	
    //************************************************************
    // Audio cache receiver
    //************************************************************
    
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
	    	{
	    		String filename = intent.getStringExtra("com.callara.extra.FILENAME");
	    		
	    		if (filename != null)
	    		{
		    		// Only the two cache files that this activity selects in its cache connection
		    		// trigger a menu refresh.
		    		if (filename.equals("audio_cache.dat") || 
		    			filename.equals("Podcast38379_cache.dat"))
		    		{
		    			updateOptionsMenu();
		    		}
	    		}
	    	}
	    	else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
	    	{
	    		String sourceFile = intent.getStringExtra("com.callara.extra.FROM_URI");					
	    		
	    		if (sourceFile != null && sourceFile.length() > 0)
	    		{
		    		//If the state changed for the current track
		    		if (sourceFile.equals(getCurrentFile()))
		    		{
		    			updateOptionsMenu();	    		    	        
		    		}
	    		}
	    	}
	    	else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	    			 "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
	    	{
	    		final String sourceFile = intent.getStringExtra("com.callara.extra.FROM_URI");					
	    		
	    		if (sourceFile != null && sourceFile.length() > 0)
	    		{
		    		//If the state changed for the current track
		    		if (sourceFile.equals(getCurrentFile()))
		    		{
		    			// For a finished or already cached download, the progress bar goes away,
		    			// the menu swaps download for delete, and the status becomes DOWNLOADED.
		    			hideDownloadProgress();
	
						updateOptionsMenu();
						
						updateStatusText(CacheItem.CacheState.DOWNLOADED);
						
						//Get the last play position if the service is on this track
						int progressPosition = -1;
						// isCurrentTrackPlaying is checked first, so audioService is known to be
						// non-null before its methods are called.
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
							progressPosition = audioService.getCurrentPosition();
						
		    			// If the service is playing or paused on this track, its position is
		    			// stored along with the new status, so the listening position is kept.
		    			// Otherwise only the status changes.
		    			if (audioCacheService != null && playlist != null)
		    			{
		    				//Preserve the existing position
		    				if (progressPosition != -1)
			                	audioCacheService.setLevelWithStatus(sourceFile, progressPosition, CacheItem.CacheState.DOWNLOADED);
		    				else
		    					audioCacheService.setStatus(sourceFile, CacheItem.CacheState.DOWNLOADED);
		    			}
		    		}
	    		}
	    	}    	
	    	else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	    	{
	    		String sourceFile = intent.getStringExtra("com.callara.extra.FILE");					
	    		
	    		if (sourceFile != null && sourceFile.length() > 0)
	    		{
		    		//If the state changed for the current track
		    		if (sourceFile.equals(getCurrentFile()))
		    		{
		    			// The status arrives as a CacheItem.CacheState constant name; valueOf
		    			// throws for an unknown name.
		    			String statusString = intent.getStringExtra("com.callara.extra.STATUS");					
		    			if (statusString != null)
		    			{
					    	CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);	    		
					    	
		    				//This might not be from current AudioCacheService		    		
					    	updateStatusText(status);
	
		    				updateOptionsMenu();
	    		    	}
	    		    	
		    		}
	    		}
	    	}
	    	else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
	    	{	    		
	    		String sourceFile = intent.getStringExtra("com.callara.extra.FROM_URI");					
	    		
	    		if (sourceFile != null && sourceFile.length() > 0)
	    		{
		    		//If the state changed for the current track
		    		if (sourceFile.equals(getCurrentFile()))
		    		{
		    			// The deleted message stays for 4.5 seconds. Afterwards the text is
		    			// recomputed from the audio service's playing or paused state, or else
		    			// from the cache status.
		    			setStatusMessage(context.getString(R.string.status_deleted));
		    			
				        if (handler != null)
				            handler.postDelayed(new Runnable()
				            {
				                public void run()
				                {				                        			                
				                    // The services are read when the runnable runs, not when it
				                    // was posted, so a service unbound in the meantime is covered
				                    // by these null checks.
				                    if (audioService != null)
				                    {
					                    if (audioService.isPlaying())
					                    	updateStatusText(CacheItem.CacheState.PLAYING);
					                    else if (audioService.isPaused())
					                    	updateStatusText(CacheItem.CacheState.PAUSED);
					                    else if (audioCacheService != null)
					                    	updateStatusText(audioCacheService.getStatus(getCurrentFile()));
				                    }
				                    else if (audioCacheService != null)
				                    {
				                    	updateStatusText(audioCacheService.getStatus(getCurrentFile()));
				                    }
				                    
    		    	        		updateOptionsMenu();
				                }
				            }, 4500); //Leave message on screen for 4.5 seconds
		    			
	    		    	// The toast appears at once, alongside the status message posted above.
	    		    	Toast.makeText(Podcast38379_Episode.this, 
	    		    				   context.getString(R.string.downloaded_file_deleted), 
	    	    				       Toast.LENGTH_LONG).show();

		    		}
	    		}
	    	}
	    	else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
	    	{
	    		String sourceFile = intent.getStringExtra("com.callara.extra.FROM_URI");					
	    		
	    		if (sourceFile != null && sourceFile.length() > 0)
	    		{
		    		//If the state changed for the current track
		    		if (sourceFile.equals(getCurrentFile()))
		    		{
		    			// A cache cancellation shows the CANCELLED label and lets the download
		    			// item return.
		    			updateStatusText(CacheItem.CacheState.CANCELLED);
		    			
		    			updateOptionsMenu();
		    		}
	    		}
	    	}
	    	else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
	    	{
	    		String sourceFile = intent.getStringExtra("com.callara.extra.FROM_URI");					
	    		
	    		if (sourceFile != null && sourceFile.length() > 0)
	    		{
		    		//If the state changed for the current track
		    		if (sourceFile.equals(getCurrentFile()))
		    		{
		    			//We might not have a cache
		    			String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
		    			// Same message rule as the downloader's error branch, but the progress bar
		    			// is left unchanged here.
		    			if (errorMessage != null && errorMessage.length() > 0)
			    			setStatusMessage(context.getString(R.string.error_message, errorMessage));
		    			else
		    				updateStatusText(CacheItem.CacheState.ERROR);
		    			
		    			updateOptionsMenu();
		    		}
	    		}
	    	}    	
	    }
	}
	
	/**************************************************
	 * Control initialization methods
	 **************************************************/
	
	final class PlaybackTypeClickListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View view)
	    {
	    	// Uses the current playerType, which onStart reads from preferences. Local, asset,
	    	// live and downloaded items play directly; other remote items stream or download
	    	// depending on that value.
	    	playTrack(playerType);
	    	
		    getActivityTitleForAnalytics();
	    }
	}
	
	final class PlayPauseClickListener implements View.OnClickListener
	{
	    @Override
	    public void onClick(View view)
	    {
	    	// pausePlayback does nothing unless the audio service is on the track shown here.
	    	pausePlayback();
	    }
	}
	
	/**
	 * startService keeps the audio service running independently of the binding. A bind is made
	 * only when none is complete yet; otherwise the bound service is simply reflected in the seek
	 * bar.
	 */
	private void startAndBindAudio(Intent audioIntent)
	{
		//Start connection to background music service
    	startService(audioIntent);

    	if (!audioServiceBound)
    	{
	    	audioBindPending = true;
	    	
	        bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
        else
        {
        	//Update the UI based on current state
        	updateSeekBar();
        }
	}

	
	/**************************************************
	 * Options menu methods
	 **************************************************/
    	    
    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater menuInflater = getMenuInflater();
    	
    	menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
     	
    	//Save the menu item references
    	this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);    	
    	// References are kept so onPrepareOptionsMenu and updateOptionsMenu can change visibility
    	// without searching the menu again.
    	this.downloadItem = menu.findItem(R.id.download);
    	this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	this.deleteItem = menu.findItem(R.id.delete);
   	
        // shareEnabled is assigned only in the constructor, where it is set true, so the share
        // item is kept.
        if (shareEnabled == false)
        {
			menu.removeItem(R.id.share);
        }
        else
        {
        	MenuItem shareMenuItem = menu.findItem(R.id.share);
        	if (shareMenuItem != null)
        	{
	    		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	

	    		if (shareMenuItem != null)
		    	{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					// The icon is set in code, so the share action appears in the toolbar with
					// this drawable.
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		    	}
        	}
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    /* Prepares the menu items to show current state */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)	
    {    	
    	//Configure the go to current track menu item
    	if (this.gotoCurrentItem != null)
    	{
	    	// Go to current track is visible only when this playlist is the one in the audio
	    	// service and its current index is a real track other than the one shown. For example,
	    	// playing index 3 while showing 5 makes it visible, and showing 3 hides it.
	    	if (playlist != null && audioService != null)
	    	{
	        	//Make sure this is the active playlist
	        	boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
	        	
	        	int currentPlaylistTrack = playlist.getCurrentIndex();
	        	
	        	this.gotoCurrentItem.setVisible(playlistActive && currentPlaylistTrack != -1 && currentPlaylistTrack != trackIndex);
	    	}
	    	else
	    	{
	    		this.gotoCurrentItem.setVisible(false);	    		
	    	}
    	}
    	
    	// Invalidate menu and enable actions 
		// that require a downloaded file	
		
		if (downloadEnabled && 
	    	audioCacheService != null && 
	    	playlist != null)
		{
    		// All three download items need downloadEnabled, a bound cache service and a playlist.
    		// If any of these is missing, the else branch hides all three.
    		String filename = getCurrentFile();
    		
        	AudioItem item = playlist.getItem(trackIndex);
        	// The download and cancel items require a downloadable item that is not yet in the
        	// cache; delete requires a remote item that is.
        	boolean fileIsDownloadable = (item != null && item.isRemote() && audioCacheService.isDownloaded(filename) == false);
        	
	    	if (this.downloadItem != null)
	    	{
	    		// Download appears when canDownload allows it, that is, when the file is not
	    		// queued, downloading, downloaded or playing.
	    		this.downloadItem.setVisible(fileIsDownloadable && canDownload(filename));
	    	}
	    	
	    	if (this.cancelDownloadItem != null)
	    	{
	    		// Cancel appears while the file is queued or downloading. updateOptionsMenu
	    		// recomputes it with isDownloading, which does not count QUEUED.
	    		this.cancelDownloadItem.setVisible(fileIsDownloadable && isQueuedOrDownloading(filename));
	    	}
	    	
	    	if (this.deleteItem != null)
	    	{
	    		// Delete appears only for a remote item whose file the cache reports as
	    		// downloaded.
	    		this.deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
	    	}
		}
		else
		{
	    	if (this.downloadItem != null)
	    	{
	    		this.downloadItem.setVisible(false);	    		
	    	}

	    	if (this.cancelDownloadItem != null)
	    	{
	    		this.cancelDownloadItem.setVisible(false);	    		
	    	}
	    	
	    	if (this.deleteItem != null)
	    	{
	    		this.deleteItem.setVisible(false);	    		
	    	}
		}
		
        return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		//Respond to menu click
    	switch (item.getItemId())
		{
			case R.id.preferences:
			{
		  	  	Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
		  	  	
		 		//Go to preferences activity
		  	  	startActivity(preferencesIntent);
				
				return true;
			}	
			case R.id.stop:
			{
				// Stop is ignored unless this playlist is the active one in the audio service. The
				// service is then stopped through an intent rather than through the binding.
				if (isPlaylistActive() == false)
		    		return true;
				
		    	Intent stopIntent = new Intent("com.callara.audio.action.STOP", 
		    			  					   null, 
		    			  					   getApplicationContext(), 
		    			  					   AudioService.class);
		    	
		    	//Stop audio service
		    	startService(stopIntent);					
				
				return true;
			}
			case R.id.download:
			{
			    // With a bound cache, the download starts directly. Otherwise a DOWNLOAD intent
			    // starts the cache service, with AUTOPLAY false to match the false argument of the
			    // direct call.
			    if (audioCacheService != null)
			    {
			    	audioCacheService.download(getCurrentFile(), false);
			    }
			    else
			    {
	    			Intent cacheIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", 
		    				  						null, 
		    				  						getApplicationContext(), 
		    				  						AudioCacheService.class);
		    		
		    		cacheIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
		    		cacheIntent.putExtra("com.callara.extra.AUTOPLAY", false);

			    	startService(cacheIntent);
			    }

	    		return true;
			} 
			case R.id.cancel_download:
			{
			    if (audioCacheService != null)
			    	audioCacheService.cancelDownload(getCurrentFile());
			    
			    return true;
			}
			case R.id.delete:
			{
			    if (audioCacheService != null)
			    {
			    	// Delete follows the same direct-or-intent pattern. The DELETED broadcast
			    	// later updates the status text.
			    	audioCacheService.deleteDownload(getCurrentFile());
			    }
			    else
			    {
	    			Intent cacheIntent = new Intent("com.callara.AudioCache.action.DELETE", 
	    					  						null, 
	    					  						getApplicationContext(), 
	    					  						AudioCacheService.class);
	    		
		    		cacheIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
	
			    	startService(cacheIntent);
			    }
			    
			    return true;
			}
			case R.id.rewind:
			{            
				// isPlaylistActive also guarantees audioService is non-null before seekTo is
				// called.
				if (isPlaylistActive() == false)
		    		return true;
				
	            audioService.seekTo(0);
	            
	    		if (audioCacheService != null && playlist != null)
				{
					//Save current download progress
	                AudioItem currentItem = playlist.getCurrentItem();
		            if (currentItem != null)
		            {
		            	// The stored position is cleared for the playlist's current item, which is
		            	// the one the service plays.
		            	audioCacheService.setLevel(currentItem.uri, 0);
		            }
				}
	                        
	            // The visible seek bar is zeroed only when the service's track is the one on
	            // screen.
	            if (getSeekBar() != null && isCurrentTrackPlaying())
	            {
	            	seekBar.setProgress(0);
	            	            	
	            	setCurrentTime("0:00");
	            }
				
				return true;
			}
			case R.id.goto_current_track:
			{				
			    if (playlist != null)
			    {
			    	// Loads the playlist's current index. -1 means nothing is current, and a toast
			    	// says so.
			    	int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						loadTrack(currentTrack);
						
						return true;
					}
					
				    // Error or not on current track
				    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			    }
			    else
			    {
				    // Error or not on current track
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();     	
			    }

				return true;
			}
			case R.id.share:
			{
				String toTitle = "";
				
				String title = getTitle().toString();
		    	if (playlist != null)
		    	{
	            	AudioItem episode = playlist.getItem(trackIndex);
	    			if (episode != null)
	    			{
		    			String episodeTitle = episode.title;
		    			// episodeMonth is taken from the item's artist field and episodeHost from
		    			// its album field. Non-empty values are appended in parentheses in the
		    			// order artist, album, date.
		    			String episodeMonth = episode.artist;
		    			String episodeHost = episode.album;
		    			String pubDate = episode.date;
		    			
		    			boolean hasMonth = (episodeMonth != null && episodeMonth.length() > 0);
		    			boolean hasHost = (episodeHost != null && episodeHost.length() > 0);
		    			boolean hasRelease = (pubDate != null && pubDate.length() > 0); 
		    			
		    			// For artist "A", album "B" and a parsable date, the text becomes "Title
		    			// (A, B, <formatted date>)". With only album "B" it becomes "Title (B)". A
		    			// date that DateParser cannot parse adds nothing.
		    			if (hasMonth || hasHost || hasRelease)
		    			{
		    				episodeTitle += " (";
		    				
		    				if (hasMonth)
		    				{
			    				episodeTitle += episodeMonth;
	    	
			    				if (hasHost)
			    				{	    					
			    					episodeTitle += ", " + episodeHost;
			    				}
	    		    				
		    					if (hasRelease)
		    					{	    					
		    						// The date is formatted with abbreviated names and date fields
		    						// only, in the device locale.
		    						Date parsedDate = DateParser.parse(pubDate);
		    						if (parsedDate != null)
		    							episodeTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | 
		    																													 DateUtils.FORMAT_SHOW_DATE);
		    					}
		    				}
		    				else if (hasHost)
		    				{
			    				episodeTitle += episodeHost;
	    	
		    					if (hasRelease)
		    					{	    					
		    						Date parsedDate = DateParser.parse(pubDate);
		    						if (parsedDate != null)
		    							episodeTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | 
		    																													 DateUtils.FORMAT_SHOW_DATE);
		    					}
		    				}
		    				else if (hasRelease)
		    				{	    					
		    					Date parsedDate = DateParser.parse(pubDate);
		    					if (parsedDate != null)
		    					{
		    						episodeTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | 
																								   		 DateUtils.FORMAT_SHOW_DATE);
		    					}
		    				}

		    				episodeTitle += ")";
		    			} 
		    			
		    			// The item's URI follows the composed title, so the shared text carries
		    			// the episode address.
		    			toTitle = episodeTitle + " " + episode.uri;
	    			}
		    	}
		    	else
		    	{
					// Without a playlist, only the activity title is shared. With a playlist but
					// no item at trackIndex, toTitle stays empty.
					toTitle = title;
		    	}
		    	
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
			
				shareIntent.setType("text/plain");
				// listening_to is a format string that receives the composed title as its
				// argument.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, toTitle));
				
				startActivity(shareIntent);
			
				return true;
			} 
			default:
			{
				return super.onOptionsItemSelected(item);
			}		
        }	
    }
    
    /**************************************************
	 * Context menu methods
	 **************************************************/
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		// The header is set on every build, before the state-dependent items are added.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Enable actions depending on current download state		

    	if (audioCacheService != null && playlist != null)
    	{
	    	// Ids 11 to 19 belong to this activity and are handled in onContextItemSelected.
	    	// addMenuItemIfMissing keeps each id at most once.
	    	AudioItem item = playlist.getItem(trackIndex);
	    	// A remote file not yet in the cache gets download-oriented choices. Any other item
	    	// gets play, pause and stop according to the service state.
	    	if (item != null && item.isRemote() &&
	    		audioCacheService.isDownloaded(getCurrentFile()) == false)
	    	{
	    		// Download-and-play and download appear together, under the same canDownload rule
	    		// as the options menu's download item.
	    		if (downloadEnabled && canDownload(getCurrentFile()))
		    	{
	    	        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
	    	        
			        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);	    	        
		    	}
	    		
		    	if (isQueuedOrDownloading(getCurrentFile()))
		    	{
			        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);	    	        
		    	}
		        
		        //Offer streaming unless the file is already streaming, downloading, downloaded or playing
        		String filename = getCurrentFile();
                if (audioCacheService != null)
		        {	        	
		        	CacheItem.CacheState itemStatus = audioCacheService.getStatus(filename);
		        	
		        	// Stream is offered only while the cache reports none of these five states, so
		        	// states such as NONE, QUEUED or CANCELLED still allow it.
		        	if (itemStatus != CacheItem.CacheState.STREAMING && 
				    	itemStatus != CacheItem.CacheState.DOWNLOADING && 
				    	itemStatus != CacheItem.CacheState.DOWNLOADED &&
				    	itemStatus != CacheItem.CacheState.PLAYING &&
				    	itemStatus != CacheItem.CacheState.PAUSED)
		        	{        				
	    	    	    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
		        	}        				    		        	
		        }
		        
		        // isCurrentTrackPlaying is checked first, so audioService is known to be non-null.
		        if (isCurrentTrackPlaying() && audioService.isPlaying())
		        {
			        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
		        }
		        
		    	if (isCurrentTrackPlaying() && 
		    	   (audioService.isPlaying() || audioService.isPaused()))
		        {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
		        }
	    	}
	    	else
	    	{	    		
	    		// With no audio service, isCurrentTrackPlaying is false, so the condition
	    		// short-circuits and Play is always added.
	    		if (audioService == null)
	    		{
		    		// Enable play only if service isn't playing
		    		if (isCurrentTrackPlaying() == false || audioService.isPlaying() == false)
		        	{	    			
		    	        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
	    		}
	    		else
	    		{
		    		// Enable play only if service isn't playing
		    		if (isCurrentTrackPlaying() == false || audioService.isPlaying() == false)
		        	{		    		
		    	        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
		        	}
		    		
			        if (isCurrentTrackPlaying() && audioService.isPlaying())
			        {
				        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			        }
			        
			    	if (isCurrentTrackPlaying() && (
			    	    audioService.isPlaying() || audioService.isPaused()))
			        {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			        }
	    		}
	    	}
	    	
    		// Rewind is offered whenever the seek bar shows a position above zero.
    		if (this.seekBar != null && this.seekBar.getProgress() > 0)
    		{
	    		addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
	    	}
    		
    		// Delete is added for any file the cache reports as downloaded.
    		if (this.audioCacheService.isDownloaded(getCurrentFile()))
    		{
    	        addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
    		}
		}
	}
	
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int resourceId)
	{
		// Looking up the id first means repeated calls leave a single item per id.
		final MenuItem menuItem = menu.findItem(itemId);
		if(menuItem == null)
		{
			menu.add(Menu.NONE, itemId, 0, resourceId);
		}
	}
    
	/**
	 * Run when context menu item selected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent serviceIntent;
		
		AudioItem currentItem;
		
	    switch (item.getItemId()) 
	    {
	    	case 15: //Play
        	{
        		// Play uses the preferred player type. Stream (14) passes PlayerType.STREAM
        		// regardless of the preference.
        		playTrack(playerType);
        		
    		    getActivityTitleForAnalytics();
    		    
    		    return true;
        	}
	    	case 16: //Pause
	    	{
	    		// Pause is acted on only when the service is on the track shown here.
	    		if (isCurrentTrackPlaying())
	    			pausePlayback();
	    		
    		    return true;
	    	}
	    	case 17: //Stop
	    	{
	    		// Same rule as the options-menu stop: an inactive playlist ignores the request.
	    		if (isPlaylistActive() == false)
		    		return true;
	    		
		        serviceIntent = new Intent("com.callara.audio.action.STOP", 
		    							   null, 
		    							   getApplicationContext(), 
		    							   AudioService.class);
		    	
		        //Stop playback service
		    	startService(serviceIntent);
		    	
    		    return true;
	    	}
	    	case 18: //Rewind
	    	{
	    		if (isPlaylistActive() == false)
		    		return true;
	            
	            // Mirrors the options-menu rewind; isPlaylistActive guarantees audioService is
	            // non-null.
	            audioService.seekTo(0);
	            
	    		if (audioCacheService != null && playlist != null)
				{
	                currentItem = playlist.getCurrentItem();
		            if (currentItem != null)
		            {
		            	audioCacheService.setLevel(currentItem.uri, 0);	            	
		            }
				}
	            
	    		if (getSeekBar() != null && isCurrentTrackPlaying())
	            {
	            	this.seekBar.setProgress(0);
	            	            	
	            	setCurrentTime("0:00");
	            }
    		    		
			    return true;
	    	}
	    	case 14: //Stream
	    	{	    		
	    		playTrack(PlayerType.STREAM);
	    		
    		    getActivityTitleForAnalytics();
    		    
    		    return true;
	    	}
	    	case 11: //Download and play
    		{			    		
	    		if (playlist != null)
	    		{
	            	AudioItem episode = playlist.getItem(trackIndex);
	            	if (episode != null)
	    			{
	    	    		// A fresh request code gives each PendingIntent its own identity, so
	    	    		// separate download-and-play requests do not overwrite one another.
	    	    		int requestCode = IdGenerator.nextId();
	                	// The pending intent is passed to the cache directly, or in the intent
	                	// under AUTOPLAY_INTENT with AUTOPLAY set to true, unlike the plain
	                	// download (12), which passes false.
	                	PendingIntent receiverIntent = Podcast38379.createPlayPendingIntent(this, playlist, trackIndex, episode.title, requestCode);
	                	
	                	//If cache is available
	                	if (audioCacheService != null)
	                	{
			    			audioCacheService.startDownload(getCurrentFile(), false, true, receiverIntent);
	                	}
	                	else
	                	{
			    			Intent cacheIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", 
										  		   				  						 null, 
 										  		   				  						 getApplicationContext(), 
						  		   				  						             AudioCacheService.class);
									
							cacheIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
							cacheIntent.putExtra("com.callara.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", receiverIntent);
	
							startService(cacheIntent);
	                	}
	                	
	                	getActivityTitleForAnalytics();
	    			}
	    		}
	    		
    		    return true;
    		}			
	    	case 12: //Download
	    	{			    		
    			if (audioCacheService != null)
    			{
					// Same direct-or-intent download as the options-menu item.
					audioCacheService.download(getCurrentFile(), false);
    			}
    			else
    			{
	    			Intent cacheIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", 
			    					   						  null, 
			    					   						  getApplicationContext(), 
			    					   						  AudioCacheService.class);
	    			
	    			cacheIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
	    			cacheIntent.putExtra("com.callara.extra.AUTOPLAY", false);
	    	
					startService(cacheIntent);
    			}
	    		
    		    return true;
	    	}		
	    	case 13: //Cancel download
	    	{			    		
    			if (audioCacheService != null)
    			{
					// Without a bound cache service, cancel does nothing; there is no intent
					// fallback.
					audioCacheService.cancelDownload(getCurrentFile());
    			}
	    		
    		    return true;
	    	}
	    	case 19: //Delete
	    	{			    		
    			if (audioCacheService != null)
    			{
    				// Same direct-or-intent delete as the options-menu item.
    				audioCacheService.deleteDownload(getCurrentFile());
    			}
    			else
    			{
	    			Intent cacheIntent = new Intent("com.callara.AudioCache.action.DELETE", 
												  								  null, 
			    		 														  getApplicationContext(), 
						  													      AudioCacheService.class);
		    		
		    		cacheIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
	    	
					startService(cacheIntent);
    			}
	    		
    		    return true;
	    	}	    	
	    	default:
	    	{
	    		return super.onContextItemSelected(item);
	    	}
	    }
	}
	
	/**************************************************
	 * General initialization methods
	 **************************************************/
	
    private SeekBar getSeekBar()
    {
    	// Lazy lookup. The field is cleared in onStop, and updateSeekBar reassigns it on every
    	// call.
    	if (seekBar == null)
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	
    	return seekBar;
    }
    
    private CacheItem.CacheState getCacheStatus(String filename, CacheItem.CacheState defaultState)
    {
    	// Returns the cache's status for the file unless it is NONE or no cache is bound, in which
    	// case defaultState is used. For example, a file the cache marks DOWNLOADED shows
    	// DOWNLOADED while playing, not PLAYING.
    	CacheItem.CacheState status = CacheItem.CacheState.NONE;
    	if (audioCacheService != null)
    		status = audioCacheService.getStatus(filename);
    
    	if (status != CacheItem.CacheState.NONE)
    		return status;
    	
    	return defaultState;
    }
    
	/**************************************************
	 * General color/theme methods
	 **************************************************/

    private void applyThemeColor(int swatchTextColor)
    {
		//If theme is specified
		if (swatchTextColor == -1)
		{
			//Use toolbar theme to apply text color
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
	    	
	    	// 0 means the theme has no toolbar_theme attribute, and the current icon color is
	    	// kept.
	    	if (toolbarThemeId != 0)
	    	{
		    	toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));		    	
	    	}
		}		    		
    	else
    	{
			// A swatch text color other than -1 takes precedence over the theme.
			toolbarIconColor = swatchTextColor;
    	}
		
		//Change the toolbar icon overlay colors
		ImageView playImage = (ImageView) findViewById(R.id.play);
    	// SRC_IN tints the icon shape with the color and keeps its transparency. Views missing
    	// from the layout are skipped by the null checks.
    	if (playImage != null)
    		playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    	
    	ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    	if (pauseImage != null)
    		pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    	
    	TextView currentText = (TextView) findViewById(R.id.time_current);
    	if (currentText != null)
    		currentText.setTextColor(toolbarIconColor);

    	TextView statusTextView = (TextView) findViewById(R.id.status_text);
    	if (statusTextView != null)
    		statusTextView.setTextColor(toolbarIconColor);
    	
    	TextView totalText = (TextView) findViewById(R.id.time_total);
    	if (totalText != null)
    		totalText.setTextColor(toolbarIconColor);
    	
    	TextView trackText = (TextView) findViewById(R.id.track_text);
    	if (trackText != null)
    		trackText.setTextColor(toolbarIconColor);
    	
    	TextView dateText = (TextView) findViewById(R.id.date_text);
    	if (dateText != null)
    		dateText.setTextColor(toolbarIconColor);
    }
    
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Show the pause button while playing, otherwise the play button,
    	// and route clicks on the button area accordingly
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		// A tap anywhere on the buttons area pauses while playing and plays otherwise, matching
		// whichever button is visible.
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseButtonListener : playButtonListener);
		
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
	    		
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
        
    /**
     * The time text is forced visible after stopping, because the blink task may have left it
     * INVISIBLE.
     */
    private void stopStatusBlink()
    {
		if (this.blinkController != null)
		{
			this.blinkController.stop();
		}
		if (this.currentTimeText != null)
			this.currentTimeText.setVisibility(View.VISIBLE);
    }
    
    /**
     * Nothing blinks until setCurrentTime has looked up currentTimeText, because the blink task
     * toggles that field.
     */
    private void startStatusBlink()
    {
		if (this.blinkController != null)
		{
			if (this.currentTimeText == null)
				return;
			
			this.blinkController.start();
			
			this.currentTimeText.setVisibility(View.VISIBLE);
		}    	
    }
    
	/**************************************************
	 * Toolbar display update methods
	 **************************************************/
	
    private void updateSeekBar()
    {
        // Set seek bar with current progress
        
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        // The seek bar is looked up afresh on every call. Without it or a bound audio service
        // nothing changes, not even the seek listener or the buttons.
        if (seekBar == null || audioService == null)
        	return;
        
    	//Make sure this is the active playlist and current track
    	boolean currentPlaylistActive = 
    			(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));    	

    	// Live values are used only when the service plays this playlist at this index. Otherwise
    	// the cache's saved position is shown.
    	boolean sameTrack = currentPlaylistActive && audioService.currentTrackIndex == trackIndex;
    	
        if (audioService.isPrepared() && sameTrack)
        {
        	// The max is taken from the service's duration, replacing the value loadTrack derived
        	// from item.duration * 1000.
        	seekBar.setMax(audioService.getDuration());

	    	int seekPosition = audioService.getCurrentPosition();
	    	if (seekPosition > 0)
	    	{
	    		seekBar.setProgress(seekPosition);
	    		
	    		String timeNowText = TimeFormatter.formatTime(seekPosition);
            	setCurrentTime(timeNowText);	    		
	    	}
	    	else
	    	{
	    		//Reset UI to default
	    		seekBar.setProgress(0);
	    		String timeNowText = "0:00";
	    		setCurrentTime(timeNowText);
	    	}
	    	
	    	int totalTime = audioService.getDuration();
	        if (totalTime > 0)
            	setTotalTime(TimeFormatter.formatTime(totalTime));
        	else
            	setTotalTime("0:00");
	    	
	    	// Make sure the progress on the seekbar is updated 1x/second
	        if (audioService.isPlaying())
	        {
	            // Posting starts progressUpdater, which reposts itself every second while the
	            // service keeps playing.
	            seekBar.postDelayed(progressUpdater, 1000);
	        }   
        }
        else
        {               
    		AudioItem item = null;
    		if (playlist != null)
				item = playlist.getItem(trackIndex);

    		if (audioCacheService != null && item != null)
			{
    			// The saved position for this URI is shown with its formatted time. A value of 0
    			// or less resets the display to 0:00.
    			int seekPosition = audioCacheService.getPosition(item.uri);
    			
	    		if (seekPosition > 0)
	        	{
		    		//UI update
		    		seekBar.setProgress(seekPosition);
	
		    		String timeTotalText = TimeFormatter.formatTime(seekPosition);
	            	setCurrentTime(timeTotalText);
	        	}
	        	else
	        	{
		    		//Reset UI to default
		    		seekBar.setProgress(0);
	
		    		String timeTotalText = "0:00";
	            	setCurrentTime(timeTotalText);
	        	}
			}
    		else
    		{
    			seekBar.setProgress(0);
    		}
        }
        
        // The listener is reinstalled on every call, and only drags made by the user are acted on.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {	
			@Override
		    public void onProgressChanged(SeekBar bar, int value, boolean fromUser)
		    {
				if (!fromUser)
				    // We're not interested in programmatically generated changes to 
					// the progress bar's position.
					return;

				//If audio service is loaded
				if (audioService != null)
				{
					//If this is the current track in audio service
			    	if ((playlist != null && 
			    		 playlist.isSamePlaylist(audioService.getPlaylist())) &&
			    		 audioService.currentTrackIndex == trackIndex)
					{
				        // Dragging seeks the service only when it is playing this exact track. The
				        // time text and the cached position are updated in either case, as long as
				        // an audio service is bound.
				        audioService.seekTo(value);
					}

			        //Update the progress timer display
			        setCurrentTime(TimeFormatter.formatTime(value));
			        
					//Save current download progress
					if (audioCacheService != null)
		        	{
						audioCacheService.setLevel(getCurrentFile(), value);
		        	}
				}            
		    }
		
			@Override
		    public void onStartTrackingTouch(SeekBar bar) 
		    {
		    }
	
			@Override
		    public void onStopTrackingTouch(SeekBar bar) 
		    {
		    }
	    });
        
    	//If audio service is loaded
        updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
    }

    private void resetSeekBar()
    {
    	//Assign common view references
    	if (this.seekBar == null)
    		seekBar  = (SeekBar) findViewById(R.id.seekbar);
    	
    	if (this.seekBar != null)
    		this.seekBar.setProgress(0);
		
		String timeNowText = "0:00";
		setCurrentTime(timeNowText);
    }
    
    /**
     * Keeps go-to-current-track in step between menu preparations. The menu is invalidated only
     * when the item's visibility actually flips.
     */
    private void updateGotoCurrentItem()
    {
    	if (gotoCurrentItem != null)
    	{
    		boolean active = isPlaylistActive();
    		// differentTrack compares the playlist's current index with trackIndex, as
    		// onPrepareOptionsMenu does, and hasTracks additionally requires a loaded track and a
    		// bound service.
    		boolean differentTrack = active && (isCurrentTrack() == false);
    		boolean hasTracks = audioService != null && trackIndex != -1;    		
    		boolean itemSelectable = hasTracks && differentTrack;
    		
    		if (gotoCurrentItem.isVisible() != itemSelectable)
    		{
    			gotoCurrentItem.setVisible(itemSelectable);
    			
    			supportInvalidateOptionsMenu();
    		}
    	}    	
    }
    
    /**
     * Computes the same visibilities as onPrepareOptionsMenu but calls
     * supportInvalidateOptionsMenu only when some item changed, so frequent progress broadcasts do
     * not rebuild the menu each time.
     */
    private void updateOptionsMenu()
    {
    	boolean refreshMenu = false;
    	
    	// Invalidate menu and enable actions 
		// that require a downloaded file	
		
		if (audioCacheService != null && playlist != null)
		{
    		String filename = getCurrentFile();
    		
        	AudioItem item = playlist.getItem(trackIndex);
        	boolean fileIsDownloadable = (item != null && item.isRemote() && audioCacheService.isDownloaded(filename) == false);
        	
    		if (this.downloadItem != null)
	    	{
    			boolean downloadItemVisible = this.downloadItem.isVisible();
    			boolean downloadVisible = fileIsDownloadable && canDownload(filename);
    			
    			if (downloadItemVisible != downloadVisible)
    			{
		    		this.downloadItem.setVisible(downloadVisible);
		    		
		    		refreshMenu = true;
    			}
	    	}
    		
    		if (this.cancelDownloadItem != null)
	    	{
    			boolean cancelDownloadVisible = this.cancelDownloadItem.isVisible();
    			// Uses isDownloading, so a file that is only QUEUED hides the cancel item here.
    			boolean queuedOrDownloading = fileIsDownloadable && isDownloading(filename);
    			
	    		if (cancelDownloadVisible != queuedOrDownloading)
	    		{
		    		this.cancelDownloadItem.setVisible(queuedOrDownloading);
		    		
		    		refreshMenu = true;
	    		}
	    	}
    		
    		if (this.deleteItem != null)
	    	{
    			boolean deleteItemVisible = this.deleteItem.isVisible();
    			// Delete appears only for a remote item already in the cache, matching
    			// onPrepareOptionsMenu.
    			boolean isDownloaded = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile());    			
    			
	    		if (deleteItemVisible != isDownloaded)
	    		{
		    		this.deleteItem.setVisible(isDownloaded);
			    	
		    		refreshMenu = true;
	    		}
	    	}
		}
		else
		{
    		if (this.downloadItem != null && this.downloadItem.isVisible())
	    	{
	    		this.downloadItem.setVisible(false);	    		
	    		
	    		refreshMenu = true;
	    	}
    		
    		if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible())
	    	{
	    		this.cancelDownloadItem.setVisible(false);	    		
		    	
	    		refreshMenu = true;
	    	}
	    	
    		if (this.deleteItem != null && this.deleteItem.isVisible())
	    	{
	    		this.deleteItem.setVisible(false);	    		
		    	
		    	refreshMenu = true;
	    	}
		}

    	if (refreshMenu)
    	{
    		supportInvalidateOptionsMenu();
    	}    			
    }
    
    private void hideDownloadProgress()
    {
	    // Lazy lookup; the bar is hidden only if the layout has it.
	    if (downloadProgress == null)
	    	downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	    
    	if (downloadProgress != null)
    	{    	
    		this.downloadProgress.setVisibility(View.GONE);
    	}
    }
	
    /**
     * Podcast is the file URI that serves as the cache key, as passed by loadTrack, the cache
     * connection and syncPlaybackState.
     */
    private void restoreProgress(String Podcast)
    {
    	if (audioCacheService != null)
    	{
	    	int existingProgress = audioCacheService.getPosition(Podcast);
	    	// A saved position above zero is shown with its time text. Otherwise the display is
	    	// reset to 0:00, and nothing happens without a cache service or seek bar.
	    	if (existingProgress > 0 && getSeekBar() != null)
	    	{
	    		seekBar.setProgress(existingProgress);

	        	setCurrentTime(TimeFormatter.formatTime(existingProgress));    		    		
	    	}
	    	else if (getSeekBar() != null)
	    	{
	    		seekBar.setProgress(0);
	    		setCurrentTime("0:00");
	    	}
    	}
    }
    
    private boolean isCurrentFile(String filename)
    {
    	// Empty names never match, so a broadcast without a file cannot be mistaken for the
    	// current track when getCurrentFile also returns an empty string.
    	if (filename != null && filename.length() > 0)
    	{
    		if (filename.equals(getCurrentFile()))
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }	
    
	/**************************************************
	 * Getters
	 **************************************************/
	
    private boolean isPlaylistActive()
    {
    	// True only when a service is bound and it holds the same playlist, whichever track it is
    	// on.
    	if (audioService == null || playlist == null)
    		return false;
    	
    	return playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean isCurrentTrack()
    {
    	// Compares against the playlist's own current index, not the service's, so it does not
    	// need a bound service.
    	return (this.playlist != null && 
		    	 playlist.getCurrentIndex() == trackIndex);    	 
    }

    private boolean isCurrentTrackPlaying()
    {
    	// True when the service holds this playlist at trackIndex, whatever its play state.
    	// Callers add isPlaying or isPaused when they need more.
    	return (audioService != null && 
    			playlist != null &&
   		    	 playlist.isSamePlaylist(audioService.getPlaylist()) &&
		    	 audioService.currentTrackIndex == trackIndex);
    }
    
    private boolean canDownload(String filename)
    {
    	if (audioCacheService == null)
    		return false;
    	
    	CacheItem.CacheState status = audioCacheService.getStatus(filename);
    	
    	// NONE or CANCELLED returns true, while QUEUED, DOWNLOADING, DOWNLOADED and PLAYING return
    	// false. Without a cache service the answer is false.
    	return status != CacheItem.CacheState.QUEUED && 
    		   status != CacheItem.CacheState.DOWNLOADING && 
    		   status != CacheItem.CacheState.DOWNLOADED &&
    		   status != CacheItem.CacheState.PLAYING;
    }
    
    private boolean isQueuedOrDownloading(String filename)
    {
    	if (audioCacheService == null)
    		return false;
    	
    	CacheItem.CacheState status = audioCacheService.getStatus(filename);
    	
    	// QUEUED counts here, unlike in isDownloading.
    	if (status == CacheItem.CacheState.QUEUED || 
    		status == CacheItem.CacheState.DOWNLOADING)
    	{
    		return true;
    	}
    	
    	return false;
    }

    private boolean isDownloading(String filename)
    {
    	if (audioCacheService == null)
    		return false;
    	
    	CacheItem.CacheState status = audioCacheService.getStatus(filename);
    	
    	// Only an active download counts; QUEUED returns false.
    	if (status == CacheItem.CacheState.DOWNLOADING)
    	{
    		return true;
    	}
    	
    	return false;
    }

	private CacheItem.CacheState getDownloadStatus(String filename)
	{
    	// NONE stands in for "no cache bound", so callers cannot tell that case from an unknown
    	// file.
    	if (audioCacheService != null)
    	{
        	return audioCacheService.getStatus(filename);
    	}
    	else
    	{
    		return CacheItem.CacheState.NONE;
    	}	
	}

	private String getCurrentFile()
	{
        // Returns the URI of the item at trackIndex, or an empty string when there is no playlist
        // or no such item. Broadcast file names are compared against this value.
        if (playlist != null)
    	{
        	String filename = "";         	
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
            	filename = item.uri;
            }

        	return filename;
    	}
        
        return "";
	}
		
	private int getSeekPosition()
	{
    	// The position shown on the seek bar. playTrack sends it as SEEK_TO and stores it in the
    	// cache.
    	if (getSeekBar() != null)
    		return seekBar.getProgress();
	    
    	return 0;
	}
	
	/**************************************************
	 * Playback methods
	 **************************************************/
	
    private void playTrack(PlayerType playerType)
    {
    	// Nothing happens without a playlist or a valid trackIndex.
    	if (playlist == null || !playlist.isValidIndex(trackIndex))
    		return;
    	
    	if (audioService != null)
    	{
    		// The bound service is switched to this playlist before playing, replacing whatever
    		// list it held.
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    		audioService.setActive(true);
    	}
    	
    	AudioItem item = playlist.getItem(trackIndex);
    	if (item == null)
    		return;
    	
    	// Local and embedded items and live streams are played directly by the audio service and
    	// never go through the cache download path.
    	if (item.isLocalFile() || item.isAsset() || item.isLiveStream())
    	{
    		//Play the item directly
    		Intent playIntent = new Intent("com.callara.audio.action.PLAY", 
    									   null, 
    									   getApplicationContext(), 
    									   AudioService.class);
    		playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
    		playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
    		// Playback resumes from the seek bar position, which is also stored in the cache for
    		// this URI.
    		int seekPosition = getSeekPosition();
    		playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
    		if (audioCacheService != null)
    			audioCacheService.setLevel(item.uri, seekPosition);
    		updateStatusText(CacheItem.CacheState.PLAYING);
    		startAndBindAudio(playIntent);
    		return;
    	}
    	
    	// Items that are not downloadable stop here with no action; only downloadable items
    	// continue to the cache checks.
    	if (item.isLiveStream() || !item.isRemote())
    		return;
    	
    	if (audioCacheService == null)
    	{
    		// Remote items need the cache service to choose between the stored file, streaming and
    		// downloading.
    		Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	//Play the downloaded file
    	if (audioCacheService.isDownloaded(item.uri))
    	{
    		Intent playIntent = new Intent("com.callara.audio.action.PLAY", 
    									   null, 
    									   getApplicationContext(), 
    									   AudioService.class);
    		playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
    		playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
    		int seekPosition = getSeekPosition();
    		playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
    		audioCacheService.setLevel(item.uri, seekPosition);
    		// The status reads STREAMING only if the service is already streaming this same file;
    		// otherwise it reads PLAYING.
    		updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
    				? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
    		startAndBindAudio(playIntent);
    		return;
    	}
    	
    	//Stream the file
    	if (playerType == PlayerType.STREAM)
    	{
    		Intent playIntent = new Intent("com.callara.audio.action.PLAY", 
    									   null, 
    									   getApplicationContext(), 
    									   AudioService.class);
    		playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
    		playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
    		int seekPosition = getSeekPosition();
    		playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
    		audioCacheService.setLevel(item.uri, seekPosition);
    		// In streaming mode the status reads PLAYING if the service is already playing a
    		// cached copy of this file.
    		updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()
    				? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
    		startAndBindAudio(playIntent);
    		return;
    	}
    	
    	//Download the file and play it once it is available
    	if (canDownload(item.uri))
    	{
    		String filename = item.uri;
    		if (filename != null && filename.length() > 0)
    		{
    			// Downloads need external storage. Without it a toast is shown and no download is
    			// requested.
    			if (StorageUtils.isExternalStorageAvailable())
    			{
    				audioCacheService.setLevel(item.uri, getSeekPosition());
    				
    				// A false return from download is reported to the user as a failure to start.
    				if (!audioCacheService.download(filename, true))
    				{
    					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
    				}
    				return;
    			}
    			
    			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
    		}
    	}
    }
    
    private void pausePlayback()
    {
    	//Make sure we are on current track
		if (isCurrentTrackPlaying() == false)
    		return;
    	
    	// The cache marks the file PAUSED first. The service is then paused through an intent, and
    	// its STATE_CHANGED broadcast updates the buttons.
    	if (playlist != null && audioService != null && audioService.currentTrackIndex == trackIndex)
    	{
        	if (audioCacheService != null)
        	{
            	audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
        	}
        	
	    	startService(new Intent("com.callara.audio.action.PAUSE", 
	    			  								  		 null, 
	    			  								  		 getApplicationContext(), 
	    			  								  		 AudioService.class));  
    	}
    }
    
	/**************************************************
	 * Track loading methods
	 **************************************************/
	
	private void loadTrack(int trackIndex)
	{
		if (playlist != null)
	   	{
			//Get the podcast item by index
		    AudioItem item = playlist.getItem(trackIndex);
		    if (item != null)
		    {
		    	// trackIndex changes only for an existing item, so an invalid index leaves the
		    	// previous track on screen.
		    	this.trackIndex = trackIndex;
		    	
	    		String episodeTitle = item.title;			    		

		    	String episodeSummary = item.description;

		    	String episodeRelease = "";
		        if (item.date != null && item.date.length() > 0)
		        {
		        	Date parsedDate = DateParser.parse(item.date);
		        	Date now = new Date();
		        	
					if (parsedDate != null)	
					{
						// The release date is shown relative to now, at minute resolution and
						// abbreviated. A date string that DateParser cannot parse is shown as it
						// is.
						episodeRelease = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						episodeRelease = item.date;
					}
		        }
		    	
		    	TextView toolbarTitleView = (TextView) findViewById(R.id.title_text);
	    		if (toolbarTitleView != null)
	    		{
	    			toolbarTitleView.setText(episodeTitle);    				
	    		}

	        	TextView trackTextView = (TextView) findViewById(R.id.track_text);
	        	String xOfYText = "";
		        if (this.trackIndex != -1 && playlist != null)
		        {
			        // The display is 1-based: index 0 in a 12-item playlist passes 1 and 12 to
			        // x_of_y.
			        xOfYText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			        
			        if (trackTextView != null)
			        {
			        	trackTextView.setText(xOfYText);
			        	trackTextView.setVisibility(View.VISIBLE);
			        }	        
		        }
		        else
		        {
			        if (trackTextView != null)
			        {
			        	trackTextView.setVisibility(View.GONE);
			        }
		        }	            		            

	        	TextView releaseTextView = (TextView) findViewById(R.id.date_text);
				if (episodeRelease != null && episodeRelease.length() > 0)
				{
					if (releaseTextView != null)
					{
						releaseTextView.setText(episodeRelease);
						releaseTextView.setVisibility(View.VISIBLE);					
					}
				}
				else
				{
					if (releaseTextView != null)
					{
						releaseTextView.setVisibility(View.GONE);					
					}					
				}							    
				
				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null)
				{
					String descriptionText;
					// A null description shows the no_description string; an empty one is shown as
					// empty.
					if (episodeSummary != null)
						descriptionText = episodeSummary;
					else
						descriptionText = getString(R.string.no_description);
					
					descriptionTextView.setText(descriptionText);
				}		    	
				    		    	
			    //Load artist view components
			    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
			    View artistLine = findViewById(R.id.artist_line);
			    TextView artistText = (TextView) findViewById(R.id.artist_text);
		    	
		    	// artist is always empty here, so the artist heading, line and text are hidden.
		    	String artist = "";

		    	if (artist.length() > 0)
		    	{    			
		    		if (artistHeading != null)
		    			artistHeading.setVisibility(View.VISIBLE);

		    		if (artistLine != null)
		    			artistLine.setVisibility(View.VISIBLE);
		    			
		    		if (artistText != null)
		    		{
		    			artistText.setText(artist);
		    			artistText.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{    			
		    		if (artistHeading != null)
		    			artistHeading.setVisibility(View.GONE);

		    		if (artistLine != null)
		    			artistLine.setVisibility(View.GONE);
		    			
		    		if (artistText != null)
		    			artistText.setVisibility(View.GONE);
		    	}
		    	
	        	String filename = item.uri;
	        	
	        	// The status comes from the cache when one is bound. The progress bar is kept only
	        	// while the cache reports this file as DOWNLOADING.
	        	refreshStatus(filename);
	        	
	        	//If the file is not being downloaded
	    		if (getDownloadStatus(filename) != CacheItem.CacheState.DOWNLOADING)
	    			hideDownloadProgress();

				//If total duration is available
				if (item.duration > 0)
				{
		        	// The seek bar max is item.duration multiplied by 1000; for example, 1800
		        	// gives 1800000.
		        	setTotalTime(TimeFormatter.formatSeconds(item.duration));
		        	
		        	//Update the seek bar
				    if (getSeekBar() != null)
				    	seekBar.setMax(item.duration * 1000);
				}
		    	
	        	//Attempt to restore previous Podcast38379 progress, after the max is set so it is
	        	//not clamped to the old one
	            restoreProgress(filename);
		        
		    	//Make sure go to current track appears enabled when needed
		        updateGotoCurrentItem();
		        
				//Make sure we show/hide download stuff 
		    	updateOptionsMenu();
		    	
		    	//Sync playback button and status with updated trackIndex
		    	syncPlaybackState();
			    	
				getActivityTitleForAnalytics();
			    String styleTitle = "Podcast (" + ResourceLookup.getName(this, themeId) + ")";
			}
	   	}
	}
	
	private void syncPlaybackState()
	{      
	    // With a bound service on another track, this screen shows play and a steady time. With no
	    // service, nothing changes here.
	    if (audioService != null && !isCurrentTrackPlaying())
	    {
			updatePlayPauseButtons(false);
			stopStatusBlink();
	    }
	    else if (audioService != null)
	    {
			// On this track, the buttons follow isPlaying and the status follows the service's
			// playback state, as in the STATE_CHANGED receiver.
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getPlaybackState();
			
			if (state == AudioService.PlaybackState.Playing)
	        {
	    		updateSeekBar();
	        	startStatusBlink();	        	
	        	
	        	updateStatusText(getCacheStatus(getCurrentFile(), 
	        									CacheItem.CacheState.PLAYING));
	    	}
	        else if (state == AudioService.PlaybackState.Paused)
	        {
	        	stopStatusBlink();
	        	
	        	updateStatusText(CacheItem.CacheState.PAUSED);
	        }
	        else if (state == AudioService.PlaybackState.Stopped)
	        {
        		resetSeekBar();
        		// Stopped resets to 0:00 and then shows the cache's saved position, if there is
        		// one.
        		restoreProgress(getCurrentFile());
        				    			
	        	startStatusBlink();
	        	
	        	updateStatusText(getCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
	        }
	        else if (state == AudioService.PlaybackState.Preparing)
	        {
	        	startStatusBlink();
	        	
	        	if (playlist != null)
	        	{
	            	AudioItem item = playlist.getItem(trackIndex);
	            	if (item != null)
	            	{
	            		//If file needs to be downloaded
	            		if (item.isRemote() && (audioCacheService == null || audioCacheService.isDownloaded(item.uri) == false))
	            		{
	            			// Same buffering rule as the Preparing branch of AudioServiceReceiver.
	            			setStatusMessage(getString(R.string.buffering));
	            		}
	            	}
	        	}
	        }
	    }
	}
	
	/**
	 * Updates the current play position
	 */
    private Runnable progressUpdater = new Runnable()
    {
        // Each run updates the bar only for this track but reschedules itself while the service is
        // playing anything. A pause ends the chain until updateSeekBar posts again, and so does a
        // null seekBar after onStop.
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                	//Make sure this is the active playlist
                	boolean currentPlaylistActive = 
            			(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));            	
                
                	//If this is the track loaded in the audio service
            		boolean currentTrackActive = currentPlaylistActive && audioService.currentTrackIndex == trackIndex;
                    if (currentTrackActive)
                    {
                    	//Update current position of UI from audio service
                    	int seekPosition = audioService.getCurrentPosition();
                        if (seekPosition > 0)
		        	    {
		        	    	seekBar.setProgress(seekPosition);
		
		            		String timeNowText = TimeFormatter.formatTime(seekPosition);
		                	
		                	setCurrentTime(timeNowText);
		        	    }
		        	    else
		        	    {
		        	    	seekBar.setProgress(0);
		        	    	
		            		String timeNowText = "0:00";
		                	
		                	setCurrentTime(timeNowText);
		        	    }	                    						    
                    }
                	
                    if (audioService.isPlaying())
                    	seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * STOPPED and READY clear the text; every other state shows the label from getLabel.
     */
    private void updateStatusText(CacheItem.CacheState state)
    {
    	if (statusText == null)
    		statusText = (TextView) findViewById(R.id.status_text);
    		
    	if (statusText != null)
    	{
    		//Show the state unless stopped or ready
    		if (state != CacheItem.CacheState.STOPPED &&
    			state != CacheItem.CacheState.READY)
    		{
    	    	statusText.setText(state.getLabel(this));
    		}
    		else
    		{
    			statusText.setText("");
    		}
    	}    	
    }
    
    private void refreshStatus(String filename)
    {
		// Without a bound cache service, the status text is left unchanged.
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(filename);
			
			updateStatusText(status);
		}
    }
    
    private void setStatusMessage(String text)
    {
    	if (statusText == null)
    		statusText = (TextView) findViewById(R.id.status_text);
    	
    	if (statusText != null)
    		statusText.setText(text);
    }
    
    private void setCurrentTime(String time)
    {
    	// Lazy lookup. This is also what gives startStatusBlink and the blink task a view to work
    	// on.
    	if (this.currentTimeText == null)
    		currentTimeText  = (TextView) findViewById(R.id.time_current);
    	
    	if (currentTimeText != null)
			currentTimeText.setText(time);
    }
    
    private void setTotalTime(String time)
    {
	    if (totalTimeText == null)
	    	totalTimeText = (TextView) findViewById(R.id.time_total);
	    
	    if (totalTimeText != null)
		    totalTimeText.setText(time);
    }
        
    //******************* Blinking of the current time text *******************

    private Runnable currentTimeBlinkTask = new Runnable()
    {
        @Override
        public void run()
        {
        	// Each run flips the visibility, so the time text alternates between visible and
        	// invisible every time BlinkTimer runs the task.
        	if (currentTimeText != null)
        	{
				if (blinkVisible)
				    currentTimeText.setVisibility(View.VISIBLE);
				else
				    currentTimeText.setVisibility(View.INVISIBLE);
			
				blinkVisible = !blinkVisible;
        	}
        }
    };

	private boolean blinkVisible;
	/**
	 * Created with the instance. It is started by startStatusBlink and stopped by stopStatusBlink
	 * and onDestroy.
	 */
	private BlinkTimer blinkController = new BlinkTimer(currentTimeBlinkTask);
	
	//******************* Saved menu component references *******************
    
	private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
	//******************* Service and playlist state *******************
	
	private LocalBroadcastManager localBroadcastManager;
    /**
     * Shared with the audio service when both refer to the same list; see audioServiceConnection.
     */
    private Playlist playlist;

    /**
     * audioServiceBound is true only between a successful onServiceConnected and either a
     * disconnect or onStop.
     */
    private boolean audioServiceBound;    
    /**
     * Stays true from bindService until onStop, even after the connection completes.
     */
    private boolean audioBindPending;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    
    /**
     * Set in onServiceConnected even if the service reference is null, so that onStop unbinds.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

	//******************* View state *******************

    private int toolbarColor;
    
    int themeId;
    /**
     * -1 means no track. Only loadTrack changes it, and only to an index that has an item; it is
     * saved across recreation.
     */
    private int trackIndex;
    private boolean shareEnabled;
    /**
     * Chooses streaming or download-first for remote items that are not in the cache; see
     * playTrack.
     */
    private PlayerType playerType;
	
    private ProgressBar downloadProgress;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText, totalTimeText;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private int toolbarIconColor;
    
    //******************* Other state *******************
    
	private final Handler handler = new Handler();    
	/**
	 * Gates the download items in the options menu and the download choices in the context menu.
	 */
	private static boolean downloadEnabled;
	/**
	 * Shared by all instances; isParentReachable consults it.
	 */
	private static AndromoActivity.NavigationHelper accessChecker = new AndromoActivity.NavigationHelper();
	
	//******************* Listeners *******************
	
	private PlaybackTypeClickListener playButtonListener = new PlaybackTypeClickListener();	
	/**
	 * Both listener fields are initialised before the constructor body and onCreate run, so the
	 * buttons always receive non-null listeners.
	 */
	private PlayPauseClickListener pauseButtonListener = new PlayPauseClickListener();	
}
