/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. In onStart the activity binds to AudioService for
 * playback and to AudioCacheService for cache status and saved positions, and it registers three
 * local broadcast receivers; onStop releases the bindings and receivers again. The shared state is
 * trackIndex, the playlist and the two service references. showTrack fills the views from the
 * playlist item at trackIndex. The service connections and receivers call back into showTrack,
 * syncWithService, resolvePlaybackState and updateMenuItems as playback, position and cache events
 * arrive. Some menu actions fall back to a startService intent when the cache service is not
 * bound.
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
import com.callara.CacheItem.CacheState;

import java.util.Date;

public class Podcast38346_Episode
	extends AndromoActivity
{
	/**
	 * Ids for the entries that addMenuItem puts in the context menu. onContextItemSelected
	 * switches on the same values, so Java requires them to stay distinct from one another.
	 */
	private static final int		ITEM_PLAY_AND_DOWNLOAD			= 11;
	private static final int		ITEM_DOWNLOAD					= 12;
	private static final int		ITEM_CANCEL_DOWNLOAD			= 13;
	private static final int		ITEM_STREAM						= 14;
	private static final int		ITEM_PLAY						= 15;
	private static final int		ITEM_PAUSE						= 16;
	private static final int		ITEM_STOP						= 17;
	private static final int		ITEM_REWIND						= 18;
	private static final int		ITEM_DELETE						= 19;

	/**
	 * Static, so every instance of this activity shares one helper for the parent-reachability
	 * check.
	 */
	private static AndromoActivity.NavigationHelper	parentReachabilityHelper		= new AndromoActivity.NavigationHelper();
	/**
	 * When false, onPrepareOptionsMenu hides the download, cancel and delete items, and
	 * onCreateContextMenu leaves out the two download entries. This class never assigns it.
	 */
	private static boolean			downloadsEnabled				= false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept as an always-shown action or
	 * removed from the menu.
	 */
	private boolean					shareEnabled					= true;

	/**
	 * -1 means the theme id has not been looked up yet. onCreate resolves it once, and showTrack
	 * uses it to build a label.
	 */
	int								themeId							= -1;
	private int						toolbarColor;
	/**
	 * Starting tint for the control icons and texts. applyToolbarColor replaces it with a theme or
	 * swatch color when one is available.
	 */
	private int						tintColor						= -536870913;

	/**
	 * These are cached from the inflated options menu and stay null until onCreateOptionsMenu
	 * runs, which is why every use checks them for null first.
	 */
	private MenuItem				gotoCurrentTrackItem;
	private MenuItem				downloadItem;
	private MenuItem				cancelDownloadItem;
	private MenuItem				deleteItem;

	/**
	 * -1 means no episode is shown yet. Only showTrack changes it, and only when the playlist has
	 * an item at the new index. It is saved under "Track" and restored in onCreate.
	 */
	private int						trackIndex						= -1;

	/**
	 * Reloaded from PodcastPreferences on each onStart. PlayClickListener and the context menu's
	 * play entry pass it to startPlayback, which uses it to choose between streaming and
	 * downloading a remote item.
	 */
	private PlayerType				playerType						= PlayerType.STREAM;

	private LocalBroadcastManager	localBroadcastManager;

	private Playlist				playlist;
	/**
	 * Used only to post the delayed status restore after a cached download is deleted.
	 */
	private final Handler			handler							= new Handler();

	private AudioService			audioService;
	private AudioServiceReceiver	audioReceiver;
	private FileDownloaderReceiver	downloaderReceiver;
	private AudioCacheServiceReceiver	audioCacheReceiver;
	private AudioCacheService		audioCacheService;
	/**
	 * bindRequested becomes true as soon as bindService is called. serviceBound becomes true only
	 * when the connection delivers a live service. onStart checks both flags so that a bind still
	 * in flight is not repeated.
	 */
	private boolean					serviceBound;
	private boolean					bindRequested;
	private boolean					cacheBound;
	private boolean					cacheBindRequested;

	/**
	 * One listener of each kind is shared by the play button, the pause button and the buttons
	 * container. updatePlayPauseButtons swaps which one the container uses.
	 */
	private Podcast38346_Episode.PlayClickListener	playClickListener				= new Podcast38346_Episode.PlayClickListener();
	private Podcast38346_Episode.PauseClickListener	pauseClickListener				= new Podcast38346_Episode.PauseClickListener();

	private ImageButton				playButton;
	private ImageButton				pauseButton;
	private View					buttonsView;
	private TextView				timeCurrentView;
	private TextView				timeTotalView;
	private TextView				statusView;
	private ProgressBar				downloadProgress;
	private SeekBar					seekBar;
	/**
	 * Flipped on each blink tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean					blinkVisible;

	/**
	 * Reconciles this activity's playlist with whatever the playback service already holds, once
	 * the binding completes.
	 */
	private ServiceConnection		audioConnection					= new ServiceConnection()
																	{
																		public final void onServiceConnected(ComponentName className, IBinder service)
																		{
																			// The binder holds a reference to the service. If
																			// that referent is already gone, the method returns
																			// without marking the service as bound.
																			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
																			if (audioService == null)
																			{
																				return;
																			}
																			serviceBound = true;
																			setupSeekBar();
																			if (playlist != null)
																			{
																				Playlist currentPlaylist = audioService.getPlaylist();
																				// An empty or missing service playlist is replaced
																				// by this activity's playlist, tagged with player
																				// type 2.
																				if (currentPlaylist == null || currentPlaylist.size() == 0)
																				{
																					audioService.setPlaylist(playlist);
																					audioService.playerType = 2;
																				}
																				else if (!playlist.isSamePlaylist(currentPlaylist))
																				{
																					// If the service is preparing, playing or paused on
																					// a different playlist, it is left untouched so that
																					// the other audio keeps going. Only an idle service
																					// gets this playlist.
																					if (currentPlaylist.playbackState == PlaybackState.Preparing || currentPlaylist.playbackState == PlaybackState.Playing || currentPlaylist.playbackState == PlaybackState.Paused)
																					{
																					}
																					else
																					{
																						audioService.setPlaylist(playlist);
																						audioService.playerType = 2;
																					}
																				}
																				else
																				{
																					// For the same playlist, the service's instance is
																					// adopted, so the current index and playback state
																					// read here are the live values held by the service.
																					playlist = currentPlaylist;
																				}
																				// The goto-current-track item depends on the
																				// service, so the options menu is prepared again now
																				// that the service is known.
																				supportInvalidateOptionsMenu();
																				// When the service is paused on the track shown
																				// here, blinking stops so that the paused position
																				// stays steadily visible.
																				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
																				{
																					if (audioService.state == PlaybackState.Paused)
																					{
																						AudioItem current = playlist.getCurrentItem();
																						if (current != null)
																						{
																							if (current.isSameAs(audioService.getCurrentItem()))
																							{
																								stopStatusBlink();
																							}
																						}
																					}
																				}
																			}
																			else
																			{
																				// Without a playlist of its own, the activity takes
																				// over the service's playlist. This happens only if
																				// that playlist was started with player type 2 by
																				// this activity class, matched by exact name or by
																				// the stored class-name fragment. The activity then
																				// shows the service's current track.
																				Playlist currentPlaylist = audioService.getPlaylist();
																				if (currentPlaylist != null && currentPlaylist.size() > 0)
																				{
																					if (audioService.getPlayerType() == 2)
																					{
																						String classname = Podcast38346_Episode.this.getClass().getName();
																						if (classname.equals(currentPlaylist.activityClassName) || classname.contains(currentPlaylist.classNameFragment))
																						{
																							playlist = currentPlaylist;
																							showTrack(playlist.getCurrentIndex());
																						}
																					}
																				}
																			}
																		}

																		public final void onServiceDisconnected(ComponentName componentname)
																		{
																			serviceBound = false;
																			audioService = null;
																		}
																	};
	
	/**
	 * Once connected to the cache service, selects the cache files and brings the status, saved
	 * position and menu items in line with the shown track.
	 */
	private ServiceConnection		audioCacheConnection			= new ServiceConnection()
																	{
																	    public final void onServiceConnected(ComponentName className, IBinder service)
																	    {
																	    	audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
																			// The flag is set even when the referent is null, so
																			// onStop still unbinds.
																			cacheBound = true;
																			if (audioCacheService != null)
																			{
																				// These are the same two file names that the LOADED
																				// broadcast handler matches before it refreshes the
																				// menu items.
																				audioCacheService.setCurrentFile("audio_cache.dat");
																				audioCacheService.preloadFile("Podcast38346_cache.dat");
																				if (playlist != null)
																				{	
																					AudioItem current = playlist.getItem(trackIndex);
																					if (current != null)
																					{
																						refreshStatus(current.uri);
																						// The saved position is restored only when the
																						// service is not already playing this exact track.
																						// While it is playing, setupSeekBar and
																						// progressUpdater own the seek bar.
																						boolean isItemPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
																						if (!isItemPlaying)
																						{
																							restoreProgress(current.uri);
																						}
																					}
																					updateMenuItems();
																				}
																			}
																	    }

																	    public final void onServiceDisconnected(ComponentName componentname)
																	    {
																	    	cacheBound = false;
																	    	audioCacheService = null;
																	    }
																	};
	
    /**
     * Each tick toggles the current-time view between visible and invisible. startStatusBlink and
     * stopStatusBlink start and stop the ticks, and onDestroy stops them for good.
     */
    private BlinkTimer				blinkHelper						= new BlinkTimer(new Runnable()
    																{
																		public final void run()
																		{
																			if (timeCurrentView != null)
																			{
																				if (blinkVisible)
																				{
																					timeCurrentView.setVisibility(View.VISIBLE);
																				}
																				else
																				{
																					timeCurrentView.setVisibility(View.INVISIBLE);
																				}
																				blinkVisible = !blinkVisible;
																			}
																		}
																	});
    
	/**
	 * Refreshes the seek bar and current time from the service once a second. It posts itself
	 * again only while the service is playing, so a pause or stop ends the loop until setupSeekBar
	 * posts it again. A position of 0 or less is shown as 0:00. The loop also ends once onStop
	 * clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
        	if (seekBar != null && audioService != null)
        	{
        		if (audioService.isPlaying() || audioService.isPaused())
        		{
        			boolean isPlayingThisTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        			if (isPlayingThisTrack)
        			{
		            	int currentPosition = audioService.getCurrentPosition();
		            	if (currentPosition > 0)
		            	{
		            		seekBar.setProgress(currentPosition);
		                    String curTime = TimeFormatter.formatTime(currentPosition);
		                    setCurrentTime(curTime);
		            	}
		            	else
		            	{
		            		seekBar.setProgress(0);
		                    setCurrentTime("0:00");
		            	}
        			}

	            	if (audioService.isPlaying())
	            	{
	            		seekBar.postDelayed(progressUpdater, 1000);
	            	}
                } 
            }
        }
    };

    /*** ***********************************************************
		AndromoActivity
	****************************************************************/
	@Override
	protected void setContentView()
	{
		// Layout that holds the music_controls stub and the episode text views looked up below.
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Every receiver is registered and unregistered through this one instance, so the
		// registration in onStart and the removal in onStop match.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38346_activity_title);

		// The stub is replaced by the episode_controls layout. NO_ID keeps the inflated root's own
		// id instead of overriding it. If inflation returns null, the stub is hidden.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Registering the buttons for a context menu makes a long press open onCreateContextMenu
		// for the shown track.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Looked up only once. A value already set is kept.
		if (themeId == -1)
		{
			themeId = ResourceLookup.getId(this, "com.callara.Podcast38346");
		}

		if (savedInstanceState != null)
		{
			// Restores the episode index that onSaveInstanceState stored. onStart prefers this
			// index over the intent's TRACK_INDEX extra.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38346_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// While this activity is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 tells applyToolbarColor to take the tint from the toolbar theme instead of from a
		// color swatch.
		applyToolbarColor(-1);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachabilityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38346_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background color of -1 means there is no swatch color. The header and controls keep
		// their background, and only the text tint is applied.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
		
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
	
			LinearLayout episodeHeader = (LinearLayout)this.findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColor(textColor);
	}
	
	/**
	 * Decides the tint and applies it to the play and pause icons and to the five text views of
	 * the episode header and controls.
	 */
	private void applyToolbarColor(int textColor)
	{
		if (textColor == -1)
		{
			// With textColor -1, the tint comes from the text color of the toolbar theme
			// attribute. If that attribute resolves to 0, tintColor keeps its previous value.
			int attribute = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attribute != 0)
			{
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attribute));
			}
		}
		else
		{
			tintColor = textColor;
		}
		
		ImageView playIcon = (ImageView)this.findViewById(R.id.play);
		if (playIcon != null)
		{
			// SRC_IN paints the icon's opaque pixels in the tint color while keeping its shape.
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(tintColor);
		}

		TextView statusTextView = (TextView)this.findViewById(R.id.status_text);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(tintColor);
		}

		TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(tintColor);
		}

		TextView trackText = (TextView)this.findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView)this.findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(tintColor);
		}
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/*** ***********************************************************
		Activity Lifecycle
	****************************************************************/
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		// Only the index is saved. The playlist is fetched again from Podcast38346_PlaylistManager
		// on the next onStart.
		savedState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Falls back to the manager's current playlist. A trackIndex that is already known wins
		// over the TRACK_INDEX extra, so rotation keeps the episode the user moved to rather than
		// the one first opened.
		if (playlist == null)
		{
			playlist = Podcast38346_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			int index = -1;
			if (trackIndex != -1)
			{
				index = trackIndex;
				showTrack(index);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}
		// Read again on every start, so a play mode changed in the preferences screen applies when
		// the user returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with player type 2. BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38346_cache.dat");
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// each one and nulls the field, so the next onStart registers it again instead of
		// registering it twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");
			filter.addAction("com.callara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null)
		{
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
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Called again here because the service may already have been bound before this start.
		setupSeekBar();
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
	public void onStop()
	{
		super.onStop();

		// Runs before the unbind, while audioCacheService still refers to the bound service.
		AudioCacheService.saveCache(this, audioCacheService);

		// Also unbinds when a bind was only requested, because bindService has already been called
		// for that connection.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}

		// Resets both cache flags so that the next onStart starts and binds the cache service
		// again.
		if (cacheBound)
		{
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Dropping the cached views makes them be looked up again after a restart. A null seekBar
		// also ends the progressUpdater loop on its next tick.
		statusView = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		// Stops the blink ticks before the views go away.
		blinkHelper.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Replaces the stored intent so that a later onStart reads this TRACK_INDEX. An index
			// of -1 keeps the shown track, though the playlist is still switched.
			setIntent(intent);

			Playlist intentPlaylist = Podcast38346_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null)
			{
				playlist = intentPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				showTrack(index);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}

	/*** ***********************************************************
		Menus
	****************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References to the items that onPrepareOptionsMenu and updateMenuItems show and hide.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Hands the inflater and menu to the base activity, with true as its third argument.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The goto-current-track item is visible only when the service holds this playlist and the
		// playlist's current index is set but differs from the shown track. For example, current
		// index 3 with trackIndex 1 shows it, and current index 1 with trackIndex 1 hides it.
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				boolean atCurrentTrack = (playlistIndex != -1 && playlistIndex == trackIndex);
				boolean visible = playingCurrentPlaylist && playlistIndex != -1 && !atCurrentTrack;
				gotoCurrentTrackItem.setVisible(visible);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String source = getCurrentUri();

			// Despite the name, this is true only for a remote track not yet cached, which is the
			// only case where download or cancel apply.
			boolean trackIsPlayable = false;
			AudioItem current = playlist.getItem(trackIndex);
			if (current != null)
			{
				if (current.isRemote() && !audioCacheService.isDownloaded(source))
				{
					trackIsPlayable = true;
				}
			}

			if (downloadItem != null)
			{
				downloadItem.setVisible(trackIsPlayable && canDownload(source));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(trackIsPlayable && isQueuedOrDownloading(source));
			}

			if (deleteItem != null)
			{
				// Delete is shown whenever the cache already holds the file, whether or not the
				// item is remote.
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every handled item returns true. Unknown ids go to the base activity.
		switch (item.getItemId())
		{
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				return true;

			// Jumps the display to the playlist's current index. It shows a toast when there is no
			// current index or no playlist.
			case R.id.goto_current_track:
			{
				int position = -1;
				if (playlist != null)
				{
					position = playlist.getCurrentIndex();
					if (position != -1)
					{
						showTrack(position);
						return true;
					}
					
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				return true;
			}

			// Seeks the service to 0 and clears the stored position of the service's current item.
			// The seek bar is reset only when the shown episode is the one that is playing.
			case R.id.rewind:
			{
				if (isPlayingPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setLevel(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isCurrentItemPlaying())
						{
							seekBar.setProgress(0);
		                    setCurrentTime("0:00");
						}
					}
				}

				return true;
			}

			case R.id.delete:
				// When bound, the service deletes the file directly. Otherwise a DELETE intent
				// starts the cache service with the URI.
				if (audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentUri());
				}
				else
				{
					Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}

				return true;

			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			// Cancelling is done only through a bound cache service. There is no intent fallback
			// for it.
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				
				return true;

			case R.id.stop:
			{
				// STOP is sent only when the service holds this playlist, so audio from another
				// playlist is not stopped from here.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}

			// Builds "title (artist, album, date) uri". For title Ep, artist A and album B this
			// gives "Ep (A, B) uri". With only a parsable date it gives "Ep (date) uri". A date
			// that DateParser cannot parse is left out. The result is shared through an
			// ACTION_SEND text intent.
			case R.id.share:
			{
				String text = "";
				String link = getTitle().toString();

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String subTitle = audioItem.title;

						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);

						if (hasArtist || hasAlbum || hasDate)
						{
							subTitle += " (";

							if (hasArtist)
							{
								subTitle += artist;

								if (hasAlbum)
								{
									subTitle += ", " + album;
								}

								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
									{
										subTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								subTitle += album;

								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
									{
										subTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null)
								{
									subTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							subTitle += ")";
						}
						subTitle += " ";

						subTitle += audioItem.uri;

						text = subTitle;
					}

					// Without a playlist, link keeps the activity title. With a playlist, the
					// built text replaces it.
					link = text;
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The link is passed as the format argument of the listening_to string.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, link));
				startActivity(sendIntent);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Context entries depend on the cache service, so with no bound cache service only the
		// header title is shown.
		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// This branch covers remote episodes that are not yet cached. Downloaded or local
			// items take the else branch, which offers plain play.
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUri()))
			{
				if (downloadsEnabled && canDownload(getCurrentUri()))
				{
					addMenuItem(menu, ITEM_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, ITEM_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
				{
					addMenuItem(menu, ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
	
				CacheState cacheStatus = getCacheStatus(getCurrentUri());
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused. NONE, QUEUED and similar states allow it.
				boolean allowStreaming = (cacheStatus != CacheState.STREAMING && cacheStatus != CacheState.DOWNLOADING && cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING && cacheStatus != CacheState.PAUSED);
				if (allowStreaming)
				{
					addMenuItem(menu, ITEM_STREAM, R.string.audio_context_menu_stream);
				}
	
				// isCurrentItemPlaying is false when audioService is null, so the call after &&
				// runs only with a bound service.
				if (isCurrentItemPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, ITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentItemPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, ITEM_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					// With a null service, isCurrentItemPlaying is false, so play is added and the
					// service is never dereferenced.
					if (!(isCurrentItemPlaying() && audioService.isPlaying()))
					{
						addMenuItem(menu, ITEM_PLAY, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!(isCurrentItemPlaying() && audioService.isPlaying()))
					{
						addMenuItem(menu, ITEM_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentItemPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, ITEM_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentItemPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, ITEM_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
	
			// Rewind is offered only once the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, ITEM_REWIND, R.string.audio_context_menu_rewind);
			}
	
			// Delete is offered for any cached file, whichever branch ran above.
			if (audioCacheService.isDownloaded(getCurrentUri()))
			{
				addMenuItem(menu, ITEM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case ITEM_PLAY_AND_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh request code keeps this PendingIntent from matching and
						// replacing an earlier autoplay intent with the same extras.
						int requestCode = IdGenerator.nextId();

						PendingIntent autoplayIntent = Podcast38346.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						
						if (audioCacheService != null)
						{
							// The autoplay intent is handed to the cache service, which can launch
							// playback of this track once the download finishes.
							audioCacheService.startDownload(getCurrentUri(), false, true, autoplayIntent);
						}
						else
						{
							// Have the cache service download the item and autoplay it when done
							intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.callara.extra.AUTOPLAY", true);
							intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						// This break reaches the common return below. A missing item returns true
						// directly instead.
						break;
					}
				}
				return true;
			}

			case ITEM_DOWNLOAD:
			{
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case ITEM_CANCEL_DOWNLOAD:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				
				return true;
			}

			case ITEM_DELETE:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}

				return true;
			}

			case ITEM_STREAM:
			{
				// Forces streaming whatever the preferred play mode is.
				startPlayback(PlayerType.STREAM);
				break;
			}

			case ITEM_PLAY:
			{
				// Uses the preferred play mode loaded in onStart.
				startPlayback(playerType);
				break;
			}

			case ITEM_PAUSE:
			{
				if (isCurrentItemPlaying())
				{
					pausePlayback();
				}
				
				return true;
			}

			case ITEM_STOP:
			{
				if (isPlayingPlaylist())
				{
					Intent stop = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stop);
				}
				
				return true;
			}

			case ITEM_REWIND:
			{
				if (isPlayingPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setLevel(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isCurrentItemPlaying())
						{
							seekBar.setProgress(0);
		                    setCurrentTime("0:00");
						}
					}
				}

				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Reached only by the cases that break instead of returning: play-and-download with an
		// item, stream and play.
		getActivityTitleForAnalytics();

		return true;
	}

	/*** ***********************************************************
		Internal
	****************************************************************/
	private static void addMenuItem(ContextMenu menu, int item, int stringId)
	{
		// An id already in the menu is not added again, so the branches above may request the same
		// entry twice.
		if (menu.findItem(item) == null)
		{
			menu.add(Menu.NONE, item, Menu.NONE, stringId);
		}
	}
	
	private void showCacheStatus(CacheState status)
	{
		if (statusView == null)
		{
			statusView = (TextView)this.findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			// STOPPED and READY clear the status line. Every other state shows its own label.
			if (status == CacheState.STOPPED || status == CacheState.READY)
			{
				statusView.setText("");
			}
			else
			{
				statusView.setText(status.getLabel(this));
			}
		}
	}

	private void updateDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar is visible only while progress is below max. For example, 500 of 1000 shows
			// it, and 1000 of 1000 hides it.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Starting the service keeps playback alive after this activity unbinds. When the service is
	 * already bound, only the seek bar is refreshed, because no new connection callback will come.
	 */
	private void startPlaybackService(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}

	/**
	 * True when the service holds this playlist, on any track.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Stricter than isPlayingPlaylist: the service must also be on the shown track. It says
	 * nothing about whether audio is actually playing or paused.
	 */
	private boolean isCurrentItemPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Compares with the playlist's own current index and does not consult the service.
	 */
	private boolean isAtCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private CacheState getCacheStatus(String source)
	{
		if (audioCacheService != null)
		{
			return audioCacheService.getStatus(source);
		}

		// NONE stands in for the status when no cache service is bound.
		return CacheState.NONE;
	}

	/**
	 * Returns the cache status unless it is NONE or the service is unbound, in which case fallback
	 * is returned. resolvePlaybackState uses it so that, for example, a DOWNLOADED file that
	 * starts playing keeps showing DOWNLOADED instead of PLAYING.
	 */
	private CacheState resolveCacheStatus(String source, CacheState fallback)
	{
		CacheState status = CacheState.NONE;
		
		if (audioCacheService != null)
		{
			status = audioCacheService.getStatus(source);
		}
		
		if (status != CacheState.NONE)
		{
			return status;
		}
		else
		{
			return fallback;
		}
	}

	private boolean canDownload(String source)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheState status = audioCacheService.getStatus(source);
		// A download can start unless the file is already queued, downloading, downloaded or
		// playing. For example, STREAMING or CANCELLED still allow it.
		return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
	}

	private boolean isQueuedOrDownloading(String source)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheState status = audioCacheService.getStatus(source);
		return (status == CacheState.QUEUED || 
				status == CacheState.DOWNLOADING);
	}

	private boolean isDownloading(String source)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheState status = audioCacheService.getStatus(source);
		return (status == CacheState.DOWNLOADING);
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			// The view is looked up lazily because onStop clears the cached seekBar.
			seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Returns the bar's progress in the same units as the service positions written into it, or 0
	 * without a bar. startPlayback sends this value as SEEK_TO.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Maps a service state to the blink, seek bar and status line. Playing and Stopped prefer the
	 * cache status and fall back to PLAYING or STOPPED. Paused stops the blink. Preparing shows
	 * buffering only for a remote item that is not cached.
	 */
	private void resolvePlaybackState(PlaybackState state)
	{
		if (state == PlaybackState.Playing)
		{
			setupSeekBar();
			startStatusBlink();
			showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheState.PLAYING));
		}
		else if (state == PlaybackState.Paused)
		{
			stopStatusBlink();
			showCacheStatus(CacheState.PAUSED);
		}
		else if (state == PlaybackState.Stopped)
		{
			// Stopped resets the bar to 0. syncWithService then restores the saved position
			// afterwards.
			resetProgress();
			startStatusBlink();
			showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheState.STOPPED));
		}
		else if (state == PlaybackState.Preparing)
		{
			startStatusBlink();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote())
				{
					if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) // We could be streaming
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	private void setStatusText(String text)
	{
		if (statusView == null)
		{
			statusView = (TextView)this.findViewById(R.id.status_text);
		}
		if (statusView != null)
		{
			statusView.setText(text);
		}
	}
	
	/**
	 * Returns the URI of the shown item, or an empty string when there is no playlist or no item
	 * at trackIndex.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		return "";
	}

	private boolean isCurrentItem(String uri)
	{
		// Empty and null URIs never match, so broadcasts carry no weight while no episode is
		// shown.
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}
	
	private void refreshStatus(String source)
	{
		if (audioCacheService != null)
		{
			CacheState cacheState = audioCacheService.getStatus(source);
			showCacheStatus(cacheState);
		}
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the position saved in the cache for this URI. Without a bound cache service, the bar
	 * is left unchanged.
	 */
	private void restoreProgress(String source)
	{
		if (audioCacheService != null)
		{
			int seekPosition = audioCacheService.getPosition(source);
			if (seekPosition > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekPosition);
					String curTime = TimeFormatter.formatTime(seekPosition);
					setCurrentTime(curTime);
				}
			}
			else
			{
				resetProgress();
			}
		}
	}

	/**
	 * Fills the screen for one playlist item. An index with no item does nothing, so trackIndex
	 * and the display stay on the previous episode.
	 */
	private void showTrack(int newTrackIndex)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(newTrackIndex);
			if (audioItem != null)
			{
				trackIndex = newTrackIndex;

				String title = audioItem.title;
				String description = audioItem.description;

				String dateText = "";

				String rawDate = audioItem.date;
				if (rawDate != null && rawDate.length() > 0)
				{
			        Date parsedDate = DateParser.parse(rawDate);
			        Date now = new Date();

			        if (parsedDate != null)
			        {
			        	// Relative wording with one-minute resolution (60 * 1000 ms), measured
			        	// against now. A date DateParser cannot read is shown as the raw string.
			        	dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), 60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			        }
			        else
			        {
			        	dateText = rawDate;
			        }
				}

				TextView episodeTitle = (TextView)this.findViewById(R.id.title_text);
				if (episodeTitle != null)
				{
					episodeTitle.setText(title);
				}

				String trackCountText = "";

				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// Shows a one-based position. For example, trackIndex 0 in a playlist of 5
					// reads as the x_of_y string with 1 and 5.
					trackCountText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(trackCountText);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
					{
						trackText.setVisibility(View.GONE);
					}
				}

				TextView tv = (TextView)findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0)
				{
					if (tv != null)
					{
						tv.setText(dateText);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView)findViewById(R.id.description_text);
				if (tv != null)
				{
					String text = description;
					if (text == null)
					{
						// A null description shows the no_description string. An empty one is
						// shown as empty.
						text = getString(R.string.no_description);
					}
					tv.setText(text);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistDivider = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);

				String artistName = "";

				if (artistName != null && artistName.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(artistName);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null)
					{
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// Shows the cache label for the new episode, or leaves the old text when the cache
				// service is unbound.
				refreshStatus(audioItem.uri);

				final CacheState cacheStatus = getCacheStatus(audioItem.uri);
				// The download bar stays only for a file that is being downloaded right now.
				if (cacheStatus != CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// duration is in seconds here. A duration of 90 shows the formatted total and sets
				// the bar max to 90000. A duration of 0 or less leaves both as they were.
				if (audioItem.duration > 0)
				{
					String totalTime = TimeFormatter.formatSeconds(audioItem.duration);
					setTotalTime(totalTime);
					if (getSeekBar() != null)
					{
						int seekMax = audioItem.duration * 1000;
						seekBar.setMax(seekMax);
					}
				}

				// Runs after setMax, because SeekBar clamps progress to its max. With an older,
				// smaller max, a restored position could be cut short.
				restoreProgress(audioItem.uri);
				
				updateGotoCurrentVisibility();

				updateMenuItems();

				// Lets the live service state override the saved status and position when the
				// service is on this track.
				syncWithService();

				getActivityTitleForAnalytics();

				String analyticsLabel = "Podcast (" + ResourceLookup.getName(this, themeId) + ")";
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		
		if (buttonsView == null)
		{
			buttonsView = this.findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			// The whole buttons area toggles with the visible button. It pauses while playing and
			// plays otherwise.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTime(String value)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(value);
		}
	}

	private void setTotalTime(String value)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)this.findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(value);
		}
	}

	/**
	 * Starts the shown episode, but only when the playlist holds a valid trackIndex. Local files,
	 * live streams and assets play at once. A remote item plays from the cache if downloaded,
	 * streams in STREAM mode, and otherwise starts a download with autoplay.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// Installs this playlist in a bound service even if another playlist was active.
				// That is the user's explicit choice, unlike the passive check in
				// onServiceConnected.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Local files, live streams and resources play directly, passing the current seek
				// bar position so playback resumes where the bar is.
				if (item.isLocalFile() || item.isLiveStream())
				{
					Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
					{
						// Storing the seek position makes the cache remember where this episode
						// resumes.
						audioCacheService.setLevel(item.uri, seekTo);
					}
					showCacheStatus(CacheState.PLAYING);
					startPlaybackService(intent);
					return;
				}
				else if (item.isAsset())
				{
					Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
					{
						audioCacheService.setLevel(item.uri, seekTo);
					}
					showCacheStatus(CacheState.PLAYING);
					startPlaybackService(intent);
					return;
				}
				else if (!item.isLiveStream() && item.isRemote())
				{
					if (audioCacheService != null)
					{
						if (audioCacheService.isDownloaded(item.uri)) // If the file is in the cache, play from there
						{
							Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
	                        audioCacheService.setLevel(item.uri, seekTo);
							// The label says STREAMING when the service is already streaming this
							// URI, and PLAYING otherwise.
							CacheState status = (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING;
							showCacheStatus(status);
							startPlaybackService(intent);
							return;
						}
						
						if (playerType == PlayerType.STREAM) // If the user selects streaming, start streaming
						{
							Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
	                        audioCacheService.setLevel(item.uri, seekTo);
							// A cached file the service is already playing for this URI is shown
							// as PLAYING. Anything else counts as streaming.
							CacheState status = (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) ? CacheState.PLAYING : CacheState.STREAMING;
							showCacheStatus(status);
							startPlaybackService(intent);
							return;
						}
						
						// Reached only in a non-streaming play mode for an uncached remote file.
						// The download runs with autoplay set to true after the current bar
						// position is saved. A false return from download shows a toast.
						if (canDownload(item.uri))
						{
							String fromURI = item.uri;
	
							if (fromURI == null || fromURI.length() <= 0)
							{
								return;
							}
	
							// Downloads need the storage check to pass. Otherwise the user is told
							// that storage is unavailable and nothing starts.
							if (!StorageUtils.isDownloadAllowed())
							{
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								return;
							}
	
							int seekPosition = getSeekPosition();
	                        audioCacheService.setLevel(item.uri, seekPosition);
							if (!audioCacheService.download(fromURI, true))
							{
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							return;
						}
					}
					else
					{
						// A remote item cannot be played without a bound cache service, so the
						// user is told instead.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Pauses only when the service is on the shown track of this playlist. The cache status is set
	 * to PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (isPlaying)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	/**
	 * Brings the buttons, blink and status in line with the bound service. It does nothing while
	 * unbound.
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
			// The service's state belongs to another track, so only the play button is shown.
			if (!isCurrentItemPlaying())
			{
				updatePlayPauseButtons(false);
				stopStatusBlink();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());

			// Here the service is on this track, so its state and position apply to what is shown.
			PlaybackState state = audioService.getPlaybackState();
			
			resolvePlaybackState(state);
			// resolvePlaybackState has just reset a stopped track to 0. The saved position is put
			// back so the bar shows where playback will resume.
			if (state == PlaybackState.Stopped)
				restoreProgress(getCurrentUri());
		}
	}

	/**
	 * Blinking starts only once the current-time view has been looked up, which setCurrentTime
	 * does. The view is made visible at the start of the cycle.
	 */
	private void startStatusBlink()
	{
		if (blinkHelper != null)
		{
			if (timeCurrentView != null)
			{
				blinkHelper.start();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void stopStatusBlink()
	{
		if (blinkHelper != null)
		{
			// Stopping leaves the time view visible, whichever blink phase it was in.
			blinkHelper.stop();
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Syncs the download, cancel and delete items with the cache state.
	 * supportInvalidateOptionsMenu is called only when at least one visibility actually changed,
	 * which avoids redrawing the menu on every progress broadcast.
	 */
	private void updateMenuItems()
	{
		boolean needRefreshMenu = false;
		
		// With no cache service or no playlist, every download-related item is hidden.
		if (audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					needRefreshMenu = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					needRefreshMenu = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					needRefreshMenu = true;
				}
			}
		}
		else
		{
			String source = getCurrentUri();

			boolean trackIsPlayable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(source))
			{
				trackIsPlayable = true;
			}

			if (downloadItem != null)
			{
				
				boolean visible = (trackIsPlayable && canDownload(source));
				if (downloadItem.isVisible() != visible)
				{
					downloadItem.setVisible(visible);
					needRefreshMenu = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = (trackIsPlayable && isDownloading(source));
				if (cancelDownloadItem.isVisible() != visible)
				{
					cancelDownloadItem.setVisible(visible);
					needRefreshMenu = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = audioCacheService.isDownloaded(getCurrentUri());
				if (deleteItem.isVisible() != visible)
				{
					deleteItem.setVisible(visible);
					needRefreshMenu = true;
				}
			}
		}
		
		if (needRefreshMenu)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	private void updateGotoCurrentVisibility()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			// Visible only when a bound service holds this playlist and the playlist's current
			// index differs from the shown track. The menu is invalidated only on a change.
			boolean visible = (audioService != null && trackIndex != -1) && (isPlayingPlaylist() && !isAtCurrentTrack());
			if (wasVisible != visible)
			{
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Looks the bar up again on every call, because onStop clears it. Without a bar or a bound
	 * service, nothing happens.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isPlayingThisTrack = (playlist != null &&
            		playlist.isSamePlaylist(audioService.getPlaylist()) && 
            		audioService.currentTrackIndex == trackIndex);
			
			// The live duration and position are used only when the service is prepared and on
			// this track. Otherwise the bar shows the position saved in the cache.
			if (audioService.isPrepared() && isPlayingThisTrack)
			{
				int max = audioService.getDuration();
				seekBar.setMax(max);

            	int currentPosition = audioService.getCurrentPosition();
            	if (currentPosition > 0)
            	{
            		seekBar.setProgress(currentPosition);
                    String curTime = TimeFormatter.formatTime(currentPosition);
                    setCurrentTime(curTime);
            	}
            	else
            	{
            		seekBar.setProgress(0);
                    setCurrentTime("0:00");
            	}
				
				int total = audioService.getDuration();
				String totalTime = "0:00";
				if (total > 0)
				{
					totalTime = TimeFormatter.formatTime(total);
				}
				setTotalTime(totalTime);
				
				// Starts the once-a-second progressUpdater loop while audio is playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && currentItem != null)
				{
					int seekValue = audioCacheService.getPosition(currentItem.uri);
					if (seekValue > 0)
					{
						seekBar.setProgress(seekValue);
						String curTime = TimeFormatter.formatTime(seekValue);
						setCurrentTime(curTime);
					}
					else
					{
						seekBar.setProgress(0);
	                    setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// A user drag seeks the service only when it is on this track. The new position is
			// always written to the cache, so a later play resumes from the dragged spot through
			// getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ 
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	            {
	                if (fromUser && audioService != null)
	                {
	                	boolean isPlayingThisTrack = (playlist != null &&
	                    		playlist.isSamePlaylist(audioService.getPlaylist()) && 
	                    		audioService.currentTrackIndex == trackIndex);
                		if (isPlayingThisTrack)
                		{
                			audioService.seekTo(progress);
                		}
	                
	                    String curTime = TimeFormatter.formatTime(progress);
	                    setCurrentTime(curTime);
	                    
	                    if (audioCacheService != null)
	                    {
	                        audioCacheService.setLevel(getCurrentUri(), progress);
	                    }
	                } 
	            } 

	            public void onStartTrackingTouch(SeekBar seekBar)
	            {
	            } 

	            public void onStopTrackingTouch(SeekBar seekBar)
	            {
	            }
	        });
			
			// The pause button shows only when the service is playing this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && isPlayingThisTrack);
		}
	}

	/*** ***********************************************************
		Private Classes
	****************************************************************/
	final class PlayClickListener
		implements View.OnClickListener
	{
		public final void onClick(View v)
		{
			// Plays in the preferred mode.
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener
		implements View.OnClickListener
	{
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}
	
	/*** ***********************************************************
		Internal Classes
	****************************************************************/
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Reacts to playback broadcasts from the service. Only the states of the shown track
		 * update the controls. A STATE_CHANGED for any other track or player type resets the bar
		 * and the buttons of this screen.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.callara.broadcast.STATE_CHANGED".equals(action))
			{
				// PlaybackState.valueOf throws when the STATE extra is missing or is not a
				// constant name.
				String state = intent.getStringExtra("com.callara.extra.STATE");
				int playerTypeValue = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

				boolean reset = true;
				// The state counts only for player type 2, when the playlist's current index is
				// the shown track and the broadcast item is that same item.
				if (playerTypeValue == 2)
				{
					if (playlist != null && currentItem != null)
					{
						if (playlist.getCurrentIndex() == trackIndex)
						{
							if (currentItem.isSameAs(playlist.getCurrentItem()))
							{
								reset = false;
								updatePlayPauseButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);
								
								resolvePlaybackState(PlaybackState.valueOf(state));
							}
						}
					}
				}
				if (reset)
				{
					resetProgress();

					updatePlayPauseButtons(false);

					startStatusBlink();
				}
				else
				{
					// When playback starts, goto-current-track visibility is rechecked.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing)
					{
						updateGotoCurrentVisibility();
					}
				}
			}
			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
			{
				// A position for the shown file moves the bar and the time label and is also saved
				// to the cache. Positions for other files are ignored.
				String file = intent.getStringExtra("com.callara.extra.FILE");
				if (isCurrentItem(file))
				{
					int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						String curTime = TimeFormatter.formatTime(seekPosition);
						setCurrentTime(curTime);
					}
					
					if (audioCacheService != null)
					{
	                    audioCacheService.setLevel(file, seekPosition);
					}
				}
			}
			else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				// The same index, or a track of another playlist, is ignored so the display is not
				// rebuilt needlessly.
				if (newTrackIndex != trackIndex && isPlayingPlaylist())
				{
					showTrack(newTrackIndex);
				}
			}
			else if ("com.callara.broadcast.ERROR".equals(action))
			{
				// The error label is shown only while bound to the service.
				if (audioService != null)
				{
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}
	
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		/**
		 * Shows download progress, cancellation and errors for the shown file. Broadcasts with an
		 * empty or different FROM_URI are ignored.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromURI = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (!(fromURI == null || fromURI.length() <= 0) && fromURI.equals(getCurrentUri()))
				{
					long downloadedBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
				    long length = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
				    // With a known total, the text shows downloaded of total and the progress bar
				    // is updated. With a total of 0, only the downloaded byte count is shown.
				    if (length > 0)
				    {
				    	setStatusText(TimeFormatter.formatProgress(context, downloadedBytes, length, context.getString(R.string.downloading_x_of_y_bytesize)));

				    	updateDownloadProgress(TimeFormatter.toProgressValue(downloadedBytes), TimeFormatter.toProgressValue(length));
				    }
				    else
				    {
				    	setStatusText(TimeFormatter.formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
				    }
				    
				    updateMenuItems();
				}
			}
			else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (!(fromURI == null || fromURI.length() <= 0) && fromURI.equals(getCurrentUri()))
				{
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromURI = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (!(fromURI == null || fromURI.length() <= 0) && fromURI.equals(getCurrentUri()))
				{
					// A non-empty error message is shown through the error_message format.
					// Otherwise the generic ERROR label is used.
					String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, message));
					}
					else
					{
						showCacheStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Keeps the status line and menu items in step with cache broadcasts about the shown file,
		 * or about either of the two cache files selected in onStart.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast38346_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
		    {
				String fromURI = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (fromURI.equals(getCurrentUri()))
					{
						updateMenuItems();
					}
				}
		    }
		    else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		    {
				final String fromURI = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (fromURI.equals(getCurrentUri()))
					{
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheState.DOWNLOADED);
						
						if (audioCacheService != null && playlist != null)
						{
					        // -1 marks a service not on this track, so the downloaded status is
					        // stored without a position.
					        int seekPosition = isCurrentItemPlaying() ? audioService.getCurrentPosition() : -1;
					        if (seekPosition != -1)
					        {
					        	audioCacheService.setLevelWithStatus(fromURI, seekPosition, CacheState.DOWNLOADED);
					        }
					        else
					        {
					        	audioCacheService.setStatus(fromURI, CacheState.DOWNLOADED);
					        }
						}
					}
				}
		    }
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
			{
				// The deleted message shows for 4500 ms. The posted runnable then shows the live
				// playing or paused state, or the cache status, and refreshes the menu.
				String fromURI = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (fromURI.equals(getCurrentUri()))
					{
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							handler.postDelayed(new Runnable(){
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showCacheStatus(CacheState.PLAYING);	
										}
										else if (audioService.isPaused())
										{
											showCacheStatus(CacheState.PAUSED);	
										}
										else if (audioCacheService != null)
										{
											showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
										}
									}
									else if (audioCacheService != null)
									{
										showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
									}

									updateMenuItems();
								}
							}, 4500);
						}

						// Tied to the activity rather than the receiver's context.
						Toast.makeText(Podcast38346_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (fromURI.equals(getCurrentUri()))
					{
						showCacheStatus(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromURI = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (fromURI.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheStatus(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.callara.extra.FILE");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentUri()))
					{
						String status = intent.getStringExtra("com.callara.extra.STATUS");
						if (status != null)
						{
							// CacheState.valueOf throws if the STATUS extra is not a constant
							// name. A null status is skipped just above.
							CacheState cacheStatus = CacheState.valueOf(status);
							showCacheStatus(cacheStatus);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
}
