/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, one for playback and one for the download cache. onStart picks the
 * track from the saved index or the intent extra, binds both services and registers three local
 * broadcast receivers; onStop saves the cache, unbinds and unregisters them again. Service state
 * comes back as broadcasts, which update the play/pause buttons, seek bar, status line, blinking
 * time label and menu visibility. User actions from the buttons, seek bar, context menu and
 * options menu go out either as direct calls on a bound service or, when that binding is missing,
 * as start-service intents. The playlist and trackIndex fields are the shared state every handler
 * compares against the service's playlist and current track, so events about another track are
 * ignored or reset the controls.
 */
package com.callara;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callara.CacheItem.CacheState;

import java.util.Date;

public class Podcast38385_Episode extends AndromoActivity
{
	/**
	 * Basename of the episode cache file; the cache receiver treats LOADED broadcasts for this
	 * name or for "audio_cache.dat" as relevant, and both files are requested each time the cache
	 * service connects or the activity starts while already bound.
	 */
	private static final String DATABASE_FILENAME = "Podcast38385_cache.dat";
	
	/**
	 * Static, so every instance shares one helper; it is only consulted to decide whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * While this is false, the options menu hides download, cancel and delete, and the context
	 * menu offers no download entries.
	 */
	private static boolean downloadsEnabled = false;

    /**
     * Receives playback broadcasts through the local broadcast manager; registered in onStart and
     * unregistered in onStop, so it is only live while the activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ( "com.callara.broadcast.STATE_CHANGED".equals( action ) ) {
				String newState = intent.getStringExtra( "com.callara.extra.STATE" );
				int playerType = intent.getIntExtra( "com.callara.extra.PLAYER_TYPE", 0 );
				AudioItem currentItem = intent.getParcelableExtra( "com.callara.extra.CURRENT_ITEM" );
				
				// A state change only applies to these controls when the service reports player
				// type 2 and its current item is the one this screen shows. For example, if the
				// service plays track 3 while track 5 is displayed, getCurrentIndex() is 3, the
				// check fails and the else branch resets the controls to idle.
				if ( playerType == 2 &&
					playlist != null && currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs( playlist.getCurrentItem() ) ) {
					// Update button image to reflect current state
					updatePlayPauseButtons( AudioService.PlaybackState.valueOf( newState ) == AudioService.PlaybackState.Playing );
					
					// Playing: refresh the seek bar, which also starts the one-second updater,
					// stop the pause blink and show the cache state for the file.
					if ( AudioService.PlaybackState.valueOf( newState ) == AudioService.PlaybackState.Playing ) {
						updateSeekBar();
						
						stopTitleBlink();
						
						String fileUri = getCurrentFileUri();
						// Falls back to PLAYING only when the cache reports NONE or is unbound, so
						// a state such as STREAMING or DOWNLOADED stays visible while playing.
						CacheState status = resolveCacheStatus(fileUri, CacheState.PLAYING);
						setStatusText(status);
					} else if ( AudioService.PlaybackState.valueOf( newState ) == AudioService.PlaybackState.Paused ) {
						// Paused is signalled by blinking the current-time label, not by changing
						// the seek bar.
						startTitleBlink();
						setStatusText( CacheState.PAUSED );
					} else if ( AudioService.PlaybackState.valueOf( newState ) == AudioService.PlaybackState.Stopped ) {
						// Stopped clears the display to 0:00 here; syncPlaybackState, by contrast,
						// follows the reset with the saved position.
						resetProgress();
						
						stopTitleBlink();
						
						String fileUri = getCurrentFileUri();
						CacheState status = resolveCacheStatus(fileUri, CacheState.STOPPED);
						setStatusText(status);
					} else if ( AudioService.PlaybackState.valueOf( newState ) == AudioService.PlaybackState.Preparing ) {
						stopTitleBlink();
						// Reads the field once into a local so the null check and the lookup see
						// the same playlist.
						final Playlist pl = playlist;
						if (pl != null) {
							AudioItem item = pl.getItem( trackIndex );
							if ( item != null && item.isRemote() ) {
								boolean showStream = true;
								if ( audioCacheService != null ) {
									if ( audioCacheService.isDownloaded( item.uri ) )
										showStream = false;
								}
								if ( showStream )
									setStatusMessage( getString( R.string.buffering ) );
							}
						}
					}
					
					// The menu entry for jumping to the playing track is only recomputed when
					// playback is running.
					if ( AudioService.PlaybackState.valueOf( newState ) == AudioService.PlaybackState.Playing ) {
						updateGotoCurrentTrackItem();
					}
				} else {
					// Any broadcast for another playlist, track or player type puts this screen in
					// the idle state: position zero, play button shown, no blinking.
					resetProgress();
					updatePlayPauseButtons( false );
					stopTitleBlink();
				}
			} else if ( "com.callara.broadcast.POSITION_CHANGED".equals( action ) ) {
				// Position updates carry the file URI rather than a track index, so they are
				// matched by URI against the displayed item.
				final String filename = intent.getStringExtra( "com.callara.extra.FILE" );
				if (isCurrentFile( filename )) {
					int position = intent.getIntExtra( "com.callara.extra.SEEK_POSITION", 0 );
					if ( getSeekBar() != null ) {
						// getSeekBar() has just filled the field, so the direct access is non-null
						// here.
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.formatTime( position ) );
					}
					// Stores the position as the file's level in the cache so restoreProgress can
					// show it next time the track is opened.
					if ( audioCacheService != null )
						audioCacheService.setLevel( filename, position );
				}
			} else if ( "com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
			} else if ( "com.callara.broadcast.TRACK_CHANGED".equals( action ) ) {
				// Follows the service to a new track only when it is playing this activity's
				// playlist; -1 is the default when the extra is missing.
				int currentTrack = intent.getIntExtra( "com.callara.extra.TRACK_INDEX", -1 );
				if (currentTrack != trackIndex && isPlaylistPlaying()) {
					showTrack( currentTrack );
				}
			} else if ( "com.callara.broadcast.ERROR".equals( action ) ) {
				// Errors are ignored while the playback service is unbound.
				if ( audioService == null )
					return;
				
				setStatusText( CacheState.ERROR );
			}
		}
    }
	
	/**
	 * Receives file download progress, cancellation and error broadcasts and reflects them in the
	 * status line, the download progress bar and the menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every branch acts only when FROM_URI equals the displayed file; the length check
			// keeps a missing or empty URI from matching the empty string getCurrentFileUri
			// returns when no track is shown.
			if ( "com.callara.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.callara.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
					long progressBytes = intent.getLongExtra( "com.callara.extra.PROGRESS_BYTES", 0 );
					long totalBytes = intent.getLongExtra( "com.callara.extra.TOTAL_BYTES", 0 );
					
					// A total of zero is treated as an unknown size, so only the byte count so far
					// is shown and the progress bar is left untouched.
					if ( totalBytes > 0 ) {
						setStatusMessage( com.callara.TimeFormatter.formatProgress( context, progressBytes, totalBytes, context.getString( R.string.downloading_x_of_y_bytesize ) ) );
						
						// Both byte counts go through the same conversion so the bar's max and
						// progress stay in the same units.
						int progressUnits = com.callara.TimeFormatter.toProgressValue( progressBytes );
						int maxUnits = com.callara.TimeFormatter.toProgressValue( totalBytes );
						if ( downloadProgress == null )
					        downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
						if ( downloadProgress != null ) {
							downloadProgress.setMax( maxUnits );
							downloadProgress.setProgress( progressUnits );
							// The bar hides itself once progress reaches the maximum, e.g. 500 of
							// 500 units gives GONE while 499 of 500 stays VISIBLE.
							downloadProgress.setVisibility( progressUnits < maxUnits ? View.VISIBLE : View.GONE );
						}
					} else {
						setStatusMessage( com.callara.TimeFormatter.formatBytes( context, progressBytes, context.getString( R.string.downloading_x_bytesize ) ) );
					}
					
					// Download and cancel entries depend on cache state, so the menu is rechecked
					// after each progress step.
					updateMenuItems();
				}
			} else if ( "com.callara.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.callara.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
					setStatusText( CacheState.CANCELLED );
					
					hideDownloadProgress();
					
					updateMenuItems();
				}
			} else if ( "com.callara.FileDownloader.broadcast.ERROR".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.callara.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
					String errorMessage = intent.getStringExtra( "com.callara.extra.ERROR_MESSAGE" );

					if ( errorMessage != null && errorMessage.length() > 0 )
						setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
					else
						setStatusText( CacheState.ERROR );
					
					hideDownloadProgress();
					
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Receives cache-service broadcasts (load, download, delete, cancel, error and status changes)
	 * for the displayed file and keeps the status line and menu in step with them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ( "com.callara.AudioCache.broadcast.LOADED".equals( action ) ) {
				String basename = intent.getStringExtra( "com.callara.extra.FILENAME" );
				// LOADED names a cache file by basename; only the two files this activity asked
				// the service to load trigger a menu refresh.
				if (basename != null && (basename.equals( "audio_cache.dat" ) || basename.equals( DATABASE_FILENAME ))) {
					updateMenuItems();
				}
			} else if ( "com.callara.AudioCache.broadcast.DOWNLOADING".equals( action ) ) {
				// A download starting changes which menu entries apply, so only the menu is
				// refreshed.
				String fromUri = intent.getStringExtra( "com.callara.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
					updateMenuItems();
				}
			} else if ( "com.callara.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
				"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
				
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar goes away
				// and the item is marked DOWNLOADED.
				String fromUri = intent.getStringExtra( "com.callara.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
					hideDownloadProgress();
					updateMenuItems();
					
					setStatusText( CacheState.DOWNLOADED );
					
					// Update the cache status in case we were streaming this file
					if ( fromUri != null && audioCacheService != null && playlist != null ) {
						// When the service is playing this track, its current position is stored
						// together with the DOWNLOADED status in one call; otherwise -1 marks no
						// position and only the status is stored.
						int pos = (isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1);
						if ( pos != -1 )
							audioCacheService.setLevelWithStatus( fromUri, pos, CacheState.DOWNLOADED );
						else
							audioCacheService.setStatus( fromUri, CacheState.DOWNLOADED );
					}
				}
			} else if ( "com.callara.AudioCache.broadcast.DELETED".equals( action ) ) {
				// Deletion shows a message at once and then, after 4.5 seconds, replaces it with
				// the live state.
				String fromUri = intent.getStringExtra( "com.callara.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
					setStatusMessage( context.getString( R.string.status_deleted ) );
					
					if ( handler != null ) {
						handler.postDelayed( new Runnable() {
							@Override
							public void run() {
								// The delayed status prefers what the playback service is doing
								// (playing, then paused) and only otherwise asks the cache for the
								// file's state.
								if ( audioService != null ) {
									if ( audioService.isPlaying() )
										setStatusText( CacheState.PLAYING );
									else if ( audioService.isPaused() )
										setStatusText( CacheState.PAUSED );
									else if ( audioCacheService != null )
										setStatusText( audioCacheService.getStatus( getCurrentFileUri() ) );
								} else if ( audioCacheService != null ) {
									setStatusText( audioCacheService.getStatus( getCurrentFileUri() ) );
								}
								updateMenuItems();
							}
						}, 4500 );
					}
					
					// The toast appears immediately, independent of the delayed status update.
					Toast.makeText( Podcast38385_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
				}
			} else if ( "com.callara.AudioCache.broadcast.CANCELLED".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.callara.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
					setStatusText( CacheState.CANCELLED );
					
					updateMenuItems();
				}
			} else if ( "com.callara.AudioCache.broadcast.ERROR".equals( action ) ) {
				String fromUri = intent.getStringExtra( "com.callara.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() ) ) {
					String errorMessage = intent.getStringExtra( "com.callara.extra.ERROR_MESSAGE" );

					if ( errorMessage != null && errorMessage.length() > 0 )
						setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
					else
						setStatusText( CacheState.ERROR );
					
					updateMenuItems();
				}
			} else if ( "com.callara.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
				// Status changes identify the file by the FILE extra rather than FROM_URI, but the
				// same empty-URI guard applies.
				String filename = intent.getStringExtra( "com.callara.extra.FILE" );
				
				if (filename != null && filename.length() > 0 && filename.equals( getCurrentFileUri() )) {
					String statusString = intent.getStringExtra( "com.callara.extra.STATUS" );
					
					if (statusString != null) {
						// valueOf throws IllegalArgumentException if the broadcast names a state
						// CacheState does not declare.
						CacheState status = CacheState.valueOf( statusString );
						setStatusText( status );
						updateMenuItems();
					}
				}
			}
		}
    }
    
	/**
	 * Tapping play uses the play mode read from preferences in onStart.
	 */
	private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View button)
		{
			// Play the selected file
			playWithMode( playerType );
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Tapping pause only acts when the service is on this playlist and track; see pausePlayback.
	 */
	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View button)
		{
			pausePlayback();
		}
	}
	
	/**
	 * Looks the view up on first use; onStop clears the field, so the next call after a restart
	 * finds it again.
	 */
	private SeekBar getSeekBar()
	{
		if ( seekBar == null )
	        seekBar = (SeekBar) findViewById( R.id.seekbar );
		return seekBar;
	}

	/**
	 * The area that holds both buttons; its click handler is switched between play and pause by
	 * updatePlayPauseButtons.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Single listener instances, reused whenever the buttons area switches between play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;

	private SeekBar seekBar;
	private ProgressBar downloadProgress;

	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * -1 until onCreate resolves it by resource lookup; only read when building the analytics name
	 * in showTrack.
	 */
	int analyticsId = -1;
	/**
	 * Index of the displayed track in the playlist, -1 when none; only showTrack changes it, and
	 * only when the playlist has an item at the new index. Saved under "Track" across recreation.
	 */
	private int trackIndex = -1;
	
	private boolean shareEnabled = true;
	
	/**
	 * Default until onStart replaces it with the user's preferred play mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private AudioService audioService;
	/**
	 * True between onServiceConnected with a live service reference and onStop or a disconnect.
	 */
	private boolean serviceConnected;
	/**
	 * Set before each bind and cleared only in onStop, so onStart does not bind a second time
	 * while a connection is still on its way.
	 */
	private boolean audioBindPending;
	/**
	 * Reconciles this activity's playlist with the one the playback service already holds when the
	 * binding completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
	    public void onServiceConnected(ComponentName className, IBinder iservice)
	    {
			// The binder holds a reference to the service; if that reference is empty the activity
			// stays unconnected and nothing else here runs.
			audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();
			
			if ( audioService == null )
				return;
			
			// We've started and bound to the service - update the play/pause buttons accordingly
			serviceConnected = true;
			updateSeekBar();

			// With a playlist of its own, the activity either hands it to the service, shares the
			// service's equal instance, or leaves a busy service alone.
			if ( playlist != null ) {
				// See if audio service has a playlist of its own to hand off to us
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by ours, with the same player
				// type value 2 the receivers filter on.
				if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					// Give our newly created playlist to the audio service
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
				} else if ( playlist.isSamePlaylist( servicePlaylist ) ) {
	    			// Keep a reference to the same playlist
	    			playlist = servicePlaylist;
	    			
	    		} else {
	    			// Playlists differ - if the service is preparing, playing or paused, leave it alone
	    			if ( servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
	    				servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
	    				servicePlaylist.playbackState == AudioService.PlaybackState.Paused ) {
	    			} else {
	    				// If the service isn't doing anything, give the service our playlist
	    				audioService.setPlaylist( playlist );
	    				// A different playlist is only pushed to the service when it is not
	    				// preparing, playing or paused, so other playback is never interrupted;
	    				// until then the receivers see a different playlist and keep these
	    				// controls idle.
	    				audioService.playerType = 2;
	    			}
	    		}

				// The goto-track and download entries depend on the service state just
				// established.
				supportInvalidateOptionsMenu();
				
				// Resumes the pause blink when the service is paused on exactly the displayed
				// track.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs( audioService.getCurrentItem() )) {
						startTitleBlink();
					}
				}
			} else {
				// See if audio service has a playlist of its own to hand off to us
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() > 0 ) {
					if ( audioService.getPlayerType() == 2 ) {
						String activityName = getClass().getName();
						if (activityName.equals( servicePlaylist.activityClassName ) || activityName.contains( servicePlaylist.classNameFragment )) {
			    			playlist = servicePlaylist;
							showTrack( playlist.getCurrentIndex() );
			    		}
					}
				}
			}
	    }
	
	    public void onServiceDisconnected(ComponentName className)
	    {
	    	serviceConnected = false;
	    	audioService = null;
	    }
	};

	/**
	 * Bound cache service; null while unbound or after a disconnect.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set as soon as the connection arrives, even if the service reference turns out empty, so
	 * onStop still unbinds.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * On connection, asks the cache to load its files and then shows the displayed track's cache
	 * status and saved position.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
	    public void onServiceConnected(ComponentName className, IBinder iservice)
	    {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceReference.get();

			cacheBound = true;
			
			if ( audioCacheService == null )
				return;
			
			// The same two calls are repeated in onStart when the cache is already bound.
			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.preloadFile(DATABASE_FILENAME);
			
			if (playlist != null) {
				AudioItem item = playlist.getItem( trackIndex );
				if (item != null) {
					updateStatusFor( item.uri );
					
					// Do not restore progress (i.e. the last play position) if we are already playing this track
					boolean keepCurrentProgress = false;
					if ( audioService != null ) {
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.currentTrackIndex == trackIndex ) {
							keepCurrentProgress = true;
						}
					}
					
					if ( ! keepCurrentProgress )
						restoreProgress( item.uri );
				}
				
				// Menu entries are refreshed whenever a playlist exists, even if the displayed
				// index has no item.
				updateMenuItems();
			}
	    }
	
	    public void onServiceDisconnected(ComponentName className)
	    {
	    	cacheBound = false;
	    	audioCacheService = null;
	    }
	};
	
	/**
	 * Each receiver field is null while unregistered; onStart registers only when the field is
	 * null and onStop clears it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Next visibility the blink tick will apply to the current-time label.
	 */
	private boolean titleBlinkVisible;
	private final android.os.Handler handler = new android.os.Handler();
	/**
	 * Each blink tick shows the current-time label if the flag is set and hides it otherwise, then
	 * flips the flag, so successive ticks alternate; stopTitleBlink forces it back to visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer( new Runnable() {
		@Override
		public void run() {
			if ( timeCurrentText != null ) {
				timeCurrentText.setVisibility( titleBlinkVisible ? View.VISIBLE : View.INVISIBLE );
				titleBlinkVisible = ! titleBlinkVisible;
			}
		}
	});
	
	/**
	 * Updates the seek bar from the service's position once per run and reschedules itself every
	 * 1000 ms only while playing, so after a pause it updates once more and then stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// onStop clears seekBar, so a pending run after the activity stops exits without
			// rescheduling.
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					// Continue to update the seekbar while this track is paused or playing.
					// Verify that the current item in this activity (this playlist and this track index)
					// is the same as what is in the audio service
					final boolean isPlaylistSame = (playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ));
					final boolean isTrackSame = (audioService.currentTrackIndex == trackIndex);
			
					// The position is only shown when the service is on this playlist and track,
					// so another track's position never appears here.
					if ( isPlaylistSame && isTrackSame ) {				
						int pos = audioService.getCurrentPosition();
						// A position of zero or less is shown as 0:00 with the bar at the start.
						if ( pos > 0 ) {
					        seekBar.setProgress( pos );
					        setCurrentTime( com.callara.TimeFormatter.formatTime( pos ) );
					    } else {
					        seekBar.setProgress( 0 );
							setCurrentTime("0:00");
					    }
					}
					
					if (audioService.isPlaying()) {
						// First parameter is the runnable to call
						// Second parameter is how long to wait in milliseconds before calling this runnable
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Shared with the playback service when both hold the same playlist; then its current index
	 * and playback state reflect the service.
	 */
	private Playlist playlist;
	
	private int toolbarColor;
	/**
	 * Default colour for the control icons and texts until a toolbar swatch or the theme supplies
	 * one.
	 */
	private int toolbarIconColor = 0xDFFFFFFF;
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
	    return getString( R.string.Podcast38385_activity_title );
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	
	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen is reachable is decided by the shared static helper.
		return ( navigationHelper.isReachable( this, "material" ) );
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_episode_main );
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd( this, (android.widget.LinearLayout) findViewById( R.id.contentAdLayout ) );
	}
	
	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int colorOnSwatchRgb) {
		// -1 means no swatch was found, so the controller and header keep their layout background.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			android.widget.LinearLayout controllerLayout = (android.widget.LinearLayout) findViewById( R.id.music_controls );
			if ( controllerLayout != null )
				controllerLayout.setBackgroundColor( toolbarColor );
			android.widget.LinearLayout headerLayout = (android.widget.LinearLayout) findViewById( R.id.episode_header );
			if ( headerLayout != null )
				headerLayout.setBackgroundColor( toolbarColor );
		}

		applyColors( colorOnSwatchRgb );
	}
	
	/**
	 * Tints the play and pause icons and colours the five status and time labels with one colour.
	 * A value of -1 means use the toolbar theme's text colour; if the theme attribute does not
	 * resolve, the previous colour is kept.
	 */
	private void applyColors( int colorOnSwatchRgb )
	{
		if ( colorOnSwatchRgb == -1 ) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
			if ( toolbarTheme != 0 ) {
				toolbarIconColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
			}
		} else {
			toolbarIconColor = colorOnSwatchRgb;
		}
		
		// SRC_IN replaces the icon's colour while keeping its shape.
		ImageView playIcon = (ImageView) findViewById( R.id.play );
		if ( playIcon != null )
			playIcon.setColorFilter( toolbarIconColor, android.graphics.PorterDuff.Mode.SRC_IN );

		ImageView pauseIcon = (ImageView) findViewById( R.id.pause );
		if ( pauseIcon != null )
			pauseIcon.setColorFilter( toolbarIconColor, android.graphics.PorterDuff.Mode.SRC_IN );
		
		TextView textView = (TextView) findViewById( R.id.time_current );
		if ( textView != null )
			textView.setTextColor( toolbarIconColor );
		
		textView = (TextView) findViewById( R.id.status_text );
		if ( textView != null )
			textView.setTextColor( toolbarIconColor );
		
		textView = (TextView) findViewById( R.id.time_total );
		if ( textView != null )
			textView.setTextColor( toolbarIconColor );
		
		textView = (TextView) findViewById( R.id.track_text );
		if ( textView != null )
			textView.setTextColor( toolbarIconColor );
		
		textView = (TextView) findViewById( R.id.date_text );
		if ( textView != null )
			textView.setTextColor( toolbarIconColor );
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// The base class sets the content view through the setContentView() override, so the views
    	// looked up below come from audio_episode_main.
    	super.onCreate( savedInstanceState );
    	
    	// Needed before onStart registers the receivers with it.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    	
		setToolbarTitle( R.string.Podcast38385_activity_title );
    	
    	// Inflate the layout for the music controller
		android.view.ViewStub controllerStub = (android.view.ViewStub) findViewById( R.id.music_controls );
		// Replaces the stub with the episode controls; -1 (View.NO_ID) keeps the id the inflated
		// layout already has, so the controls can be found by their own ids.
		if ( controllerStub != null ) {
			controllerStub.setLayoutResource( R.layout.episode_controls );
			controllerStub.setInflatedId( -1 );
			android.view.View inflatedView = controllerStub.inflate();
			if ( inflatedView == null )
				controllerStub.setVisibility( View.GONE );
		}

	    // Play, pause and the buttons area are registered for the context menu, so a long press on
	    // them opens the playback menu built in onCreateContextMenu.
	    if ( playButton == null )
	        playButton = (ImageButton) findViewById( R.id.play );
	    if ( playButton != null ) {
	    	playButton.setOnClickListener( playClickListener );
	    	registerForContextMenu( playButton );
	    }

	    if ( pauseButton == null )
	        pauseButton = (ImageButton) findViewById( R.id.pause );
	    if ( pauseButton != null ) {
	    	pauseButton.setOnClickListener( pauseClickListener );
	    	registerForContextMenu( pauseButton );
	    }
	    
	    if ( buttonsView == null )
	        buttonsView = findViewById( R.id.buttons );
	    if ( buttonsView != null )
	    	registerForContextMenu( buttonsView );

        // Resolved once; a restored instance starts again at -1 and looks it up again.
        if ( analyticsId == -1 )
        	analyticsId = com.callara.ResourceLookup.getId( this, "com.callara.Podcast38385" );
        
        // The restored index drives showTrack in onStart, which prefers a saved index over the
        // intent extra.
        if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt( "Track" );
        	if (playlist != null && trackIndex != -1) {
            	showTrack( trackIndex );
        	}
        }
        
        // Intent-based track choice; onStart makes the same choice from the intent while
        // trackIndex is still -1.
        if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if ( intent != null ) {
				int currentTrack = intent.getIntExtra( "TRACK_INDEX", -1 );
				playlist = Podcast38385_PlaylistManager.getLoadedPlaylist();
	        	showTrack( currentTrack );
			}
        }
        
        AdLoader.loadAd( this, (android.widget.LinearLayout) findViewById( R.id.contentAdLayout ) );
		
		// Audio will be streamed from the media volume
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		// Applies theme colours now; onToolbarSwatchReady may replace them once a swatch is
		// available.
		applyColors( -1 );
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		
		// Store the current track index
		savedInstanceState.putInt( "Track", trackIndex );
	}
	
	/**
	 * Always starts the service so it keeps running beyond the binding. If not connected it binds,
	 * and onServiceConnected refreshes the seek bar; otherwise the seek bar is refreshed here
	 * directly.
	 */
	private void startAndBind( Intent intent )
	{
		startService( intent );
		if ( ! serviceConnected ) {
			audioBindPending = true;
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			return;
		}
		updateSeekBar();
	}
	
	/**
	 * Shows exactly one of the play and pause buttons and points the whole buttons area at the
	 * opposite action, so tapping anywhere there toggles playback.
	 */
	private void updatePlayPauseButtons( boolean isPlaying )
	{
	    if ( playButton == null )
	        playButton = (ImageButton) findViewById( R.id.play );
	    if ( pauseButton == null )
	        pauseButton = (ImageButton) findViewById( R.id.pause );

		if ( buttonsView == null )
	        buttonsView = findViewById( R.id.buttons );
		if ( buttonsView != null )
			buttonsView.setOnClickListener( isPlaying ? pauseClickListener : playClickListener );
	    
	    // Show play or pause according to the new state
	    if (playButton != null)
	    	playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );
	    
	    if (pauseButton != null)
	    	pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
	}

	/**
	 * Lazy lookup like the other view setters; nothing happens if the layout lacks the view.
	 */
	private void setTotalTime( String t )
	{
		if ( timeTotalText == null )
	        timeTotalText = (TextView) findViewById( R.id.time_total );
		if ( timeTotalText != null )
			timeTotalText.setText( t );
	}

	/**
	 * The label whose visibility the blink timer toggles.
	 */
	private void setCurrentTime( String t )
	{
		if ( timeCurrentText == null )
	        timeCurrentText = (TextView) findViewById( R.id.time_current );
		if ( timeCurrentText != null )
			timeCurrentText.setText( t );
	}
	
	/**
	 * Each start reloads the track, rebinds services, re-registers receivers and syncs the
	 * controls, undoing what onStop released.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Use the loaded playlist if none was provided
		if ( playlist == null ) {
			// Falls back to the playlist manager's loaded playlist when none is held, e.g. on
			// first start.
			playlist = Podcast38385_PlaylistManager.getLoadedPlaylist();
		}
		
		if (playlist != null) {
			// A saved or earlier index wins; the intent's TRACK_INDEX is only used when none is
			// set, and -1 there means no track.
			if (trackIndex != -1) {
		    	showTrack( trackIndex );
			} else {
				Intent intent = getIntent();
				if ( intent != null ) {
					int currentTrack = intent.getIntExtra( "TRACK_INDEX", -1 );
					if (currentTrack != -1)
			        	showTrack( currentTrack );
				}
			}
		}
       
        // Get the user's play mode default
		playerType = PodcastPreferences.getDefaultPlayMode( this );
        
        // Bind the audio playback service if it isn't already
        if ( ! serviceConnected && ! audioBindPending ) {
        	// The playback service is only bound here, not started; it is started when playback is
        	// requested through startAndBind.
        	audioBindPending = true;
    		// Carries the same player type value 2 the receivers check.
    		Intent intent = new Intent( "com.callara.audio.action.START", null, getApplicationContext(), AudioService.class );
    		intent.putExtra( "com.callara.extra.PLAYER_TYPE", 2 );
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
       
        // Start and bind the audio cache service if it isn't already
        if ( ! cacheBound && ! cacheBindPending ) {
        	// The cache service is started as well as bound, and bound with BIND_IMPORTANT.
        	cacheBindPending = true;
	        // Start and bind the service
    		Intent intent = new Intent( "com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			startService( intent );
			bindService( intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		} else if ( cacheBound ) {
			// Already bound from before: ask the cache again to load its files, which triggers a
			// LOADED broadcast handled by the cache receiver.
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile( "audio_cache.dat" );
				audioCacheService.preloadFile(DATABASE_FILENAME);
			}
		}
        
        // Registered only when the field is null; onStop nulls it so each start registers once.
        if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.callara.broadcast.STATE_CHANGED" );
			filter.addAction( "com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.callara.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.callara.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.callara.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
		}
		
		if ( fileDownloaderReceiver == null ) {
			// DOWNLOADED is part of this filter, but the receiver's branches react only to
			// progress, cancellation and errors.
			IntentFilter filter = new IntentFilter( "com.callara.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.callara.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.callara.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.callara.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver( fileDownloaderReceiver, filter );
		}
		
		if ( audioCacheServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.callara.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.callara.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.callara.AudioCache.broadcast.DOWNLOADING" );
			filter.addAction( "com.callara.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.callara.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.callara.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "com.callara.AudioCache.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				broadcastManager.registerReceiver( audioCacheServiceReceiver, filter );
		}

		// Update seek bar and buttons based on the current service state
		updateSeekBar();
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
	 * Releases everything onStart acquired.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// The cache is saved before unbinding, while the service reference is still held.
		AudioCacheService.saveCache( this, audioCacheService );
		
		// Unbind from the audio service
		if (serviceConnected || audioBindPending) {
			// Also covers a bind that is still pending, since audioBindPending is included.
			unbindService( audioServiceConnection );
			serviceConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		
		// Unbind from the audio cache service
		if (cacheBound) {
			// Unbinding also clears the pending flag, so the next onStart binds again.
			unbindService( audioCacheConnection );
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		
		// Unregistering in onStop keeps broadcasts from updating views of a stopped activity.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver( fileDownloaderReceiver );
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver( audioCacheServiceReceiver );
			audioCacheServiceReceiver = null;
		}
		
		// Clearing the cached views makes the lookups run again after restart and ends any pending
		// progressUpdater loop.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onDestroy() {
		// The blinker is stopped here rather than in onStop, so it may keep ticking while stopped
		// until destroyed.
		if (titleBlinker != null)
			titleBlinker.stop();
		super.onDestroy();
	}
	
	/**
	 * A reused activity takes the manager's playlist if one is loaded and shows the track named by
	 * the new intent; -1 keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent( intent );
			Playlist newPlaylist = Podcast38385_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			
			int currentTrack = intent.getIntExtra( "TRACK_INDEX", -1 );
			if (currentTrack != -1)
				showTrack( currentTrack );
		}
    }

	/**
	 * Finishes explicitly before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Builds the long-press menu from cache and playback state, using ids 11 to 19 that
	 * onContextItemSelected handles.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, view, menuInfo );
		
		if ( menu == null )
			return;
		
		menu.setHeaderTitle( R.string.audio_context_menu_title );

		// Without the cache service or a playlist, only the header title is shown.
		if ( audioCacheService == null || playlist == null )
			return;
		
		final String fileUri = getCurrentFileUri();
		
		AudioItem currentItem = playlist.getItem( trackIndex );

		// This branch covers items that can play without downloading: a missing item, a non-remote
		// item, or a remote one already downloaded.
		if ( currentItem == null || ! currentItem.isRemote() || audioCacheService.isDownloaded( fileUri ) ) {
			// With no service, isPlayingCurrentTrack() is false, so the condition short-circuits
			// before the service is dereferenced and Play is added.
			if (audioService == null) {
				if (! isPlayingCurrentTrack() || ! audioService.isPlaying())
					addMenuItemIfAbsent( menu, 15, R.string.audio_context_menu_play );
			} else {
				if (! isPlayingCurrentTrack() || ! audioService.isPlaying())
					addMenuItemIfAbsent( menu, 15, R.string.audio_context_menu_play );
				if ( isPlayingCurrentTrack() && audioService.isPlaying() )
					addMenuItemIfAbsent( menu, 16, R.string.audio_context_menu_pause );
				if ( isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) )
					addMenuItemIfAbsent( menu, 17, R.string.audio_context_menu_stop );
			}
		} else {						
			// A remote, not yet downloaded item gets download entries only when downloads are
			// enabled and the cache is not already queuing, downloading, holding or playing it.
			if ( downloadsEnabled && isDownloadable( getCurrentFileUri() ) ) {
				addMenuItemIfAbsent( menu, 11, R.string.audio_context_menu_download_and_play );
				addMenuItemIfAbsent( menu, 12, R.string.audio_context_menu_download );
			}

			if ( isQueuedOrDownloading( getCurrentFileUri() ) ) {
				addMenuItemIfAbsent( menu, 13, R.string.audio_context_menu_cancel_download );
			}
			
			// Stream is hidden when the file is already streaming, downloading, downloaded,
			// playing or paused.
			boolean showStreamItem = true;
			
			final String _currentFileUri = getCurrentFileUri();
			if (audioCacheService != null) {
				CacheState currentStatus = audioCacheService.getStatus( _currentFileUri );
				if ( currentStatus == CacheState.STREAMING ||
					currentStatus == CacheState.DOWNLOADING ||
					currentStatus == CacheState.DOWNLOADED ||
					currentStatus == CacheState.PLAYING ||
					currentStatus == CacheState.PAUSED ) {
					// Hide the item if any of these conditions meet
					showStreamItem = false;
				}
			} else {
				showStreamItem = false;
			}
			
			if (showStreamItem) {
				addMenuItemIfAbsent( menu, 14, R.string.audio_context_menu_stream );
			}

			// Pause needs this track to be actively playing; Stop also accepts paused.
			if ( isPlayingCurrentTrack() && audioService.isPlaying() ) {
				addMenuItemIfAbsent( menu, 16, R.string.audio_context_menu_pause );
			}
			if ( isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ) {
				addMenuItemIfAbsent( menu, 17, R.string.audio_context_menu_stop );
			}
		}
		
		// Rewind is offered only when the seek bar is past the start.
		if ( seekBar != null && seekBar.getProgress() > 0 ) {
			addMenuItemIfAbsent( menu, 18, R.string.audio_context_menu_rewind );
		}
		// Delete is offered for any downloaded copy of the displayed file, in both branches.
		if ( audioCacheService.isDownloaded( getCurrentFileUri() ) ) {
			addMenuItemIfAbsent( menu, 19, R.string.audio_context_menu_delete );
		}
	}
	
	/**
	 * Both branches can try to add the same id (e.g. Pause and Stop), so items are only added when
	 * not yet present.
	 */
	private static void addMenuItemIfAbsent( ContextMenu menu, int id, int titleId )
	{
		MenuItem existingItem = menu.findItem( id );
		if (existingItem == null)
			menu.add( Menu.NONE, id, 0, titleId );
	}
	
	@Override
	public boolean onContextItemSelected( MenuItem menuItem )
	{
		// Cases 11 to 19 match the ids added in onCreateContextMenu; any other id goes to the base
		// class.
		switch ( menuItem.getItemId() ) {
		case 11: // Download and Play
			if ( playlist == null )
				return true;
			
			AudioItem currentTrack = playlist.getItem( trackIndex );

			if (currentTrack == null)
				return true;
			
			if ( audioCacheService != null ) {
				// A fresh request code keeps each play PendingIntent distinct, since
				// PendingIntents that differ only in extras are otherwise treated as the same.
				int requestCode = IdGenerator.nextId();
				android.app.PendingIntent autoplayIntent =
					Podcast38385.createPlayPendingIntent(
					this,
					playlist,
					trackIndex,
					currentTrack.title,
					requestCode );
				// With the cache bound, the download is started directly and given the autoplay
				// intent.
				audioCacheService.startDownload( getCurrentFileUri(), false, true, autoplayIntent );
			} else {
				// Without a binding, the same request is sent as a DOWNLOAD intent with autoplay
				// enabled and the same kind of play PendingIntent.
				int requestCode = IdGenerator.nextId();
				android.app.PendingIntent autoplayIntent =
					Podcast38385.createPlayPendingIntent(
					this,
					playlist,
					trackIndex,
					currentTrack.title,
					requestCode );

				Intent intent = new Intent( "com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
				intent.putExtra( "com.callara.extra.FROM_URI", getCurrentFileUri() );
				intent.putExtra( "com.callara.extra.AUTOPLAY", true );
				intent.putExtra( "com.callara.extra.AUTOPLAY_INTENT", autoplayIntent );
			
				startService( intent );
			}
			getActivityTitleForAnalytics();
			break;
		case 12: // Download
			// A plain download without autoplay, directly or by intent.
			if ( audioCacheService != null ) {
				audioCacheService.download( getCurrentFileUri(), false );
			} else {
				Intent intent = new Intent( "com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
				intent.putExtra( "com.callara.extra.FROM_URI", getCurrentFileUri() );
				intent.putExtra( "com.callara.extra.AUTOPLAY", false );
			
				startService( intent );
			}
			break;
		case 13: // Cancel download
			if ( audioCacheService != null )
				audioCacheService.cancelDownload( getCurrentFileUri() );
			break;
		case 14: // Stream
		{
			// Play selected track
			PlayerType playerType = PlayerType.STREAM;
			// Stream plays with a local STREAM mode, overriding the preferred play mode.
			playWithMode( playerType );
			getActivityTitleForAnalytics();
			break;
		}
		// Play uses the preferred play mode from onStart.
		case 15: // Play
			// Play selected track
			playWithMode( playerType );
			getActivityTitleForAnalytics();
			break;
		case 16: // Pause
			if ( isPlayingCurrentTrack() )
				pausePlayback();
			break;
		case 17: // Stop
			// Stop is sent through a service intent, and only when the service is on this
			// playlist.
			if ( isPlaylistPlaying() ) {
				Intent intent = new Intent( "com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class );
				startService( intent );
			}
			break;
		case 18: // Rewind
			if ( isPlaylistPlaying() ) {
				// Rewind seeks the service to zero and stores level 0 for the playlist's current
				// item, then moves the seek bar only if that item is the one displayed.
				audioService.seekTo( 0 );
				if ( audioCacheService != null && playlist != null ) {
					AudioItem item = playlist.getCurrentItem();
					if ( item != null )
						audioCacheService.setLevel( item.uri, 0 );
				}
				if ( getSeekBar() != null && isPlayingCurrentTrack() ) {
			        seekBar.setProgress( 0 );
					setCurrentTime( "0:00" );
				}
			}
			break;
		case 19: // Delete
			if ( audioCacheService != null ) {
				audioCacheService.deleteDownload( getCurrentFileUri() );
			} else {
				Intent intent = new Intent( "com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
				intent.putExtra( "com.callara.extra.FROM_URI", getCurrentFileUri() );
		
				startService( intent );
			}
			break;
		default:
			return super.onContextItemSelected( menuItem );
		}
	
		return true;
	}

	/** Create the menu handler and create the Option menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Keeps references to the download, cancel, delete and goto items so their visibility can
		// be toggled later without a menu lookup.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.podcast_episode_options_menu, menu );

		gotoCurrentTrackItem = menu.findItem( R.id.goto_current_track );
		downloadItem = menu.findItem( R.id.download );
		cancelDownloadItem = menu.findItem( R.id.cancel_download );
		deleteItem = menu.findItem( R.id.delete );
		
		// When sharing is enabled the share item is always shown in the toolbar with the share
		// icon; otherwise it is removed.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if (shareItem != null) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null ) {    
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}
		
		return super.onCreateOptionsMenu( inflater, menu, true );
	}
	
	/**
	 * The goto entry is shown when the service is on this playlist but the playlist's current
	 * index is not the displayed track; the menu is only invalidated when visibility actually
	 * changes.
	 */
	private void updateGotoCurrentTrackItem()
	{
		if ( gotoCurrentTrackItem == null )
			return;
		
		final boolean oldVisibility = gotoCurrentTrackItem.isVisible();
		boolean newVisibility =
			(audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
		if ( oldVisibility != newVisibility ) {
			gotoCurrentTrackItem.setVisible( newVisibility );
			supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch ( item.getItemId() ) {
		// Options-menu actions mirror the context menu: direct service calls when bound, service
		// intents otherwise.
		case R.id.stop:
			// Stop playback of current track
			if ( isPlaylistPlaying() ) {
				intent = new Intent( "com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class );
				startService( intent );
			}
			break;
		case R.id.download:
			if ( audioCacheService != null ) {
				audioCacheService.download( getCurrentFileUri(), false );
			} else {
				intent = new Intent( "com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
				intent.putExtra( "com.callara.extra.FROM_URI", getCurrentFileUri() );
				intent.putExtra( "com.callara.extra.AUTOPLAY", false );
			
				startService( intent );
			}
			break;
		case R.id.cancel_download:
			if ( audioCacheService != null )
				audioCacheService.cancelDownload( getCurrentFileUri() );
			break;
		case R.id.delete:
			if ( audioCacheService != null ) {
				audioCacheService.deleteDownload( getCurrentFileUri() );
			} else {
				intent = new Intent( "com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
				intent.putExtra( "com.callara.extra.FROM_URI", getCurrentFileUri() );
		
				startService( intent );
			}
			break;
		case R.id.rewind:
			if ( isPlaylistPlaying() ) {
				audioService.seekTo( 0 );
				if ( audioCacheService != null && playlist != null ) {
					AudioItem playingItem = playlist.getCurrentItem();
					if ( playingItem != null )
						audioCacheService.setLevel( playingItem.uri, 0 );
				}
				if ( getSeekBar() != null && isPlayingCurrentTrack() ) {
			        seekBar.setProgress( 0 );
					setCurrentTime( "0:00" );
				}
			}
			break;
		case R.id.preferences:
			intent = new Intent( this, PodcastPreferences.class );
			startActivity( intent );
			return true;
		// Jumps to the playlist's current track, or shows a toast when there is no current track
		// or no playlist.
		case R.id.goto_current_track:
			{
				int messageId = R.string.no_current_track;
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack( currentTrack );
						return true;
					} else {
						messageId = R.string.no_current_track;
					}
				} else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText( this, messageId, Toast.LENGTH_LONG ).show();
			}
			return true;
		case R.id.share:
			{
				// Builds the shared text from the title, up to two metadata parts and the
				// publication date, then the item URI. For title "Ep 1", artist "A", album "B" and
				// a date that parses, it becomes "Ep 1 (A, B, <abbreviated date>) <uri>"; with
				// only the album it becomes "Ep 1 (B) <uri>".
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem( trackIndex );
					if (currentItem != null) {
						String _title = currentItem.title;
						final String part1 = currentItem.artist;
						final String part2 = currentItem.album;
						final String pubDate = currentItem.date;
						boolean hasPart1 = (part1 != null && part1.length() > 0);
						boolean hasPart2 = (part2 != null && part2.length() > 0);
						boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
						if (hasPart1 || hasPart2 || hasPubDate) {
							// The parenthesis is opened once any metadata exists; each later part
							// is joined with ", ".
							String composed = _title + " (";
							if (hasPart1) {
								composed += part1;
								if (hasPart2) {
									// Comma after first metadata if two metadata items will be shown
									composed += ", " + part2;
								}
								if (hasPubDate) {
									// A date that does not parse is left out of the text.
									java.util.Date date = com.callara.DateParser.parse( pubDate );
									if (date != null) {
										composed += ", " + android.text.format.DateUtils.formatDateTime( this, date.getTime(),
											android.text.format.DateUtils.FORMAT_SHOW_DATE |
											android.text.format.DateUtils.FORMAT_ABBREV_ALL );
									}
								}
							} else if (hasPart2) {
								composed += part2;
								if (hasPubDate) {
									java.util.Date date = com.callara.DateParser.parse( pubDate );
									if (date != null) {
										composed += ", " + android.text.format.DateUtils.formatDateTime( this, date.getTime(),
											android.text.format.DateUtils.FORMAT_SHOW_DATE |
											android.text.format.DateUtils.FORMAT_ABBREV_ALL );
									}
								}
							} else if (hasPubDate) {
								java.util.Date date = com.callara.DateParser.parse( pubDate );
								if (date != null) {
									composed += android.text.format.DateUtils.formatDateTime( this, date.getTime(),
										android.text.format.DateUtils.FORMAT_SHOW_DATE |
										android.text.format.DateUtils.FORMAT_ABBREV_ALL );
								}
							}
							_title = composed + ")";
						}
						shareText = _title + " " + currentItem.uri;
					}
					// With a playlist the composed text replaces the activity title; without one
					// the title is shared.
					title = shareText;
				}

				intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				// The text is wrapped in the listening_to string and sent as plain text to any app
				// that accepts ACTION_SEND.
				intent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, title ) );
				startActivity( intent );
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/** The handler executed before the menu is shown */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Here the goto entry is compared against the playlist's current index directly; the local
		// named isPlaying only means the service holds this playlist.
		if ( gotoCurrentTrackItem != null ) {
			if (audioService != null && playlist != null) {
				final boolean isPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
				final int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible( isPlaying && currentTrack != -1 && currentTrack != trackIndex );
			} else {
				gotoCurrentTrackItem.setVisible( false );
			}
		}
		
		// Download, cancel and delete are shown only when downloads are enabled. Delete needs a
		// remote item that is cached.
		if ( downloadsEnabled && audioCacheService != null && playlist != null ) {
			final String fileUri = getCurrentFileUri();
			
			boolean downloadable = false;
			// An item counts as downloadable only when it is remote and has no downloaded copy;
			// each entry combines this with its own cache-state test.
			AudioItem item = playlist.getItem( trackIndex );
			if ( item != null && item.isRemote() && ! audioCacheService.isDownloaded( fileUri ) )
				downloadable = true;
			
			if ( downloadItem != null ) {
				boolean readyToDownload = isDownloadable( fileUri );
				boolean visible = downloadable && readyToDownload;
				downloadItem.setVisible( visible );
			}
			if ( cancelDownloadItem != null ) {
				// In this method cancel is shown for a queued or running download.
				boolean downloadingOrQueued = isQueuedOrDownloading( fileUri );
				boolean visible = downloadable && downloadingOrQueued;
				cancelDownloadItem.setVisible( visible );
			}
			if ( deleteItem != null ) {
				boolean deletable = false;
				if (item != null && item.isRemote() && audioCacheService.isDownloaded( getCurrentFileUri() ))
					deletable = true;
				boolean visible = deletable;
				deleteItem.setVisible( visible );
			}
		} else {
			if ( downloadItem != null ) {
				downloadItem.setVisible( false );
			}
			if ( cancelDownloadItem != null ) {
				cancelDownloadItem.setVisible( false );
			}
			if ( deleteItem != null ) {
				deleteItem.setVisible( false );
			}
		}
		
		// The base class is called after the visibility changes are made.
		boolean success = super.onPrepareOptionsMenu(menu);
		
		return success;
	}
	
	/**
	 * True when the playlist's current index is the displayed track, whether or not anything is
	 * playing.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	/**
	 * True only when the service is bound, holds this playlist and its current track is the
	 * displayed one.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return (audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist( audioService.getPlaylist() ) &&
			audioService.currentTrackIndex == trackIndex);
	}
	
	/**
	 * True when the service holds this playlist, regardless of which track.
	 */
	private boolean isPlaylistPlaying()
	{
    	return (audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist( audioService.getPlaylist() ));
	}
	
	/**
	 * Shows the track at the given index and makes it current for every other handler. An index
	 * with no item changes nothing; otherwise it fills title, position, date and description, then
	 * status, times, progress, menu and playback controls.
	 */
	private void showTrack( int track )
	{
		if (playlist == null)
			return;
		
		AudioItem currentItem = playlist.getItem( track );
		if (currentItem == null)
			return;
		
		// Updated before the views so the later status and progress calls use the new track.
		trackIndex = track;
		
		final String _title = currentItem.title;
		final String description = currentItem.description;
		final String pubDate = currentItem.date;
		
		String dateString = "";
		boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
		if (hasPubDate) {
			java.util.Date date = com.callara.DateParser.parse( pubDate );
			Date now = new Date();
			// A parsed date is shown relative to now, with abbreviated units and months, such as a
			// span of days or minutes; an unparseable date string is shown as it is.
			if (date != null) {
				dateString = android.text.format.DateUtils.getRelativeTimeSpanString(
					date.getTime(),
					now.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
			} else {
				dateString = pubDate;
			}
		}
		
		final String author = "";
		boolean hasAuthor = (author != null && author.length() > 0);
		
		TextView titleText = (TextView) findViewById( R.id.title_text );
		if (titleText != null)
			titleText.setText( _title );

		TextView trackLabel = (TextView) findViewById( R.id.track_text );
		if (trackLabel != null) {
			if (trackIndex != -1 && playlist != null) {
				// Position is shown 1-based: index 0 in a 10-item playlist reads as 1 of 10.
				String trackLabelText = getString( R.string.x_of_y, (trackIndex + 1), playlist.size() );
				
				trackLabel.setText( trackLabelText );
				trackLabel.setVisibility( View.VISIBLE );
			} else {
				trackLabel.setVisibility( View.GONE );
			}
		}

		TextView dateLabel = (TextView) findViewById( R.id.date_text );
		// The date line is hidden when there is no date string.
		if (dateString != null && dateString.length() > 0) {
			if (dateLabel != null) {
				dateLabel.setText( dateString );
				dateLabel.setVisibility( View.VISIBLE );
			}
		} else if (dateLabel != null) {
			dateLabel.setVisibility( View.GONE );
		}
		
		TextView descriptionText = (TextView) findViewById( R.id.description_text );
		if (descriptionText != null) {
			// Only a null description shows the placeholder; an empty string is shown empty.
			descriptionText.setText(
				description == null
				? getString( R.string.no_description )
				: description
			);
		}
			
		TextView authorHeadingLabel = (TextView) findViewById( R.id.artist_heading );
		View authorLineView = findViewById( R.id.artist_line );
		TextView authorLabel = (TextView) findViewById( R.id.artist_text );
		if (hasAuthor) {
			if (authorHeadingLabel != null)
				authorHeadingLabel.setVisibility( View.VISIBLE );
			if (authorLineView != null)
				authorLineView.setVisibility( View.VISIBLE );
			if (authorLabel != null) {
				authorLabel.setText( author );
				authorLabel.setVisibility( View.VISIBLE );
			}
		} else {
			if (authorHeadingLabel != null)
				authorHeadingLabel.setVisibility( View.GONE );
			if (authorLineView != null)
				authorLineView.setVisibility( View.GONE );
			if (authorLabel != null)
				authorLabel.setVisibility( View.GONE );
		}

		// Status reflects the cache only when it is bound.
		updateStatusFor( currentItem.uri );
		
		// The progress bar stays only while this file is downloading; an unbound cache gives NONE
		// and hides it.
		if ( getCacheStatus( currentItem.uri ) != CacheState.DOWNLOADING ) {
			hideDownloadProgress();
		}
		
		// Duration is in seconds and the seek bar in milliseconds: a 90-second item gives 1:30
		// total and a max of 90000. A duration of zero or less keeps the previous max and total.
		if (currentItem.duration > 0) {
			setTotalTime( com.callara.TimeFormatter.formatSeconds( currentItem.duration ) );
			if ( getSeekBar() != null )
				seekBar.setMax( currentItem.duration * 1000 );
		}
		// Shows the cache's saved position for the new track, or 0:00.
		restoreProgress( currentItem.uri );
		
		updateGotoCurrentTrackItem();
		updateMenuItems();
		// Syncing last lets the playback state override the status and progress just shown from
		// the cache.
		syncPlaybackState();
		
		getActivityTitleForAnalytics();
		String logActivityName = "Podcast (" + com.callara.ResourceLookup.getName( this, analyticsId ) + ")";
	}
	
	/**
	 * Starts the displayed track. It hands the playlist to a bound service, then picks by item
	 * kind: local files and assets play at once, downloaded remote items play their copy, other
	 * remote items stream in STREAM mode or are downloaded first.
	 */
	private void playWithMode( PlayerType playType )
	{
		// Does nothing without a playlist or with an index outside it.
		if ( playlist == null || ! playlist.isValidIndex( trackIndex ) )
			return;
		
		// Taking over the service's playlist here is what makes later broadcasts match this
		// screen.
		if (audioService != null) {
			audioService.setPlaylist( playlist );
			audioService.playerType = 2;
			audioService.setActive( true );
		}
		
		AudioItem item = playlist.getItem( trackIndex );
		if ( item == null )
			return;
		
		if ( item.isLocalFile() || item.isAsset() ) {
			// Start and bind the service
    		Intent intent = new Intent( "com.callara.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class );
			intent.putExtra( "com.callara.extra.TRACK_INDEX", trackIndex );
			intent.putExtra( "com.callara.extra.PLAYER_TYPE", 2 );
			// Playback starts at the seek bar position so a saved or dragged position resumes, and
			// the same position is stored as the file's level.
			int seekPosition = getSeekPosition();
			intent.putExtra( "com.callara.extra.SEEK_TO", seekPosition );
			if ( audioCacheService != null )
				audioCacheService.setLevel( item.uri, seekPosition );
			CacheState statusToSet = CacheState.PLAYING;
			setStatusText( statusToSet );
			startAndBind( intent );
		} else if ( item.isRemote() ) {
			if (audioCacheService != null) {
				// A downloaded copy is played; the status stays PLAYING unless the service is
				// already streaming this same file.
				if ( audioCacheService.isDownloaded( item.uri ) ) {
					// Play local file
					Intent serviceIntent = new Intent( "com.callara.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class );
					serviceIntent.putExtra( "com.callara.extra.TRACK_INDEX", trackIndex );
					serviceIntent.putExtra( "com.callara.extra.PLAYER_TYPE", 2 );
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra( "com.callara.extra.SEEK_TO", seekPosition );
					
					audioCacheService.setLevel( item.uri, seekPosition );
					
					CacheState statusToSet = CacheState.PLAYING;
					if ( audioService != null ) {
						// Compares the file the service is on with the displayed one, so the
						// status only follows the service for this file.
						String currentPlayingFile = audioService.getCurrentItem().uri;
						if ( isCurrentFile( currentPlayingFile ) ) {
							if ( audioService.isStreaming() )
								statusToSet = CacheState.STREAMING;
						}
					}
					if ( statusToSet != CacheState.NONE )
						setStatusText( statusToSet );
					
					startAndBind( serviceIntent );
				} else if ( playType == PlayerType.STREAM ) {
					// Stream from the source URL
		    		Intent intent = new Intent( "com.callara.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class );
					// Streaming plays directly from the remote URI at the seek bar position.
					intent.putExtra( "com.callara.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "com.callara.extra.PLAYER_TYPE", 2 );
					int seekPosition = getSeekPosition();
					intent.putExtra( "com.callara.extra.SEEK_TO", seekPosition );
					audioCacheService.setLevel( item.uri, seekPosition );
					// Every path below assigns a state, so the NONE test never blocks the update
					// here; STREAMING is used unless the service is already playing a cached copy
					// of this file.
					CacheState statusToSet = CacheState.NONE;
					if ( audioService != null ) {
						String currentPlayingFile = audioService.getCurrentItem().uri;
						if ( isCurrentFile( currentPlayingFile ) ) {
							if ( audioService.isPlayingCachedFile() )
								statusToSet = CacheState.PLAYING;
							else
								statusToSet = CacheState.STREAMING;
						} else {
							statusToSet = CacheState.STREAMING;
						}
					} else {
						statusToSet = CacheState.STREAMING;
					}
					if ( statusToSet != CacheState.NONE )
						setStatusText( statusToSet );
					
					startAndBind( intent );
				} else {
					// In the other play mode the file is first downloaded into the cache, provided
					// the cache is not already queuing, downloading, holding or playing it.
					if ( isDownloadable( item.uri ) ) {
						// Download first
						String fromUrl = item.uri;
						if ( fromUrl != null && fromUrl.length() > 0 ) {
							// Without external storage no download is attempted and a toast
							// explains why.
							if ( com.callara.StorageUtils.isExternalStorageAvailable() ) {
								// Download to cache so we can use it later
								audioCacheService.setLevel( item.uri, getSeekPosition() );
								// A download that does not start is reported with a toast; the
								// status line is left unchanged.
								boolean downloadStarted = audioCacheService.download( fromUrl, true );
								if ( ! downloadStarted ) {
									Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
								}
							} else {
								Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
							}
						}
					}
				}
			} else {
				// Cache unavailable
				Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
			}
		}
	}
	
	/**
	 * Writes a state's label to the status line; STOPPED and READY leave it blank.
	 */
	private void setStatusText( CacheState status )
	{
		if ( statusText == null )
			statusText = (TextView) findViewById( R.id.status_text );
		if ( statusText != null ) {
			// Hide status for stopped or ready
			if ( status == CacheState.STOPPED || status == CacheState.READY ) {
				statusText.setText( "" );
			} else {
				statusText.setText( status.getLabel( this ) );
			}
		}
	}
	
	/**
	 * Shows free text, e.g. download progress or errors, in the same line the state labels use.
	 */
	private void setStatusMessage( String message )
	{
		if (statusText == null)
			statusText = (TextView) findViewById( R.id.status_text );
		if (statusText != null) {
			statusText.setText( message );
		}
	}
	
	/**
	 * Lazy lookup; hides the bar only if the layout contains it.
	 */
	private void hideDownloadProgress()
	{
		if ( downloadProgress == null )
	        downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
		if ( downloadProgress != null ) {
			downloadProgress.setVisibility( View.GONE );
		}
	}
	
	/**
	 * Starting is delegated to the blink timer; the tick runnable then toggles the current-time
	 * label.
	 */
	private void startTitleBlink( )
	{
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}
	
	private void stopTitleBlink()
	{
		// Only when the label has been looked up is the blinker stopped and the label forced
		// visible, so it never stays hidden after a pause ends.
		if (titleBlinker != null && timeCurrentText != null) {
			titleBlinker.stop();
			timeCurrentText.setVisibility( View.VISIBLE );
		}
	}
	
	/**
	 * URI of the displayed item, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentFileUri()
	{
		String fileUri = "";
		// Make sure current playlist exists
		if ( playlist != null ) {
			// Get currently selected track info
			AudioItem audioItem = playlist.getItem( trackIndex );
			if (audioItem != null)
				fileUri = audioItem.uri;
		}
		return fileUri;
	}
	
	/**
	 * Leaves the status line unchanged while the cache is unbound.
	 */
	private void updateStatusFor( String uriString )
	{
		if ( audioCacheService != null ) {
    		CacheState status = audioCacheService.getStatus( uriString );
    		setStatusText( status );
    	}
	}
	
	/**
	 * Only DOWNLOADING counts; QUEUED does not.
	 */
	private boolean isDownloading( String uriString )
	{
		if ( audioCacheService == null )
			return false;
		
		CacheState status = audioCacheService.getStatus( uriString );
		return ( status == CacheState.DOWNLOADING );
	}
	
	/**
	 * Counts both a queued and a running download.
	 */
	private boolean isQueuedOrDownloading( String uriString )
	{
		if ( audioCacheService == null )
			return false;
		
		CacheState status = audioCacheService.getStatus( uriString );
		return ( status == CacheState.QUEUED || status == CacheState.DOWNLOADING );
	}
	
	/**
	 * An empty URI never matches, so events without a file are not taken for the displayed track.
	 */
	private boolean isCurrentFile( String uriString )
	{
		return ( uriString != null && uriString.length() > 0 && uriString.equals( getCurrentFileUri() ) );
	}
	
	/**
	 * False while the cache is unbound; otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING allows a new download.
	 */
	private boolean isDownloadable( String uriString )
	{
		if ( audioCacheService == null )
			return false;
		
		CacheState status = audioCacheService.getStatus( uriString );
		return ( status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING );
	}

	/**
	 * NONE while the cache is unbound, otherwise the cache's state for the URI.
	 */
	private CacheState getCacheStatus( String uriString )
	{
		CacheState status = CacheState.NONE;
		if ( audioCacheService != null ) {
			status = audioCacheService.getStatus( uriString );
		}
		return status;
	}
	
	/**
	 * Saved positions of 0 or less reset the seek bar to the start, so a fresh track never keeps
	 * whatever was shown before.
	 */
	private void restoreProgress( String uriString )
	{
		int pos = 0;
		// With the cache unbound the position stays 0, so the seek bar shows the start.
		if ( audioCacheService != null )
			pos = audioCacheService.getPosition( uriString );
		if ( getSeekBar() != null ) {
	        seekBar.setProgress( pos > 0 ? pos : 0 );
			setCurrentTime( pos > 0 ? TimeFormatter.formatTime( pos ) : "0:00" );
		}
	}
	
	/**
	 * Current seek bar progress in the same milliseconds the service seeks to, or 0 when the seek
	 * bar is absent.
	 */
	private int getSeekPosition()
	{
		if ( getSeekBar() != null )
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * Pauses only when the service is on this playlist and track, so pausing from another episode
	 * screen never affects other playback.
	 */
	private void pausePlayback()
	{
		if ( audioService == null )
			return;
		
		final boolean isPlaylistPlaying = (playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ));
		final boolean isTrackSame = (audioService.currentTrackIndex == trackIndex);
		
		// The cache gets PAUSED before the PAUSE intent is sent to the service.
		if ( isPlaylistPlaying && isTrackSame ) {
			// Update cache file's status
			if ( audioCacheService != null )
				audioCacheService.setStatus( getCurrentFileUri(), CacheState.PAUSED );
				
			// Start the audio service to perform the requested behavior
			Intent intent = new Intent( "com.callara.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class );
			startService( intent );
		}
	}
	
	/**
	 * Recomputes download, cancel and delete visibility from the cache and invalidates the menu
	 * only when an item actually changed, so frequent progress broadcasts do not rebuild it each
	 * time.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;
		// With no cache service or playlist, all three entries are hidden.
		if ( audioCacheService != null && playlist != null ) {
			final String fileUri = getCurrentFileUri();
			
			boolean downloadable = false;
			
			// Downloadable means remote with no downloaded copy; each entry combines this with its
			// own cache check.
			AudioItem item = playlist.getItem( trackIndex );
			if ( item != null && item.isRemote() && ! audioCacheService.isDownloaded( fileUri ) )
				downloadable = true;
			
			if ( downloadItem != null ) {
				boolean readyToDownload = isDownloadable( fileUri );
				boolean visible = downloadable && readyToDownload;
				if ( downloadItem.isVisible() != visible ) {
					downloadItem.setVisible( visible );
					needInvalidate = true;
				}
			}
			if ( cancelDownloadItem != null ) {
				// Here cancel follows isDownloading, so a queued-only file does not show it from
				// this method.
				boolean downloadingOrQueued = isDownloading( fileUri );
				boolean visible = downloadable && downloadingOrQueued;
				if ( cancelDownloadItem.isVisible() != visible ) {
					cancelDownloadItem.setVisible( visible );
					needInvalidate = true;
				}
			}
			if ( deleteItem != null ) {
				boolean deletable = false;
				if (item != null && item.isRemote() && audioCacheService.isDownloaded( getCurrentFileUri() ))
					deletable = true;
				boolean visible = deletable;
				if ( deleteItem.isVisible() != visible ) {
					deleteItem.setVisible( visible );
					needInvalidate = true;
				}
			}
		} else {
			if ( downloadItem != null && downloadItem.isVisible() ) {
				downloadItem.setVisible( false );
				needInvalidate = true;
			}
			if ( cancelDownloadItem != null &&
				cancelDownloadItem.isVisible() ) {
				cancelDownloadItem.setVisible( false );
				needInvalidate = true;
			}
			if ( deleteItem != null && deleteItem.isVisible() ) {
				deleteItem.setVisible( false );
				needInvalidate = true;
			}
		}
		
		// Invalidation rebuilds the menu through onPrepareOptionsMenu.
		if ( needInvalidate )
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Pulls the current playback state from the service and applies it the way the STATE_CHANGED
	 * receiver does, for use after showTrack changes track. Without a service nothing changes;
	 * with a service on another track the controls go idle.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null && ! isPlayingCurrentTrack()) {
			updatePlayPauseButtons( false );
			stopTitleBlink();
		} else if (audioService != null) {
		
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons( isPlaying );
			
			// Same state handling as the broadcast receiver, but read directly from the service.
			AudioService.PlaybackState newState = audioService.getPlaybackState();
			if ( newState == AudioService.PlaybackState.Playing ) {
				updateSeekBar();
				stopTitleBlink();
				String fileUri = getCurrentFileUri();
				CacheState status = resolveCacheStatus(fileUri, CacheState.PLAYING);
				setStatusText(status);
			} else if ( newState == AudioService.PlaybackState.Paused ) {
				startTitleBlink();
				setStatusText( CacheState.PAUSED );
			} else if ( newState == AudioService.PlaybackState.Stopped ) {
				// Unlike the broadcast handler, Stopped here shows the saved position after the
				// reset, so a stopped track reopens at its last place.
				resetProgress();
				restoreProgress( getCurrentFileUri() );
				stopTitleBlink();
				String fileUri = getCurrentFileUri();
				CacheState status = resolveCacheStatus(fileUri, CacheState.STOPPED);
				setStatusText(status);
			} else if ( newState == AudioService.PlaybackState.Preparing ) {
				stopTitleBlink();
				final Playlist pl = playlist;
				if (pl != null) {
					AudioItem item = pl.getItem( trackIndex );
					if ( item != null && item.isRemote() ) {
						boolean showStream = true;
						if ( audioCacheService != null ) {
							if ( audioCacheService.isDownloaded( item.uri ) )
								showStream = false;
						}
						if ( showStream )
							setStatusMessage( getString( R.string.buffering ) );
					}
				}
			}
		}
	}
	
	private void resetProgress( )
	{
		if ( getSeekBar() != null )
	        seekBar.setProgress( 0 );
		setCurrentTime("0:00");
	}
	
	/**
	 * Returns the cache's state for the file, or the fallback when the cache reports NONE or is
	 * unbound; e.g. DOWNLOADED stays DOWNLOADED, NONE with fallback STOPPED becomes STOPPED.
	 */
	private CacheState resolveCacheStatus(String fileUri, CacheState fallback)
	{
		CacheState status = (audioCacheService != null)
			? audioCacheService.getStatus(fileUri)
			: CacheState.NONE;
		
		if (status == CacheState.NONE)
			return fallback;
		
		return status;
	}
	 
	// This method updates both the seek bar and the play/pause buttons according to the current
	// status of the audio service.
	private void updateSeekBar()
	{
		// Configure the seek bar
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		// The seek bar is looked up again on every call; without it or without the service nothing
		// is updated.
		if (seekBar == null || audioService == null)
			return;
		
		// See if the service is on this playlist and track
		boolean isPlaylistPlaying = (playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ));
		// The track counts as playing only when the service is prepared and on this playlist and
		// track.
		boolean isTrackPlaying = (audioService.currentTrackIndex == trackIndex);
		boolean isProgramPlaying = (audioService.isPrepared() && isPlaylistPlaying && isTrackPlaying);
		
		// For the live track the seek bar max comes from the service's duration, overriding the
		// item's duration set in showTrack.
		if (isProgramPlaying) {
			// Service is playing the requested track, so reflect that in the seek bar
			seekBar.setMax( audioService.getDuration() );
			
			// A position of zero or less is shown as the start.
			int pos = audioService.getCurrentPosition();	    			
			String currentTime = "0:00";
			if (pos > 0) {
		        seekBar.setProgress( pos );
				currentTime = com.callara.TimeFormatter.formatTime( pos );
		    } else {
		        seekBar.setProgress( 0 );
				currentTime = "0:00";
		    }
	        setCurrentTime( currentTime );
	        
	        // A duration of zero or less is shown as 0:00 total.
	        int duration = audioService.getDuration();
	        String totalTime = "0:00";
	        if (duration > 0)
	        	totalTime = com.callara.TimeFormatter.formatTime( duration );
			setTotalTime( totalTime );
			
			// If the audio service is currently playing, ensure the progress bar gets updated
			// every second
			if ( audioService.isPlaying() )
				seekBar.postDelayed( progressUpdater, 1000 );
	    } else {
	    	// Otherwise the saved position for the displayed item is shown from the cache, or the
	    	// bar is reset when cache or item is missing.
	    	AudioItem currentItem = null;
	    	if (playlist != null)
	    		currentItem = playlist.getItem( trackIndex );
	    	
	    	if ( audioCacheService != null && currentItem != null ) {
				String fileUri = currentItem.uri;
				
				String currentTime = "0:00";
				int pos = audioCacheService.getPosition( fileUri );
				if ( pos > 0 ) {
					seekBar.setProgress( pos );
					currentTime = TimeFormatter.formatTime( pos );
				} else {
					seekBar.setProgress( 0 );
					currentTime = "0:00";
				}
				
				setCurrentTime( currentTime );
	    	} else {
	    		seekBar.setProgress( 0 );
	    	}
	    }
		
		// The listener is replaced on each call and only reacts to drags by the user, not to the
		// programmatic progress updates above.
		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null) {
					boolean playingFromCache = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
					// The service only seeks when it is on this playlist and track; otherwise the
					// drag just changes the displayed time and stored level, which playWithMode
					// later uses as the start position.
					boolean isTrackSame = (audioService.currentTrackIndex == trackIndex);
					
					if (playingFromCache && isTrackSame)
						audioService.seekTo( progress );
					
					String currentTime = com.callara.TimeFormatter.formatTime( progress );
					setCurrentTime( currentTime );
					
					if ( audioCacheService != null )
						audioCacheService.setLevel( getCurrentFileUri(), progress );
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});
    	
    	// The pause button shows only when this playlist and track are actively playing; a paused
    	// or prepared-but-idle track shows play.
    	boolean isPlaying = audioService.isPlaying();
		boolean isVisible = (isPlaylistPlaying && isTrackPlaying && isPlaying);
		updatePlayPauseButtons( isVisible );
    }
}
