/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download or
 * delete it. onStart binds to AudioService for playback and AudioCacheService for download state
 * and saved positions, and registers three local broadcast receivers; onStop unbinds both and
 * unregisters the receivers. showTrack fills the views for trackIndex and then syncs the play
 * controls with the service. The receivers update the seek bar, status line and menus from service
 * broadcasts, but only for broadcasts about the item this screen shows. Binding is asynchronous,
 * so both connection callbacks redo the status and seek work once a service is available.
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

public class Podcast_1586779757_41befd273b_Episode extends AndromoActivity {
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable passes
	 * it this activity and the "material" key.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Gates the download, cancel and delete options items in onPrepareOptionsMenu and the download
	 * entries (ids 11 and 12) in the context menu; while false, onPrepareOptionsMenu hides all
	 * three options items.
	 */
	private static boolean downloadFeatureEnabled;
    /**
     * -1 means the id has not been looked up yet; onCreate resolves it once through
     * ResourceLookup.getId.
     */
    int themeId = -1;
	
	/**
	 * Obtained in onCreate and used to register and unregister the three receivers below.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is null while unregistered; onStart creates and registers a receiver
	 * only when its field is null, and onStop unregisters it and nulls the field, so each start
	 * and stop pair registers it once.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Either loaded from the playlist manager or replaced by the service's own instance when both
	 * describe the same playlist, so playback state read through it matches the service.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode on screen, or -1 while none is shown; showTrack changes it only after
	 * the playlist returns an item for the new index.
	 */
	private int trackIndex = -1;
	
	/**
	 * When true, onCreateOptionsMenu shows share as a toolbar action; when false it removes the
	 * share item.
	 */
	private boolean showShareAction = true;
	
	/**
	 * Mode used by the play button and the context-menu Play entry; onStart overwrites this
	 * default with the user's preference.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	/**
	 * Runs the delayed status refresh posted after a download is deleted.
	 */
	private final Handler handler = new Handler();
	
	/** Whether the playback service is bound. */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so a second onStart
	 * does not bind again; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean serviceBindRequested;
	/** Service that plays the music */
	private AudioService audioService;
	
	/**
	 * Same pair of flags as for the playback service, but onStop unbinds only once
	 * cacheServiceBound is true.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	private AudioCacheService audioCacheService;
	
	/**
	 * Flipped on each blink tick; its value decides whether the current time is shown on that
	 * tick.
	 */
	private boolean titleVisible;
    
    /**
     * These four items come from onCreateOptionsMenu and stay null until the menu is built, so
     * every method that touches them checks for null first.
     */
    private MenuItem gotoTrackMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    
    /**
     * The views below are found lazily and cached; onStop clears statusText and seekBar so they
     * are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Starting text colour; applyToolbarColor replaces it with the swatch or theme colour.
     */
    private int toolbarTextColor = -536870913;
    
    /**
     * One instance of each listener is kept so updateControlButtons can swap buttonsView between
     * them without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * A value of -1 means no swatch colour: the text colour is then read from the theme named by
     * the toolbar_theme attribute, and if that attribute is absent the current toolbarTextColor
     * stays. The result tints the play and pause icons and colours the time, status, track and
     * date texts.
     */
    private void applyToolbarColor(final int dominantColor) {
    	if (dominantColor == -1) {
    		final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    		if (toolbarTheme != 0) {
    			toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    		}
    	} else {
        	toolbarTextColor = dominantColor;
    	}
    	
		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			// SRC_IN keeps the icon's shape and alpha but replaces its colour, so the icon takes
			// the toolbar text colour.
			playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarTextColor);
		}

		final TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(toolbarTextColor);
		}

		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(toolbarTextColor);
		}

		final TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(toolbarTextColor);
		}

		final TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(toolbarTextColor);
		}
    }
	
	/**
	 * Refreshes the seek bar and current time once a second. It reposts itself only while the
	 * service is playing, so after a pause or stop it ends and has to be started again by
	 * updateSeekBar. The bar moves only when the service's playlist and track index match this
	 * screen, so another episode's playback leaves it alone.
	 */
	private Runnable seekProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
			        // Both checks are repeated on every tick because the service can move to
			        // another track between ticks.
			        boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			        boolean currentTrack = currentPlaylist && audioService.currentTrackIndex == trackIndex;

					if (currentTrack) {
				        int position = audioService.getCurrentPosition();
				        if (position > 0) {
				        	seekBar.setProgress(position);
				        	setCurrentTimeText(TimeFormatter.formatTime(position));
				        } else {
				        	seekBar.setProgress(0);
				        	setCurrentTimeText("0:00");
				        }
					}

				    if (audioService.isPlaying()) {
				        seekBar.postDelayed(seekProgressUpdater, 1000);
				    }
				}
			}
		}
	};
	
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

	    // If the service already holds a playlist that is preparing, playing or paused, that
	    // playlist is kept and this screen does not replace it. If the service holds the same
	    // playlist, this screen adopts the service's instance so the current index and state
	    // match. With no local playlist, the service's playlist is adopted only when it was set
	    // for player type 2 and belongs to this activity class.
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;
	        audioService = (AudioService) binder.serviceReference.get();
	        // The binder holds the service through a reference that can come back empty; then the
	        // connection is left unmarked so onStop and onStart keep treating it as pending.
	        if (audioService == null) {
	        	return;
	        }
	        
	        serviceBound = true;
	        // Run before the playlist checks, so the seek bar reflects whatever the service is
	        // doing at the moment of connection.
	        updateSeekBar();
            if (playlist != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// An empty service playlist is simply taken over with this screen's playlist.
            	if (servicePlaylist == null || servicePlaylist.size() == 0) {
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
            	} else {
            		if (! playlist.isSamePlaylist(servicePlaylist)) {
                		AudioService.PlaybackState state = servicePlaylist.playbackState;
                		// A different playlist in one of these three states belongs to other
                		// active playback and is left in place.
                		if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused) {
                    		audioService.setPlaylist(playlist);
                    		audioService.playerType = 2;
                		}
            		} else {
            			// sync playlist, keeping current playback state & position
            			playlist = servicePlaylist;
            		}
            	}
            	
            	// Menu visibility depends on audioService, which has only now become available.
            	supportInvalidateOptionsMenu();
            	
            	// When the service is paused on this screen's track, the blink timer starts so the
            	// paused time flashes.
            	if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
            		if (audioService.state == AudioService.PlaybackState.Paused) {
            			AudioItem currentItem = playlist.getCurrentItem();
            			if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
            				stopProgressUpdates();
            			}
            		}
            	}
            } else {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	
            	if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
            		String className = Podcast_1586779757_41befd273b_Episode.this.getClass().getName();

            		// Matches either the exact class name or a class whose name contains the
            		// fragment the playlist recorded.
            		if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment)) {
                		playlist = servicePlaylist;
                		
                		// Shows the service's current track, since this screen had nothing to show
                		// yet.
                		showTrack(playlist.getCurrentIndex());
            		}
            	}
            }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	        // Clears both fields so every check against audioService treats the service as gone
	        // until a new connection arrives.
	        serviceBound = false;
	        audioService = null;
	    }
	};
    
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

	    // After the cache service connects, it is pointed at its two cache files, and then the
	    // status line and seek position of the shown item are filled in, because showTrack may
	    // have run while the service was still missing.
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;
	        audioCacheService = (AudioCacheService) binder.serviceReference.get();
	        cacheServiceBound = true;
	        if (audioCacheService != null) {
	        	// The same two calls are repeated in onStart when the service is already bound;
	        	// the LOADED broadcast branch reacts only to these two file names.
	        	audioCacheService.setCurrentFile("audio_cache.dat");
	        	audioCacheService.preloadFile("Podcast_1586779757_41befd273b_cache.dat");

	            if (playlist != null) {
		            AudioItem item = playlist.getItem(trackIndex);
		            if (item != null) {
		            	updateCacheStatus(item.uri);
		            	
		            	// When the playback service is on this track, its live position wins, so
		            	// the cached position is restored only for other tracks.
		            	boolean currentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		            	if (! currentTrack) {
		            		restoreSeekProgress(item.uri);
		            	}
		            }
		            
		            updateMenuItems();
	            }
	        }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        cacheServiceBound = false;
	        audioCacheService = null;
	    }
	};
    
    // toggles the current time text on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		// Sets visibility from titleVisible first and then flips the flag. Because the flag starts
		// false, the first tick hides the time and the next one shows it again.
		// startProgressUpdates forces the time back to visible when blinking stops, so it is never
		// left hidden.
		@Override
		public void run() {
			if (timeCurrentText != null) {
		    	timeCurrentText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);

		    	titleVisible = ! titleVisible;
			}
		}

	});
	
    /**
     * startService keeps the service running after this screen unbinds. Until a binding exists,
     * one is requested and onServiceConnected refreshes the seek bar. When already bound, the seek
     * bar is refreshed at once.
     */
    private void startPlaybackService(final Intent intent) {
    	// start & bind to the service
		startService(intent);

        if (! serviceBound) {
	        serviceBindRequested = true;
	        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }
	
    /**
     * The context menu can be rebuilt on the same Menu, and the superclass adds its own items
     * first, so each id is added only if missing. Ids 11 to 19 are local numbers that
     * onContextItemSelected switches on.
     */
    private static void addMenuItemIfMissing(ContextMenu contextMenu, int menuItemId, int resourceId) {
    	if (contextMenu.findItem(menuItemId) == null) {
    		contextMenu.add(Menu.NONE, menuItemId, Menu.NONE, resourceId);
    	}
    }
    
    /**
     * NONE from the service, or no service, falls back to the caller's default. For example, with
     * a default of PLAYING and a service status of DOWNLOADED, the result is DOWNLOADED; with NONE
     * it is PLAYING.
     */
    private CacheState resolveCacheStatus(String uri, CacheState defaultState) {
    	CacheState cacheState = CacheState.NONE;
    	if (audioCacheService != null) {
    		cacheState = audioCacheService.getStatus(uri);
    	}
    	if (cacheState != CacheState.NONE) {
    		return cacheState;
    	}
		return defaultState;
    }
    
    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void showCacheStatus(CacheState cacheState) {
    	if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY) {
    			statusText.setText(cacheState.getLabel(this));
    		} else {
    			statusText.setText("");
    		}
    	}
    }
    
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
			seekBar = (SeekBar) Podcast_1586779757_41befd273b_Episode.this.findViewById(R.id.seekbar);
    	}
    	
    	return seekBar;
    }
    
    /**
     * Returns 0 without a seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
    	if (getSeekBar() != null) {
    		return seekBar.getProgress();
    	}
    	return 0;
    }
    
    /**
     * Ends the blink used while paused and forces the current time visible, because the timer may
     * have stopped on a hidden tick. It does not restart the one-second updater; updateSeekBar
     * posts that.
     */
    private void startProgressUpdates() {
        if (blinkTimer != null && timeCurrentText != null) {
        	// stop blinking and keep the current time shown
	    	blinkTimer.stop();

	    	timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Runs the blink timer so the current time flashes while this track is paused.
     */
    private void stopProgressUpdates() {
        if (blinkTimer != null) {
        	// blink the current time while paused
        	blinkTimer.start();
        }
    }
    
    /**
     * While playing, the play button is hidden, the pause button is shown and a tap anywhere on
     * the buttons area pauses; otherwise the reverse. The views are looked up on first use because
     * this may run before onCreate has cached them.
     */
    private void updateControlButtons(boolean isPlaying) {
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
	        buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
        
        if (playButton != null) {
        	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
        	pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Plays in the preferred mode read in onStart; the analytics title is then fetched again.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        	playEpisode(playMode);
        	getActivityTitleForAnalytics();
        }
    }
    
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        	pausePlayback();
        }
    }
    
    /**
     * Does nothing without a playlist or a valid index. Local files and live streams go straight
     * to the service. Assets are ignored. Remote items need the cache service: a downloaded copy
     * is played, STREAM mode streams the item, and any other mode starts a download instead. Every
     * PLAY intent carries TRACK_INDEX, player type 2 and SEEK_TO taken from the seek bar, so
     * playback resumes where the bar stands.
     */
    private void playEpisode(PlayerType playMode) {
    	if (playlist != null) {
	    	if (! playlist.isValidIndex(trackIndex)) {
	    		return;
	    	}
	
	    	final Intent intent;
	
	    	// Handing over the playlist first makes the service's track index refer to this
	    	// playlist before the PLAY intent arrives.
	    	if (audioService != null) {
	    		audioService.setPlaylist(playlist);
	    		audioService.playerType = 2;
	    		audioService.setActive(true);
	    	}
    	
	        AudioItem item = playlist.getItem(trackIndex);
	        if (item != null) {
	            if (item.isLocalFile() || item.isLiveStream()) {
	            	intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	            	intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					
					// The bar is in milliseconds, so a bar at 90000 sends SEEK_TO 90000, and the
					// same value is handed to the cache service for this item.
					int seekTo = getSeekProgress();
					intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setLevel(item.uri, seekTo);
					}
					
					showCacheStatus(CacheState.PLAYING);
					startPlaybackService(intent);
					return;
	            } else if (item.isAsset()) {
	            	return;
	            } else if (item.isRemote()) {
	            	if (audioCacheService != null) {
			        	if (audioCacheService.isDownloaded(item.uri))  {
			        		// play downloaded file
			            	intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			            	intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
							
							int seekTo = getSeekProgress();
							intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
							audioCacheService.setLevel(item.uri, seekTo);
							
							// The status line shows STREAMING only when the service is already
							// streaming this same item; otherwise it shows PLAYING.
							showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
							startPlaybackService(intent);
			        		return;
			        	} else {
	    	        		if (playMode == PlayerType.STREAM) {
	    	        			// stream
	     		            	intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    		            	intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
	    						intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
	    						
	    						int seekTo = getSeekProgress();
	    						intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
	    						audioCacheService.setLevel(item.uri, seekTo);
	    						
								// Shows PLAYING when the service is playing a cached copy of this
								// item, and STREAMING otherwise.
								showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
	    						startPlaybackService(intent);
	    						return;
	    	        		} else {
	    	        			// Returns silently when the item is queued, downloading,
	    	        			// downloaded or playing according to the cache service.
	    	        			if (! isDownloadable(item.uri)) {
	    	        				return;
	    	        			}
    	        				// download and stream
    	 			            String downloadUri = item.uri;
    	    		            // The download needs a non-empty uri and available external
    	    		            // storage; the cache position is updated before the download so it
    	    		            // can resume at the bar's position.
    	    		            if (downloadUri != null && downloadUri.length() > 0) {
    	    		            	if (StorageUtils.isExternalStorageAvailable()) {
    					        		audioCacheService.setLevel(item.uri, getSeekProgress());
    					        		
    					        		// Passes true as the second argument, where the menu's
    					        		// plain download passes false; a false return shows an
    					        		// error toast.
    					        		if (! audioCacheService.download(downloadUri, true)) {
        	    			        		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
    					        		}
    		            	} else {
    		    		        	// external storage not available
    				        		Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
    		            	}
    	    		            }
	    	        			
	    			            return;
	    	        		}
			        	}
	            	} else {
    	        		// Remote items can neither be streamed nor downloaded through this screen
    	        		// without the cache service.
    	        		Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	            	}
	            }
	        }
    	}
    }

    /**
     * Acts only when the service is playing this screen's playlist at this screen's track. The
     * cache status is set to PAUSED before the PAUSE intent is sent, so the status is recorded
     * without waiting for the service's state broadcast.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
        	if (audioCacheService != null) {
        		audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
        	}
            Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
    
    /**
     * A null or empty uri never matches, so an empty current uri, returned when there is no item,
     * matches nothing.
     */
    private boolean isCurrentFile(String uri) {
    	return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }
    
	/**
	 * Looks the seek bar up again on every call because onStop clears it. When the service is
	 * prepared on this track, the bar and both times come from the service; otherwise the bar is
	 * restored from the cache service's saved position for the item. The change listener and the
	 * play or pause button state are reset on every call made while the service is bound.
	 */
	private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
        	if (audioService != null) {
                boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrack = currentPlaylist && audioService.currentTrackIndex == trackIndex;
                
                if (audioService.isPrepared() && currentTrack) {
	                // The maximum is the service duration in the same units as getPosition and
	                // seekTo. showTrack sets it from duration * 1000, so both are in
	                // milliseconds. For example, a 1800 s item gives a maximum of 1 800 000.
	                seekBar.setMax(audioService.getDuration());

	                int position = audioService.getCurrentPosition();
	                if (position > 0) {
	                	seekBar.setProgress(position);
	                	setCurrentTimeText(TimeFormatter.formatTime(position));
	                } else {
	                	seekBar.setProgress(0);
	                	setCurrentTimeText("0:00");
	                }

	                int duration = audioService.getDuration();
	                if (duration > 0) {
	                	setTotalTimeText(TimeFormatter.formatTime(duration));
	                } else {
	                	setTotalTimeText("0:00");
	                }
	                
				    // Starts the one-second updater only while playing; a paused or stopped
				    // service leaves the bar still.
				    if (audioService.isPlaying()) {
				        seekBar.postDelayed(seekProgressUpdater, 1000);
				    }
                } else {
                	// restore progress from cache
                	AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                	
                	// Without the cache service or an item, the bar goes to 0 and the time text is
                	// left as it was.
                	if (audioCacheService != null && item != null) {
                		int position = audioCacheService.getPosition(item.uri);
		                if (position > 0) {
		                	seekBar.setProgress(position);
		                	setCurrentTimeText(TimeFormatter.formatTime(position));
		                } else {
		                	seekBar.setProgress(0);
		                	setCurrentTimeText("0:00");
		                }
                	} else {
                    	seekBar.setProgress(0);
                    }
                }

                // Only user drags act. The service seeks only if it is on this track; for another
                // track the time text and the position stored in the cache service still change,
                // so the next playEpisode starts from the dragged point through getSeekProgress.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                	@Override
                	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                		if (fromUser && audioService != null) {
	                        boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	                        boolean currentTrack = currentPlaylist && audioService.currentTrackIndex == trackIndex;
	
	                        if (currentTrack) {
	                			audioService.seekTo(progress);
	                        }
	                		
	                        setCurrentTimeText(TimeFormatter.formatTime(progress));

	                        if (audioCacheService != null) {
	                			audioCacheService.setLevel(getCurrentFileUri(), progress);
	                		}
                    	}
					}
	
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// NO OP
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// NO OP
					}
                });
                
            	// The pause button shows only when the service is playing this very track, not
            	// merely the same playlist.
            	updateControlButtons(audioService.isPlaying() && currentTrack);
            }
        }
    }
    
    /**
     * Puts the bar at 0 and the current time at 0:00, for example after a stop or when no saved
     * position exists.
     */
    private void resetProgress() {
    	if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	
    	if (seekBar != null) {
	    	seekBar.setProgress(0);
    	}
    	
    	setCurrentTimeText("0:00");
    }

    /**
     * The three setters below look up their view on first use and do nothing while the layout
     * lacks it.
     */
    private void setCurrentTimeText(String s) {
    	if (timeCurrentText == null) {
    		timeCurrentText = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrentText != null) {
    		timeCurrentText.setText(s);
    	}
    }
    
    private void setTotalTimeText(String s) {
    	if (timeTotalText == null) {
    		timeTotalText = (TextView) findViewById(R.id.time_total);
    	}
    	if (timeTotalText != null) {
    		timeTotalText.setText(s);
    	}
    }

    private void setStatusText(String s) {
    	if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
    	} 
    	if (statusText != null) {
			statusText.setText(s);
    	}
    }
    
    /**
     * Returns an empty string rather than null when there is no playlist or no item at trackIndex,
     * so callers can call equals on it safely.
     */
    private String getCurrentFileUri() {
    	String currentUri = "";
    	
        if (playlist != null) {
	        AudioItem item = playlist.getItem(trackIndex);
	        if (item != null) {
	            currentUri = item.uri;
	        }
        }
        
        return currentUri;
    }
    
    /**
     * An invalid index or a missing playlist returns before trackIndex changes. Otherwise the
     * item's texts are filled in, then the cache status, download bar, total time and seek
     * position, then the menus, and last the play controls are synced with the service.
     */
    private void showTrack(int track) {
	    if (playlist == null) {
	    	return;
	    }
	    	
        AudioItem item = playlist.getItem(track);

        if (item == null) {
        	return;
        }

        trackIndex = track;
        
        String title = item.title;
        String description = item.description;

		String pubDate = "";
        if (item.date != null && item.date.length() > 0) {
        	// An unparsable date is shown as the raw string; a parsed one becomes a relative span
        	// measured in minutes from now.
        	Date date = DateParser.parse(item.date);
        	Date now = new Date();
        	
        	if (date != null) {
        		// relative: 23 minutes ago, 4 hours ago, yesterday, 3 days ago, etc.
        		pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        	} else {
        		pubDate = item.date;
        	}
        }
        
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
        	// Shows a one-based position, so index 2 in a playlist of 10 items is passed as 3 and
        	// 10.
        	String trackSummary = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
        	if (trackText != null) {
        		trackText.setText(trackSummary);
        		trackText.setVisibility(View.VISIBLE);
        	}
        } else {
        	if (trackText != null) {
        		trackText.setVisibility(View.GONE);
        	}
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
        	if (dateText != null) {
            	dateText.setText(pubDate);
            	dateText.setVisibility(View.VISIBLE);
        	}
        } else {
        	if (dateText != null) {
        		dateText.setVisibility(View.GONE);
        	}
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
			descriptionText.setText(description != null ? description : getString(R.string.no_description));
        }

		// The artist string is set to empty here, so the else branch runs and the artist heading,
		// line and text are hidden.
		String artist = "";
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    	View artistLine = findViewById(R.id.artist_line);
    	TextView artistText = (TextView) findViewById(R.id.artist_text);
    	if (artist.length() > 0) {
    		if (artistHeading != null) {
    			artistHeading.setVisibility(View.VISIBLE);
    		}
        	if (artistLine != null) {
        		artistLine.setVisibility(View.VISIBLE);
        	}
        	if (artistText != null) {
        		artistText.setText(artist);
        		artistText.setVisibility(View.VISIBLE);
        	}
        } else {
    		if (artistHeading != null) {
    			artistHeading.setVisibility(View.GONE);
    		}
        	if (artistLine != null) {
        		artistLine.setVisibility(View.GONE);
        	}
        	if (artistText != null) {
        		artistText.setVisibility(View.GONE);
        	}
        }   
		
        updateCacheStatus(item.uri);
        
        // init download progress bar visibility
        if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
        	hideDownloadProgress();
        }
        
        // The item's duration is in seconds and the bar works in milliseconds, so 1800 s gives a
        // maximum of 1 800 000. Setting the maximum before restoreSeekProgress matters, because a
        // ProgressBar clamps progress to its current maximum.
        if (item.duration > 0) {
        	setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
        	if (getSeekBar() != null) {
        		seekBar.setMax(item.duration * 1000);
        	}
        }
        restoreSeekProgress(item.uri);
        
        updateGotoMenu();
        updateMenuItems();

        // Runs last so the live service state overrides the cached position restored just above.
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceLookup.getName(this, themeId)).append(")");
    }
    
    /**
     * Reads the state straight from the service, for a screen that opens or switches track while
     * playback is already running. It applies the same per-state view changes as the STATE_CHANGED
     * receiver, except that Stopped keeps the progress here. When the service plays something
     * else, the play button and a steady time are shown.
     */
    private void syncWithService() {
        if (isPlayingCurrentTrack()) {
        	updateControlButtons(audioService.isPlaying());

        	AudioService.PlaybackState state = audioService.getPlaybackState();
        	
        	if (state == AudioService.PlaybackState.Playing) {

    			updateSeekBar();
    			startProgressUpdates();

        		// A cache state such as DOWNLOADED is shown in place of PLAYING when the cache
        		// service reports one.
        		showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING));
        	} else if (state == AudioService.PlaybackState.Paused) {
    			stopProgressUpdates();

        		showCacheStatus(CacheState.PAUSED);
        	} else if (state == AudioService.PlaybackState.Stopped) {
    			startProgressUpdates();

    			showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
        	} else if (state == AudioService.PlaybackState.Preparing) {
    			startProgressUpdates();

    			if (playlist != null) {
		            AudioItem item = playlist.getItem(trackIndex);
		            if (item != null && item.isRemote()) {
		            	// Buffering is shown only when the remote item has to be streamed, meaning
		            	// it has no downloaded copy or the cache service is unknown.
		            	if (audioCacheService == null || ! audioCacheService.isDownloaded(item.uri)) {
		            		setStatusText(getString(R.string.buffering));
		            	}
		            }
    			}
        	}
        } else if (audioService != null) {
        	updateControlButtons(false);
        	startProgressUpdates();
        }
    }
	
    /**
     * Without the cache service this does nothing; its connection callback calls this again once
     * the service is bound.
     */
    private void updateCacheStatus(String uri) {
    	if (audioCacheService != null) {
    		CacheState status = audioCacheService.getStatus(uri);
    		
    		showCacheStatus(status);
    	}
    }
    
    /**
     * A saved position of 0 or less, or no seek bar, resets to 0:00. Without the cache service
     * nothing changes.
     */
    private void restoreSeekProgress(String uri) {
    	if (audioCacheService != null) {
    		int position = audioCacheService.getPosition(uri);
    		if (position > 0 && getSeekBar() != null) {
    			seekBar.setProgress(position);
    			setCurrentTimeText(TimeFormatter.formatTime(position));
    		} else {
    			resetProgress();
    		}
    	}
    }
    
    /**
     * Returns NONE while the cache service is not bound.
     */
    private CacheState getCacheState(String uri) {
    	CacheState currentCacheState = CacheState.NONE;
    	if (audioCacheService != null) {
    		currentCacheState = audioCacheService.getStatus(uri);
    	}
    	
    	return currentCacheState;
    }
    
    private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
    		downloadProgress.setVisibility(View.GONE);
		}
    }
    
    /**
     * Shows "go to current track" when the service plays this playlist but the playlist's current
     * index is another track. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoMenu() {
    	if (gotoTrackMenuItem != null) {
    		boolean currentlyVisible = gotoTrackMenuItem.isVisible();
    		boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && ! isCurrentTrack();
    		if (currentlyVisible != shouldBeVisible) {
    			gotoTrackMenuItem.setVisible(shouldBeVisible);
    			supportInvalidateOptionsMenu();
    		}
    	}
    }
    
    /**
     * An item that is already downloaded counts as not downloadable, which hides download and
     * cancel for it; delete shows for a downloaded remote item. Without a cache service or
     * playlist, all three are hidden. The options menu is rebuilt only if something changed.
     */
    private void updateMenuItems() {
        boolean requireUpdate = false;
    	if (audioCacheService != null && playlist != null) {
	        String uri = getCurrentFileUri();
	        boolean isDownloadable = false;
	        AudioItem item = playlist.getItem(trackIndex);

	        if (item != null) {
		        isDownloadable = item.isRemote();
		        if (audioCacheService.isDownloaded(uri)) {
		        	isDownloadable = false;
		        }
	        }

	        if (downloadMenuItem != null) {
	            boolean shouldBeVisible = isDownloadable && isDownloadable(uri);
	            boolean currentlyVisible = downloadMenuItem.isVisible();
	            if (currentlyVisible != shouldBeVisible) {
	                downloadMenuItem.setVisible(shouldBeVisible);
	                requireUpdate = true;
	            }
	        }
	        
	        if (cancelDownloadMenuItem != null) {
	            // Here cancel is tied to DOWNLOADING alone, while onPrepareOptionsMenu also shows
	            // it for QUEUED.
	            boolean shouldBeVisible = isDownloadable && isDownloading(uri);
	            boolean currentlyVisible = cancelDownloadMenuItem.isVisible();
	            if (currentlyVisible != shouldBeVisible) {
	                cancelDownloadMenuItem.setVisible(shouldBeVisible);
	                requireUpdate = true;
	            }
	        }
	        
	        if (deleteMenuItem != null) {
	            boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri());
	            boolean currentlyVisible = deleteMenuItem.isVisible();
	            if (currentlyVisible != shouldBeVisible) {
	                deleteMenuItem.setVisible(shouldBeVisible);
	                requireUpdate = true;
	            }
	        }
    	} else {
	        if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                requireUpdate = true;
	        }
	        
	        if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                requireUpdate = true;
	        }

	        if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                requireUpdate = true;
	        }
    	}
    	
    	if (requireUpdate) {
    		// needed to update menu contents
    		supportInvalidateOptionsMenu();
    	}
    }
    
    /**
     * False while the item is queued, downloading, downloaded or playing. Any other state, such as
     * ERROR, CANCELLED or STREAMING, allows a download.
     */
    private boolean isDownloadable(String uri) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	
    	CacheState cacheState = audioCacheService.getStatus(uri);
    	
    	return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING
    			&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
    }

    private boolean isDownloading(String uri) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	CacheState cacheState = audioCacheService.getStatus(uri);
    	
    	boolean downloading = cacheState == CacheState.DOWNLOADING;
    	
    	return downloading;
    }
    
    /**
     * Used where cancelling should also cover a download that is still waiting in the queue.
     */
    private boolean isQueuedOrDownloading(String uri) {
    	if (audioCacheService == null) {
    		return false;
    	}
    	CacheState cacheState = audioCacheService.getStatus(uri);
    	
    	boolean downloading = cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
    	
    	return downloading;
    }
    
    /**
     * Compares against the playlist's own current index, which is not always the index held by the
     * service.
     */
    private boolean isCurrentTrack() {
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
    /**
     * Checks only that the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Adds the service's own track index to the playlist check; most controls use this stricter
     * test.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586779757_41befd273b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the shared static helper this activity and the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

	@Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

	/**
	 * The saved index is read back under the same "Track" key in onCreate.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restarted.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * finish is called before the superclass handles back.
     */
    @Override
    public void onBackPressed() {
		finish();
		
		super.onBackPressed();
    }

    /**
     * Caches the download-related items for later visibility updates, then either pins share as a
     * toolbar action with its icon or removes it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        }
	        
	        if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        }
        } else {
			menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Runs after every invalidate and recomputes every visibility from scratch, so it has the
     * final say over updateGotoMenu and updateMenuItems. Go-to-track needs this playlist in the
     * service, a current index that is set, and an index other than the one shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

        		gotoTrackMenuItem.setVisible(currentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoTrackMenuItem.setVisible(false);
            }
        }
        
        if (downloadFeatureEnabled && audioCacheService != null && playlist != null) {
	        String uri = getCurrentFileUri();
	        boolean isDownloadable = false;
	        AudioItem item = playlist.getItem(trackIndex);

	        if (item != null) {
		        isDownloadable = item.isRemote();
		        if (audioCacheService.isDownloaded(uri)) {
		        	isDownloadable = false;
		        }
	        }

	        if (downloadMenuItem != null) {
	        	downloadMenuItem.setVisible(isDownloadable && isDownloadable(uri));
	        }
	        if (cancelDownloadMenuItem != null) {
	        	// Unlike updateMenuItems, cancel is also offered while the download is only
	        	// queued.
	        	cancelDownloadMenuItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
	        }
	        if (deleteMenuItem != null) {
	        	deleteMenuItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri()));
	        }
        } else {
	        if (downloadMenuItem != null) {
	        	downloadMenuItem.setVisible(false);
	        }
	        if (cancelDownloadMenuItem != null) {
	        	cancelDownloadMenuItem.setVisible(false);
	        }
	        if (deleteMenuItem != null) {
	        	deleteMenuItem.setVisible(false);
	        }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                
                return true;
            case R.id.goto_current_track: 
                // Jumps to the playlist's current index; a toast explains when there is no
                // playlist or no current track.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
                return true;
            case R.id.stop: 
                // STOP is sent only when the service holds this playlist.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                
                return true;
            case R.id.rewind:
                // Seeks the service to 0 and clears the saved position of the playlist's current
                // item. The bar on screen is reset only if this screen shows that same track.
                if (isPlaylistPlaying()) {
                	audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                    		audioCacheService.setLevel(audioItem.uri, 0);
                        }
                    }
                	
                	if (getSeekBar() != null) {
        	            boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        	            boolean currentTrack = currentPlaylist && audioService.currentTrackIndex == trackIndex;
        	            
        	            if (currentTrack) {
        	        		seekBar.setProgress(0);
        	                setCurrentTimeText("0:00");
        	            }
                	}
	            }
                
            	return true;
            case R.id.download: 
                // With the cache service bound the download is started directly; otherwise the
                // service is started with a DOWNLOAD intent carrying the uri and AUTOPLAY false.
                if (audioCacheService != null) {
            		audioCacheService.download(getCurrentFileUri(), false);
                } else {
	            	Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
		            downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
		            startService(downloadIntent);
                }
            	
            	return true;
            case R.id.cancel_download: 
                if (audioCacheService != null) {
            		audioCacheService.cancelDownload(getCurrentFileUri());
                }
            	
            	return true;
            case R.id.delete: 
                // Deletes through the bound service or, failing that, through a DELETE intent to
                // the cache service.
                if (audioCacheService != null) {
            		audioCacheService.deleteDownload(getCurrentFileUri());
                } else {
		            intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
		            startService(intent);
                }
                
            	return true;
            case R.id.share:
                // Starts from the activity title and becomes the item title plus an optional
                // parenthesised part and the item uri. For example, title T, artist A, album B and
                // no date give "T (A, B) uri". A missing item gives an empty string. The result is
                // placed into the listening_to string and sent as plain text.
                String title = getTitle().toString();
            	
                if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						title = audioItem.title;
						
				        String artist = audioItem.artist;
				        String album = audioItem.album;
				        String pubDate = audioItem.date;
				        
				        boolean hasArtist = artist != null && artist.length() > 0;
				        boolean hasAlbum = album != null && album.length() > 0;
				        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
				        
						if (hasArtist || hasAlbum || hasPubDate) {
							title += " (";
							
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
					        		if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					        		}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
					        		if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					        		}
								}
							}
							
							if (hasPubDate) {
				        		Date date = DateParser.parse(pubDate);
				        		if (date != null) {
					        		title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				        		}
							}
							
							title += ")";
						}
						
						// Append the episode URI
						title += " ";
						title += audioItem.uri;
					} else {
						title = "";
					}
	            }
                
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
			            	
            	return true;
            default:
            	break;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	// The context menu is registered on the play button, the pause button and the buttons area
    	// in onCreate. Items appear only with the cache service and a playlist: download choices
    	// for remote items not yet downloaded, play, pause or stop by playback state, and rewind
    	// and delete when they apply.
    	super.onCreateContextMenu(menu, view, menuInfo);
    	
    	if (menu == null) {
    		return;
    	}
    	
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
    	if (audioCacheService != null && playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null && item.isRemote() && ! audioCacheService.isDownloaded(getCurrentFileUri())) {
    			if (downloadFeatureEnabled && isDownloadable(getCurrentFileUri())) {
    				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
    				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
    			}
    			if (isQueuedOrDownloading(getCurrentFileUri())) {
    				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
    			}
    			
    			String uri = getCurrentFileUri();
    			boolean canStream = false;
    			if (audioCacheService != null) {
    				CacheState cacheState = audioCacheService.getStatus(uri);
    				// Streaming is offered only when the item is not already streaming,
    				// downloading, downloaded, playing or paused.
    				canStream = cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING
    						&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING
    						&& cacheState != CacheState.PAUSED;
    			}
    			if (canStream) {
    				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
    			}
    			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
    				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
    			}
    			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
    				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
    			}
    		} else if (audioService == null) {
    			// With no playback service isPlayingCurrentTrack is false, so Play is always added
    			// and the service is never reached here.
    			if (! isPlayingCurrentTrack() || ! audioService.isPlaying()) {
    				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
    			}
    		} else {
    			if (! isPlayingCurrentTrack() || ! audioService.isPlaying()) {
    				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
    			}
    			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
    				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
    			}
    			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
    				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
    			}
    		}
    		
    		// Rewind appears only when the bar has moved past 0.
    		if (seekBar != null && seekBar.getProgress() > 0) {
    			addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
    		}
    		if (audioCacheService.isDownloaded(getCurrentFileUri())) {
    			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
    		}
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Intent intent;
        switch (item.getItemId()) {
            // Cases that break, not return, fall through to the analytics call at the end.
            case 11: // DOWNLOAD_AND_PLAY
            	if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem != null) {
            			// A fresh request code keeps this PendingIntent from being matched with an
            			// earlier one that differs only in extras, which Android would otherwise
            			// reuse.
            			int requestCode = IdGenerator.nextId();
	            		PendingIntent pendingPlayIntent = Podcast_1586779757_41befd273b.pendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);

	            		if (audioCacheService != null) {
	                		audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingPlayIntent);
	                    } else {
		            		// Without the bound service, the same download with autoplay is
		            		// requested through an intent that carries the pending play intent.
		            		Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			            	downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
			            	downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
			            	downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingPlayIntent);
			            	startService(downloadIntent);
	                    }
	            		break;
            		}
            	}
                
            	return true;
            case 12: // DOWNLOAD
	            if (audioCacheService != null) {
            		audioCacheService.download(getCurrentFileUri(), false);
                } else {
	            	Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
		            downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
		            startService(downloadIntent);
                }
            	
            	return true;
            case 13: // CANCEL_DOWNLOAD
            	if (audioCacheService != null) {
            		audioCacheService.cancelDownload(getCurrentFileUri());
                }
            	
            	return true;
            case 14: // STREAM
            	// Streams whatever the preferred play mode is.
            	playEpisode(PlayerType.STREAM);
            	break;
			case 15: // PLAY
				// Plays in the preferred mode, which can mean downloading a remote item first.
				playEpisode(playMode);
				break;
            case 16: // PAUSE
            	if (isPlayingCurrentTrack()) {
	            	pausePlayback();
            	}
            	
            	return true;
            case 17: // STOP
            	if (isPlaylistPlaying()) {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
            	}
            	
            	return true;
            case 18: // REWIND
            	if (isPlaylistPlaying()) {
                	audioService.seekTo(0);
                	
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                    		audioCacheService.setLevel(audioItem.uri, 0);
                        }
                    }
                	
                	if (getSeekBar() != null && isPlayingCurrentTrack()) {
	        	        seekBar.setProgress(0);
		                setCurrentTimeText("0:00");
                	}
            	}
            	
            	return true;
            case 19: // DELETE
            	if (audioCacheService != null) {
            		audioCacheService.deleteDownload(getCurrentFileUri());
        		} else {
        			intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    	            intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
    	            startService(intent);
        		}
        	    
				return true;
            default:
            	// Ids other than 11 to 19 go to the superclass.
            	return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    /**
     * -1 means no swatch colour, so the controls and header backgrounds stay unchanged; the text
     * colour is applied either way, and a -1 text colour falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    	if (swatchColor != -1) {
	    	toolbarColor = swatchColor;
	    	
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	    	if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
	    	}
	    	LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
	    	if (episodeHeader != null) {
	    		episodeHeader.setBackgroundColor(toolbarColor);
	    	}
    	}
    	applyToolbarColor(swatchTextColor);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586779757_41befd273b_activity_title);

        // inflate view stubs
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);

			// Long-press on these views opens the menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
        	themeId = ResourceLookup.getId(this, "com.callara.Podcast_1586779757_41befd273b");
        }
        
        // restore previous track index
        if (savedInstanceState != null) {
        	// On a recreated activity playlist is still null at this point, so the restored track
        	// is shown by onStart, which loads the playlist first.
        	trackIndex = savedInstanceState.getInt("Track");
        	
	        if (playlist != null && trackIndex != -1) {
	        	showTrack(trackIndex);
	        }
        }

    	if (playlist != null && trackIndex == -1) {
    		Intent intent = getIntent();
    		if (intent != null) {
    	        int track = intent.getIntExtra("TRACK_INDEX", -1);

    	        playlist = Podcast_1586779757_41befd273b_PlaylistManager.getCurrentPlaylist();

            	showTrack(track);
    		}
    	}
    	
         AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
 		
         // Makes the volume keys adjust the music stream while this screen is in front.
         setVolumeControlStream(AudioManager.STREAM_MUSIC);
         
         // Applies the theme text colour before any toolbar swatch arrives.
         applyToolbarColor(-1);
     }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
	
	/**
	 * Loads the playlist if missing and shows the restored track or the intent's TRACK_INDEX. It
	 * then reads the play mode, binds both services, registers the receivers and refreshes the
	 * seek bar. Binding is asynchronous, so the connection callbacks repeat the work that needs a
	 * service.
	 */
	@Override
    public void onStart() {
        super.onStart();
        
        if (playlist == null) {
        	playlist = Podcast_1586779757_41befd273b_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null) {
        	if (trackIndex != -1) {
        		showTrack(trackIndex);
        	} else {
	    		Intent intent = getIntent();
	    		if (intent != null) {
			        int track = intent.getIntExtra("TRACK_INDEX", -1);

	            	if (track != -1) {
		            	showTrack(track);
	            	}
	            }
        	}
        }
        
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (! serviceBound && ! serviceBindRequested) {
        	serviceBindRequested = true;
        	// Only bound here, not started; playEpisode starts the service when playback begins.
        	Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
        	intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
    		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (! cacheServiceBound && ! cacheServiceBindRequested) {
        	cacheServiceBindRequested = true;
        	Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        	// The cache service is both started and bound, so it keeps running after this screen
        	// unbinds in onStop.
        	startService(intent);
    		bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
        	audioCacheService.setCurrentFile("audio_cache.dat");
        	audioCacheService.preloadFile("Podcast_1586779757_41befd273b_cache.dat");
        }
        
		if (audioServiceReceiver == null) {
		    // Receives the playback service's state, text, position, track and error broadcasts;
		    // the DEFAULT category matches the intents that carry it.
		    IntentFilter audioServiceFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
		    audioServiceFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    audioServiceFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
		    audioServiceFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
		    audioServiceFilter.addAction("com.callara.broadcast.ERROR");
		    audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
			    broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
		    IntentFilter downloaderFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
		    downloaderFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
		    downloaderFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
		    downloaderFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
		    downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
		    fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
		        broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
		    }
		}
		    
		if (audioCacheServiceReceiver == null) {
		    IntentFilter audioCacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
		    audioCacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
		    audioCacheFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
		    audioCacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
		    audioCacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
		    audioCacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
		    audioCacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
		    audioCacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
		    audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		    audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
		        broadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
		    }
		}
        
        // Until the playback service connects this only finds the seek bar; onServiceConnected
        // calls it again.
        updateSeekBar();
    }
	
    /**
     * The cache is saved while the service reference is still set, before unbinding clears it.
     * Both flags are reset so the next onStart binds again. The cached status and seek views are
     * cleared so fresh lookups happen after a restart.
     */
    @Override
	public void onStop() {
		super.onStop();
		
        AudioCacheService.saveCache(this, audioCacheService);

        if (serviceBound || serviceBindRequested) {
        	unbindService(audioServiceConnection);
        	serviceBound = false;
        	serviceBindRequested = false;
        	audioService = null;
        }
        
        if (cacheServiceBound) {
        	unbindService(audioCacheServiceConnection);
        	cacheServiceBound = false;
        	cacheServiceBindRequested = false;
        	audioCacheService = null;
        }
        
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
        
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
        
        statusText = null;

        seekBar = null;
    }
	
	@Override
	public void onDestroy() {
		// Stops the blink timer so it no longer ticks against this destroyed screen.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			// We have a new Intent in here, but getIntent() will still return the original one, so update it.
			setIntent(newIntent);
			
			// get changes in playlist
			Playlist playlist = Podcast_1586779757_41befd273b_PlaylistManager.getCurrentPlaylist();
			// The current playlist replaces the old one only when the manager has one; a
			// TRACK_INDEX of -1 keeps the track on screen.
			if (playlist != null) {
				this.playlist = playlist;
			}

	        int track = newIntent.getIntExtra("TRACK_INDEX", -1);
	        if (track != -1) {
            	showTrack(track);
	        }
		}
	}

	/**
	 * Handles download progress, cancel and error broadcasts, but only for the uri currently
	 * shown.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
	            String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
	                long currentBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
	                long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
	                // With a known total, the text shows both sizes and the bar gets both counts
	                // converted by toProgressValue. The bar hides once progress reaches the
	                // maximum. An unknown total of 0 shows the bytes so far and leaves the bar
	                // untouched.
	                if (totalBytes > 0) {
	                	setStatusText(TimeFormatter.formatProgress(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
	                    
	                    int progress = TimeFormatter.toProgressValue(currentBytes);
	                    int progressMax = TimeFormatter.toProgressValue(totalBytes);
		                if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		                }
		                if (downloadProgress != null) {
			                downloadProgress.setMax(progressMax);
			                downloadProgress.setProgress(progress);
			                downloadProgress.setVisibility(progress < progressMax ? View.VISIBLE : View.GONE);
		                }
	                } else {
	                	setStatusText(TimeFormatter.formatBytes(context, currentBytes, context.getString(R.string.downloading_x_bytesize)));
	                }
		            
		            updateMenuItems();
	            }
	        } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
	            String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
            		showCacheStatus(CacheState.CANCELLED);

            		hideDownloadProgress();

            		updateMenuItems();
	            }
	        } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
	            String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
	                String errorMsg = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
	                if (errorMsg != null && errorMsg.length() > 0) {
		            	// A message from the broadcast is shown as is; without one, the generic
		            	// ERROR label is shown.
		            	setStatusText(context.getString(R.string.error_message, errorMsg));
	                } else {
	            		showCacheStatus(CacheState.ERROR);
	                }

	                hideDownloadProgress();
	                
	        	    updateMenuItems();
	            }
	        }
	    }
	}

	/**
	 * Handles cache-service broadcasts. LOADED counts only for the two files set in
	 * onServiceConnected and onStart; the other actions are applied only when their uri is the one
	 * shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
	        	String cacheFilename = intent.getStringExtra("com.callara.extra.FILENAME");
	        	if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast_1586779757_41befd273b_cache.dat"))) {
	        	    updateMenuItems();
	        	}
	        } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	            String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
	        	    updateMenuItems();
	            }
	        } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	            String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
            		hideDownloadProgress();

            		updateMenuItems();
            		
            		showCacheStatus(CacheState.DOWNLOADED);

            		if (audioCacheService != null && playlist != null) {
    					// If this track is playing or paused, its live position is stored together
    					// with DOWNLOADED. For example, playing at 125000 ms gives
    					// setLevelWithStatus(uri, 125000, DOWNLOADED); otherwise only the status
    					// changes.
    					int position = isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getCurrentPosition() : -1;
                		if (position != -1) {
	                		audioCacheService.setLevelWithStatus(uri, position, CacheState.DOWNLOADED);
                		} else {
		            		audioCacheService.setStatus(uri, CacheState.DOWNLOADED);
                		}
                	}
	            }
	        } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
	            String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
            		// The deleted notice stays for 4500 ms before a playing or paused label, or
            		// the cache status, takes its place and the menus are refreshed.
            		setStatusText(context.getString(R.string.status_deleted));
            		
	            	if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
					            if (audioService != null) {
						        	if (audioService.isPlaying()) {
						        		showCacheStatus(CacheState.PLAYING);
						        	} else if (audioService.isPaused()) {
						        		showCacheStatus(CacheState.PAUSED);
						        	} else if (audioCacheService != null) {
				        	            showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
						        	}
					        	} else {
			        	            if (audioCacheService != null) {
						        		showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
				        	        }
					        	}
			            		
			            		updateMenuItems();
							}
						}, 4500);
	            	}

            		Toast.makeText(Podcast_1586779757_41befd273b_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	            }
        	} else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
	            String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
            		showCacheStatus(CacheState.CANCELLED);

            		updateMenuItems();
            	}
	        } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
	            String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
	            if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
	                String errorMsg = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
	                if (errorMsg != null && errorMsg.length() > 0) {
		            	setStatusText(context.getString(R.string.error_message, errorMsg));
	                } else {
	            		showCacheStatus(CacheState.ERROR);
	                }

	        	    updateMenuItems();
	            }
	        } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            // This action carries its uri under FILE, not FROM_URI.
	            String uri = intent.getStringExtra("com.callara.extra.FILE");
	            if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
	                String status = intent.getStringExtra("com.callara.extra.STATUS");
	                if (status != null) {
	                	// valueOf throws IllegalArgumentException for a name that is not a
	                	// CacheState constant.
	                	CacheState cacheState = CacheState.valueOf(status);
	                   	showCacheStatus(cacheState);

		        	    updateMenuItems();
	                }
	            }
	        }
	    }
	}

	/**
	 * Handles playback-service broadcasts. State changes apply only to player type 2 when the
	 * playlist's current index is this track and the broadcast item is that same item; any other
	 * state change resets this screen to an idle look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
	            String state = intent.getStringExtra("com.callara.extra.STATE");
	            int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
	            
				AudioItem audioItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
		        if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
		    		// Applies the same per-state view changes as syncWithService, except that
		    		// Stopped also puts the bar back to 0 here.
		    		AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
		            
					updateControlButtons(playbackState == AudioService.PlaybackState.Playing);

		            if (playbackState == AudioService.PlaybackState.Playing) {
		    			updateSeekBar();
		    			startProgressUpdates();

		        		showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING));
		    		} else if (playbackState == AudioService.PlaybackState.Paused) {
		    			stopProgressUpdates();

		        		showCacheStatus(CacheState.PAUSED);
		        	} else if (playbackState == AudioService.PlaybackState.Stopped) {
		    			resetProgress();
		    			startProgressUpdates();

		    			showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
		        	} else if (playbackState == AudioService.PlaybackState.Preparing) {
		    			startProgressUpdates();
		    			
		    			if (playlist != null) {
				            AudioItem currentItem = playlist.getItem(trackIndex);
				            if (currentItem != null && currentItem.isRemote()) {
				            	if (audioCacheService == null || ! audioCacheService.isDownloaded(currentItem.uri)) {
				            		setStatusText(getString(R.string.buffering));
				            	}
				            }
		    			}
		            }
		    		
		    		// Only a Playing state can make the go-to-track item change visibility here.
		    		if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
		    			updateGotoMenu();
		    		}
		        } else {
	    			// Another track or player is active, so this screen shows position 0, the play
	    			// button and a steady time.
	    			resetProgress();
	    			updateControlButtons(false);
	    			startProgressUpdates();
		        }
	        } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
        	    String fileUri = intent.getStringExtra("com.callara.extra.FILE");

		        // Positions for any other file are ignored; a match moves the bar and time and
		        // stores the position in the cache service.
		        boolean currentFile = isCurrentFile(fileUri);
                if (! currentFile) {
                	return;
                }
                
	            int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
	        	    seekBar.setProgress(position);
		            setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                
        	    if (audioCacheService != null) {
        		    audioCacheService.setLevel(fileUri, position);
        	    }
	        } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
	            int track = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);

	            // A track change in this screen's playlist moves this screen to the service's new
	            // track, so the page follows playback through the playlist.
	            if (track != trackIndex && isPlaylistPlaying() && audioService.getPlayerType() == 2) {
	            	showTrack(track);
	            }
	        } else if ("com.callara.broadcast.ERROR".equals(action)) {
	            if (audioService != null) {
	        		// Shows the ERROR label only while the playback service is bound.
	        		showCacheStatus(CacheState.ERROR);
	            }
	        }
	    }
	}
}
