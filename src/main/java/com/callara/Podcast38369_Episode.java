/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. The activity binds to AudioService and AudioCacheService in
 * onStart and releases both in onStop. Between those calls, three inner receivers listen for local
 * broadcasts, and most of their handlers act only when the broadcast names the file of the episode
 * on screen. User actions go out as intents or direct service calls, and the broadcasts that come
 * back drive the seek bar, the status line, the play/pause buttons and the download menu items.
 * The fields playlist and trackIndex are the shared state that every helper reads, and loadTrack
 * switches the shown episode and resyncs the views.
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

import com.callara.AudioService.PlaybackState;

import java.util.Date;

/**
 * Detail screen for a single episode. Its state is spread across cached view references, two
 * service references that are only non-null while bound, and three receivers that exist only
 * between onStart and onStop.
 */
public class Podcast38369_Episode extends AndromoActivity {
	/**
	 * Shared by every instance of this screen and used only to answer isParentReachable.
	 */
	private static NavigationHelper parentReachability = new NavigationHelper();
    /**
     * Never reassigned in this class. While it is false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and the context menu offers no download entries.
     */
    private static boolean downloadsEnabled = false; 

	/**
	 * Turns downloader broadcasts into status text and the progress bar for the shown episode.
	 * Broadcasts about any other URI are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every branch compares FROM_URI against getCurrentFile. Null or empty URIs are
			// rejected first, so an episode with no item, where getCurrentFile returns "", never
			// matches.
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
	   		    	long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
	   		    	long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
	   		    	// A known total drives both the text and the bar. With no total only the bytes
	   		    	// received so far are shown, and the bar is left as it was.
	   		    	if (total > 0) {
	   		    		setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
	   		    		// Both values go through the same conversion, so the bar's max and
	   		    		// progress share units.
	   		    		int kbProgress = TimeFormatter.toProgressValue(progress);
	   		    		int kbTotal = TimeFormatter.toProgressValue(total);
	   		    		if (downloadProgress == null)
	   		    			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	   		    		if (downloadProgress != null) {
	   		    			downloadProgress.setMax(kbTotal);
	   		    			downloadProgress.setProgress(kbProgress);
	   		    			// The bar stays visible while progress is below the total. For
	   		    			// example, equal converted values of 500 and 500 hide it.
	   		    			downloadProgress.setVisibility((kbProgress < kbTotal)? View.VISIBLE : View.GONE);
	   		    		}
	   		    	} else {
	   		    		setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));	   		    		
	   		    	}
		   		    // Download state may have changed the right set of menu items. updateMenuItems
		   		    // rebuilds the menu only if a visibility differs, so the menu is not redrawn
		   		    // on every progress tick.
		   		    updateMenuItems();
				}
			} else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					// If the service sent no message, the generic ERROR label is shown instead.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheState.ERROR);
					hideProgressBar();					
   		    		updateMenuItems();
				}
			} else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideProgressBar();				
   		    		updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Turns AudioCacheService broadcasts into status text, menu visibility and stored positions
	 * for the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A finished download and a file that was already cached are handled the same way: the
			// status shows downloaded and the progress bar is hidden.
			if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			   	String formURI = intent.getStringExtra("com.callara.extra.FROM_URI");
			   	if (formURI != null && formURI.length() > 0 && formURI.equals(getCurrentFile())) {
					hideProgressBar();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
						// -1 means "no position to store". Only when this episode is the one
						// loaded in the player, and it is playing or paused, is the player's
						// position saved together with the status. Otherwise only the status is
						// set.
						int level = -1;
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
							level = audioService.getCurrentPosition();
						if (level != -1)				
							audioCacheService.setLevelWithStatus(formURI, level, status);
						else 
							audioCacheService.setStatus(formURI, status);
					}
				}
			} else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				// Matches either the shared cache name or this podcast's cache name. Those are the
				// two names given to the cache service when it connects.
				String uri = intent.getStringExtra("com.callara.extra.FILENAME");
				if (uri != null && (uri.equals("audio_cache.dat") || uri.equals(AUDIOCACHE_FILENAME)))
					updateMenuItems();
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			   	String fromURI = intent.getStringExtra("com.callara.extra.FROM_URI");
			   	if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile()))
					updateMenuItems();
			} else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
			   	String formURI = intent.getStringExtra("com.callara.extra.FROM_URI");
			   	if (formURI != null && formURI.length() > 0 && formURI.equals(getCurrentFile())) {
			   		// The "deleted" text stays up for DELETED_TOAST_DURATION (4500 ms), alongside
			   		// a long toast. After that the runnable below restores the normal status.
			   		setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Priority for the restored status is: player playing, then player
								// paused, then whatever the cache service reports for the file.
								if (audioService != null) {
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
								} else if (audioCacheService != null)
									setStatusText(audioCacheService.getStatus(getCurrentFile()));
	   		    				updateMenuItems();								
							}
						}, DELETED_TOAST_DURATION);
					}
					// The toast needs an activity context, so it uses the outer instance and not
					// the receiver's context.
					Toast.makeText(Podcast38369_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();				   		    
				}
			} else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
			   	String fromURI = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
	   		    	updateMenuItems();
				}
			} else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
			   	String fromURI = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) 
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheState.ERROR);
			   		updateMenuItems();
				}
			} else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			   	String file = intent.getStringExtra("com.callara.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
			   		String sstatus = intent.getStringExtra("com.callara.extra.STATUS");
			   		if (sstatus != null) {
			   			// The STATUS extra must be the exact name of a CacheState constant. Enum
			   			// valueOf throws IllegalArgumentException for any other string.
			   			CacheItem.CacheState status = CacheItem.CacheState.valueOf(sstatus);
			   			setStatusText(status);
			   			updateMenuItems();
			   		}
				}
			}
		}
	}
	
	/**
	 * Follows the player's broadcasts. It updates the controls and the seek bar for the shown
	 * track, and moves to a new track when the player advances through this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				String sstate = intent.getStringExtra("com.callara.extra.STATE");
				// If the extra is missing the default is 0, which never equals 2, so such
				// broadcasts reach the reset branch below.
				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
				// Playback state is applied only when the broadcast comes from player type 2, the
				// playlist's current index is the shown track, and the broadcast item is the same
				// item. Any other state change shows this screen as idle.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// sstate must be the exact name of a PlaybackState constant. Otherwise valueOf
					// throws.
					PlaybackState state = PlaybackState.valueOf(sstate);
					updateControlButtons(state == PlaybackState.Playing);				
					if (state == PlaybackState.Playing) {
						refreshSeekBar();
						stopTimeBlink();
   						// The cache status wins unless it is NONE. For example, a DOWNLOADED file
   						// shows "downloaded" while playing, and an uncached one shows PLAYING.
   						setStatusText(getCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startTimeBlink();
   						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopTimeBlink();
   						setStatusText(getCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								// "Buffering" is shown only for remote items that are not yet
								// downloaded. It is also shown when the cache service is not
								// bound, because then the download status cannot be checked.
								if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
									setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// Starting playback can change whether "go to current track" applies, so its
					// visibility is rechecked here.
					if (PlaybackState.valueOf(sstate) == PlaybackState.Playing)
						updateGotoMenuItem();
				} else {
					// Broadcasts about another player or track leave this screen stopped-looking:
					// bar at zero, play button shown, no blinking.
					resetProgress();
					updateControlButtons(false);				
					stopTimeBlink();
				}
   		    } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.callara.extra.FILE");
				// Positions for any other file are ignored, so a different episode playing in the
				// background does not move this bar.
				if (isCurrentFile(file)) {
			   		int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);			    
				   	if (getSeekBar() != null) {
				   		// getSeekBar has just assigned seekBar, so the field is non-null here.
				   		seekBar.setProgress(position);
				   		setCurrentTime(TimeFormatter.formatTime(position));
				    }
				    // The position is stored per file, so restoreProgress and refreshSeekBar can
				    // show it after leaving and returning.
				    if (audioCacheService != null)
				    	audioCacheService.setLevel(file, position);				   
				}
   		    } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
			   	int track = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
			   	// The screen follows the player to a new track only when the player is on this
			   	// same playlist. A repeated broadcast for the shown index does nothing.
			   	if (track != trackIndex && isPlaylistPlaying())
			   		loadTrack(track);
   		    } else if ("com.callara.broadcast.ERROR".equals(action)) {
				// Errors are reported only while the audio service is bound.
				if (audioService != null) {
	   		    	setStatusText(CacheItem.CacheState.ERROR);
				}
   		    }
		}
	}

	  /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Sets up views and listeners once. Service binding and receiver registration happen in
        // onStart, so that they pair with the teardown in onStop.
        super.onCreate(savedInstanceState);
        
        // Obtained here because onStart registers receivers through it and onStop unregisters
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

	  	setToolbarTitle(R.string.Podcast38369_activity_title);
	  	
        // The music controls view is loaded via a ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is put into the stub. With NO_ID the inflated root keeps the id from
        // its own layout instead of taking a new one. If inflation yields no view, the stub is
        // hidden.
        if (stub != null) {
        	stub.setLayoutResource(R.layout.episode_controls);
        	stub.setInflatedId(View.NO_ID);
        	View view = stub.inflate();
        	if (view == null)
        		stub.setVisibility(View.GONE);
        }

    	// Each control is registered for a context menu, so a long press on play, pause or the
    	// button area opens the episode menu built in onCreateContextMenu.
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
        	playButton.setOnClickListener(playClickListener);
        	registerForContextMenu(playButton);
        }
    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
    	if (buttonsView == null)
    		buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
        	registerForContextMenu(buttonsView);
        }

    	// -1 means not yet resolved. The index is looked up by name once and used later to build
    	// the analytics section name.
    	if (sectionIndex == -1)
    		sectionIndex = ResourceLookup.getId(this, "com.callara.Podcast38369");

    	// A restored trackIndex makes onStart reload the same episode instead of the one named in
    	// the launch intent.
    	if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(KEY_TRACK);

			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
    	}
    	// With no restored track, the episode comes from the TRACK_INDEX extra of the launch
    	// intent, using the shared playlist.
    	if (playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
        	if (intent != null) {
        		int track = intent.getIntExtra("TRACK_INDEX", -1);
        		playlist = Podcast38369_PlaylistManager.getSharedPlaylist();
   		    	loadTrack(track);
        	}    		
    	}
    	
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    	
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyControlColor to take the text color from the toolbar theme.
        applyControlColor(-1);
    }

    @Override
	public void onStart() {
        // Loads the episode, binds both services, and registers the three receivers. Each step is
        // guarded so that repeated starts do not bind or register twice.
        super.onStart();

        // Falls back to the playlist kept by the shared manager when this instance has none.
        if (playlist == null)
        	playlist = Podcast38369_PlaylistManager.getSharedPlaylist();

        if (playlist != null) {
	        int track = -1;        
	        // An already known track (restored or shown before a stop) is reloaded before the
	        // intent is consulted. That way a restart keeps the episode the user had open.
	        if (trackIndex != -1) {
	        	track = trackIndex;
	        	loadTrack(track);
	        } else {
	        	Intent intent = getIntent();
	        	if (intent != null) {
	        		track = intent.getIntExtra("TRACK_INDEX", -1);
	        		if (track != -1)
	        			loadTrack(track);

	        	}
	        }
        }
        // Re-read on each start, so a changed default play mode applies after returning from
        // preferences.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // servicePending stays true from the bind request until onStop. It prevents a second bind
        // while the first connection is still pending.
        if(!audioServiceBound && !servicePending) {
    		servicePending = true;
        	Intent startServiceIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
        	// The same player type value (2) is what the receivers and the connection callback
        	// check for this screen.
        	startServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        	bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound && !cachePending) {
        	cachePending = true;
            // The cache service is both started and bound. A started service keeps running after
            // this activity unbinds, so downloads can continue between screens.
            Intent startAudioCacheIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startAudioCacheIntent);    	
            bindService(startAudioCacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
        	audioCacheService.setCurrentFile("audio_cache.dat");
        	audioCacheService.preloadFile(AUDIOCACHE_FILENAME);
        }
		// Each receiver is created and registered only if its field is null. onStop unregisters it
		// and clears the field, so each start registers exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");
			filter.addAction("com.callara.broadcast.ERROR");    	   
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
    		if (audioReceiver != null)
    			localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");			
			filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");    	   
			filter.addAction("com.callara.FileDownloader.broadcast.ERROR");    
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
    		if (fileDownloaderReceiver != null)
    			localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");			
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");			
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
    		if (audioCacheReceiver != null)
    			localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		// Brings the bar and buttons in line with the player if the service is already bound.
		// Otherwise the connection callback does this later.
		refreshSeekBar();
    }

	@Override
	public void onStop() {
        // Undoes onStart in reverse: saves the cache, unbinds both services, unregisters the
        // receivers, and drops some view references.
        super.onStop();
        
        // Runs before the cache service reference is cleared below, while it may still be set.
        AudioCacheService.saveCache(this, audioCacheService);
        
        // A bind that is still pending is also unbound, because bindService was already called and
        // must be balanced.
        if (audioServiceBound || servicePending) {
            unbindService(audioServiceConnection);
  			audioServiceBound = false;
  			servicePending = false;
  			audioService = null;
        }      
        // The cache connection is released only once it has actually connected.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
  			cacheServiceBound = false;
  			cachePending = false;
  			audioCacheService = null;
        }
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// These two views are found again by their lazy getters, and by refreshSeekBar, after the
		// next start.
		statusView = null;
		seekBar = null;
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
	public void onDestroy() {
		// The blink timer would otherwise keep running and hold this screen.
		if (blinkTimer != null)
			blinkTimer.stop();
	    super.onDestroy();
 	}
		    	
	/**
	 * Saves only the track index. The playlist itself comes back from the shared manager or the
	 * audio service.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
		outState.putInt(KEY_TRACK, trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
    	if (intent != null) {
    		setIntent(intent);
    		Playlist newPlaylist = Podcast38369_PlaylistManager.getSharedPlaylist();
    		if (newPlaylist != null)
    			playlist = newPlaylist;
    		int track = intent.getIntExtra("TRACK_INDEX", -1);
			// -1, which means no extra, leaves the shown episode unchanged.
			if (track != -1)
				loadTrack(track);
    	}		
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {		
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
			LinearLayout headerBand = (LinearLayout)findViewById(R.id.episode_header);
			if (headerBand != null)
				headerBand.setBackgroundColor(toolbarColor);
		}

		applyControlColor(secondaryColor);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast38369_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
    	return "Podcast Episode";
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared NavigationHelper with the "material" key.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}	

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    @Override 
    public void onBackPressed() {
    	// finish() is called before the default back handling, so this screen always closes on
    	// back.
    	finish();
        super.onBackPressed();
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
    @Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// When sharing is on, the share item is forced onto the toolbar with the share icon.
		// Otherwise it is removed from the menu.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			{
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Delegates to the base class's three-argument overload with the same inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
    
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
		        boolean isStreaming = playlist.isSamePlaylist(audioService.getPlaylist());
		        int current = playlist.getCurrentIndex();
		        // "Go to current track" is shown only when the service plays this playlist, has a
		        // current index, and that index differs from the shown one. For example, current 4
		        // and shown 2 show it, and current 2 hides it.
		        gotoCurrentTrackItem.setVisible(isStreaming && current != -1 && current != trackIndex);
		    } else {
		        gotoCurrentTrackItem.setVisible(false);			
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// An episode counts as downloadable only when it is remote and not already in the
			// cache.
			boolean isDownloadable = (item != null && item.isRemote() && !audioCacheService.isDownloaded(currentFile));

			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownload(currentFile));
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
			
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);		
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);			
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
	    switch (item.getItemId()) {
	    	case R.id.goto_current_track: {
	    		String message = null;
	    		if (playlist != null) {
			    	int current = playlist.getCurrentIndex();
			    	// -1 means the playlist has no current item, so a toast explains why nothing
			    	// moved.
			    	if (current != -1) {
			    		loadTrack(current);
			    		message = null;
			    	} else {
			    		message = getString(R.string.no_current_track);
			    	}
	    		} else {
	    			message = getString(R.string.error_no_playlist);
	    		}
	    		if (message != null) {
		    		Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
		    		t.show();
	    		}
	    		return true;
	    	}
	    	case R.id.rewind: {
	    		// Rewind only acts when the service is playing this playlist. The stored position
	    		// of the playlist's current item is reset, but the visible bar resets only if the
	    		// shown track is the one loaded in the player.
	    		if (isPlaylistPlaying()) {
		    		audioService.seekTo(0);
		    		if (audioCacheService != null && playlist != null) {
		    			AudioItem track = playlist.getCurrentItem();
		    			if (track != null)
		    				audioCacheService.setLevel(track.uri, 0);
		    		}
		    		if (getSeekBar() != null && isPlayingCurrentTrack()) {
		    			seekBar.setProgress(0);
		    			setCurrentTime("0:00"); 
		    		}
		    	}
	    		return true;
	    	}
	    	case R.id.share: {
	    		// The default text is the screen title. When an item exists, it is replaced by the
	    		// item title plus optional details and the item URI.
	    		String desc = getTitle().toString();
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			if (audioItem != null) {
	    				boolean hasAuthor = audioItem.artist != null && audioItem.artist.length() > 0;
	    				boolean hasNarrator = audioItem.album != null && audioItem.album.length() > 0;
	    				boolean hasDate = audioItem.date != null && audioItem.date.length() > 0;
	    				desc = audioItem.title;
	    				// Example: title "T", artist "A", album "B" and a parsable date give "T
	    				// (A, B, <abbreviated date>) <uri>". Artist and date only give "T (A,
	    				// <date>) <uri>".
	    				if (hasAuthor || hasNarrator || hasDate) {
    						desc += " (";
	    					if (hasAuthor) {
	    						desc += audioItem.artist;
	    						if (hasNarrator)
	    							desc += ", " + audioItem.album;
	    						if (hasDate) {
	    							Date d = DateParser.parse(audioItem.date);
	    							if (d != null)
	    								desc += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	    						}
	    					} else if (hasNarrator) {
	    						desc += audioItem.album;
	    						if (hasDate) {
	    							Date d = DateParser.parse(audioItem.date);
	    							if (d != null)
	    								desc += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	    						}	    					
	    					} else if (hasDate) {
    							Date d = DateParser.parse(audioItem.date);
    							if (d != null)
    								desc += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	    					}	    					
	    					desc += ")";
	    				}
	    				desc += " ";
	    				desc += audioItem.uri;
	    			} else {
	    				// A playlist with no item at trackIndex shares an empty description.
	    				desc = "";
	    			}
	    		}
	    		intent = new Intent(android.content.Intent.ACTION_SEND);
	    		intent.setType("text/plain");
	    		// The text is wrapped in the listening_to string and handed to the system's
	    		// ACTION_SEND chooser through startActivity below.
	    		intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, desc));
	    		break;
	    	}
	    	case R.id.stop: {
	    		// The stop request is sent only when the player is on this playlist.
	    		if (isPlaylistPlaying()) {
	    			Intent stopIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(stopIntent);
	    		}
	    		return true;
	    	}
	    	case R.id.download: {
	    		// The download is requested directly when the cache service is bound. Otherwise a
	    		// DOWNLOAD intent starts the service with the URI and AUTOPLAY false.
	    		if (audioCacheService != null) {
	    			audioCacheService.download(getCurrentFile(), false);
	    		} else {
	    			Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    			downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
	    			downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
	    			startService(downloadIntent);
	    		}
	    		return true;
	    	}
	    	case R.id.cancel_download: {
	    		// Cancel has no intent fallback, so it does nothing while the cache service is
	    		// unbound.
	    		if (audioCacheService != null) 
		    		audioCacheService.cancelDownload(getCurrentFile());				    		
	    		return true;
	    	}
	    	case R.id.delete: {
	    		// Like download, delete goes to the bound service directly or falls back to a
	    		// DELETE intent.
	    		if (audioCacheService != null) {
		    		audioCacheService.deleteDownload(getCurrentFile());				    		
	    		} else {
		    		Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
		    		startService(deleteIntent);
	    		}
	    		return true;
	    	}
	        case R.id.preferences:
	            // Opens the podcast preferences. The play mode read in onStart picks up any change
	            // on return.
	            intent = new Intent(this, PodcastPreferences.class);
	        	break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    startActivity(intent);
	    return true;		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    if (menu == null)
	        return;
	    
	    menu.setHeaderTitle(R.string.audio_context_menu_title);
    	if (audioCacheService != null && playlist != null) {
    		AudioItem track = playlist.getItem(trackIndex);
			// For a remote episode that is not downloaded, the menu offers download, cancel,
			// stream and player controls. Otherwise it offers the play controls.
			if (track != null && track.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
				if (downloadsEnabled && canDownload(getCurrentFile())) {
	    			addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD_AND_PLAY_ITEM_ID, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD_ITEM_ID, R.string.audio_context_menu_download);
	    		}

				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItemIfMissing(menu, CONTEXT_CANCEL_ITEM_ID, R.string.audio_context_menu_cancel_download);

				String currentFile = getCurrentFile();
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState status = audioCacheService.getStatus(currentFile);
					// Streaming is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused. For example, QUEUED or NONE allow it.
					canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
				}
				if (canStream)
					addMenuItemIfMissing(menu, CONTEXT_STREAM_ITEM_ID, R.string.audio_context_menu_stream);

				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItemIfMissing(menu, CONTEXT_PAUSE_ITEM_ID, R.string.audio_context_menu_pause);

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, CONTEXT_STOP_ITEM_ID, R.string.audio_context_menu_stop);				
			} else {
				// When the service is null, isPlayingCurrentTrack returns false. The negation is
				// then true, so play is added without evaluating audioService.isPlaying().
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfMissing(menu, CONTEXT_PLAY_ITEM_ID, R.string.audio_context_menu_play);
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfMissing(menu, CONTEXT_PLAY_ITEM_ID, R.string.audio_context_menu_play);				
					if (isPlayingCurrentTrack() && audioService.isPlaying())
						addMenuItemIfMissing(menu, CONTEXT_PAUSE_ITEM_ID, R.string.audio_context_menu_pause);
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfMissing(menu, CONTEXT_STOP_ITEM_ID, R.string.audio_context_menu_stop);
				}
			}
		
			// Rewind is listed only once the bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfMissing(menu, CONTEXT_REWIND_ITEM_ID, R.string.audio_context_menu_rewind);
			
			// Delete is listed whenever the file is downloaded, in either branch above.
			if (audioCacheService.isDownloaded(getCurrentFile()))
				addMenuItemIfMissing(menu, CONTEXT_DELETE_ITEM_ID, R.string.audio_context_menu_delete);
	    }	    
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case CONTEXT_PLAY_ITEM_ID:
	        	// mode is declared in this case. The stream case below assigns it before use,
	        	// which the shared scope of the switch allows.
	        	PlayerType mode = playerMode;
    	  		playTrack(mode);
	        	break;
	        case CONTEXT_PAUSE_ITEM_ID:
    	  		// Pause acts only when the shown track is the one loaded in the player.
    	  		if (isPlayingCurrentTrack())
    	  			pauseCurrentTrack();
	        	return true;
	        case CONTEXT_STOP_ITEM_ID:
	    		if (isPlaylistPlaying()) {
	    			Intent stopIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(stopIntent);
	    		}
	        	return true;
	        case CONTEXT_REWIND_ITEM_ID:
	        	if (isPlaylistPlaying()) {
		    		audioService.seekTo(0);
		    		if (audioCacheService != null && playlist != null) {
		    			AudioItem track = playlist.getCurrentItem();
		    			if (track != null)
		    				audioCacheService.setLevel(track.uri, 0);
		    		}
		    		if (getSeekBar() != null && isPlayingCurrentTrack()) {
		    			seekBar.setProgress(0);
		    			setCurrentTime("0:00"); 
		    		}
		    	}
	        	return true;
	        case CONTEXT_DOWNLOAD_ITEM_ID:
	    		if (audioCacheService != null) {
	    			audioCacheService.download(getCurrentFile(), false);
	    		} else {
	    			Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    			downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
	    			downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
	    			startService(downloadIntent);
	    		}
	    		return true;
	        case CONTEXT_DOWNLOAD_AND_PLAY_ITEM_ID:
	        	if (playlist != null) {
	        		AudioItem currentItem = playlist.getItem(trackIndex);
	        		if (currentItem != null) {
		        		// PendingIntents that differ only in extras are treated as the same by the
		        		// platform, so each one gets a request code from IdGenerator.
		        		int requestCode = IdGenerator.nextId();			    				
		        		PendingIntent autoplayIntent = Podcast38369.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
		    			if (audioCacheService != null) {
			    			// A bound service receives the pending intent directly. Otherwise it
			    			// travels in the DOWNLOAD intent with AUTOPLAY true.
			    			audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
		    			} else {
			    			Intent downloadAndPlayIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    			downloadAndPlayIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
			    			downloadAndPlayIntent.putExtra("com.callara.extra.AUTOPLAY", true);
			    			downloadAndPlayIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadAndPlayIntent);
		    			}
		    			// Breaking here reaches the common return after the switch. A missing
		    			// playlist or item returns true without starting anything.
		    			break;
	        		}
	    		}
	    		return true;
	        case CONTEXT_CANCEL_ITEM_ID:
	    		if (audioCacheService != null) 
		    		audioCacheService.cancelDownload(getCurrentFile());				    		
	        	return true;
	        case CONTEXT_STREAM_ITEM_ID:
	        	// Forces streaming regardless of the default play mode from preferences.
	        	mode = PlayerType.STREAM;
    	  		playTrack(mode);
	        	break;
	        case CONTEXT_DELETE_ITEM_ID:
	    		if (audioCacheService != null) {
		    		audioCacheService.deleteDownload(getCurrentFile());				    		
	    		} else {
		    		Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
		    		startService(deleteIntent);
	    		}
	    		return true;
	        default:
	            return super.onContextItemSelected(item);
		}
	    getActivityTitleForAnalytics();
	    return true;
	}
	    
	// Private

	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Plays the shown episode with the play mode read from preferences in onStart.
		 */
		@Override
		public void onClick(View v) {
    	  	playTrack(playerMode);
    	  	getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Pauses only if the shown track is the one loaded in the player; see pauseCurrentTrack.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pauseCurrentTrack();
		}
	}
	
	/**
	 * Skips ids that already exist in the menu, so the same entry never appears twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int resId) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, resId);
	}
	
	/**
	 * Looks up the view once and caches it. If the layout lacks the id, the text is silently not
	 * shown.
	 */
	private void setCurrentTime(String time) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}
	
	/**
	 * Shows free text in the status line, for example error details or "buffering".
	 */
	private void setStatusMessage(String message) {
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(message);
	}

	/**
	 * Maps a cache state to its label. STOPPED and READY blank the line instead of showing a word.
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
				statusView.setText(status.getLabel(Podcast38369_Episode.this));
			else
				statusView.setText("");
		}
	}
		
	/**
	 * True only for a non-empty name equal to the shown episode's URI, so an empty current file
	 * never matches.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
	/**
	 * Returns NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(String file) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(file);
		return status;
	}
	
	/**
	 * Checks only the playlist's own current index against the shown track, without consulting the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	/**
	 * True when the service holds the same playlist and its current track index equals the shown
	 * one, whether or not audio is running.
	 */
	private boolean isPlayingCurrentTrack() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			Playlist playingList = audioService.getPlaylist();
			if (playlist.isSamePlaylist(playingList))
				playing = audioService.currentTrackIndex == trackIndex;
		}
		return playing;
	}
	
	/**
	 * True when the service holds this playlist, whatever track it is on and whatever its state.
	 */
	private boolean isPlaylistPlaying() {
		boolean playing = false;
		if (audioService != null && playlist != null)
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		return playing;
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Callers rely on this, because
	 * every URI comparison rejects empty names.
	 */
	private String getCurrentFile() {
		String file = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				file = item.uri;
		}
		return file;
	}
	
	/**
	 * QUEUED or DOWNLOADING count. Without the cache service the answer is false.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(file);
			return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
		}
		return false;
	}
	
	private boolean isDownloading(String file) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(file);
			return status == CacheItem.CacheState.DOWNLOADING;
		}
		return false;
	}
	
	/**
	 * Download is allowed unless the file is queued, downloading, downloaded or playing. For
	 * example, PAUSED or ERROR allow a new download. Without the cache service it is false.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(file);
			return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
		}
		return false;
	}
	
	/**
	 * Puts the bar and the current time back to zero, for stopped playback or another player's
	 * track.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null)
    		seekBar.setProgress(0);
    	setCurrentTime("0:00");
	}
	
	/**
	 * Does nothing while the cache service is unbound, leaving the previous status text.
	 */
	private void updateStatus(String file) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(file);
			setStatusText(status);
		}
	}
	
	private void hideProgressBar() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the position the cache service stored for the file. Zero or a negative value resets
	 * the bar to 0:00. Nothing changes while the service is unbound.
	 */
	private void restoreProgress(String file) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getPosition(file);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
		    	setCurrentTime(TimeFormatter.formatTime(progress));
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	/**
	 * Compares each item's current visibility with the value it should have and invalidates the
	 * menu only if any differ. The rebuild then runs onPrepareOptionsMenu, which applies its own
	 * rules.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(currentFile);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = downloadable && canDownload(currentFile);
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = downloadable && isDownloading(currentFile);
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = audioCacheService.isDownloaded(getCurrentFile());
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}			
		}
		if (changed)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * The bar's progress becomes the SEEK_TO value, so playback starts where the bar shows,
	 * whether restored or dragged.
	 */
	private int getSeekProgress() {
		int seekTo = 0;
		if (getSeekBar() != null)
			seekTo = seekBar.getProgress();
		return seekTo;
	}
	
	/**
	 * Starts the shown episode. Local files and assets play at once, and remote items are played
	 * from the cache, streamed, or downloaded depending on cache state and mode. An invalid
	 * trackIndex does nothing.
	 */
	private void playTrack(PlayerType mode) {
   		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			int seekTo;
			// The service is given this playlist, player type 2 and the active flag before the
			// PLAY intent, so its later broadcasts match this screen's filters.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
	   	    	audioService.setActive(true);
			}
	   	    	
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local files and assets are sent straight to the player. Remote downloadable
				// items need the cache service to choose between playing the cached copy,
				// streaming, or starting a download.
				if (item.isLocalFile() || item.isAsset()) {
		    	    Intent streamIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		    	    streamIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
		    	    streamIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		    	    seekTo = getSeekProgress();
		    	    streamIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
	    	    	if (audioCacheService != null)
	    	    		audioCacheService.setLevel(item.uri, seekTo);
	    	    	setStatusText(CacheItem.CacheState.PLAYING);
		    	    startAudioService(streamIntent);
				} else if (item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(item.uri)) {
					    	Intent streamIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					    	streamIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					    	streamIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					    	seekTo = getSeekProgress();
					    	streamIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
			    	    	audioCacheService.setLevel(item.uri, seekTo);
			    			CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
			    			// The label is PLAYING unless the service is already streaming this
			    			// very file, in which case it says STREAMING.
			    			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
			    				status = CacheItem.CacheState.STREAMING;
			    	    	setStatusText(status);
					    	startAudioService(streamIntent);
			    		} else if (mode == PlayerType.STREAM) {
				    		Intent streamIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				    		streamIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
				    		streamIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				    		seekTo = getSeekProgress();
				    		streamIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
			    	    	audioCacheService.setLevel(item.uri, seekTo);
			    			CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
			    			// The mirror case: the label is STREAMING unless the service is
			    			// already playing this file from the cache.
			    			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile())
			    				status = CacheItem.CacheState.PLAYING;
				    		setStatusText(status);
			    	    	startAudioService(streamIntent);
						} else if (canDownload(item.uri)) {
							String file = item.uri;
				   	    	if (file != null && file.length() > 0) {
					    		// Needs external storage. Without it only a toast appears and the
					    		// status is unchanged.
					    		if (StorageUtils.isExternalStorageAvailable()) {
				   	    			audioCacheService.setLevel(item.uri, getSeekProgress());
		   	    					boolean started = audioCacheService.download(file, true);
					    			// A false result from the cache service means the download did
					    			// not start, and the user is told with a toast.
					    			if (!started) {
					    	    		Toast t = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
					    	    		t.show();
					    			}
					    		} else {
					    			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					    		}
				   	    	}
						}
					} else {
						// A remote item cannot be handled without the cache service, so the user
						// is told instead.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * startService keeps the player running on its own. Binding happens only if not yet bound, and
	 * otherwise the bar is refreshed at once from the bound service.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			servicePending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshSeekBar();
		}
	}

	/**
	 * Uses the same test as isPlayingCurrentTrack. The cache status is set to PAUSED before the
	 * PAUSE intent goes out.
	 */
	private void pauseCurrentTrack() {
		if (audioService != null && playlist != null) {
	  		boolean playing = false;
	  		Playlist playingList = audioService.getPlaylist();
			if (playlist.isSamePlaylist(playingList))
  				playing = audioService.currentTrackIndex == trackIndex;
	  		if (playing) {
	  	  		if (audioCacheService != null)
	  	  			audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
				Intent pauseIntent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
	  		}
		}
	}

	/**
	 * Makes index the shown episode and fills every view from its item. An index with no item
	 * leaves trackIndex and the views unchanged.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
	   		AudioItem item = playlist.getItem(index);
	   		if (item != null) {
	   			trackIndex = index;
		        
	   			String titleText = item.title;
	   			String descriptionText = item.description;
	   			String dateText = "";
	   			// A parsable date is shown relative to now, abbreviated, with minute resolution. A
	   			// date that cannot be parsed is shown as written, and a missing date hides the
	   			// view.
	   			if (item.date != null && item.date.length() > 0) {
		   			Date d = DateParser.parse(item.date);
		   			Date now = new Date();
		   			if (d != null)
		   				dateText = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		   			else
		   				dateText = item.date;
	   			}

		   		TextView textView = (TextView)findViewById(R.id.title_text);
		   		if (textView != null)
		   			textView.setText(titleText);
		   		textView = (TextView)findViewById(R.id.track_text);
		   		if (trackIndex != -1 && playlist != null) {
		   			// Shows a 1-based position. For example, trackIndex 2 in a playlist of 10
		   			// gives the x_of_y string with 3 and 10.
		   			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		   	    	if (textView != null) {
		   	    		textView.setText(trackText);
		   	    		textView.setVisibility(View.VISIBLE);
		   	    	}
		   		} else {
		   	    	if (textView != null)
		   	    		textView.setVisibility(View.GONE);
		   		}
		   		textView = (TextView)findViewById(R.id.date_text);
		    	if (dateText != null && dateText.length() > 0) {
		    		if (textView != null) {
		    			textView.setText(dateText);
		    			textView.setVisibility(View.VISIBLE);
		    		}
		   		} else {
		    		if (textView != null) {
		    			textView.setVisibility(View.GONE);
		    		}
		   		}
		   		textView = (TextView)findViewById(R.id.description_text);
		   		if (textView != null) {
		   			String description = descriptionText;
		   			// Only a null description gets the placeholder. An empty string is shown as
		   			// is.
		   			if (description == null)
		   				description = getString(R.string.no_description);
		   			textView.setText(description);
		   		}
		   		
		   		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		   		View artistLine = findViewById(R.id.artist_line);
		   		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		   		String artistText = "";
		   		if (artistText.length() > 0) {
		   			if (artistHeading != null)
		   				artistHeading.setVisibility(View.VISIBLE);
		   			if (artistLine != null)
		   				artistLine.setVisibility(View.VISIBLE);
			   		if (artistTextView != null) {
			   			artistTextView.setText(artistText);
			   			artistTextView.setVisibility(View.VISIBLE);
			   		}
		   		} else {
		   			if (artistHeading != null)
		   				artistHeading.setVisibility(View.GONE);
		   			if (artistLine != null)
		   				artistLine.setVisibility(View.GONE);
			   		if (artistTextView != null) {
			   			artistTextView.setVisibility(View.GONE);
			   		}
		   		}

		   		updateStatus(item.uri);

		   		// The download bar stays only while this file is downloading. Otherwise it is
		   		// hidden until a progress broadcast shows it again.
		   		if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
		   			hideProgressBar();

		    	int duration = item.duration;
		    	// item.duration is formatted as seconds and scaled by 1000 for the bar. For
		    	// example, 90 gives a max of 90000. A zero or negative duration leaves the total
		    	// and max untouched.
		    	if (duration > 0) {
		    		setTotalTime(TimeFormatter.formatSeconds(duration));
		    		if (getSeekBar() != null)
		        		seekBar.setMax(duration * 1000);
		    	}
		   		// The stored position is applied first. syncPlaybackState then overrides the
		   		// controls if the player is on this track.
		   		restoreProgress(item.uri);

		    	updateGotoMenuItem();
		    	updateMenuItems();
		    	syncPlaybackState();

		    	getActivityTitleForAnalytics();
				String analyticsSectionKey = "Podcast (" + ResourceLookup.getName(this, sectionIndex) + ")";
	   		}
		}
	}

	/**
	 * Shown when the service plays this playlist on a track other than the shown one. The menu is
	 * invalidated only when the visibility actually flips.
	 */
	private void updateGotoMenuItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if (visible != shouldBeVisible) {
		    	gotoCurrentTrackItem.setVisible(shouldBeVisible);
		    	supportInvalidateOptionsMenu();
			}
	    }
	}

	/**
	 * Makes the buttons, blinking and status match the player right after a track is loaded. It
	 * does nothing while the audio service is unbound.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			// A track the service is not on shows as not playing.
			if (!isPlayingCurrentTrack()) {
				updateControlButtons(false);
				stopTimeBlink();
				return;
			}
			updateControlButtons(audioService.isPlaying());
			PlaybackState state = audioService.getPlaybackState();
			if (state == PlaybackState.Playing) {
				refreshSeekBar();
				stopTimeBlink();
				setStatusText(getCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startTimeBlink();
				setStatusText(CacheItem.CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
		    	resetProgress();	    	
		    	stopTimeBlink();
				setStatusText(getCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
		    	stopTimeBlink();
		    	if (playlist != null) {
		    		AudioItem item = playlist.getItem(trackIndex);
		    		if (item != null && item.isRemote()) {
		    			if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
		    				setStatusMessage(getString(R.string.buffering));
		    		}
		    	}
			}
	    } 		
	}

	/**
	 * Prefers the cache's own state and falls back to the player's state only when the cache
	 * reports NONE or is unbound.
	 */
	private CacheItem.CacheState getCacheStatus(String file, CacheItem.CacheState playerStatus) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(file);
		if (status == CacheItem.CacheState.NONE)
			status = playerStatus;
		return status;
	}

	/**
	 * Lazily finds the bar. onStop clears seekBar, so callers go through this instead of reading
	 * the field.
	 */
	private SeekBar getSeekBar() {
    	if (seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	return seekBar;
	}
	
	private void refreshSeekBar() {
        // Looked up again on every call, so a bar cleared by onStop is found again after a
        // restart.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null) {
    		boolean isStreaming = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
    	   	boolean isPlaying = isStreaming && audioService.currentTrackIndex == trackIndex;
    	   	// While the player is prepared on this track, the bar takes the player's duration and
    	   	// position. Otherwise it shows the position stored in the cache for the shown item.
    	   	if (audioService.isPrepared() && isPlaying) {
    				seekBar.setMax(audioService.getDuration());
	    	   	int pos = audioService.getCurrentPosition();
	    	   	if (pos > 0) {
	    	   		seekBar.setProgress(pos);
	    	   		setCurrentTime(TimeFormatter.formatTime(pos));
	    	   	} else {
	    	   		seekBar.setProgress(0);
	    	   		setCurrentTime("0:00");
	    	   	}
	    	   	int dur = audioService.getDuration();
	    	   	if (dur > 0) {
	    	   		setTotalTime(TimeFormatter.formatTime(dur));
	    	   	} else {
	    	   		setTotalTime("0:00");
	    	   	}
	    	   	// Starts the once-a-second updater only while audio is running. When paused, the
	    	   	// bar is left still.
	    	   	if (audioService.isPlaying())
	    	   		seekBar.postDelayed(seekBarUpdater, 1000);
	   		} else {
    	   		AudioItem item = null;
	    	   	if (playlist != null)
	    		   item = playlist.getItem(trackIndex);
	    	   	if (audioCacheService != null && item != null) {
	    	   		int pos = audioCacheService.getPosition(item.uri);
	    	   		if (pos > 0) {
	    	   			seekBar.setProgress(pos);
	    	   			setCurrentTime(TimeFormatter.formatTime(pos));
	    	   		} else {
	    	   			seekBar.setProgress(0);
	    	   			setCurrentTime("0:00");
	    	   		}
	    	   	} else {
	    	   		seekBar.setProgress(0);
	    	   	}
	   		}

	    	// A new listener replaces the previous one on each refresh.
	    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

		        @Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        	// Only user drags react. Setting progress from code reports fromUser false, so
		        	// updates from the player do not loop back into seekTo.
		        	if (fromUser && audioService != null) {
		        		boolean isStreaming = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
		        	   	boolean isPlaying = isStreaming && audioService.currentTrackIndex == trackIndex;
		        	   	// The player seeks only when it is on this track. The time text and the
		        	   	// stored position update either way, so a later play starts from the
		        	   	// dragged point.
		        	   	if (isPlaying)
		        	   		audioService.seekTo(progress);
		    	   		setCurrentTime(TimeFormatter.formatTime(progress));
		    	   		if (audioCacheService != null) 
		    	   			audioCacheService.setLevel(getCurrentFile(), progress);
		    	   	}
		        }

		        @Override
				public void onStartTrackingTouch(SeekBar seekBar) {
		        }

		        @Override
				public void onStopTrackingTouch(SeekBar seekBar) {
		        }
		    });
	    	
	    	// Shows pause only if the player is running this playlist on the shown track.
	    	updateControlButtons(audioService.isPlaying() && isStreaming && audioService.currentTrackIndex == trackIndex);
    	}
	}

	/**
	 * -1 takes the text color of the toolbar theme. If the theme attribute is missing (0), the
	 * previous controlColor stays. The chosen color tints the buttons and the time and status
	 * texts.
	 */
	private void applyControlColor(int secondaryColor) {
		if (secondaryColor == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
	        }			
		} else {
			controlColor = secondaryColor;
		}

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(controlColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(controlColor);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(controlColor);
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(controlColor);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(controlColor);
	}

	/**
	 * Exactly one of play or pause is visible. The whole button area is also clickable and does
	 * the opposite of the current state.
	 */
	private void updateControlButtons(boolean playing) {
	    if (playButton == null)
		    playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
		    pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (buttonsView == null)
		    buttonsView = findViewById(R.id.buttons);
	    if (buttonsView != null)
	    	buttonsView.setOnClickListener(playing? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing? View.VISIBLE : View.GONE);
	}

	// Blinks the current time while playback is paused
	private void startTimeBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * The blink may have left the time invisible, so stopping also makes it visible again.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * View references found lazily with findViewById. They may stay null if the layout lacks an
	 * id, so every use is null-checked.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusView;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Set in onCreateOptionsMenu. Until then they are null and the visibility updates skip them.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * True only between a connection callback and onStop or a disconnect.
	 */
	private boolean audioServiceBound;
	private boolean cacheServiceBound;
	/**
	 * True from a bind request until onStop. It stops onStart from binding again while a
	 * connection is pending.
	 */
	private boolean servicePending;
	private boolean cachePending;
	/**
	 * Flips on every blink tick. It sets whether the next tick shows or hides the current time.
	 */
	private boolean timeBlinkOn;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private BlinkTimer blinkTimer;
	/**
	 * Non-null only while bound. Every use checks for null, because a disconnect or onStop clears
	 * them.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Runs the delayed status restore after a file is deleted.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Default tint used until applyControlColor picks a theme or swatch color.
	 */
	private int controlColor = 0xDFFFFFFF;
	
    /**
     * -1 until onCreate resolves it by name.
     */
    int sectionIndex = -1;
    /**
     * -1 means no episode loaded. Every playlist lookup uses this index, and onSaveInstanceState
     * persists it.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;    
    /**
     * Replaced in onStart by the preference default.
     */
    private PlayerType playerMode = PlayerType.STREAM; 
    private Playlist playlist;

	/**
	 * Cache file for this podcast. It is preloaded on connect, and its LOADED broadcast refreshes
	 * the menu.
	 */
	private final static String AUDIOCACHE_FILENAME = "Podcast38369_cache.dat";
    /**
     * Milliseconds the "deleted" status stays before the normal status returns.
     */
    private final static int DELETED_TOAST_DURATION = 4500;
	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it.
	 */
	private final static String KEY_TRACK = "Track";

	/**
	 * Context menu item ids, matched in onContextItemSelected. They must stay distinct from one
	 * another.
	 */
	private final static int CONTEXT_PLAY_ITEM_ID = 15;
	private final static int CONTEXT_PAUSE_ITEM_ID = 16;
	private final static int CONTEXT_STOP_ITEM_ID = 17;
	private final static int CONTEXT_REWIND_ITEM_ID = 18;
	private final static int CONTEXT_DOWNLOAD_ITEM_ID = 12;
	private final static int CONTEXT_DOWNLOAD_AND_PLAY_ITEM_ID = 11;
	private final static int CONTEXT_CANCEL_ITEM_ID = 13;
	private final static int CONTEXT_STREAM_ITEM_ID = 14;
	private final static int CONTEXT_DELETE_ITEM_ID = 19;

	/**
	 * Shared listener instances. updateControlButtons swaps them on the button area.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Reconciles this screen's playlist with the one the player already holds when the audio
	 * service connects.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName compName, IBinder binder ) {
		    // The reference may be empty, so everything below is guarded by the null check.
		    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
		    if (audioService != null) {
			    audioServiceBound = true;
			    refreshSeekBar();
		    	if (playlist != null) {
			    	Playlist playingList = audioService.getPlaylist();
			    	if (playingList != null && playingList.size() != 0) {
				    	// Same playlist: the service's instance is adopted, so index and state
				    	// come from the player.
				    	if (playlist.isSamePlaylist(playingList)) {
				    		playlist = playingList;
				    	} else  if (playingList.playbackState != PlaybackState.Preparing && playingList.playbackState != PlaybackState.Playing && playingList.playbackState != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
				    	}
			    	} else {
			    		audioService.setPlaylist(playlist);
			    		audioService.playerType = 2;				    			
			    	}
		    		supportInvalidateOptionsMenu();
		    	    // Resumes the paused blink when returning to the paused track.
		    	    if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
		    	    	if (audioService.state == PlaybackState.Paused) {
			    	    	AudioItem item = playlist.getCurrentItem();
			    	    	if (item != null && item.isSameAs(audioService.getCurrentItem()))
			    	    	   	startTimeBlink();
		    	    	}
		    	    }
		    	} else {
		    		// With no playlist of its own, the screen adopts the player's list only when
		    		// it is player type 2 and was started from this class, or from a class whose
		    		// name contains the stored fragment. It then shows the player's current track.
		    		Playlist playingList = audioService.getPlaylist();
		    		if (playingList != null && playingList.size() > 0) {
		    			if (audioService.getPlayerType() == 2) {
			    			String callingClassName = Podcast38369_Episode.this.getClass().getName();
			    			if (callingClassName.equals(playingList.activityClassName) || callingClassName.contains(playingList.classNameFragment)) {
								playlist = playingList;
								loadTrack(playlist.getCurrentIndex());
			    			}
		    			}
					}
		    	}
		    }
		}
	
		@Override
		public void onServiceDisconnected( ComponentName compName ) {
		    // Only the reference and flag are cleared. servicePending is left for onStop to reset.
		    audioServiceBound = false;
		    audioService = null;
		}		
	};
	/**
	 * On connect, the cache service is pointed at its files, and then the status, the position and
	 * the menu items for the shown episode are refreshed.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName compName, IBinder binder ) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get(); 
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Sets the shared cache name as current and preloads this podcast's cache. The
				// LOADED handler matches either name.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile(AUDIOCACHE_FILENAME);

			    if (playlist != null) {
			    	AudioItem item = playlist.getItem(trackIndex);
			    	if (item != null) {
				    	updateStatus(item.uri);		   		
			    		// The stored position is shown only if the player is not on this track.
			    		// Otherwise the live position from refreshSeekBar stays.
			    		boolean isStreaming = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
			    		boolean isPlaying = isStreaming && audioService.currentTrackIndex == trackIndex;
			    	   	if (!isPlaying)
			    	   		restoreProgress(item.uri);
			    	}
			   		updateMenuItems();
		    	}	
		    }				
		}
		
		@Override
		public void onServiceDisconnected( ComponentName compName ) {
		    // Clears the reference, so cache-dependent features fall back to intents or hide.
		    cacheServiceBound = false;
		    audioCacheService = null;
		}		
	};

	/**
	 * Polls the player once a second while it plays the shown track. It reposts itself only while
	 * playing, so pausing or stopping ends the loop until refreshSeekBar starts it again.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {			    
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
	    		boolean isStreaming = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	        	boolean isPlaying = isStreaming && audioService.currentTrackIndex == trackIndex;
	        	// When the player is on another track the bar is left alone, but polling continues
	        	// while audio runs.
	        	if (isPlaying) {
		        	int pos = audioService.getCurrentPosition();
		    	   	if (pos > 0) {
			    	   	seekBar.setProgress(pos);
			    		setCurrentTime(TimeFormatter.formatTime(pos));
		    	   	} else {
			    	   	seekBar.setProgress(0);
			    		setCurrentTime("0:00");
		    	   	}
	        	}
	   	   		if (audioService.isPlaying())
	    			seekBar.postDelayed(seekBarUpdater, 1000);
			}
		}
	};

	{
		// Created with every instance, so startTimeBlink always has a timer. Each tick toggles the
		// current time between visible and invisible.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {			    
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(timeBlinkOn? View.VISIBLE : View.INVISIBLE);
					timeBlinkOn = !timeBlinkOn;
				}
			}
		});
	}

}
