/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services: an audio player service, and a cache service that downloads files,
 * tracks their status and remembers a seek position for each file. onStart works out the playlist
 * and track index, binds both services and registers three local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters them, so service references and receivers exist only between
 * those calls. Clicks, menu items and seek-bar drags send intents or direct calls to the services.
 * The services answer with broadcasts, which the receivers filter by player type, playlist or file
 * URI before updating the status text, seek bar, play/pause buttons and menu items. Most methods
 * read trackIndex, playlist, audioService and audioCacheService, and they compare trackIndex with
 * the service's current index to decide whether the shown episode is the one playing.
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

import com.callara.CacheItem.CacheState;

import java.util.Date;

/**
 * Extends AndromoActivity by overriding its toolbar, navigation, analytics and content-view hooks,
 * and adds playback and download control for a single episode.
 */
public class Podcast38395_Episode extends AndromoActivity {
	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it whether the
	 * "material" parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Static flag that gates the download and download-and-play context entries, and the download,
	 * cancel and delete options items in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled;
	
	/**
	 * Delivers the in-process broadcasts from the audio, downloader and cache services to the
	 * three receivers registered in onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;
    /**
     * Options items cached by onCreateOptionsMenu so visibility can be toggled later without a
     * menu reference; they stay null until the options menu is created, so every use checks for
     * null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    /**
     * View references found lazily by helpers such as setStatus, getSeekBar, setCurrentTime and
     * hideDownloadProgress; onStop clears statusText and seekBar so they are looked up again after
     * a restart.
     */
    private ProgressBar downloadProgressBar;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private View buttonsView;
    
    /**
     * Flipped on each blinker run, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean textBlinkVisible;
    /**
     * Runnable handed to BlinkTimer; it does nothing until setCurrentTime or another helper has
     * found currentTimeText.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
    			currentTimeText.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
    			textBlinkVisible = !textBlinkVisible;
			}
		}
	});
    /**
     * When true, onCreateOptionsMenu keeps the share item and forces it onto the toolbar with its
     * icon; when false, the item is removed from the menu.
     */
    private boolean showShareItem = true;
    
    /**
     * Last toolbar swatch color, applied to the controls bar and the episode header.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts, used until
     * applyTintColor resolves a swatch or theme color.
     */
    private int tintColor = 0xdfffffff;
    
    /**
     * The bound flags are set in the connection callbacks. The requested flags are set when
     * bindService is called, so onStart does not bind twice while a connection is pending, and
     * onStop still unbinds even if the callback never arrived.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBindRequested;
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    
    /**
     * Index of the shown episode, or -1 before any track is loaded; it is saved as "Track" across
     * re-creation and compared with the service's currentTrackIndex to tell whether this episode
     * is the one playing.
     */
    private int trackIndex = -1;
    
    /**
     * Play mode used by the play button and the context Play item; onStart replaces this default
     * with the user's preference, and in playTrack STREAM streams an uncached remote file while
     * any other mode downloads it and then plays it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Set from the binder in the connection callbacks and cleared on disconnect or in onStop, so
     * it is null whenever no service is bound and most callers check it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Episode list taken from the playlist manager or adopted from the audio service; when it
     * matches the service's playlist, the service's object replaces it, so both read and change
     * the same current index.
     */
    private Playlist playlist;
    
    /**
     * Each receiver is non-null only while it is registered: onStart creates and registers it, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /**
     * Handler created with the activity, used to restore the status text 4.5 seconds after a
     * DELETED broadcast.
     */
    private final Handler handler = new Handler();
    
    /**
     * Single listener instances shared by the buttons; updatePlayPauseButtons also swaps them onto
     * buttonsView.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Resource id for this podcast's name, looked up once in onCreate; -1 means it has not been
     * looked up yet.
     */
    int themeId = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Up-navigation is offered only if the helper reports that the "material" parent is
		// reachable from this screen.
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
    protected boolean isDetailActivity() {
    	return true;
    }
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the candidate parent screens, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
	
	@Override
    public void onSaveInstanceState(Bundle state) {
        // Only the track index is kept; after re-creation onCreate reads it back, and onStart
        // reloads that track once a playlist is available.
        super.onSaveInstanceState(state);
        
        state.putInt("Track", trackIndex);
    }
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38395_activity_title);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
		
	@Override
    protected void onToolbarSwatchReady(int rgb, int secondaryRgb) {
		// A value of -1 means no swatch color, so the controls bar and header keep their layout
		// colors.
		if (rgb != -1) {
			toolbarColor = rgb;
	        LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
	        if (layout != null) {
	        	layout.setBackgroundColor(toolbarColor);
	        }
	        
        	layout = (LinearLayout)findViewById(R.id.episode_header);
	        if (layout != null) {
	        	layout.setBackgroundColor(toolbarColor);
	        }
		}
		
		// Runs even without a swatch, because applyTintColor treats -1 as a request for the
		// toolbar theme's text color.
		applyTintColor(secondaryRgb);
    }
	
	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_episode_main);
    }
	
	private void applyTintColor(int rgb) {
		// With -1, the tint comes from the toolbar theme's text color; if the theme attribute is
		// missing, tintColor keeps its default or earlier value.
		if (rgb == -1) {
			int toolbarThemeResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0) {
				rgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
				tintColor = rgb;
			}
		} else {
			tintColor = rgb;
		}
		
        // SRC_IN paints the tint only where the icon is opaque, so the icon keeps its shape and
        // takes the new color.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
        	image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
        	image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(tintColor);
        }
        
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
        	textView.setTextColor(tintColor);
        }
        
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
        	textView.setTextColor(tintColor);
        }
        
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
        	textView.setTextColor(tintColor);
        }
        
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
        	textView.setTextColor(tintColor);
        }
		
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Obtained here because onStart registers all three receivers through it.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	
    	setToolbarTitle(R.string.Podcast38395_activity_title);
    	
    	// Fills the music_controls stub with the episode controls layout; NO_ID leaves the
    	// inflated root with its own id, so the later lookups by R.id.music_controls, R.id.play
    	// and R.id.pause find the views from that layout.
    	ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    	if (stub != null) {
    		stub.setLayoutResource(R.layout.episode_controls);
    		stub.setInflatedId(View.NO_ID);
    		View v = stub.inflate();
    		// If nothing was inflated, the stub is hidden so it takes no space.
    		if (v == null) {
    			stub.setVisibility(View.GONE);
    		}
    	}
    	
        // Each control is found once and registered for a context menu, so a long press opens the
        // playback menu built in onCreateContextMenu.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
    	if (playButton != null) {
    		playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
    	}
    	
    	if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
    	}
    	
    	if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
    	}
    	if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeId == -1) {
        	themeId = ResourceLookup.getId(this, "com.callara.Podcast38395");
        }
        
        // The restored index takes priority over the intent's TRACK_INDEX in onStart, which loads
        // it once a playlist is available.
        if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null) {
        		if (trackIndex != -1) {
        			loadTrack(trackIndex);
        		}
        	}
        }
        
        // Taken only when a playlist already exists and no index was restored; the local
        // trackIndex shadows the field, and loadTrack stores it only if the playlist has an item
        // at that index.
        if (playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
        	if (intent != null) {
        		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        		playlist = Podcast38395_PlaylistManager.getLoadedPlaylist();
        		loadTrack(trackIndex);
        	}
        }
        
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies the theme-based tint before any swatch arrives; onToolbarSwatchReady may replace
		// it later.
		applyTintColor(-1);
    }
	
    @Override
    public void onNewIntent(Intent intent) {
    	if (intent != null) {
			// Stored so that later getIntent calls, such as the one in onStart when no track is
			// loaded, read this intent's extras.
			setIntent(intent);
			// A newly loaded playlist replaces the one held, but a null result keeps the current
			// one; an extra of -1 changes neither the track nor the views.
			Playlist playlist = Podcast38395_PlaylistManager.getLoadedPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
	    	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    	if (trackIndex != -1) {
	    		loadTrack(trackIndex);
	    	}
    	}
    }
	
	@Override
    public void onStart() {
        super.onStart();
        
        // Fetched only when none is held, so a playlist adopted from the audio service survives a
        // stop and start.
        if (playlist == null) {
        	playlist = Podcast38395_PlaylistManager.getLoadedPlaylist();
        }
        
        // A track already loaded or restored is reloaded first; the intent's TRACK_INDEX is used
        // only when no track is loaded, so a first start with extra 3 loads the fourth episode.
        if (playlist != null) {
        	int trackIndex = -1;
        	if (this.trackIndex != -1) {
        		trackIndex = this.trackIndex;
        		loadTrack(trackIndex);
        	} else {
	        	Intent intent = getIntent();
	        	if (intent != null) {
	        		trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        		if (trackIndex != -1) {
	        			loadTrack(trackIndex);
	        		}
	        	}
        	}
        }
        
        // Read again on each start, so a change made in the preferences screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is asynchronous: audioServiceConnection later sets audioService and reconciles
        // the playlist. The PLAYER_TYPE extra of 2 is the same player type that the receivers and
        // connection check.
        if (!audioServiceBound && audioServiceBindRequested == false) {
        	audioServiceBindRequested = true;
	        Intent serviceIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
	        serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
	        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!audioCacheBound && audioCacheBindRequested == false) {
        	audioCacheBindRequested = true;
	        // startService keeps the cache service running apart from this binding, and
	        // BIND_WAIVE_PRIORITY binds without raising the service's process priority to match
	        // this screen.
	        Intent serviceIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        startService(serviceIntent);
	        bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
        } else {
        	// When already bound, this points the service at the shared cache file and preloads
        	// this podcast's cache file, the same two calls onServiceConnected makes.
        	if (audioCacheBound) {
        		if (audioCacheService != null) {
        			audioCacheService.setCurrentFile("audio_cache.dat");
	        		audioCacheService.preloadFile("Podcast38395_cache.dat");
        		}
        	}
        }
        
        // Each receiver is registered only if none is held, and onStop unregisters and clears it,
        // so one start and stop pair registers each receiver once.
        if (audioServiceReceiver == null) {
	        // Playback broadcasts from the audio service, handled by AudioServiceReceiver.
	        IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.callara.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	        }
        }
        
        if (fileDownloaderReceiver == null) {
	        // Download progress, cancel and error broadcasts; PROGRESS drives the download
	        // progress bar.
	        IntentFilter intentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
	        intentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        fileDownloaderReceiver = new FileDownloaderReceiver();
	        if (fileDownloaderReceiver != null) {
	        	localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
	        }
        }
        
        if (audioCacheServiceReceiver == null) {
        	// Cache service events: LOADED, STATUS_CHANGE and the download outcomes update the
        	// status text and the menu items.
        	IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
	        intentFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
	        intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheServiceReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
	        }
        }
        
        // Returns at once while audioService is still null, which is normal right after the bind
        // request; audioServiceConnection calls it again once connected.
        updateSeekBarState();
    }

    @Override
    public void onResume() {
       super.onResume();
    }

    @Override
    public void onPause() {
       super.onPause();
    }

    @Override
    public void onStop() {
       super.onStop();
       
       // Runs before the unbind below clears audioCacheService, so the service reference is still
       // available to saveCache.
       AudioCacheService.saveCache(this, audioCacheService);
       
       // Also unbinds when a bind was only requested, because a pending connection must be
       // released too; the flags and the reference are reset so the next onStart binds again.
       if (audioServiceBound == true || audioServiceBindRequested) {
	       unbindService(audioServiceConnection);
	       audioServiceBound = false;
	       audioServiceBindRequested = false;
	       audioService = null;
       }
       
       if (audioCacheBound == true || audioCacheBindRequested) {
	       unbindService(cacheServiceConnection);
	       audioCacheBound = false;
	       audioCacheBindRequested = false;
	       audioCacheService = null;
       }
       
       // Unregister audio service receiver
       if (audioServiceReceiver != null) {
    	   localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    	   audioServiceReceiver = null;
       }
       
       if (fileDownloaderReceiver != null) {
    	   localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
    	   fileDownloaderReceiver = null;
       }
       
       if (audioCacheServiceReceiver != null) {
    	   localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
    	   audioCacheServiceReceiver = null;
       }
       
       // startTextBlinking stops the blinker and leaves the time text showing, so nothing toggles
       // it while the screen is stopped.
       startTextBlinking();

       // Cleared so the next use looks the views up again; updateSeekBarState re-finds the seek
       // bar on each call.
       statusText = null;
       seekBar = null;
       
    }

    @Override
    public void onDestroy() {
       super.onDestroy();
    }
    
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The binder is cast to ServiceBinder; if its reference yields null, the connection is
        	// ignored and audioServiceBound stays false.
        	audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if (audioService == null) {
            	return;
            }
            
            audioServiceBound = true;
            
            updateSeekBarState();
            
            // Reconciles playlists. A matching service queue replaces ours so both share one
            // object. A different queue is replaced only if its state is not preparing, playing or
            // paused, so other playback is not cut off. A missing or empty queue always takes
            // ours.
            if (playlist != null) {
            	Playlist serviceQueue = audioService.getPlaylist();
            	if (serviceQueue != null && serviceQueue.size() != 0) {
            		if (playlist.isSamePlaylist(serviceQueue)) {
            			playlist = serviceQueue;
            		} else {
            			AudioService.PlaybackState state = serviceQueue.playbackState;
            			if (state != AudioService.PlaybackState.Preparing &&
            				state != AudioService.PlaybackState.Playing &&
            				state != AudioService.PlaybackState.Paused) {
            				audioService.setPlaylist(playlist);
            				audioService.playerType = 2;
            			}
            		}
            	} else {
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
            	}
            	// Rebuilds the options menu so onPrepareOptionsMenu sees the bound service when it
            	// decides on the go-to-current-track item.
            	supportInvalidateOptionsMenu();
            	
            	// If the service is paused on the shown episode's item, stopTextBlinking starts
            	// the blinker, matching the paused state that the receivers show.
            	if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
            		AudioService.PlaybackState state = audioService.state;
            		if (state == AudioService.PlaybackState.Paused) {
            			AudioItem audioItem = playlist.getCurrentItem();
            			if (audioItem != null) {
	            			if (audioItem.isSameAs(audioService.getCurrentItem())) {
	            				stopTextBlinking();
	            			}
            			}
            		}
            	}
            	
            } else {
            	// No playlist - see if one is suitable for this host activity
            	Playlist serviceQueue = audioService.getPlaylist();
            	// The service's queue is adopted only for player type 2, and only if its stored
            	// activity class name equals this class or contains the stored class-name
            	// fragment; the service's current index then becomes the shown track.
            	if (serviceQueue != null && serviceQueue.size() > 0 && audioService.getPlayerType() == 2) {
            		String activityClassName = Podcast38395_Episode.this.getClass().getName();
            		if (activityClassName.equals(serviceQueue.activityClassName) || activityClassName.contains(serviceQueue.classNameFragment)) {
		            	playlist = serviceQueue;
		            	loadTrack(playlist.getCurrentIndex());
            		}
            	}
            }
        }

        public void onServiceDisconnected(ComponentName className) {
        	// The requested flag stays set, so onStop still unbinds the connection.
        	audioServiceBound = false;
        	audioService = null;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// Marked bound even when the reference is null, unlike the audio connection; the null
        	// check below then skips all setup.
        	audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
	            // Same cache file pair as in onStart; a LOADED broadcast for either name refreshes
	            // the menu items.
	            audioCacheService.setCurrentFile("audio_cache.dat");
	            audioCacheService.preloadFile("Podcast38395_cache.dat");
	            
	            if (playlist != null) {
	            	// If the audio service is not on this track, the seek bar shows the cache's
	            	// saved position instead of live progress.
	            	AudioItem audioItem = playlist.getItem(trackIndex);
	            	if (audioItem != null) {
	            		refreshCacheStatus(audioItem.uri);
	            		boolean trackPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	            		if (!trackPlaying) {
	            			restoreSeekProgress(audioItem.uri);
	            		}
	            	}
	            	updateMenuItems();
	            }
        	}
        }

        public void onServiceDisconnected(ComponentName className) {
        	audioCacheBound = false;
        	audioCacheService = null;
        }
    };
   
    /**
     * Polls the player once per second. It posts itself again only while playing, so pausing or
     * stopping ends the loop, and it moves the bar only when the service is on this playlist and
     * this track.
     */
    private Runnable progressUpdater = new Runnable() {
    	public void run() {
	    	if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
	    		return;
	    	}
	    	
	    	boolean trackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	    	if (trackPlaying) {
	    		int position = audioService.getCurrentPosition();
	    		// Positions of 0 or below show 0:00; positive ones are milliseconds that
	    		// TimeFormatter turns into the time text.
	    		if (position > 0) {
	    			seekBar.setProgress(position);
	    			setCurrentTime(TimeFormatter.formatTime(position));
	    		} else {
	    			seekBar.setProgress(0);
	    			setCurrentTime("0:00");
	    		}
	    	}
	    	
	    	if (audioService.isPlaying()) {
	    		// Posted on the seek bar, so it runs on the UI thread that owns the views.
	    		seekBar.postDelayed(progressUpdater, 1000);
	    	}
    	}
    };
    
    /**
     * Starts playback in the preferred play mode; buttonsView gets this listener too whenever
     * updatePlayPauseButtons shows the play state.
     */
    final class PlayClickListener implements android.view.View.OnClickListener {

    	public void onClick(View v) {
    		playTrack(playerType);
    		String activitySubtitle = getActivityTitleForAnalytics();
    	}
    }
    
    /**
     * pausePlayback acts only if the service is on the shown track.
     */
    final class PauseClickListener implements android.view.View.OnClickListener {

    	public void onClick(View v) {
    		pausePlayback();
    	}
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	if (menu == null) {
    		return;
    	}
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (audioCacheService == null || playlist == null) {
        	// Show nothing - can't identify cache file
        	return;
        }
        
        // Local items, indexes with no item, and remote files already downloaded get the playback
        // set; only remote files not yet downloaded get the download, cancel and stream set.
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null || !audioItem.isRemote() || audioCacheService.isDownloaded(getCurrentFileUri())) {
        	// Local or downloaded file
        	
        	if (audioService == null) {
        		// With no audio service, isCurrentTrackPlaying returns false, so isPlaying is
        		// false and Play is always added here.
        		boolean isPlaying = isCurrentTrackPlaying() && audioService.isPlaying();
        		if (!isPlaying) {
	        		addContextMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
        		}
        	} else {
	        	// Play appears when this track is not playing, Pause while it plays, and Stop
	        	// while it is playing or paused.
	        	boolean isPlaying = isCurrentTrackPlaying() && audioService.isPlaying();
	        	boolean isPaused = isCurrentTrackPlaying() && audioService.isPaused();
	            
	            if (!isPlaying) {
	        		addContextMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
	            }
	            
	            if (isPlaying) {
		            addContextMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
	            }
	            
	            if (isPlaying || isPaused) {
		            addContextMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
	            }
        	}
        	
        	// Rewind appears only once the bar has moved past 0.
        	if (seekBar != null) {
	        	if (seekBar.getProgress() > 0) {
		            addContextMenuItem(menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
	        	}
        	}
        	
            if (audioCacheService.isDownloaded(getCurrentFileUri())) {
            	addContextMenuItem(menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
            }
        } else {
        	// Download entries need downloadsEnabled and a cache status other than queued,
        	// downloading, downloaded or playing.
        	if (downloadsEnabled) {
            	if (isCacheDownloadable(getCurrentFileUri())) {
            		addContextMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
            		addContextMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
            	}
        	}
    		
        	if (isQueuedOrDownloading(getCurrentFileUri())) {
        		addContextMenuItem(menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        	}
        	
        	// Stream is offered unless the file is already streaming, downloading, downloaded,
        	// playing or paused.
        	if (canBufferOrPlay(getCurrentFileUri())) {
        		addContextMenuItem(menu, CONTEXT_MENU_ID_STREAM, R.string.audio_context_menu_stream);
        	}
        	
        	// isCurrentTrackPlaying is checked first, so audioService is non-null whenever
        	// isPlaying or isPaused is called.
        	if (isCurrentTrackPlaying() && audioService.isPlaying()) {
	            addContextMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
        	}
        	
        	if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
	            addContextMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
        	}
        	
        	if (seekBar != null) {
	        	if (seekBar.getProgress() > 0) {
		            addContextMenuItem(menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
	        	}
        	}
        	
            if (audioCacheService.isDownloaded(getCurrentFileUri())) {
            	addContextMenuItem(menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
            }
        }
        
        
    }
    
    /**
     * Shows the episode at the given index and makes it the shown track. An index with no item
     * changes nothing, not even this.trackIndex, so callers may pass -1 and the call returns
     * early.
     */
    private void loadTrack(int trackIndex) {
    	if (playlist == null) {
    		return;
    	}
    	
    	AudioItem audioItem = playlist.getItem(trackIndex);
    	if (audioItem == null) {
    		return;
    	}
    	
    	this.trackIndex = trackIndex;
    	
        String title = audioItem.title;
        String description = audioItem.description;

        // A parsed date is shown as a span relative to now, measured to the minute with
        // abbreviated units and month, so a date three hours old reads like an abbreviated "3
        // hours ago"; a date that does not parse is shown as written.
        String publishedDateString = "";
        if (audioItem.date != null && audioItem.date.length() > 0) {
	        Date publishedDate = DateParser.parse(audioItem.date);
	        Date today = new Date();
	        if (publishedDate != null) {
	            String publishedDateText = DateUtils.getRelativeTimeSpanString(publishedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	            publishedDateString = publishedDateText;
	        } else {
	        	publishedDateString = audioItem.date;
	        }
        }
        
        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null) {
        	textView.setText(title);
        }
        
        textView = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
	        // Positions are shown from 1: index 0 in a 12-item playlist passes 1 and 12 to the
	        // x_of_y string.
	        String q = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
	        if (textView != null) {
	        	textView.setText(q);
	            textView.setVisibility(View.VISIBLE);
	        }
        } else {
        	if (textView != null) {
        		textView.setVisibility(View.GONE);
        	}
        }
        
        textView = (TextView)findViewById(R.id.date_text);
        if (publishedDateString != null && publishedDateString.length() > 0) {
            if (textView != null) {
            	textView.setText(publishedDateString);
            	textView.setVisibility(View.VISIBLE);
            }
        } else {
        	if (textView != null) {
        		textView.setVisibility(View.GONE);
        	}
        }
        
        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null) {
        	// A null description falls back to the no_description string; any non-null text is
        	// shown as it is.
        	textView.setText((description == null) ? getString(R.string.no_description) : description);
        }
        
        TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        String artistString = "";
        if (artistString != null && artistString.length() > 0) {
        	if (artistHeadingTextView != null) {
        		artistHeadingTextView.setVisibility(View.VISIBLE);
        	}
        	
        	if (artistLineView != null) {
	        	artistLineView.setVisibility(View.VISIBLE);
        	}
        	
        	if (artistTextView != null) {
	        	artistTextView.setText(artistString);
	        	artistTextView.setVisibility(View.VISIBLE);
        	}
        } else {
        	if (artistHeadingTextView != null) {
        		artistHeadingTextView.setVisibility(View.GONE);
        	}
        	
        	if (artistLineView != null) {
	        	artistLineView.setVisibility(View.GONE);
        	}
        	
        	if (artistTextView != null) {
	        	artistTextView.setVisibility(View.GONE);
        	}
        }
        
        // The status text comes from the cache service, and the download bar stays only while the
        // file is still downloading.
        refreshCacheStatus(audioItem.uri);

        if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        
        // The item's duration is in seconds and the bar works in milliseconds, so 300 seconds
        // gives a max of 300000; a duration of 0 leaves the previous max and total time in place.
        if (audioItem.duration > 0) {
	        String durationString = TimeFormatter.formatSeconds(audioItem.duration);
	        setTotalTime(durationString);
	        if (getSeekBar() != null) {
	        	seekBar.setMax(audioItem.duration * 1000);	// milliseconds
	        }
        }
        
        // Restored after the max is set, so the position is not clamped to an older max.
        restoreSeekProgress(audioItem.uri);
        
        // Menu items and play/pause state are refreshed for the new track; syncWithService does
        // nothing until the audio service is bound.
        updateGoToTrackItem();
        updateMenuItems();
        
        syncWithService();

        String activitySubtitle = getActivityTitleForAnalytics();
        
    	StringBuilder s = new StringBuilder("Podcast (");
    	s.append(ResourceLookup.getName(this, themeId));
    	s.append(")");
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // The update methods only toggle these items, which is why they are null-checked before
        // the menu exists.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (this.showShareItem) {
	        MenuItem menuItem = menu.findItem(R.id.share);
	        if (menuItem != null) {
	        	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	
		        if (menuItem != null) {
		        	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	menuItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        // Hands the inflated menu to the base class overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The go-to item shows only when the service's playlist is this one, its current index is
    	// set, and that index differs from the shown one, e.g. the service is on index 4 while
    	// index 2 is shown.
    	if (goToCurrentTrackItem != null) {
    		if (playlist != null && audioService != null) {
	    		boolean playlistIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int currentTrackIndex = playlist.getCurrentIndex();
	    		boolean showItem = playlistIsCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex;
	    		goToCurrentTrackItem.setVisible(showItem);
    		} else {
    			goToCurrentTrackItem.setVisible(false);
    		}
    	}
    	
    	if (downloadsEnabled) {
	        // Update download menu items for remote episode files
	        if (audioCacheService != null && playlist != null) {
    			String currentFile = getCurrentFileUri();
    	    	AudioItem audioItem = playlist.getItem(trackIndex);
    	    	// The download items apply only to remote files not yet downloaded; the delete
    	    	// item only to downloaded ones.
    	    	boolean isPluginFile = audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentFile);
    			if (downloadItem != null) {
		            // Download needs a status other than queued, downloading, downloaded or
		            // playing; cancel needs queued or downloading.
		            downloadItem.setVisible(isPluginFile && isCacheDownloadable(currentFile));
    			}
    			if (cancelDownloadItem != null) {
		            cancelDownloadItem.setVisible(isPluginFile && isQueuedOrDownloading(currentFile));
    			}
    			if (deleteItem != null) { 
	    			deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri()));
    			}
	        } else {
    			// Without the cache service or a playlist the file's state is unknown, so all
    			// three items are hidden.
    			if (downloadItem != null) {
		            downloadItem.setVisible(false);
    			}
    			if (cancelDownloadItem != null) {
		            cancelDownloadItem.setVisible(false);
    			}
    			if (deleteItem != null) {
	    			deleteItem.setVisible(false);
    			}
	        }
    	} else {
			if (downloadItem != null) {
	            downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
	            cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
    			deleteItem.setVisible(false);
			}
    	}
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        
        // Each handled item returns true so the base class does not process it again; unknown ids
        // fall through to super.
        switch (item.getItemId()) {
            case R.id.stop:
            	// The STOP intent goes to the service only when its playlist is this one, so
            	// playback from another playlist is left running.
            	if (isCurrentPlaylistActive()) {
		        	intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		            startService(intent);
            	}
                return true;
                
            case R.id.download:
            	// Uses the bound service directly; when unbound, the request goes as a DOWNLOAD
            	// intent with autoplay off, which also starts the service.
            	if (audioCacheService != null) {
            		audioCacheService.download(getCurrentFileUri(), false);
            	} else {
            		intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            		intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
            		intent.putExtra("com.callara.extra.AUTOPLAY", false);
            		startService(intent);
            	}
            	return true;
                
            case R.id.cancel_download:
            	// Cancelling needs the bound service; without a binding the item does nothing.
            	if (audioCacheService != null) {
            		audioCacheService.cancelDownload(getCurrentFileUri());
            	}
            	return true;
                
            case R.id.delete:
            	if (audioCacheService != null) {
            		audioCacheService.deleteDownload(getCurrentFileUri());
            	} else {
	                intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
	                startService(intent);
            	}
            	return true;
            	
            case R.id.goto_current_track:
            	// Jumps to the playlist's current index; a toast explains when there is no
            	// playlist or no current track.
            	if (playlist != null) {
	            	int currentTrackIndex = playlist.getCurrentIndex();
	            	if (currentTrackIndex != -1) {
	            		loadTrack(currentTrackIndex);
	            		return true;
	            	} else {
	        	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	        return true;
	            	}
            	} else {
        	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	        return true;
            	}
                
            case R.id.rewind:
            	// Seeks the service's current track, which may not be the shown one, and resets
            	// that track's saved position to 0; the bar is reset only if the shown track is
            	// the one playing.
            	if (isCurrentPlaylistActive()) {
            		audioService.seekTo(0);
            		if (audioCacheService != null && playlist != null) {
            			AudioItem currentAudioItem = playlist.getCurrentItem();
            			if (currentAudioItem != null) {
            				audioCacheService.setLevel(currentAudioItem.uri, 0);
            			}
            		}
            		if (getSeekBar() != null && isCurrentTrackPlaying()) {
            			seekBar.setProgress(0);
            			setCurrentTime("0:00");
            		}
            	}
            	return true;
            	
            case R.id.preferences:
			    intent = new Intent(this, com.callara.PodcastPreferences.class);
			    startActivity(intent);
                return true;

            case R.id.share:
	        	// Launch share Intent...
	        	
            	CharSequence title = getTitle();
            	// Without a playlist, the shared text is only the screen title.
            	String scrubbedTitle = title.toString();
            	
            	if (this.playlist != null) {
            		String itemText = "";
    		    	AudioItem audioItem = this.playlist.getItem(this.trackIndex);
    		    	if (audioItem != null) {
	    		    	String trackTitle = audioItem.title;
	    		    	String artist = audioItem.artist;
	    		    	String album = audioItem.album;
	    		    	String publishedDateString = audioItem.date;
	    		    	
	    		        boolean isArtist = (artist != null && artist.length() > 0);
	    		        boolean isAlbum = (album != null && album.length() > 0);
	    		        boolean isDate = (publishedDateString != null && publishedDateString.length() > 0);
	    		        
	    		        // Builds "title (artist, album, date)": with title T, artist A, no album
	    		        // and a date that parses, the text is "T (A, <formatted date>)"; album and
	    		        // date each add a comma-separated part after artist, and a date that fails
	    		        // to parse is left out.
	    		        if (isArtist || isAlbum || isDate) {
	    		        	String text = trackTitle;
	    		        	
	    		        	text += " (";
	    		        	if (isArtist) {
	    		        		text += artist;
	    		        		if (isAlbum) {
	    		        			text += ", "+ album;
	    		        		}
	    		        		if (isDate) {
	    		                    Date publishedDate = DateParser.parse(publishedDateString);
	    		                    if (publishedDate != null) {
	    		                    	text += ", "+ DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
	    		                    }
	    		        		}
	    		        	} else if (isAlbum) {
    		        			text += album;
    		        			if (isDate) {
    		                    	Date publishedDate = DateParser.parse(publishedDateString);
    		                    	if (publishedDate != null) {
    		                    		text += ", "+ DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
    		                    	}
    		                    }
	    		        	} else if (isDate) {
	    		                Date publishedDate = DateParser.parse(publishedDateString);
	    		                if (publishedDate != null) {
	    		                	text += DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
	    		                }
	    		            }

	    		        	trackTitle = text + ")";
	    		        }
	    		        
	    		        // The episode URI follows the title after a space, so the shared text
	    		        // links to the audio.
	    		        String url = audioItem.uri;
	    		        
	    		        itemText = trackTitle + " ";
	    		        itemText += url;
    		    	}
    		    	scrubbedTitle = itemText;
            	}
	        	
	        	intent = new Intent(Intent.ACTION_SEND);
	        	intent.setType("text/plain");
	        	// The text is wrapped in the listening_to format string and offered to any app
	        	// that accepts plain-text shares.
	        	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, scrubbedTitle));
	        	startActivity(intent);
                return true;

            default:
            	break;
        }


        return super.onOptionsItemSelected(item);
    }
    
    /**
     * True when the bound service's playlist matches this screen's, whatever track the service is
     * on.
     */
    private boolean isCurrentPlaylistActive() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Also requires the service's current index to equal the shown index; without a service it
     * returns false before reading currentTrackIndex.
     */
    private boolean isCurrentTrackPlaying() {
    	return isCurrentPlaylistActive() && audioService.currentTrackIndex == trackIndex;
    }
    
    /**
     * Milliseconds from the bar, or 0 when the bar is missing; playTrack sends it as the resume
     * point.
     */
    private int getSeekPosition() {
		int seekPosition = 0;
    	if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
    	}
    	
    	return seekPosition;
    }
    
    /**
     * Starts the shown episode. The service first takes this playlist and is activated. The item's
     * kind then decides between a direct PLAY intent, playing a downloaded copy, streaming, or
     * downloading with autoplay, and each path that plays stores the seek position in the cache as
     * the resume point.
     */
    private void playTrack(PlayerType playerType) {
	    if (playlist == null) {
	    	return;
	    }
	
    	// An index outside the playlist, including -1, does nothing.
    	if (playlist.isValidIndex(trackIndex)) {
    		if (audioService != null) {
        		audioService.setPlaylist(playlist);
        		audioService.playerType = 2;
        		audioService.setActive(true);
    		}
    		
        	AudioItem audioItem = playlist.getItem(trackIndex);

        	if (audioItem != null) {
            	// Local files, assets and live streams go straight to the player without the
            	// cache, so a live stream is never downloaded.
            	if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream()) {
		        	// Play file locally, or the live stream directly
		            Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
		            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		            int seekPosition = getSeekPosition();
		            intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
		            if (audioCacheService != null) {
		            	audioCacheService.setLevel(audioItem.uri, seekPosition);
		            }
		    		setStatus(CacheState.PLAYING);
		            startAndBindAudio(intent);
            	} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
	            	// Non-local file
	            	
	            	// If file already cached, play from there
	            	// If not cached, stream or download it depending on the play mode
	            	
	            	if (audioCacheService != null) {
	                	if (audioCacheService.isDownloaded(audioItem.uri)) {
			            	// Continue playing downloaded file
				            Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
				            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				            int seekPosition = getSeekPosition();
				            intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
				            audioCacheService.setLevel(audioItem.uri, seekPosition);
							// The status reads STREAMING when the service is already streaming
							// this same file, and PLAYING otherwise, for the downloaded copy.
							boolean manualDownload = false;
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
						    	if (audioService.isStreaming()) {
						    		manualDownload = true;
						    	}
							}
							
							if (manualDownload) {
			                    setStatus(CacheState.STREAMING);			// Manual download
							} else {
				                setStatus(CacheState.PLAYING);				// Playing downloaded file
							}
				            startAndBindAudio(intent);
				            
	                	} else {
	                		if (playerType == PlayerType.STREAM) {
	                			// Stream the file
					            Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					            int seekPosition = getSeekPosition();
					            intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
					            audioCacheService.setLevel(audioItem.uri, seekPosition);
								
					            // PLAYING is shown when the service is already playing a cached
					            // copy of this same file; otherwise the status reads STREAMING.
					            boolean downloadAndPlay = false;
					            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
							    	if (audioService.isPlayingCachedFile()) {
							    		downloadAndPlay = true;
							    	}
					            }
								
					            if (downloadAndPlay) {
							    	setStatus(CacheState.PLAYING);		// Downloading and playing...
					            } else {
							    	setStatus(CacheState.STREAMING);	// Streaming
					            }
					            
			    	            startAndBindAudio(intent);
	                		} else {
			                    // Download mode needs a downloadable status, a non-empty URI and
			                    // external storage; the position is saved first, so playback
			                    // starts there when the download completes.
			                    String fromUri = audioItem.uri;
			                    if (isCacheDownloadable(fromUri)) {
			                        if (fromUri != null && fromUri.length() > 0) {
				                    	// Check if the external storage is available.
				                    	if (StorageUtils.isExternalStorageAvailable()) {
				                    		audioCacheService.setLevel(audioItem.uri, getSeekPosition());

				                    		// Start cache download and automatically play when complete
				                    		if (!audioCacheService.download(fromUri, true)) {
										        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				                    		}
				                    	} else {
	                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				                    	}
			                        }
			                    }
	                		}
	                	}
	                } else {
				        // Remote items cannot be handled without the bound cache service, so the
				        // user gets a toast.
				        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	                }
        		}
    		}
    	}
    }
    
    /**
     * Streaming is allowed for statuses other than STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and
     * PAUSED, such as NONE or CANCELLED; it returns false without the cache service.
     */
    private boolean canBufferOrPlay(String url) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	
    	CacheState status = audioCacheService.getStatus(url);
    	return status != CacheState.STREAMING &&
    		status != CacheState.DOWNLOADING &&
    		status != CacheState.DOWNLOADED &&
    		status != CacheState.PLAYING &&
    		status != CacheState.PAUSED;
    }
    
    /**
     * URI of the item at trackIndex, or an empty string when there is no playlist or item; the
     * receivers compare broadcast URIs with it to ignore other episodes.
     */
    private String getCurrentFileUri() {
		AudioItem audioItem = null;
		if (playlist != null) {
			audioItem = playlist.getItem(trackIndex);
		}
		String uri = (audioItem != null) ? audioItem.uri : "";

		return uri;
    }
    
    /**
     * Null or empty URIs never match, so a broadcast without a file cannot match a screen that has
     * no track.
     */
    private boolean isCurrentFile(String fileUri) {
    	if (fileUri == null || fileUri.length() == 0) {
    		return false;
    	}
    	
    	String currentUri = getCurrentFileUri();
    	return fileUri.equals(currentUri);
    }

    /**
     * A file counts as downloadable unless it is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; the
     * result is false without the cache service.
     */
    private boolean isCacheDownloadable(String fileUri) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	
    	CacheState status = audioCacheService.getStatus(fileUri);
    	return status != CacheState.QUEUED &&
    		status != CacheState.DOWNLOADING &&
			status != CacheState.DOWNLOADED &&
			status != CacheState.PLAYING;
    }
    
    /**
     * Used by the context menu and onPrepareOptionsMenu for the cancel entries; updateMenuItems
     * uses isDownloading instead.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	
    	CacheState status = audioCacheService.getStatus(fileUri);
    	return status == CacheState.QUEUED ||
    			status == CacheState.DOWNLOADING;
    }
    
    private boolean isDownloading(String fileUri) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	
    	CacheState status = audioCacheService.getStatus(fileUri);
    	return status == CacheState.DOWNLOADING;
    }
    
    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheState getCacheStatus(String fileUri) {
    	if (audioCacheService != null) {
    		return audioCacheService.getStatus(fileUri);
    	}
    	return CacheState.NONE;
    }
    
    /**
     * A NONE status, or no cache service, gives the default; e.g. a stream with no cache entry
     * reads PLAYING while playing.
     */
    private CacheState getCacheStatusOr(String fileUri, CacheState defaultState) {
    	CacheState state = CacheState.NONE;
    	if (audioCacheService != null) {
    		state = audioCacheService.getStatus(fileUri);
    	}
    	
    	if (state == CacheState.NONE) {
    		state = defaultState;
    	}
    	
    	return state;
    }
    
    /**
     * Does nothing without the cache service, leaving the previous status text.
     */
    private void refreshCacheStatus(String fileUri) {
    	if (audioCacheService != null) {
    		setStatus(audioCacheService.getStatus(fileUri));
    	}
    }
    
    /**
     * Matches the UI to the service's state. It repeats the STATE_CHANGED handling in
     * AudioServiceReceiver, so a change to one usually belongs in both.
     */
    private void syncWithService() {
    	if (audioService == null) {
    		return;
    	}
    	// Another track's state is not shown for this one.
    	if (!isCurrentTrackPlaying()) {
    		updatePlayPauseButtons(false);
    		startTextBlinking();
    		return;
    	}
    	
        // Only Playing, Paused and Stopped reach setStatus; Preparing and any other state return
        // early, leaving the buffering message or the previous text.
        updatePlayPauseButtons(audioService.isPlaying());
    	AudioService.PlaybackState state = audioService.getPlaybackState();
        CacheState status = CacheState.NONE;
        
    	if (state == AudioService.PlaybackState.Playing) {
    		updateSeekBarState();
    		startTextBlinking();
    		
    		status = getCacheStatusOr(getCurrentFileUri(), CacheState.PLAYING);
    	} else if (state == AudioService.PlaybackState.Paused) {
    		// stopTextBlinking starts the blinker, so a paused track's time text blinks.
    		stopTextBlinking();
    		
    		status = CacheState.PAUSED;
    	} else if (state == AudioService.PlaybackState.Stopped) {
    		resetSeekBar();
    		startTextBlinking();
    		
    		status = getCacheStatusOr(getCurrentFileUri(), CacheState.STOPPED);
    	} else {
    		if (state == AudioService.PlaybackState.Preparing) {
	    		startTextBlinking();

	    		if (playlist != null) {
		        	AudioItem audioItem = playlist.getItem(trackIndex);
		        	if (audioItem != null) {
		        		if (audioItem.isRemote()) {
		        			// Non-local file
		        			if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
	        					setStatusMessage(getString(R.string.buffering));
		        			}
		        		}
		        	}
	    		}
    		}
    		return;
    	}
    	
        setStatus(status);
    }
    
    /**
     * Re-finds the seek bar and returns while audioService is null. Otherwise it shows live
     * service progress when this track is prepared and current, or the cache's saved position. It
     * then installs the drag listener and sets the play/pause buttons.
     */
    private void updateSeekBarState() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar == null || audioService == null) {
    		return;
    	}
    	
		boolean playing = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
		if (audioService.isPrepared() && playing) {
			// The service's duration and position set the bar's range, replacing the item duration
			// set by loadTrack.
			seekBar.setMax(audioService.getDuration());
	        int position = audioService.getCurrentPosition();
	        
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			
	        int duration = audioService.getDuration();
	        String timeString = (duration > 0) ? TimeFormatter.formatTime(duration) : "0:00";
	        setTotalTime(timeString);
	        
	        if (audioService.isPlaying()) {
	        	seekBar.postDelayed(progressUpdater, 1000);
	        }
		} else {
			AudioItem audioItem = null;
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
			}
	        if (audioCacheService != null && audioItem != null) {
				// Saved positions of 0 or below reset the bar and time to 0:00.
				int seekPosition = audioCacheService.getPosition(audioItem.uri);
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
	        } else {
	        	seekBar.setProgress(0);
	        }
		}

    	seekBar.setOnSeekBarChangeListener(
    		    new SeekBar.OnSeekBarChangeListener() {
    		        // Only user drags act. A drag seeks the service if this track is playing, and
    		        // always updates the time text and the saved position, so dragging while
    		        // stopped sets where play will start.
    		        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    		        	if (fromUser && audioService != null) {
    		    			boolean playing = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
    		        		if (playing) {
        		        		audioService.seekTo(progress);
    		        		}
    		        		setCurrentTime(TimeFormatter.formatTime(progress));
    		        		
    		        		if (audioCacheService != null) {
    		        			audioCacheService.setLevel(getCurrentFileUri(), progress);
    		        		}
    		        	}
    		        }
    		        public void onStartTrackingTouch(SeekBar seekBar) {
    		        }
    		        public void onStopTrackingTouch(SeekBar seekBar) {
    		        }
    		    });
        
        // The pause button shows only while the service is playing this track.
        updatePlayPauseButtons(audioService.isPlaying() && playing);
    }
    
    /**
     * Resets the bar and time text to 0 without touching the saved cache position.
     */
    private void resetSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTime("0:00");
    }
    
    /**
     * Handles the audio service's broadcasts; each branch first checks that the event concerns
     * this playlist, track or file.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Playback state changed
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
            	String status = intent.getStringExtra("com.callara.extra.STATE");
            	int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
            	AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
            	// Events for another player type, another track or another item reset this screen
            	// to idle: bar at 0, play button shown, blinker stopped.
            	if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
            		resetSeekBar();
            		
        			updatePlayPauseButtons(false);
        			
    	    		startTextBlinking();
            		return;
            	}
            	
            	// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
            	// for any other string or null.
            	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
            	boolean playing = state == AudioService.PlaybackState.Playing;
            	updatePlayPauseButtons(playing);
            	CacheState cacheState = CacheState.NONE;
            	
            	if (playing) {
            		updateSeekBarState();

            		startTextBlinking();
            		
            		cacheState = getCacheStatusOr(getCurrentFileUri(), CacheState.PLAYING);
            	} else if (state == AudioService.PlaybackState.Paused) {
            		stopTextBlinking();
            		
            		cacheState = CacheState.PAUSED;
            	} else if (state == AudioService.PlaybackState.Stopped) {
            		resetSeekBar();
            		
            		startTextBlinking();
            		
            		cacheState = getCacheStatusOr(getCurrentFileUri(), CacheState.STOPPED);
            	} else {
            		if (state == AudioService.PlaybackState.Preparing) {
	            		startTextBlinking();

	            		if (playlist != null) {
		                	AudioItem audioItem = playlist.getItem(trackIndex);
		                	if (audioItem != null) {
		                		if (audioItem.isRemote()) {
		                			// Non-local file
		                			if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
	                					setStatusMessage(getString(R.string.buffering));
		                			}
		                		}
		                	}
	            		}
            		}
            		return;
            	}
            	
                setStatus(cacheState);
            	// Starting playback can change whether the go-to-current-track item applies.
            	if (playing) {
            		updateGoToTrackItem();
            	}
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
            	// Position updates follow the file URI rather than the index, and each one is also
            	// saved as that file's resume position.
            	String file = intent.getStringExtra("com.callara.extra.FILE");
            	if (isCurrentFile(file)) {
	            	int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

	            	if (getSeekBar() != null) {
	            		seekBar.setProgress(position);
	    				setCurrentTime(TimeFormatter.formatTime(position));
	            	}

	        		if (audioCacheService != null) {
	        			audioCacheService.setLevel(file, position);
	        		}
	        	}
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Nothing to update
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
            	int newTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
            	// The track is reloaded only when the index changes in this screen's playlist. An
            	// index of -1 reaches loadTrack, which returns early because getItem finds no item.
            	if (newTrackIndex != trackIndex && isCurrentPlaylistActive()) {
                	loadTrack(newTrackIndex);
            	}
            	
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
            	// Errors set the status only while the service is bound.
            	if (audioService != null) {
                	setStatus(CacheState.ERROR);
            	}
            }
        }
    }
    
    /**
     * Download progress from the file downloader, filtered to the shown episode's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
	            	String currentFileUri = getCurrentFileUri();
	            	if (fromUri.equals(currentFileUri)) {
		                long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0l);
		                long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0l);
		                
		            	// With a known total, the text and the bar both show progress; with an
		            	// unknown total, only the byte count appears as text.
		            	if (totalBytes > 0) {
		    				String byteSize = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
		    				setStatusMessage(byteSize);
		    				int progress = TimeFormatter.toProgressValue(progressBytes);
		    				int total = TimeFormatter.toProgressValue(totalBytes);
		    				if (downloadProgressBar == null) {
		    					downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		    				}
		    				if (downloadProgressBar != null) {
		    					downloadProgressBar.setMax(total);
		    					downloadProgressBar.setProgress(progress);
		    					// The bar stays visible while the converted progress is below the
		    					// total, e.g. half downloaded, and hides once they are equal.
		    					downloadProgressBar.setVisibility(progress < total ? View.VISIBLE : View.GONE);
		    				}
		            	} else {
		    				String byteSize = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
		    				setStatusMessage(byteSize);
		            	}
		            	
	                	updateMenuItems();
	            	}
            	}

            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
	            	String currentFileUri = getCurrentFileUri();
	            	if (fromUri.equals(currentFileUri)) {
	            		setStatus(CacheState.CANCELLED);
	            		hideDownloadProgress();
	                	updateMenuItems();
	            	}
            	}
            	
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
	            	String currentFileUri = getCurrentFileUri();
	            	if (fromUri.equals(currentFileUri)) {
		                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
		                if (errorMessage != null && errorMessage.length() > 0) {
	        				// A message from the downloader is shown through the error_message
	        				// format; without one, the generic ERROR label is used.
	        				setStatusMessage(context.getString(R.string.error_message, errorMessage));
		                } else {
		                	setStatus(CacheState.ERROR);
		                }
		                
		                hideDownloadProgress();
	                	updateMenuItems();
	            	}
            	}
            }
        }
    }

    /**
     * Events from the cache service, filtered to the shown episode's URI, except LOADED, which is
     * filtered by cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
            	String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
            	// Matches the two files set by setCurrentFile and preloadFile; loading either can
            	// change which menu items apply.
            	if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38395_cache.dat"))) {
            		updateMenuItems();
            	}
            	
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	String file = intent.getStringExtra("com.callara.extra.FILE");
            	if (file != null && file.length() > 0) {
	            	String currentFileUri = getCurrentFileUri();
	            	if (file.equals(currentFileUri)) {
	            		String statusName = intent.getStringExtra("com.callara.extra.STATUS");
	            		if (statusName != null) {
	            			// statusName must be a CacheState constant name; valueOf throws for
	            			// any other string.
	            			CacheState status = CacheState.valueOf(statusName);
		            		setStatus(status);
		                	updateMenuItems();
	            		}
	            	}
            	}
            	
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
	            	String currentFileUri = getCurrentFileUri();
	            	if (fromUri.equals(currentFileUri)) {
	                	updateMenuItems();
	            	}
            	}

            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
	            	String currentFileUri = getCurrentFileUri();
	            	if (fromUri.equals(currentFileUri)) {
	            		// Once the file is cached, the download bar is hidden, the menu switches
	            		// to delete, and DOWNLOADED is both shown and stored.
	            		hideDownloadProgress();
	                	updateMenuItems();
    					setStatus(CacheState.DOWNLOADED);
    	        		if (audioCacheService != null && playlist != null) {
    	            		// A position of -1 means the service is not playing or paused on this
    	            		// track. In that case only
    	            		// the status is stored, so the saved resume position is not
    	            		// overwritten.
    	            		int position = -1;
    	            		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
    	            			position = audioService.getCurrentPosition();
    	            		}
    	            		if (position != -1) {
    	            			audioCacheService.setLevelWithStatus(fromUri, position, CacheState.DOWNLOADED);
    	            		} else {
    	            			audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
    	            		}
    	            	}
	            	}
            	}

            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
	            	String currentFileUri = getCurrentFileUri();
	            	if (fromUri.equals(currentFileUri)) {
	    				setStatusMessage(context.getString(R.string.status_deleted));
	    				// The deleted message stays for 4.5 seconds. Then the status is worked out
	    				// again: from whether the service is playing or paused on any track, or
	    				// else from the cache service, and the menu items are refreshed.
	    				if (handler != null) {
	    					handler.postDelayed(new Runnable() {
	    						public void run() {
	    							if (audioService != null) {
	    					            if (audioService.isPlaying()) {
	    					            	setStatus(CacheState.PLAYING);
	    					            } else if (audioService.isPaused()) {
	    					            	setStatus(CacheState.PAUSED);
	    					            } else {
	    					            	if (audioCacheService != null) {
		    					            	setStatus(audioCacheService.getStatus(getCurrentFileUri()));
		    					            }
	    					            }
	    							} else {
	    				            	if (audioCacheService != null) {
	    				            		setStatus(audioCacheService.getStatus(getCurrentFileUri()));
	    				            	}
	    				            }
	    							updateMenuItems();
	    						}
	    					}, 4500l);
	    				}
	    		        Toast.makeText(Podcast38395_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	            	}
            	}
            	
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
	            	String currentFileUri = getCurrentFileUri();
	            	if (fromUri.equals(currentFileUri)) {
	            		setStatus(CacheState.CANCELLED);
	                	updateMenuItems();
	            	}
            	}
            	
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
	            	String currentFileUri = getCurrentFileUri();
	            	if (fromUri.equals(currentFileUri)) {
		                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
		                if (errorMessage != null && errorMessage.length() > 0) {
	        				setStatusMessage(context.getString(R.string.error_message, errorMessage));
		                } else {
		                	setStatus(CacheState.ERROR);
		                }
	                	updateMenuItems();
	            	}
            	}
            }
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its label from
     * CacheState.getLabel.
     */
    private void setStatus(CacheState status) {
    	
    	if (statusText == null) {
    		statusText = (TextView)findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		if (status == CacheState.STOPPED || status == CacheState.READY) {
    			statusText.setText("");
    		} else {
    			statusText.setText(status.getLabel(this));
    		}
    	}
    }

    /**
     * Used for free text such as byte counts, buffering and error messages; the next setStatus
     * call replaces it.
     */
    private void setStatusMessage(String message) {
    	
    	if (statusText == null) {
    		statusText = (TextView)findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
			statusText.setText(message);
    	}
    }

    /**
     * The bar comes back only through a PROGRESS broadcast for the shown file.
     */
    private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}
    
    /**
     * Keeps the seek bar after the first lookup; onStop clears it so it is found again.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
    private void restoreSeekProgress(String fileUri) {
    	// Without the cache service, the bar keeps its current position.
    	if (audioCacheService != null) {
	    	// No saved position starts the bar at the beginning.
	    	int position = Math.max(audioCacheService.getPosition(fileUri), 0);
			if (getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
    	}
    }
    
    /**
     * Works like onPrepareOptionsMenu but changes only items whose visibility differs, and
     * rebuilds the menu only if something changed, so frequent PROGRESS broadcasts cause no menu
     * rebuild when nothing changes.
     */
    private void updateMenuItems() {
		AudioCacheService cacheService = audioCacheService;
    	boolean update = false;
        if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFileUri();
	    	AudioItem audioItem = playlist.getItem(trackIndex);
	    	boolean isPluginFile = audioItem != null && audioItem.isRemote() && !cacheService.isDownloaded(currentFile);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
	            boolean show = isPluginFile && isCacheDownloadable(currentFile);
	            if (visible != show) {
	            	downloadItem.setVisible(show);
	            	update = true;
	            }
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel here needs DOWNLOADING, so a QUEUED file keeps the item hidden until its
				// download begins.
				boolean show = isPluginFile && isDownloading(currentFile);
	            if (visible != show) {
	            	cancelDownloadItem.setVisible(show);
	            	update = true;
	            }
			}
			if (deleteItem != null) { 
				boolean visible = deleteItem.isVisible();
				boolean show = audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentFileUri());
	            if (visible != show) {
	            	deleteItem.setVisible(show);
	            	update = true;
	            }
			}
        } else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				update = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				update = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				update = true;
			}
        }

        if (update) {
    		supportInvalidateOptionsMenu();
        }
    }
    
    private void updateGoToTrackItem() {
    	if (goToCurrentTrackItem == null) {
    		return;
    	}
    	
		boolean visible = goToCurrentTrackItem.isVisible();
		// Shown when the service is on this playlist but at a different index from the shown
		// track.
		boolean show = audioService != null && trackIndex != -1 && isCurrentPlaylistActive() && !isCurrentTrack();
		if (visible != show) {
			goToCurrentTrackItem.setVisible(show);
    		supportInvalidateOptionsMenu();
		}
    }
    
    /**
     * Compares with the playlist's own current index, which follows the service once the two share
     * one playlist object.
     */
    private boolean isCurrentTrack() {
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
    /**
     * buttonsView gets the listener for the opposite action, so tapping the area pauses while
     * playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
	    if (buttonsView != null) {
	    	buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
	    }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops the blinker; the playing, stopped and idle paths call it so the time text stays
     * steady.
     */
    private void startTextBlinking() {
		if (blinker != null) {
	    	if (currentTimeText != null) {
		    	blinker.stop();
		    	currentTimeText.setVisibility(View.VISIBLE);	// make sure the time text is left showing
	    	}
    	}
    }
    
    /**
     * Starts the blinker, whose runnable toggles the time text; the paused paths call it.
     */
    private void stopTextBlinking() {
		if (blinker != null) {
			blinker.start();
    	}
    }
    
    /**
     * startService delivers the command even while unbound. If not yet bound, it also binds and
     * onServiceConnected then catches up; otherwise the seek bar is refreshed now.
     */
    private void startAndBindAudio(Intent intent) {
    	startService(intent);
    	
    	if (audioServiceBound == false) {
    		audioServiceBindRequested = true;
    		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	} else {
    		updateSeekBarState();
    	}
    }
    
    /**
     * Nothing happens unless the service is on the shown track; PAUSED is stored in the cache
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
    	if (isCurrentTrackPlaying()) {
    		if (audioCacheService != null) {
    			audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
    		}
		
			Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
    	}
    }    

    private void setCurrentTime(String text) {
    	if (currentTimeText == null) {
    		currentTimeText = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeText != null) {
    		currentTimeText.setText(text);
    	}
    }
    
    private void setTotalTime(String text) {
    	if (totalTimeText == null) {
    		totalTimeText = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeText != null) {
    		totalTimeText.setText(text);
    	}
    }
	
	// Add a context menu item if it isn't a duplicate
	private static void addContextMenuItem(ContextMenu menu, int menuItemId, int menuItemResourceId) {
		if (menu.findItem(menuItemId) == null) {
        	menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemResourceId);
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Intent intent;
    	
        // The ids are the CONTEXT_MENU_ID constants added in onCreateContextMenu; the cases mirror
        // the matching options items.
        switch (item.getItemId()) {
	        case CONTEXT_MENU_ID_PLAY:
	    		playTrack(playerType);
	    		String activitySubtitle = getActivityTitleForAnalytics();
	    		return true;
	        case CONTEXT_MENU_ID_DOWNLOAD:
	        	if (audioCacheService != null) {
	        		audioCacheService.download(getCurrentFileUri(), false);
				} else {
					intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
	    		return true;
	        case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
	        	if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(trackIndex);
	            	if (audioItem != null) {
			        	// A fresh request code keeps each autoplay PendingIntent distinct, so an
			        	// earlier one is not matched and reused for this episode.
			        	int requestCode = IdGenerator.nextId();
				        PendingIntent autoplayIntent = Podcast38395.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
			        	if (audioCacheService != null) {
			        		audioCacheService.startDownload(getCurrentFileUri(), false, true, autoplayIntent);
						} else {
							intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.callara.extra.AUTOPLAY", true);
					        intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
			        	getActivityTitleForAnalytics();
	            	}
	        	}
	    		return true;
	        case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
	        	if (audioCacheService != null) {
	        		audioCacheService.cancelDownload(getCurrentFileUri());
	        	}
	    		return true;
	        case CONTEXT_MENU_ID_STREAM:
	    		// Forces streaming whatever the preferred play mode is.
	    		playTrack(PlayerType.STREAM);
	    		activitySubtitle = getActivityTitleForAnalytics();
	    		return true;
	        case CONTEXT_MENU_ID_PAUSE:
	        	if (isCurrentTrackPlaying()) {
	        		pausePlayback();
	        	}
	    		return true;
	        case CONTEXT_MENU_ID_STOP:
	        	if (isCurrentPlaylistActive()) {
		        	intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		            startService(intent);
	        	}
	        	return true;
	        case CONTEXT_MENU_ID_REWIND:
	        	if (isCurrentPlaylistActive()) {
            		// As with the options Rewind, this seeks the service's current track, which
            		// may be another episode of this playlist.
            		audioService.seekTo(0);
            		if (audioCacheService != null && playlist != null) {
            			AudioItem currentAudioItem = playlist.getCurrentItem();
            			if (currentAudioItem != null) {
            				audioCacheService.setLevel(currentAudioItem.uri, 0);
            			}
            		}
            		if (getSeekBar() != null && isCurrentTrackPlaying()) {
            			seekBar.setProgress(0);
            			setCurrentTime("0:00");
            		}
	        	}
	    		return true;
	        case CONTEXT_MENU_ID_DELETE:
            	if (audioCacheService != null) {
            		audioCacheService.deleteDownload(getCurrentFileUri());
            	} else {
	                intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
	                startService(intent);
            	}
	    		return true;
        	}
        	
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	// Repeats the ad load from onCreate when the base class signals a delayed load.
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
	public void onBackPressed() {
		// Close activity on back button press
		this.finish();
		super.onBackPressed();
	}
	
	/**
	 * Context item ids; they only need to differ from each other, since addContextMenuItem skips
	 * an id already present and onContextItemSelected switches on them.
	 */
	private static final int CONTEXT_MENU_ID_PLAY = 15;
	private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ID_STREAM = 14;
	private static final int CONTEXT_MENU_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_ID_STOP = 17;
	private static final int CONTEXT_MENU_ID_REWIND = 18;
	private static final int CONTEXT_MENU_ID_DELETE = 19;
}
