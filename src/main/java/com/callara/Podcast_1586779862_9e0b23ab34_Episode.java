/*
 * Shows one episode from a shared playlist and lets the user play, pause, seek, download, cancel,
 * delete and share it. In onStart the activity binds to the audio service and the cache service
 * and registers three local broadcast receivers; onStop undoes all of it. trackIndex picks the
 * shown item: loadTrack fills the labels and restores the saved position from the cache, play
 * requests go to the audio service as intents, and broadcasts coming back update the controls,
 * status text and menus. Every method null-checks audioService, cacheService and playlist, because
 * either service can be unbound at any time.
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

@SuppressWarnings("deprecation")
public class Podcast_1586779862_9e0b23ab34_Episode extends AndromoActivity {
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable is its
	 * only user.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Stays -1 until onCreate looks up the resource id once; later onCreate calls on the same
	 * instance skip the lookup.
	 */
	int themeIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Index into playlist of the episode on screen, or -1 before loadTrack has accepted an index.
	 * It is saved under "Track" across recreation, and comparing it with the service's
	 * currentTrackIndex is how the code decides whether the service is playing this episode.
	 */
	private int trackIndex = -1;

	/**
	 * When true, onCreateOptionsMenu pins the share item as an action with an icon; when false, it
	 * removes the item.
	 */
	private boolean showShareItem = true;

	/**
	 * May be replaced in onServiceConnected by the service's own instance of the same playlist, so
	 * that current-index and playback-state reads match what the player uses.
	 */
	private Playlist playlist;

	// stream mode preference
	private PlayerType playMode = PlayerType.STREAM;

	// menu items
	private MenuItem goToTrackItem;
	/**
	 * These are captured in onCreateOptionsMenu and stay null until the menu exists, so each
	 * visibility update checks them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * A process-local broadcast manager; the receivers below are registered on it in onStart and
	 * unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	// use a handler to delay executing clearing text messages based on cache status change
	private final Handler handler = new Handler();

	/**
	 * Looked up lazily by setDownloadProgress and hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Last toolbar color from onToolbarSwatchReady, applied as the background of the controls and
	 * header.
	 */
	private int toolbarColor;

	/**
	 * Default tint for the controls and labels until applyColor replaces it.
	 */
	private int tintColor = -536870913;

	// play button click listener is null if playing, pause button click listener is null if paused
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Both listeners are created once; updateControls attaches one or the other to the buttons
	 * area depending on the playing state.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * audioBindRequested is set before bindService returns, so a second onStart before the
	 * connection callback does not bind twice. audioBound is set only once the service reference
	 * is obtained.
	 */
	private boolean audioBindRequested;
	private boolean audioBound;
	private AudioService audioService;
	/**
	 * Both service references are set only in their connection callbacks and cleared on disconnect
	 * or in onStop.
	 */
	private AudioCacheService cacheService;

	/**
	 * These follow the same pattern as the audio flags, but for the cache service binding.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;

	/**
	 * Reconciles this screen's playlist with the one the audio service holds whenever the service
	 * connects.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// If the binder's reference yields null, the callback returns early and audioBound
			// stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;

			// setup seek bar control, in case we are restoring where we have a player and the seek bar needs to reflect its state
			setupSeekBar();

			// With no playlist of its own yet, the screen adopts the service's playlist only when
			// it is non-empty, uses player type 2, and names this activity class exactly or
			// contains its class-name fragment. This keeps another screen's playlist from being
			// taken over.
			if (playlist == null) {
				// see if playlist has already been loaded in service
				Playlist loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist != null && loadedPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					// check if loaded playlist is associated with this activity
					String activityName = getClass().getName();
					if (activityName.equals(loadedPlaylist.activityClassName) || activityName.contains(loadedPlaylist.classNameFragment)) {
						playlist = loadedPlaylist;
						// Shows the track the service is on, so reopening the screen follows
						// playback.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			} else {
				// With a playlist already loaded, there are three cases: the service holds the
				// same playlist, the service holds a different one, or the service holds none or
				// an empty one.
				Playlist loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
					// When both are the same playlist, the service's instance is used so both
					// sides share one object.
					if (playlist.isSamePlaylist(loadedPlaylist)) {
						// keep reference to current playlist instance the player is using
						playlist = loadedPlaylist;
					} else if (!(loadedPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
							loadedPlaylist.playbackState == AudioService.PlaybackState.Playing ||
							loadedPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
						// update service with our playlist if the other playlist is not in use
						audioService.setPlaylist(playlist);
						// A different playlist is replaced only when it is not Preparing, Playing
						// or Paused, so an active session from elsewhere is left running.
						audioService.playerType = 2;
					}
				} else {
					// update service with our playlist
					audioService.setPlaylist(playlist);
					// The service has nothing loaded, so it is given this playlist.
					audioService.playerType = 2;
				}

				// force menu item update
				supportInvalidateOptionsMenu();

				// When the service is paused on this exact track, the current-time label starts
				// blinking to show the paused state.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem t = playlist.getCurrentItem();
					if (t != null) {
						if (t.isSameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the reference and bound flag are cleared; audioBindRequested keeps its value.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// cacheBound becomes true even if the reference is null, so onStop still unbinds the
			// connection.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
				// preload cache file
				cacheService.setCurrentFile("audio_cache.dat");
				// The cache receiver treats a LOADED broadcast for either of these two file names
				// as the signal to refresh the download menu items.
				cacheService.preloadFile("Podcast_1586779862_9e0b23ab34_cache.dat");
				
				// Nothing track-specific can be shown until a playlist exists; loadTrack repeats
				// this work when a track is loaded later.
				if (playlist != null) {
					AudioItem t = playlist.getItem(trackIndex);
					if (t != null) {

						// The status text is shown only now, because it comes from the cache
						// service.
						updateCacheStatus(t.uri);

						// see if position has been already set from having an audio player bound
						boolean alreadySetPosition = false;
						// If the audio service is already on this playlist and track, setupSeekBar
						// has set the live position from the player. The saved cache position is
						// then skipped so it does not overwrite the live one.
						if (audioService != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
								alreadySetPosition = true;
							}
						}

						if (!alreadySetPosition) {
							restoreProgress(t.uri);
						}
					}
					// update download, cancel and delete menu items
					updateMenuItems();
				}
			}

		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. Ticks do nothing while
	 * the label has not been looked up.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Visibility that the next blink tick will apply.
	 */
	private boolean blinkVisible;

	/**
	 * Refreshes the seek bar once a second while the service is playing. The seek position is
	 * applied only when the service is on this playlist and track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean changeSeek = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if (changeSeek) {
					int currentSeek = audioService.getCurrentPosition();
					// A position of zero or less shows the start, "0:00".
					if (currentSeek > 0) {
						seekBar.setProgress(currentSeek);
						setCurrentTime(TimeFormatter.formatTime(currentSeek));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					// The updater reschedules itself only while playing, so a pause, a stop or an
					// unbound service ends the loop until setupSeekBar posts it again.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Static and shared by all instances. The download, cancel and delete entries in both menus
	 * appear only when this is true.
	 */
	private static boolean downloadsEnabled;

	private TextView statusText;

	private SeekBar seekBar;

	private TextView totalTimeText;

	private TextView currentTimeText;

	/**
	 * The seek bar is looked up lazily; onStop nulls the field, so the next call after a restart
	 * finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Passing -1 takes the tint from the text color of the toolbar theme; if
	 * the theme attribute is missing, the tint keeps its previous value.
	 */
	private void applyColor(int accentColor) {
		// -1 means the color is taken from the toolbar theme
		if (accentColor == -1) {
			// A resource id of 0 means the theme lacks the toolbar_theme attribute, and the tint
			// then keeps its previous value.
			int toolBarTextAppearance = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolBarTextAppearance != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolBarTextAppearance));
			}
		} else {
			tintColor = accentColor;
		}

		// updated player and text color
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			// SRC_IN replaces the icon's color with the tint while keeping the icon's alpha shape.
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// update colors on controls
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}

		TextView trackCountView = (TextView)findViewById(R.id.track_text);
		if (trackCountView != null) {
			trackCountView.setTextColor(tintColor);
		}

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (dateView != null) {
			dateView.setTextColor(tintColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls stub must be inflated before the play, pause and buttons views are looked
		// up, because they live in the inflated layout.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586779862_9e0b23ab34_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's
			// id.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			// Registering the view for a context menu lets a long press open the menu built in
			// onCreateContextMenu.
			playButton.setOnClickListener(playClickListener);
			// add any context menu items to play button
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// context menu on the entire buttons area
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// The whole buttons area also gets the context menu; updateControls later attaches its
			// click listener.
			registerForContextMenu(buttonsView);
		}

		if (themeIndex == -1) {
			// The id is resolved from a name string, so an unknown name yields whatever
			// ResourceLookup returns for a missing name.
			themeIndex = ResourceLookup.getId(this, "com.callara.Podcast_1586779862_9e0b23ab34");
		}

		// restore saved state
		if (savedInstanceState != null) {
			// A restored index is loaded in onStart once the playlist has been fetched, because
			// onStart prefers trackIndex over the intent extra.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// load track from intent if track wasn't restored
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// TRACK_INDEX defaults to -1, which loadTrack rejects as an invalid index.
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast_1586779862_9e0b23ab34_PlaylistManager.getCurrentPlaylist();

				loadTrack(intentTrackIndex);
			}
	    }

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyColor to take the tint from the toolbar theme; onToolbarSwatchReady may
		// override it later.
		applyColor(-1);
	}

	@Override
	protected void setContentView() {
	    // Called by the base activity to supply this screen's layout.
	    setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onStart() {
		super.onStart();

		// load playlist if none loaded
		if (playlist == null) {
			// Fetches the playlist manager's current playlist only when none is held, so a
			// playlist adopted from the service is kept.
			playlist = Podcast_1586779862_9e0b23ab34_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			// A track index restored or set earlier wins over the intent's TRACK_INDEX; the extra
			// is read only while trackIndex is still -1.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						loadTrack(intentTrackIndex);
					}
				}
			}
		}

		// get preferred default play mode
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// bind to media player service
		if (!audioBound && !audioBindRequested) {
			// The flag is set before binding so the connection callback and onStop both see that a
			// bind is pending.
			audioBindRequested = true;
			Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the value this screen uses throughout, and the service's playlist
			// checks compare against it.
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to cache service
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the service before binding keeps it running after onStop unbinds, so
			// downloads can continue in the background.
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound) {
			// On a start that finds the cache service already bound, the cache files are reloaded
			// here because no connection callback will run.
			if (cacheService != null) {
				// preload cache file
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.preloadFile("Podcast_1586779862_9e0b23ab34_cache.dat");
			}
		}

		// setup audio service receiver
		if (audioReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop nulls it after
			// unregistering, so each start registers it exactly once.
			IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");
			filter.addAction("com.callara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// setup downloader receiver
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		// setup cache receiver
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// setup seek bar
		setupSeekBar();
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

		// The cache is saved before the cache service is unbound, while cacheService still
		// refers to it.
		AudioCacheService.saveCache(this, cacheService);

		// unbind audio service
		if (audioBound || audioBindRequested) {
			// Unbinding also happens when only a request is pending, since bindService has already
			// registered the connection.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		// unbind from cache service
		if (cacheBound) {
			// The cache is unbound only when cacheBound is true; it is never set without a prior
			// bind call.
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// unregister receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing these cached views makes getStatusText and getSeekBar look them up again after
		// the activity restarts.
		statusText = null;

		seekBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores -1 when no track has been loaded; onCreate then reads back -1 and falls back to
		// the intent.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// The blink timer is stopped before teardown so no further tick touches the label.
		blinkTask.stop();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replacing the stored intent makes later getIntent calls, including the one in
			// onStart, see the new TRACK_INDEX.
			setIntent(intent);

			// load playlist
			Playlist intentPlaylist = Podcast_1586779862_9e0b23ab34_PlaylistManager.getCurrentPlaylist();
			// A missing playlist from the manager keeps the one already held.
			if (intentPlaylist != null) {
				playlist = intentPlaylist;
			}

			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// An extra of -1, or none at all, leaves the shown track unchanged.
			if (intentTrackIndex != -1) {
				loadTrack(intentTrackIndex);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// The header title is set even when the services are not ready; without a cache service or
		// playlist, the menu holds only the header plus any base-class items.
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService == null || playlist == null) {
			return;
		}

		AudioItem t = playlist.getItem(trackIndex);
		// A remote item that is not yet downloaded offers download, cancel and stream options.
		// Everything else offers play, pause and stop.
		if (t != null && t.isRemote() && !cacheService.isDownloaded(getCurrentUri())) {
			if (downloadsEnabled &&
					canDownload(getCurrentUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			String uri = getCurrentUri();
			boolean canStream = false;
			CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
			// Streaming is offered only when the item is not already streaming, downloading,
			// downloaded, playing or paused. For example, NONE or QUEUED still allows it.
			if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED &&
					status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED) {
				canStream = true;
			}
			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			// isCurrentPlaying returns true only with a bound audio service, so audioService is
			// non-null in these calls.
			if (isCurrentPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// With no audio service, isCurrentPlaying is false, so Play is always added and
			// audioService is never dereferenced.
			if (audioService == null) {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind is offered only after the seek bar has moved past the start.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// Delete appears for any downloaded item, whatever its playback state.
		if (cacheService.isDownloaded(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}

	}

	/**
	 * Adds the item only if its id is absent, so the same id is never listed twice. The ids used
	 * here, 11 to 19, are matched in onContextItemSelected.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		MenuItem mi = menu.findItem(itemId);
		if (mi == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * Plays in the preferred mode read from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Pauses only when the service is on this playlist and this track, so pressing pause here
	 * never stops a different episode.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			// check if current track is playing
			boolean currentlyPlaying = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
				currentlyPlaying = true;
			}

			if (currentlyPlaying) {
				if (cacheService != null) {
					// The cache status is set to PAUSED before the pause action is sent.
					cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				// The pause is sent as a start command with the pause action rather than as a
				// direct call on the bound service.
				Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Local, asset and live stream items play right away. Remote items play from the cache if
	 * downloaded and stream in STREAM mode; in any other mode they are downloaded first. Items
	 * that are neither remote nor local do nothing.
	 */
	private void playTrack(PlayerType mode) {
		// Requires a playlist and a valid index; otherwise nothing is sent.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		
		if (audioService != null) {
			// always update playlist and session state in service
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem track = playlist.getItem(trackIndex);
		if (track == null) return;

		// Remote items go through the cache rules below. Local files, assets and live streams take
		// the direct play branch at the end.
		if (!track.isLocalFile() && !track.isAsset() && !track.isLiveStream()) {
			if (!track.isLiveStream() && track.isRemote()) {
				if (cacheService != null) {
					// A downloaded item plays from the cache whatever the mode. SEEK_TO is the
					// seek bar's position, which is also stored as the item's level in the cache.
					if (cacheService.isDownloaded(track.uri)) {
						// not streaming since we already downloaded this file
						Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
						int trackSeek = getSeekProgress();
						intent.putExtra("com.callara.extra.SEEK_TO", trackSeek);
						cacheService.setLevel(track.uri, trackSeek);
						// Shows STREAMING only if the service's current item is this file and it
						// is streaming; otherwise it shows PLAYING.
						setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						startAndBind(intent);
						return;
					}

					// STREAM mode plays from the network right away, starting at the seek bar
					// position.
					if (mode == PlayerType.STREAM) {
						Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
						int trackSeek = getSeekProgress();
						intent.putExtra("com.callara.extra.SEEK_TO", trackSeek);
						cacheService.setLevel(track.uri, trackSeek);
						// Shows PLAYING if the service is already playing this file from the
						// cache; otherwise it shows STREAMING.
						setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
						startAndBind(intent);
						return;
					}

					// download first
					if (canDownload(track.uri)) {
						String uri = track.uri;
						if (uri != null && uri.length() > 0) {
							// The download needs external storage; without it a toast explains the
							// failure and nothing is queued.
							if (StorageUtils.isExternalStorageAvailable()) {
								// remember the current position before the download starts
								cacheService.setLevel(track.uri, getSeekProgress());
								// A false return from download means it could not be started,
								// which is reported with a toast.
								if (cacheService.download(uri, true) == false) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();	
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
						return;
					}

				} else {
				    // Without a bound cache service a remote item cannot be checked or downloaded,
				    // so only the toast is shown.
				    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}

		} else {
			// Local, asset and live-stream items play directly; the seek position is stored only
			// when the cache service is bound.
			Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			int trackSeek = getSeekProgress();
			intent.putExtra("com.callara.extra.SEEK_TO", trackSeek);
			if (cacheService != null) {
				cacheService.setLevel(track.uri, trackSeek);
			}
			setStatusState(CacheItem.CacheState.PLAYING);
			startAndBind(intent);
		}
	}

	/**
	 * startService delivers the action. Binding happens only when not yet bound; when already
	 * bound, the connection callback will not run again, so the seek bar is refreshed here.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater(); 
		// References to the four items are kept so updateMenuItems and updateGoToTrackItem can
		// change their visibility without rebuilding the menu.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The base class's three-argument variant finishes menu creation.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The visibility of every item is recomputed each time the menu is prepared.
		if (goToTrackItem != null) {
			boolean gotoTrackVisible = false;
			if (playlist != null && audioService != null) {
				boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// "Go to current track" shows when the service holds this playlist and its current
				// index is a different track from the one on screen.
				if (inPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex) {
					gotoTrackVisible = true;
				}
			}
			goToTrackItem.setVisible(gotoTrackVisible);
		}
		
		// Here cancel shows for QUEUED or DOWNLOADING, while updateMenuItems shows it only for
		// DOWNLOADING; the next prepare re-applies this rule.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			boolean canDownload = false;
			AudioItem t = playlist.getItem(trackIndex);
			if (t != null && t.isRemote() && !cacheService.isDownloaded(uri)) {
				canDownload = true;
			}
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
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

		// Cases that break fall through to startActivity with the intent they built; the other
		// cases return directly.
		switch (item.getItemId()) {

			case R.id.goto_current_track:
				// loadTrack shows the playlist's current track. -1 means the playlist has no
				// current track, which is reported with a toast.
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						loadTrack(currentTrackIndex);
						return true;
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return true;
					}
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;

			case R.id.share:
				// Builds "title (artist, album, date) uri", leaving out missing parts. For
				// example, a title T with artist A, no album and a parseable date D gives "T (A,
				// D) U" for uri U.
				String shareText = "";
				String toolBarTitle = getTitle().toString();

				if (playlist != null) {
					AudioItem t = playlist.getItem(trackIndex);
					if (t != null) {
						boolean hasAuthor = false, hasEmail = false, hasDate = false;
						String trackTitle = t.title;
						String artist = t.artist;
						if (artist != null && artist.length() > 0) {
							hasAuthor = true;
						}
						String authorEmail = t.album;
						if (authorEmail != null && authorEmail.length() > 0) {
							hasEmail = true;
						}
						String date = t.date;
						if (date != null && date.length() > 0) {
							hasDate = true;
						}
						if (hasAuthor || hasEmail || hasDate) {
							String details = trackTitle + " (";
							if (hasAuthor) {
								details += artist;
								if (hasEmail) {
									details += ", " + authorEmail;
								}
								if (hasDate) {
									// Unparseable dates are left out of the share text rather than
									// shown raw.
									Date trackDate = DateParser.parse(date);
									if (trackDate != null) {
										details += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasEmail) {
								details += authorEmail;
								if (hasDate) {
									Date trackDate = DateParser.parse(date);
									if (trackDate != null) {
										details += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date trackDate = DateParser.parse(date);
								if (trackDate != null) {
									details += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackTitle = details + ")";
						}
						shareText = trackTitle + " " + t.uri;
					}
					// When a playlist exists, the built text replaces the activity title; with no
					// playlist, the title alone is shared.
					toolBarTitle = shareText;
				}

				// share plain text
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The chosen text is wrapped in the listening_to string resource before being
				// sent.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, toolBarTitle));
				break;

		    case R.id.preferences:
		    	intent = new Intent(this, PodcastPreferences.class);
				break;
				
		    case R.id.rewind: {
				// The rewind acts on whatever track the service is playing in this playlist. The
				// seek bar resets only when that track is the one on screen.
				if (isPlaylistPlaying()) {
					// rewind playback to beginning
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem t = playlist.getCurrentItem();
						if (t != null) {
							// The saved level of the service's current item is reset to 0 so a
							// later play starts from the beginning.
							cacheService.setLevel(t.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
				
			case R.id.stop:
				// Stop is sent whenever the service holds this playlist, whichever track it is on.
				if (isPlaylistPlaying()) {
					// stop playback
					Intent stopIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			case R.id.download: {
				// Downloads without autoplay. When the cache service is not bound, the request
				// goes as an intent to the service instead.
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false);
				} else {
					Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;

			case R.id.cancel_download: {
				// Cancelling needs the bound service; when it is not bound, nothing happens.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}

			case R.id.delete: {
				// Deletes directly when bound; otherwise it sends the DELETE action with the uri.
				if (cacheService != null) {
					cacheService.deleteDownload(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
			}
			return true;

			default:
					return super.onOptionsItemSelected(item);
		}
		
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		PlayerType mode;
		Intent intent;

		// Cases 14 and 15 break to the analytics call after playing; the rest return directly.
		switch (item.getItemId()) {
			// play options
			case 14: // stream mode
				mode = PlayerType.STREAM;
				playTrack(mode);
				break;
			case 15: // context-menu default option
				// Item 15 uses the mode from preferences, while item 14 forces streaming.
				mode = playMode;
				playTrack(mode);
				break;
			
			case 16:
				// Pause is sent only if the service is still on this track when the item is
				// chosen.
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				return true;

			case 17:
				if (isPlaylistPlaying()) {
					// stop playback
					intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18: {
				if (isPlaylistPlaying()) {
					// rewind playback to beginning
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem t = playlist.getCurrentItem();
						if (t != null) {
							cacheService.setLevel(t.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;

			// download options
			case 11: {
				// Download and play: the pending intent lets the cache service reopen playback
				// once the file is cached.
				if (playlist != null) {
					AudioItem t = playlist.getItem(trackIndex);
					if (t == null) {
						return true;
					}

					// A fresh request code keeps each pending intent distinct, so one download's
					// autoplay intent does not replace another's.
					int requestCode = IdGenerator.nextId();
					PendingIntent autoPlayIntent = Podcast_1586779862_9e0b23ab34.pendingPlaybackIntent(this, playlist, trackIndex, t.title, requestCode);
					// autoplay requires a pending intent to restore the activity after caching
					if (cacheService != null) {
						cacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
					} else {
						Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
						// autoplay also initiates playing when downloaded and restores activity
						downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(downloadIntent);
					}
					// Breaks to the analytics call; with no playlist, the case returns true
					// without doing anything.
					break;
				}
			}
			return true;

			// Plain download without autoplay, mirroring the options-menu download.
			case 12: {
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false);
				} else {
					Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}	
			}
			return true;

			// Cancel works only with a bound cache service, as in the options menu.
			case 13: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
			}
			return true;

			case 19: {
				if (cacheService != null) {
					cacheService.deleteDownload(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
			}
			return true;		
			default:
				return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * A null or empty uri never matches. Otherwise the uri must equal the shown item's uri
	 * exactly.
	 */
	private boolean isCurrentFile(String uri) {
		if (uri == null || uri.length() == 0) {
			return false;
		}
		
		String matchFile = getCurrentUri();
		return uri.equals(matchFile);
	}

	/**
	 * True whenever the service holds this playlist, whatever track or playback state it has.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Adds a track match to isPlaylistPlaying; it does not check whether audio is actually playing
	 * or paused.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * An index with no item returns before trackIndex changes, so an invalid index leaves the
	 * screen as it was.
	 */
	private void loadTrack(int index) {
		if (playlist == null) return;

		AudioItem t = playlist.getItem(index);
		if (t == null) return;

		trackIndex = index;

		String name = t.title;
		String description = t.description;

		String date = "";
		if (t.date != null && t.date.length() > 0) {
			// render date as relative string
			Date trackDate = DateParser.parse(t.date);
			Date currentDate = new Date();
			if (trackDate != null) {
				// Renders the date relative to now, abbreviated, at minute resolution. A date that
				// cannot be parsed is shown as its raw text instead.
				date = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = t.date; // use raw date directly
			}
		}
		
		// set labels
		TextView nameView = (TextView)findViewById(R.id.title_text);
		if (nameView != null) {
			nameView.setText(name);
		}

		TextView trackCountView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shows a one-based position. For example, trackIndex 2 in a 10-item playlist is
			// formatted with 3 and 10.
			String trackCountMessage = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackCountView != null) {
				trackCountView.setText(trackCountMessage);
				trackCountView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackCountView != null) {
				trackCountView.setVisibility(View.GONE);
			}
		}

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateView != null) {
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}

		if (description == null) {
			description = getString(R.string.no_description);
		}
		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null) {
			descriptionView.setText(description);
		}

		String artist = "";
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artistText != null) artistText.setVisibility(View.GONE);
		}

		// update download status
		updateCacheStatus(t.uri);
		// The download bar stays visible only while this item is downloading, so switching tracks
		// does not leave another item's progress on screen.
		if (getCacheState(t.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// setup seek bar maximum based on individual item duration
		if (t.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(t.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(t.duration * 1000);
			}
		}

		// restore current play position of track based on uri in cache
		restoreProgress(t.uri);

		// set or clear "go to current track" menu item
		updateGoToTrackItem();

		// update menu items for download, cancel and delete
		updateMenuItems();

		// Syncs the controls to the service last, after the labels and saved position are in
		// place.
		syncPlayerState();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ResourceLookup.getName(this, themeIndex)).append(")");
	}

	/**
	 * Returns "" when there is no playlist or item, so it never equals a non-empty uri from a
	 * broadcast.
	 */
	private String getCurrentUri() {
		if (playlist == null) {
			return "";
		}

		AudioItem t = playlist.getItem(trackIndex);
		if (t == null) {
			return "";
		}
		
		return t.uri;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Podcast_1586779862_9e0b23ab34_activity_title);
		return title;
	}

	/**
	 * False when unbound, or when the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Any
	 * other state, such as NONE, STREAMING or PAUSED, allows a download.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) {
			return false;
		}
		
		CacheItem.CacheState status = cacheService.getStatus(uri);
		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED ||
				status == CacheItem.CacheState.PLAYING) {
			return false;
		}
		
		return true;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		
		CacheItem.CacheState status = cacheService.getStatus(uri);
		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}
		
		return false;
	}

	/**
	 * Narrower than isQueuedOrDownloading: a QUEUED item returns false here.
	 */
	private boolean isDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		
		CacheItem.CacheState status = cacheService.getStatus(uri);
		if (status == CacheItem.CacheState.DOWNLOADING) {
			return true;
		}
		
		return false;
	}

	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(String uri) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(uri);
		}
		return status;
	}

	/**
	 * Compares with the playlist's own current index, not the service's currentTrackIndex.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// A toolbar color of -1 leaves the backgrounds unchanged, while the accent is still passed
		// on. An accent of -1 makes applyColor use the theme tint.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout episodeView = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeView != null) {
				episodeView.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColor(accentColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private TextView getStatusText() {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		return statusText;
	}

	private TextView getTotalTimeText() {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		return totalTimeText;
	}

	private TextView getCurrentTimeText() {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		return currentTimeText;
	}

	/**
	 * Returns the seek bar position in milliseconds, or 0 when the bar cannot be found, so
	 * playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}
	
	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Forces the label visible after stopping, because the timer may have stopped while it was
	 * hidden.
	 */
	private void stopBlink() {
		if (blinkTask == null || currentTimeText == null) {
			return;
		}
		
		blinkTask.stop();
		currentTimeText.setVisibility(View.VISIBLE);
	}

	private void setTotalTime(String time) {
		if (getTotalTimeText() != null) {
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTime(String text) {
		if (getCurrentTimeText() != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * The seek bar is looked up again on every call and the bar listener is replaced each time.
	 * The bar shows the live player position when the service is prepared on this track; otherwise
	 * it shows the saved cache position.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		// check if current track is playing
		boolean currentlyPlaying = false;
		if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			currentlyPlaying = true;
		}

		if (audioService.isPrepared() && currentlyPlaying) {
			// The player's duration replaces the maximum that loadTrack derived from the item's
			// stated duration.
			seekBar.setMax(audioService.getDuration());

			int currentSeek = audioService.getCurrentPosition();
			String progress = "0:00";
			if (currentSeek > 0) {
				seekBar.setProgress(currentSeek);
				progress = TimeFormatter.formatTime(currentSeek);
			} else {
				seekBar.setProgress(0);
			}
			setCurrentTime(progress);

			String duration = "0:00";
			int totalDuration = audioService.getDuration();
			if (totalDuration > 0) {
				duration = TimeFormatter.formatTime(totalDuration);
			}
			setTotalTime(duration);

			if (audioService.isPlaying()) {
				// Starts the once-a-second updater only while playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// not playing, restore the saved position of the track from the cache
			AudioItem track = null;
			if (playlist != null) {
				track = playlist.getItem(trackIndex);
			}

			// Without a cache service or item, the bar resets to 0 but the time label is left as
			// it was.
			if (cacheService != null && track != null) {
				int savedPosition = cacheService.getPosition(track.uri);
				String progress = "0:00";
				if (savedPosition > 0) {
					seekBar.setProgress(savedPosition);
					progress = TimeFormatter.formatTime(savedPosition);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(progress);
			} else {
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar bar) {
			}
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only drags by the user act. Moving the bar seeks the player only when it is on
				// this track, but the position is always stored in the cache, so it becomes the
				// start point of the next play.
				if (fromUser && audioService != null) {
					boolean currentlyPlaying = false;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
						currentlyPlaying = true;
					}
					if (currentlyPlaying) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (cacheService != null) {
						cacheService.setLevel(getCurrentUri(), progress);
					}
				}
			}
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});

		// The pause button shows only when the service is actually playing this track.
		updateControls(audioService.isPlaying() && currentlyPlaying);
	}

	/**
	 * Exactly one of play or pause is visible, and a tap on the buttons area does the opposite of
	 * the current state.
	 */
	private void updateControls(boolean playing) {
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
	 * Reads the state from the service directly, for use after loading a track. Unlike
	 * applyPlaybackState, Stopped here does not reset the seek bar.
	 */
	private void syncPlayerState() {
		if (audioService == null) {
			return;
		}
		if (!isCurrentPlaying()) {
			// When the service is on another track or playlist, this screen shows the play button
			// and a steady time label.
			updateControls(false);
			stopBlink();
			return;
		}
		updateControls(audioService.isPlaying());

		AudioService.PlaybackState playerState = audioService.getPlaybackState();
		if (playerState == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			stopBlink();
			String uri = getCurrentUri();
			// The cache status is kept if it has one; otherwise PLAYING is shown.
			setStatusState(resolveCacheState(uri, CacheItem.CacheState.PLAYING));
		} else if (playerState == AudioService.PlaybackState.Paused) {
			startBlink();
			setStatusState(CacheItem.CacheState.PAUSED);
		} else if (playerState == AudioService.PlaybackState.Stopped) {
			stopBlink();
			String uri = getCurrentUri();
			setStatusState(resolveCacheState(uri, CacheItem.CacheState.STOPPED));
		} else if (playerState == AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem t = playlist.getItem(trackIndex);
				if (t != null) {
					if (t.isRemote()) {
						if (cacheService == null || !cacheService.isDownloaded(t.uri)) {
							// Buffering is shown only for remote items that are not downloaded.
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * With no cache service the status text is left unchanged.
	 */
	private void updateCacheStatus(String uri) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(uri);
			setStatusState(status);
		}
	}

	/**
	 * The menu is invalidated only when the computed visibility differs from the item's current
	 * one, avoiding needless rebuilds.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem == null) {
			return;
		}
		
		boolean menuVisible = goToTrackItem.isVisible();
		boolean goToTrackVisible = false;
		if (audioService != null && trackIndex != -1) {
			if (isPlaylistPlaying() && !isCurrentTrack()) {
				goToTrackVisible = true;
			}
		}
		if (menuVisible != goToTrackVisible) {
			goToTrackItem.setVisible(goToTrackVisible);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Collects all visibility changes and invalidates the options menu at most once. Without a
	 * cache service or playlist, all three items are hidden.
	 */
	private void updateMenuItems() {
		boolean refresh = false;
		boolean canDownload = false;

		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem t = playlist.getItem(trackIndex);
			if (t != null && t.isRemote() && !cacheService.isDownloaded(uri)) {
				canDownload = true;
			}

			// download and cancel download overlap but may be monitored separately
			if (downloadItem != null) {
				boolean menuVisible = downloadItem.isVisible();
				boolean visible = canDownload && canDownload(uri);
				if (menuVisible != visible) {
					downloadItem.setVisible(visible);
					refresh = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean menuVisible = cancelDownloadItem.isVisible();
				// Cancel shows only while actively DOWNLOADING, not while QUEUED.
				boolean visible = canDownload && isDownloading(uri);
				if (menuVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					refresh = true;
				}
			}

			if (deleteItem != null) {
				boolean menuVisible = deleteItem.isVisible();
				boolean visible = cacheService.isDownloaded(getCurrentUri());
				if (menuVisible != visible) {
					deleteItem.setVisible(visible);
					refresh = true;
				}
			}
		} else {
			if (downloadItem != null) {
				boolean menuVisible = downloadItem.isVisible();
				boolean visible = false;
				if (menuVisible != visible) {
					downloadItem.setVisible(visible);
					refresh = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean menuVisible = cancelDownloadItem.isVisible();
				boolean visible = false;
				if (menuVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					refresh = true;
				}
			}

			if (deleteItem != null) {
				boolean menuVisible = deleteItem.isVisible();
				boolean visible = false;
				if (menuVisible != visible) {
					deleteItem.setVisible(visible);
					refresh = true;
				}
			}
		}
		if (refresh) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setStatusState(CacheItem.CacheState state) {
		final TextView statusText = getStatusText();
		if (statusText != null) {
			// STOPPED and READY blank the status text; every other state shows its label.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void resetProgress() {
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Saves the service's position along with the status when the service is playing or paused on
	 * the shown track; otherwise only the status is changed.
	 */
	private void updateCacheLevel(String uri, CacheItem.CacheState status) {
		if (uri != null && cacheService != null && playlist != null) {
			// -1 marks "no live position"; in that case only the status is written.
			int currentSeek = -1;
			// isCurrentPlaying returns true only with a bound service, so audioService is non-null
			// here.
			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				currentSeek = audioService.getCurrentPosition();
			}
			if (currentSeek != -1) {
				cacheService.setLevelWithStatus(uri, currentSeek, status);
			} else {
				cacheService.setStatus(uri, status);
			}
		}
	}

	/**
	 * A cache status other than NONE wins over the given default. For example, a DOWNLOADED item
	 * that is playing keeps showing DOWNLOADED. When unbound or NONE, the default is used.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultCacheState) {
		CacheItem.CacheState cacheState = defaultCacheState;
		if (cacheService != null) {
			cacheState = cacheService.getStatus(uri);
		} else {
			cacheState = CacheItem.CacheState.NONE;
		}
		
		if (cacheState != CacheItem.CacheState.NONE) {
			// maintain current state
		} else {
			// use given default state
			cacheState = defaultCacheState;
		}
		return cacheState;
	}

	/**
	 * Applies a state reported by the service's broadcast. Preparing and any unlisted state return
	 * before setStatusState, so they leave the status text to whatever was set there.
	 */
	private void applyPlaybackState(AudioService.PlaybackState state) {
		updateControls(state == AudioService.PlaybackState.Playing);

		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		String uri;

		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			stopBlink();
			uri = getCurrentUri();
			cacheState = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlink();
			cacheState = CacheItem.CacheState.PAUSED;
		} else if (state == AudioService.PlaybackState.Stopped) {
			// Stopped resets the bar and time to 0:00 before the status is resolved.
			resetProgress();
			stopBlink();
			uri = getCurrentUri();
			cacheState = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				// check if we need to update status to buffering
				AudioItem t = playlist.getItem(trackIndex);
				if (t != null) {
					if (t.isRemote()) {
						if (cacheService == null || !cacheService.isDownloaded(t.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
			return;
		} else {
			return;
		}
		setStatusState(cacheState);
	}

	private void restoreProgress(String uri) {
		if (cacheService == null) {
			return;
		}
		
		int savedPosition = cacheService.getPosition(uri);
		// A saved position of zero or less resets the seek bar to the start.
		if (savedPosition > 0) {
			// Without a seek bar the saved position is not shown, and the time label is left
			// unchanged.
			SeekBar seekBar = getSeekBar();
			if (seekBar != null) {
				seekBar.setProgress(savedPosition);
				String progress = TimeFormatter.formatTime(savedPosition);
				setCurrentTime(progress);
			}
		} else {
			resetProgress();
		}
	}

	private void setStatusMessage(String statusText) {
		TextView statusView = getStatusText();
		if (statusView != null) {
			statusView.setText(statusText);
		}
	}

	/**
	 * Receives the audio service's local broadcasts and applies only the ones that concern this
	 * screen's episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				String playStateName = intent.getStringExtra("com.callara.extra.STATE");

				// get reported player type in use
				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

				// check if we are playing this track
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the name of a PlaybackState constant, because
					// valueOf throws for any other string.
					applyPlaybackState(AudioService.PlaybackState.valueOf(playStateName));

					if (AudioService.PlaybackState.valueOf(playStateName) == AudioService.PlaybackState.Playing) {
						// force goto track menu item update
						updateGoToTrackItem();
					}
				} else {
					resetProgress();
					updateControls(false);
					stopBlink();
				}
			} else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.callara.extra.FILE");
				// Positions for other files are ignored. A matching position updates the bar and
				// is saved as the item's level in the cache.
				if (isCurrentFile(uri)) {
		    		int currentSeek = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
		    		if (getSeekBar() != null) {
		    			seekBar.setProgress(currentSeek);
		    			String progress = TimeFormatter.formatTime(currentSeek);
		    			setCurrentTime(progress);
		    		}
		    		if (cacheService != null) {
		    			cacheService.setLevel(uri, currentSeek);
		    		}
				}
			} else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 when the extra is absent; loadTrack then finds no item and returns.
				int itemIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				// Reloads only when the service moved to a different index of this playlist; an
				// index not in the playlist is ignored by loadTrack.
				if (itemIndex != trackIndex && isPlaylistPlaying()) {
					loadTrack(itemIndex);
				}
			} else if ("com.callara.broadcast.ERROR".equals(action)) {
				// The error is shown only while bound to the audio service.
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives the cache service's broadcasts and reacts only to those for the shown uri or the
	 * two cache files.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String actionText = intent.getAction();

			if ("com.callara.AudioCache.broadcast.LOADED".equals(actionText)) {
				String loadedFile = intent.getStringExtra("com.callara.extra.FILENAME");

				// Menus depend on cached download states, so they are refreshed once either cache
				// file has loaded.
				if (loadedFile != null &&
						(loadedFile.equals("audio_cache.dat") || loadedFile.equals("Podcast_1586779862_9e0b23ab34_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(actionText)) {
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(actionText) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(actionText)) {
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// Hides the progress bar, refreshes the menus, and marks the item
						// DOWNLOADED, storing the live position with it if the item is playing.
						hideDownloadProgress();
						updateMenuItems();

						setStatusState(CacheItem.CacheState.DOWNLOADED);
						updateCacheLevel(fromUri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if ("com.callara.AudioCache.broadcast.DELETED".equals(actionText)) {
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// The deleted message is temporary. After 4500 ms the runnable recomputes
						// the status from the service and cache as they are then, and refreshes
						// the menus.
						setStatusMessage(context.getString(R.string.status_deleted));

						// restore the status text after 4.5 seconds
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										// check if we are playing a file
										if (audioService.isPlaying()) {
											setStatusState(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusState(CacheItem.CacheState.PAUSED);
										} else {
											if (cacheService != null) {
												setStatusState(cacheService.getStatus(getCurrentUri()));
											}
										}
									} else {
										// no player service to check for status, sync cache status here
										if (cacheService != null) {
											setStatusState(cacheService.getStatus(getCurrentUri()));
										}
									}
									updateMenuItems();
								}
							}, 4500L);
						}
						
						// The toast is shown immediately, while the status text keeps the deleted
						// message until the delayed update runs.
						Toast.makeText(Podcast_1586779862_9e0b23ab34_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(actionText)) {
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						// Cancelling makes canDownload true again, so the refresh brings the
						// download item back.
						updateMenuItems();   // download canceled, refresh options menu to enable downloading again
					}
				}
			} else if ("com.callara.AudioCache.broadcast.ERROR".equals(actionText)) {
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						// A non-empty error message is shown in full; otherwise the generic ERROR
						// label is used.
						if (error != null && error.length() > 0) {
							// display error explicitly
							setStatusMessage(context.getString(R.string.error_message, error));
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(actionText)) {
				final String fileName = intent.getStringExtra("com.callara.extra.FILE");
				// Broadcasts without a file name are ignored.
				if (fileName == null || fileName.length() <= 0) {
					return;
				}
				
				// current file has changed status
				if (fileName.equals(getCurrentUri())) {
					String statusString = intent.getStringExtra("com.callara.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must name a CacheState constant, because valueOf throws
						// otherwise.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);

						setStatusState(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives the file downloader's progress, cancel and error broadcasts, and acts only for the
	 * shown uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String actionText = intent.getAction();
			final String fromUri;

			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(actionText)) {
				fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						long bytesWritten = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
						
						// With a known total, the text shows written of total and the bar shows
						// progress. A total of 0 means unknown, so only the bytes written are
						// shown and the bar is not updated.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, bytesWritten, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							setDownloadProgress(TimeFormatter.toProgressValue(bytesWritten), TimeFormatter.toProgressValue(totalBytes));
						} else {
							setStatusMessage(TimeFormatter.formatBytes(context, bytesWritten, context.getString(R.string.downloading_x_bytesize)));
						}
						// The menus are refreshed on each progress broadcast so cancel appears as
						// soon as the item is downloading.
						updateMenuItems();
					}
				}
			} else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(actionText)) {
				fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}				
			} else if ("com.callara.FileDownloader.broadcast.ERROR".equals(actionText)) {
				fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							// display error explicitly
							setStatusMessage(context.getString(R.string.error_message, error));
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						// Cancel and error both hide the progress bar and refresh the menus so a
						// new download can be offered.
						hideDownloadProgress();
						updateMenuItems();
					}
				}				
			}
		}
	}

	/**
	 * The bar stays visible while progress is below the limit. For example, 50 of 100 shows it,
	 * while 100 of 100 hides it.
	 */
	private void setDownloadProgress(int progress, int limit) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(limit);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < limit ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen can be reached, passing "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		// finish runs before the base handling, so Back always closes this screen.
		finish();
		super.onBackPressed();
	}
}
