/*
 * Shows one podcast episode from the shared current playlist, plays it and manages its offline
 * copy. In onStart the activity binds to AudioService for playback and to AudioCacheService for
 * downloads and saved positions, and registers three local broadcast receivers; onStop saves the
 * cache, releases both bindings and unregisters every receiver. loadTrack fills the header, status
 * and seek bar for one track index. The receivers and the two ServiceConnection callbacks then
 * keep the play/pause buttons, status text, seek bar and download menu items in step with what the
 * services report. Commands from the buttons, context menu and options menu either call a bound
 * service directly or, when it is not bound, start it with an action intent that carries the file
 * URI.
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

/**
 * Detail screen for a single episode. trackIndex picks the item inside playlist, and most helpers
 * reach that item through getCurrentFileUri. Because getCurrentFileUri returns an empty string
 * when there is no playlist or item, and every URI comparison first requires a non-empty string,
 * broadcasts never match when nothing is loaded.
 */
public class Podcast38376_Episode extends AndromoActivity
{
	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the parent
	 * screen can be reached, passing the "material" key.
	 */
	private static AndromoActivity.NavigationHelper parentReachability = new AndromoActivity.NavigationHelper();
	/**
	 * Static flag shared by all instances. Both menus show the download, download-and-play, cancel
	 * and delete entries only while it is true; otherwise those options-menu items are hidden in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadAllowed;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * -1 means the theme id has not been looked up yet; onCreate resolves it once, and loadTrack
	 * reads it when building the analytics name.
	 */
	int themeId = -1;
	private int toolbarColor;
	private Playlist playlist;
	/**
	 * -1 means no track is shown. Only loadTrack changes it, and only after it finds an item at
	 * the new index. It is saved under "Track" so a recreated activity reopens the same episode.
	 */
	private int trackIndex = -1;
	/**
	 * These four options-menu items stay null until onCreateOptionsMenu runs, so every method that
	 * toggles their visibility checks them for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentTrackItem;
	private boolean showShareItem = true;
	/**
	 * Looked up lazily on first use, from the download progress broadcasts or from
	 * hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Tells invertBlink what to do next: true shows the time on the next tick, false hides it.
	 * Each tick flips the value, so the time label alternates.
	 */
	private boolean blinkVisible;
	/**
	 * Binding is tracked in two steps. audioBindRequested is set as soon as bindService is called,
	 * and audioServiceConnected is set only when the connection callback delivers a service.
	 * onStart binds only when both are false, so restarting never binds twice. onStop unbinds when
	 * either is true, because a pending bind still has to be released.
	 */
	private boolean audioServiceConnected;
	private boolean audioBindRequested;
	private AudioService audioService;
	/**
	 * Same two-step tracking for the cache service. Here onStop unbinds only once
	 * cacheServiceBound is true.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Chosen by the play button and the context menu "play" entry. It starts as STREAM and is
	 * replaced in onStart from PodcastPreferences, so a change made on the preferences screen
	 * takes effect on return.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Created while the activity is constructed on the main thread, so it posts to the main
	 * looper. It delays the status reset that follows a delete.
	 */
	private final Handler handler = new Handler();

	private int accentColor = 0xDFFFFFFF; // White at 87% opacity, until a theme color is applied
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Caches the seek bar view on first call. onStop clears the field, so after a restart the view
	 * is looked up again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast38376_activity_title); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * titleColor -1 means there is no swatch color, and the backgrounds keep their layout color.
	 * The body text color is always passed on; if it is also -1, applyAccentColor falls back to
	 * the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyTextColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
			if (musicBar != null) musicBar.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) episodeHeader.setBackgroundColor(toolbarColor);
		}
		applyAccentColor(bodyTextColor);
	}

	@Override
	public void onBackPressed()
	{
		// finish() is called before super.onBackPressed(), so the activity closes even if the base
		// class handles back differently.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast38376_activity_title);

		// The content layout holds a ViewStub with this id. It is swapped for episode_controls
		// before any buttons are looked up, because the play and pause buttons live in that
		// layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id declared on the inflated layout's root instead of giving it the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) stub.setVisibility(View.GONE);
		}
		// All three views are registered for the context menu, so a long press on any of them
		// opens onCreateContextMenu. updatePlayPauseButtons later swaps the click listener on
		// buttonsView between play and pause.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);

	    if (this.themeId == -1) themeId = ResourceLookup.getId(this, "com.callara.Podcast38376");

	    // The restored index is also honoured by onStart, which loads it once the playlist has
	    // been fetched from the manager.
	    if (savedInstanceState != null) {
		    this.trackIndex = savedInstanceState.getInt("Track");
		    if (this.playlist != null && this.trackIndex != -1) {
			    loadTrack(this.trackIndex);
		    }
	    }
	    if (this.playlist != null && this.trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38376_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		// Loads the content ad into the layout's ad container; onDelayedAdLoad repeats this call.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the default accent color after the content view is available
		applyAccentColor(-1);
	}

	/**
	 * Called when the activity is already running. The intent is stored with setIntent so a later
	 * onStart reads the new TRACK_INDEX. The old playlist is kept if the manager has none, and an
	 * index of -1 leaves the shown track unchanged.
	 */
	@Override
    public void onNewIntent(Intent intent)
	{
		// Handle intents to this activity when it is already running
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast38376_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) playlist = currentPlaylist;
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) loadTrack(index);
		}
	}

	@Override
    public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
        // Stores -1 when no track has been loaded.
        outState.putInt("Track", this.trackIndex);
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause()
	{
        super.onPause();
    }

    @Override
    public void onResume()
	{
        super.onResume();
    }
	@Override
    public void onDestroy()
	{
        super.onDestroy();
    }

	@Override
	public void onStart() {
		super.onStart();

		// The playlist is fetched from the manager only when this activity has none yet. A track
		// index restored from saved state wins over the intent extra. For example, after rotating
		// on track 3, track 3 is reloaded even if the intent still says 5.
		if (playlist == null) playlist = Podcast38376_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			int index = trackIndex != -1 ? trackIndex : -1;
			if (index != -1) {
				loadTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) loadTrack(index);
				}
			}
		}
		// Reload the play mode preference
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with the START action and player type 2. bindService alone does not deliver this
		// intent to the service's start command; the extras only matter if the service is started
		// with the same intent elsewhere.
		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;
			final Intent startServiceIntent = new Intent("com.callara.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			startServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it; BIND_IMPORTANT raises the priority of the binding.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// Start the AudioCacheService as well as binding to it
			final Intent startServiceIntent = new Intent("com.callara.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(startServiceIntent);
			bindService(startServiceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38376_cache.dat");
		}

		// Set up the audio broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.callara.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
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
				broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		// Set the progress bar to match the current playback progress
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before the service reference is cleared below, so the cache can be written while it
		// is still held.
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbinds even if only the request was made, because bindService was called. Clearing both
		// flags lets the next onStart bind again.
		if (audioServiceConnected || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		// Both cache flags are cleared so the next onStart starts and binds the cache service
		// again.
		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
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

		// Stops the paused-time blinking so it does not keep toggling the label while the activity
		// is stopped.
		if (timeBlinker != null) {
			timeBlinker.stop();
		}

		// Drop the cached status and seek bar views
		statusText = null;
		seekBar = null;
	}

	/**
	 * Prevents duplicate entries when several conditions add the same id, for example pause and
	 * stop both depending on the current track.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}
	/**
	 * Adds nothing unless the cache service is bound and a playlist is loaded. Which entries
	 * appear depends on whether the current item is remote and whether it is already downloaded.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Context menu item ids: 11 download and play, 12 download, 13 cancel download, 14 stream,
		// 15 play, 16 pause, 17 stop, 18 rewind, 19 delete
		if (audioCacheService != null && this.playlist != null) {
			AudioItem currentAudioItem = playlist.getItem(trackIndex);
			boolean isNetworkItem = currentAudioItem != null && currentAudioItem.isRemote();
			boolean isDownloaded = audioCacheService.isDownloaded(getCurrentFileUri());
			// Local files and downloaded remote files get playback commands only. For example, a
			// downloaded remote episode that is playing gets pause and stop but not play.
			if (!isNetworkItem || isDownloaded) {
				// Not a streamable file, or already downloaded, so offer plain playback commands
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// A remote, undownloaded item gets download entries only when downloads are
				// allowed and the cache does not already hold or fetch it. Cancel appears while it
				// is queued or downloading, and stream appears when canStream allows it.
				if (downloadAllowed && canDownload(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				if (this.canStream(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				// isCurrentTrackPlaying is checked first and already requires a bound audio
				// service, so these calls never run on a null reference.
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
			// Reads the cached seekBar field directly. After onStop it is null until something
			// looks the view up again, and then rewind is not offered.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			// Delete is offered for any file the cache reports as downloaded, local or remote
			// alike.
			if (audioCacheService.isDownloaded(getCurrentFileUri())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 11: {
				if (this.playlist != null) {
					AudioItem mediaItem = this.playlist.getItem(trackIndex);
					if (mediaItem != null) {
						// Each pending intent gets a fresh request code, so a new pending play
						// intent does not match an earlier one for a different track.
						int pendingIntentRequestCode = IdGenerator.nextId();
						PendingIntent pendingPlayIntent = Podcast38376.buildPlayPendingIntent(this, this.playlist, trackIndex, mediaItem.title, pendingIntentRequestCode);
						// A bound service is called directly. Otherwise the service is started
						// with a DOWNLOAD action whose extras ask it to play once the download
						// finishes.
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingPlayIntent);
						} else {
							final Intent startServiceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							startServiceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
							startServiceIntent.putExtra("com.callara.extra.AUTOPLAY", true);
							startServiceIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(startServiceIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			// Plain download: the same two routes as case 11, but with autoplay set to false and
			// no pending intent.
			case 12: {
				if (this.audioCacheService != null) {
					this.audioCacheService.download(getCurrentFileUri(), false);
				} else {
					final Intent startServiceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					startServiceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startServiceIntent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(startServiceIntent);
				}
				return true;
			}
			case 13:
			{
				// Cancelling needs the bound service; if it is not bound, the entry does nothing.
				if (this.audioCacheService != null) {
					this.audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			case 14: {
				// Forces streaming regardless of the play-mode preference, whereas case 15 uses
				// playerMode.
				this.startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			}
			case 15: {
				this.startPlayback(playerMode);
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				if (isCurrentTrackPlaying()) pausePlayback();
				return true;
			}
			case 17: {
				// Sends STOP through startService only when the service is playing this activity's
				// playlist.
				if (isPlaylistActive()) {
					final Intent stopServiceIntent = new Intent("com.callara.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(stopServiceIntent);
				}
				return true;
			}
			case 18: {
				// Seeks the service to 0 and stores level 0 for the playlist's current item. The
				// on-screen bar and time are reset only when the service is on the track shown
				// here.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (this.audioCacheService != null && this.playlist != null) {
						AudioItem mediaItem = this.playlist.getCurrentItem();
						if (mediaItem != null) {
							// Save the rewound position in the cache metadata
							this.audioCacheService.setLevel(mediaItem.uri, 0);
						}
					}
					if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case 19:
			{
				// Deletes directly when bound; otherwise a DELETE action starts the service with
				// the file URI so it can do the delete itself.
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteDownload(getCurrentFileUri());
				} else {
					// If the service is not started, request it to start, so it can do the delete
					final Intent startServiceIntent = new Intent("com.callara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					startServiceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(startServiceIntent);
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The four items are kept so later calls can change their visibility without searching the
		// menu again.
		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		//noinspection ConstantConditions
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs after supportInvalidateOptionsMenu as well as before the menu is shown, so its
	 * visibility rules override those from updateMenuItems.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (this.gotoCurrentTrackItem != null) {
			// Go-to-current-track is shown only when the service plays this playlist and is on a
			// different track. For example, with the service on track 2 and track 5 shown, it is
			// visible; on track 5 it is hidden.
			if (this.playlist == null || this.audioService == null) {
				this.gotoCurrentTrackItem.setVisible(false);
			} else {
				// If the service is playing the active playlist, then show the goto current item button
				boolean isCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = this.playlist.getCurrentIndex();
				this.gotoCurrentTrackItem.setVisible(isCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex);
			}
		}

		if (Podcast38376_Episode.downloadAllowed && this.audioCacheService != null && this.playlist != null) {
			String streamFileUri = getCurrentFileUri();
			AudioItem currentAudioItem = playlist.getItem(trackIndex);
			boolean isNetworkItem = currentAudioItem != null && currentAudioItem.isRemote();
			boolean isDownloaded = this.audioCacheService.isDownloaded(streamFileUri);
			// A local file, or a remote file already cached, has nothing to download. Delete stays
			// visible only for a remote file that is already downloaded.
			if (!isNetworkItem || isDownloaded) {
				// Not a streamable file, or already downloaded, so hide the download commands
				if (this.downloadItem != null) this.downloadItem.setVisible(false);
				if (this.cancelDownloadItem != null) this.cancelDownloadItem.setVisible(false);
				if (this.deleteItem != null) this.deleteItem.setVisible(isNetworkItem && isDownloaded);
			} else {
				// For a remote file still in the network, download shows when the cache does not
				// already hold or fetch it, and cancel shows while it is queued or downloading.
				if (this.downloadItem != null) this.downloadItem.setVisible(canDownload(streamFileUri));
				if (this.cancelDownloadItem != null) this.cancelDownloadItem.setVisible(isQueuedOrDownloading(streamFileUri));
				if (this.deleteItem != null) this.deleteItem.setVisible(this.audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		} else {
			if (this.downloadItem != null) this.downloadItem.setVisible(false);
			if (this.cancelDownloadItem != null) this.cancelDownloadItem.setVisible(false);
			if (this.deleteItem != null) this.deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.goto_current_track: {
				if (this.playlist != null) {
					int currentTrackIndex = this.playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						this.loadTrack(currentTrackIndex);
					} else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.download:
			{
				// The same download path as context entry 12, with autoplay off.
				if (this.audioCacheService != null) {
					this.audioCacheService.download(getCurrentFileUri(), false);
				} else {
					// If the service is not started, request it to start, which will complete the download
					final Intent startServiceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					startServiceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startServiceIntent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(startServiceIntent);
				}
				return true;
			}
			case R.id.cancel_download:
			{
				if (this.audioCacheService != null) {
					this.audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			case R.id.delete:
			{
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteDownload(getCurrentFileUri());
				} else {
					// If the service is not started, request it to start, so it can do the delete
					final Intent startServiceIntent = new Intent("com.callara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					startServiceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(startServiceIntent);
				}
				return true;
			}
			case R.id.rewind: {
				// Same rewind steps as context entry 18: the service seeks to 0, the stored level
				// for the playlist's current item becomes 0, and the visible bar resets only for
				// the playing track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (this.audioCacheService != null && this.playlist != null) {
						AudioItem mediaItem = this.playlist.getCurrentItem();
						if (mediaItem != null) {
							// Save the rewound position in the cache metadata
							this.audioCacheService.setLevel(mediaItem.uri, 0);
						}
					}
					if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.stop: {
				if (isPlaylistActive()) {
					final Intent stopServiceIntent = new Intent("com.callara.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(stopServiceIntent);
				}
				return true;
			}
			// Builds "title (artist, album, date) uri". Only the parts that are present are used,
			// and a date that DateParser cannot parse is left out. For example, title T, artist R
			// and album L give "T (R, L) " followed by the URI. If the only extra part is an
			// unparseable date, the result is "T () " followed by the URI.
			case R.id.share: {
				String description = "";

				String title = this.getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String trackTitle = audioItem.title;
						String artist = audioItem.artist;
						String albumTitle = audioItem.album;
						String dateText = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
						boolean hasDate = dateText != null && dateText.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							trackTitle = trackTitle + " (";
							if (hasArtist) {
								trackTitle += artist;
								if (hasAlbum) trackTitle += ", " + albumTitle;
								if (hasDate) {
									Date itemDate = DateParser.parse(dateText);
									if (itemDate != null) {
										String formattedDate = DateUtils.formatDateTime(this, itemDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										trackTitle += ", " + formattedDate;
									}
								}
							} else if (hasAlbum) {
								trackTitle += albumTitle;
								if (hasDate) {
									Date itemDate = DateParser.parse(dateText);
									if (itemDate != null) {
										String formattedDate = DateUtils.formatDateTime(this, itemDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										trackTitle += ", " + formattedDate;
									}
								}
							} else if (hasDate) {
								Date itemDate = DateParser.parse(dateText);
								if (itemDate != null) {
									String formattedDate = DateUtils.formatDateTime(this, itemDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									// With no artist or album the date follows the parenthesis
									// directly, without a leading comma.
									trackTitle += formattedDate;
								}
							}
							trackTitle += ")";
						}
						trackTitle += " ";
						description = trackTitle + audioItem.uri;
					}
					// When the playlist has no item at trackIndex, description is still empty, so
					// the shared title is empty too. Without a playlist the activity title is
					// used.
					title = description;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The listening_to string wraps the title text, and the send intent lets the user
				// pick any app that accepts plain text.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
			}
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}

	/**
	 * Starting the service delivers the command intent to it. Binding happens only when not yet
	 * connected; an existing connection just refreshes the seek bar so it picks up the new
	 * position.
	 */
	private void startAndBindAudioService(Intent startServiceIntent) {
		startService(startServiceIntent);

		// Bind, so the activity can follow playback
		if (!audioServiceConnected) {
			audioBindRequested = true;
			bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			this.updateSeekBar();
		}
	}

	/**
	 * Does nothing unless trackIndex is valid for the playlist. A bound service is first given the
	 * playlist. Then there are three routes: local and asset items play at once; remote items play
	 * from the cache when downloaded; otherwise they stream when playerType is STREAM or are
	 * downloaded first.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem currentAudioItem = playlist.getItem(trackIndex);
			if (currentAudioItem != null && (currentAudioItem.isLocalFile() || currentAudioItem.isAsset())) {
				final Intent playServiceIntent = new Intent("com.callara.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
				playServiceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
				playServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				// The seek bar progress is in milliseconds, because loadTrack sets its max to the
				// duration in seconds times 1000. The same value becomes the cached level, so the
				// cache and the service agree on where playback resumes.
				int seekTo = getSeekPosition();
				playServiceIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
				if (this.audioCacheService != null) this.audioCacheService.setLevel(currentAudioItem.uri, seekTo);
				updateStatusText(CacheItem.CacheState.PLAYING);
				startAndBindAudioService(playServiceIntent);
			} else if (currentAudioItem != null && !currentAudioItem.isAsset() && currentAudioItem.isRemote()) {
				// Network item
				if (this.audioCacheService != null) {
					boolean isDownloaded = this.audioCacheService.isDownloaded(currentAudioItem.uri);
					if (isDownloaded) {
						final Intent playServiceIntent = new Intent("com.callara.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						playServiceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
						playServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						playServiceIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
						this.audioCacheService.setLevel(currentAudioItem.uri, seekTo);
						// Shows STREAMING only when the service is already streaming this same
						// file; any other case shows PLAYING.
						CacheItem.CacheState startStatus = audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isStreaming()
								? CacheItem.CacheState.PLAYING
								: CacheItem.CacheState.STREAMING;
						updateStatusText(startStatus);
						startAndBindAudioService(playServiceIntent);
					} else {
						if (playerType == PlayerType.STREAM) {
							final Intent playServiceIntent = new Intent("com.callara.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							playServiceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
							playServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							playServiceIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
							this.audioCacheService.setLevel(currentAudioItem.uri, seekTo);
							// The mirror case: shows PLAYING only when the service is already
							// playing a cached copy of this file, and STREAMING otherwise.
							CacheItem.CacheState startStatus = audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isPlayingCachedFile()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING;
							updateStatusText(startStatus);
							startAndBindAudioService(playServiceIntent);
						} else {
							// When canDownload is false, for example because the file is already
							// queued, this route does nothing and shows no message.
							if (canDownload(currentAudioItem.uri)) {
								// Download the file first
								String uri = currentAudioItem.uri;
								if (uri != null && uri.length() > 0) {
									// The position is saved before the download starts, so
									// playback after the download can resume from the point the
									// user chose on the seek bar.
									if (StorageUtils.isExternalStorageAvailable()) {
										int seekTo = getSeekPosition();
										this.audioCacheService.setLevel(currentAudioItem.uri, seekTo);
										// A false result means the cache service could not start
										// the download, which the user sees as a toast.
										boolean started = this.audioCacheService.download(uri, true);
										if (!started) {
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
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void pausePlayback()
	{
		// Acts only when the service is on this playlist and on the track shown. PAUSED is written
		// to the cache before the PAUSE command is sent, so the stored status is already updated
		// when the service's state broadcast comes back.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (this.audioCacheService != null) {
				this.audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			}
			final Intent pauseServiceIntent = new Intent("com.callara.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			startService(pauseServiceIntent);
		}
	}

	/**
	 * Returns 0 when the seek bar view cannot be found, so playback starts from the beginning.
	 */
	private int getSeekPosition() {
		if (this.getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private String getCurrentFileUri() {
		if (this.playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		}
		return "";
	}

	/**
	 * An empty or null URI never counts as current, even though getCurrentFileUri also returns an
	 * empty string when nothing is loaded.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	/**
	 * Compares the playlist's own current index with the shown track; this does not need the audio
	 * service.
	 */
	private boolean isCurrentTrack() {
		return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
	}

	/**
	 * True whenever the service holds this playlist on this track, whether it is playing, paused
	 * or stopped; callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying() {
		return this.audioService != null && this.playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * False when the cache service is not bound. Otherwise streaming is allowed for any state
	 * except the five listed, for example NONE, QUEUED or CANCELLED.
	 */
	private boolean canStream(String uri)
	{
		if (this.audioCacheService != null) {
			CacheItem.CacheState playbackStatus = this.audioCacheService.getStatus(uri);
			return playbackStatus != CacheItem.CacheState.STREAMING
					&& playbackStatus != CacheItem.CacheState.DOWNLOADING
					&& playbackStatus != CacheItem.CacheState.DOWNLOADED
					&& playbackStatus != CacheItem.CacheState.PLAYING
					&& playbackStatus != CacheItem.CacheState.PAUSED;
		}
		return false;
	}

	private boolean isDownloading(String uri)
	{
		// Is the file already being downloaded?
		if (this.audioCacheService != null) {
			return this.audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
		}
		return false;
	}
	/**
	 * PAUSED is not in this list, so a paused file that is not yet cached can still be downloaded.
	 */
	private boolean canDownload(String uri)
	{
		// Is the file not yet queued, downloading, downloaded or playing?
		if (this.audioCacheService != null) {
			CacheItem.CacheState downloadStatus = this.audioCacheService.getStatus(uri);
			return downloadStatus != CacheItem.CacheState.QUEUED
					&& downloadStatus != CacheItem.CacheState.DOWNLOADING
					&& downloadStatus != CacheItem.CacheState.DOWNLOADED
					&& downloadStatus != CacheItem.CacheState.PLAYING;
		}
		return false;
	}
	private boolean isQueuedOrDownloading(String uri)
	{
		// Is the file queued or already being downloaded?
		if (this.audioCacheService != null) {
			CacheItem.CacheState downloadStatus = this.audioCacheService.getStatus(uri);
			return downloadStatus == CacheItem.CacheState.QUEUED
					|| downloadStatus == CacheItem.CacheState.DOWNLOADING;
		}
		return false;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Does nothing when there is no playlist or no item at the index; trackIndex changes only
	 * after an item is found. It then fills the header texts, status, progress and seek bar, and
	 * finally refreshes the menus and play/pause buttons from the service state.
	 */
	private void loadTrack(int newTrackIndex) {
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(newTrackIndex);
			if (item != null) {
				String title = item.title;
				String artist = "";
				String description = item.description;
				String dateText = "";
				// A parseable date becomes a relative span with minute resolution, such as an
				// abbreviated "2 hours ago"; an unparseable date is shown as stored, and a missing
				// date hides the label.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null)
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else dateText = item.date;
				}

				this.trackIndex = newTrackIndex;
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(title);
				textView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && this.playlist != null) {
					// Shown 1-based: index 0 in a 12-item playlist reads as 1 of 12.
					String trackDescriptionText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
					if (textView != null) {
						textView.setText(trackDescriptionText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					textView.setText(description != null ? description : getString(R.string.no_description));
				}
			    {
					TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
					View artistLine = findViewById(R.id.artist_line);
					textView = (TextView) findViewById(R.id.artist_text);
					if (artist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(artist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}

				updateStatusFor(item.uri);
				// The download bar stays visible only while this file is downloading; it is also
				// hidden when the cache service is unbound, since the state is then NONE.
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
					hideDownloadProgress();

				// The duration is in seconds, so the seek bar max is in milliseconds: 90 s gives a
				// max of 90000. A duration of 0 or less keeps the previous max and total time.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) seekBar.setMax(item.duration * 1000);
				}
				// Restored after the max is set, so the position is not clamped to the old one.
				restoreCachedProgress(item.uri);

				updateGotoMenuItem();
				updateMenuItems();
				syncPlaybackState();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ResourceLookup.getName(this, themeId)).append(")");
			}
		}
	}

    /**
     * Reacts to cache service broadcasts. Every branch except LOADED acts only when the URI in the
     * broadcast is the file shown here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
            final String action = intent.getAction();
	        // LOADED names the cache file, not an episode; a match for either of the two names
	        // given to the service refreshes the menu items.
	        if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
		        if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast38376_cache.dat")) {
						// The current cache file is loaded now
						updateMenuItems();
					}
		        }
	        } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						updateMenuItems();
					}
				}
	        } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
		        String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
		        if (fileUri != null && fileUri.length() > 0) {
			        if (fileUri.equals(getCurrentFileUri())) {
				        hideDownloadProgress();
						updateMenuItems();
				        updateStatusText(CacheItem.CacheState.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							// When the service is on this track, the live position is saved
							// together with the DOWNLOADED status; otherwise only the status
							// changes.
							int seekTo = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
							if (seekTo != -1) audioCacheService.setLevelWithStatus(fileUri, seekTo, CacheItem.CacheState.DOWNLOADED);
							else audioCacheService.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
						}
			        }
		        }
			} else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
		        String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
		        if (fileUri != null && fileUri.length() > 0) {
			        if (fileUri.equals(getCurrentFileUri())) {
				        // The "deleted" message is shown at once and then replaced by the runnable
				        // below after 4500 ms with the playback or cache state at that time.
				        setStatusMessage(context.getString(R.string.status_deleted));
				        if (handler != null) {
					        Runnable r = new Runnable() {
						        @Override
						        public void run() {
									// Replace the "deleted" status with the current one
							        if (audioService != null) {
										if (audioService.isPlaying())
											updateStatusText(CacheItem.CacheState.PLAYING);
										else if (audioService.isPaused())
											updateStatusText(CacheItem.CacheState.PAUSED);
										else if (audioCacheService != null) {
											// Set the download status, since the file has now been deleted
											updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
										}
									} else {
										if (audioCacheService != null)
											// Set the download status, since the file has now been deleted
											updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
									}
									updateMenuItems();
						        }
					        };
							handler.postDelayed(r, 4500L);
				        }
				        Toast.makeText(Podcast38376_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			        }
		        }
			} else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						updateStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							updateStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other broadcasts, this one carries the file under FILE and the new
				// state as an enum name; Enum.valueOf throws IllegalArgumentException for a name
				// that is not a CacheState constant.
				String fileUri = intent.getStringExtra("com.callara.extra.FILE");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						String s = intent.getStringExtra("com.callara.extra.STATUS");
						if (s != null) {
							CacheItem.CacheState newDownloadStatus = CacheItem.CacheState.valueOf(s);
							updateStatusText(newDownloadStatus);
							updateMenuItems();
						}
					}
				}
	        }
        }
    }

	/**
	 * Turns file-downloader broadcasts for the current file into status text, a progress bar and
	 * refreshed menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						long receivedByteCount = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
						long totalByteCount = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
						// With a known total the bar is scaled by TimeFormatter.toProgressValue
						// and hides itself when progress reaches max. With a total of 0 only the
						// received byte count is shown.
						if (totalByteCount > 0) {
							String message = TimeFormatter.formatProgress(context, receivedByteCount, totalByteCount, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);
							int progress = TimeFormatter.toProgressValue(receivedByteCount);
							int max = TimeFormatter.toProgressValue(totalByteCount);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar disappears as soon as progress equals max, for example
								// on the final progress broadcast before DOWNLOADED.
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						} else {
							String message = TimeFormatter.formatBytes(context, receivedByteCount, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}
						updateMenuItems();
					}
				}
			} else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						updateStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							updateStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Follows playback broadcasts from AudioService. STATE_CHANGED drives the buttons, blinking
	 * and status text only when it concerns player type 2 and the shown track is the playlist's
	 * current item. Any other state change resets the display to idle.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.callara.extra.STATE");
				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
				// Both checks are needed: the playlist's current index must equal the shown track,
				// and the broadcast item must be that same item, so a stale broadcast for another
				// episode is not applied.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState nowPlayingState = AudioService.PlaybackState.valueOf(s);
					updatePlayPauseButtons(nowPlayingState == AudioService.PlaybackState.Playing);

					if (nowPlayingState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						// resolveCacheState prefers the cache status, so a cached file shows its
						// cache state such as DOWNLOADED, and an uncached one shows PLAYING.
						updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					} else if (nowPlayingState == AudioService.PlaybackState.Paused) {
						startBlink();
						updateStatusText(CacheItem.CacheState.PAUSED);
					} else if (nowPlayingState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					} else if (nowPlayingState == AudioService.PlaybackState.Preparing) {
						// If the file is a network file, and it's not cached, show the buffering status
						stopBlink();
						if (playlist != null) {
							AudioItem currentAudioItem = playlist.getItem(trackIndex);
							if (currentAudioItem != null) {
								boolean isNetworkItem = currentAudioItem.isRemote();
								if (isNetworkItem && (audioCacheService == null || !audioCacheService.isDownloaded(currentAudioItem.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(s) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the bar and time label and are saved as the cache level,
				// so the cache always holds the latest position for resuming.
				String fileUri = intent.getStringExtra("com.callara.extra.FILE");
				if (isCurrentFile(fileUri)) {
					int seekTo = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekTo);
						setCurrentTime(TimeFormatter.formatTime(seekTo));
					}
					if (audioCacheService != null) {
						audioCacheService.setLevel(fileUri, seekTo);
					}
				}
			} else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
				// This local variable shadows the field. The screen follows the service to its new
				// track only when it shows the playlist the service is playing.
				int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast38376_Episode.this.trackIndex && isPlaylistActive()) {
					loadTrack(trackIndex);
				}
			} else if ("com.callara.broadcast.ERROR".equals(action)) {
				// Errors are reported only while bound to the service.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	private void startBlink()
	{
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Stopping alone could leave the label hidden mid-blink, so it is made visible again here.
	 */
	private void stopBlink()
	{
		// Show the time display again, if it's hidden
		if (timeBlinker != null && currentTimeText != null) {
			timeBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * NONE stands in for every file while the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheState(String fileUri) {
		if (this.audioCacheService != null) {
			return this.audioCacheService.getStatus(fileUri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Falls back to defaultStatus only when the cache has no state. For example, a cached file
	 * reports DOWNLOADED, while an uncached file with default PLAYING shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheItem.CacheState.NONE;
		return status != CacheItem.CacheState.NONE ? status : defaultStatus;
	}

	/**
	 * Leaves the status text unchanged while the cache service is not bound.
	 */
	private void updateStatusFor(String fileUri) {
		if (this.audioCacheService != null) {
			updateStatusText(this.audioCacheService.getStatus(fileUri));
		}
	}

	/**
	 * Visible when the service plays this playlist and its current track is not the one shown. The
	 * menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoMenuItem() {
		if (this.gotoCurrentTrackItem != null) {
			boolean visible = this.gotoCurrentTrackItem.isVisible();
			boolean updatedVisible = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack();
			if (visible != updatedVisible) {
				this.gotoCurrentTrackItem.setVisible(updatedVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Compares the wanted visibility of each download item with its current one and invalidates
	 * the menu once, only if something changed. With no cache service or no playlist, all three
	 * items are hidden.
	 */
	private void updateMenuItems() {
		boolean optionsChanged = false;
		if (this.audioCacheService != null && this.playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem currentAudioItem = playlist.getItem(trackIndex);
			// A network item that isn't downloaded yet
			boolean isStreamable = currentAudioItem != null && currentAudioItem.isRemote() && !this.audioCacheService.isDownloaded(fileUri);
			if (this.downloadItem != null) {
				boolean visible = this.downloadItem.isVisible();
				boolean updatedVisible = isStreamable && canDownload(fileUri);
				if (visible != updatedVisible) {
					optionsChanged = true;
					this.downloadItem.setVisible(updatedVisible);
				}
			}
			if (this.cancelDownloadItem != null) {
				boolean visible = this.cancelDownloadItem.isVisible();
				boolean updatedVisible = isStreamable && isDownloading(fileUri);
				if (visible != updatedVisible) {
					optionsChanged = true;
					this.cancelDownloadItem.setVisible(updatedVisible);
				}
			}
			if (this.deleteItem != null) {
				boolean visible = this.deleteItem.isVisible();
				boolean updatedVisible = currentAudioItem != null && currentAudioItem.isRemote() && this.audioCacheService.isDownloaded(getCurrentFileUri());
				if (visible != updatedVisible) {
					optionsChanged = true;
					this.deleteItem.setVisible(updatedVisible);
				}
			}
		} else {
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				optionsChanged = true;
				this.downloadItem.setVisible(false);
			}
			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				optionsChanged = true;
				this.cancelDownloadItem.setVisible(false);
			}
			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				optionsChanged = true;
				this.deleteItem.setVisible(false);
			}
		}

		if (optionsChanged) supportInvalidateOptionsMenu();
	}

	/**
	 * True when the bound service's playlist is the same playlist as this activity's, whatever
	 * track it is on.
	 */
	private boolean isPlaylistActive() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}
	/**
	 * STOPPED and READY clear the text; every other state shows its label.
	 */
	private void updateStatusText(CacheItem.CacheState status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
				statusText.setText(status.getLabel(this));
			else
				statusText.setText("");
		}
	}
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The container's click listener is swapped too, so tapping anywhere in the button area pauses
	 * while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Brings the display in line with the service, mirroring the state branches in
	 * AudioServiceReceiver. When the service is on another track, the display is reset to play.
	 * When stopped on this track, the bar is reset and then the cached position is restored.
	 */
	private void syncPlaybackState() {
		if (audioService != null && !isCurrentTrackPlaying()) {
			updatePlayPauseButtons(false);
			stopBlink();
		} else if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				updateStatusText(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				restoreCachedProgress(getCurrentFileUri());
				stopBlink();
				updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				// If the file is a network file, and it's not cached, show the buffering status
				stopBlink();
				if (playlist != null) {
					AudioItem currentAudioItem = playlist.getItem(trackIndex);
					if (currentAudioItem != null) {
						boolean isNetworkItem = currentAudioItem.isRemote();
						if (isNetworkItem && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(currentAudioItem.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	/**
	 * Shows the cached position in milliseconds, or the start when there is none above zero.
	 */
	private void restoreCachedProgress(String fileUri) {
		// Without the cache service the bar is left as it is.
		if (this.audioCacheService != null) {
			int seekTo = this.audioCacheService.getPosition(fileUri);
			// A saved position above zero moves the bar there. Zero puts it back at the start.
			if (seekTo > 0 && this.getSeekBar() != null) {
				seekBar.setProgress(seekTo);
				this.setCurrentTime(TimeFormatter.formatTime(seekTo));
			} else if (this.getSeekBar() != null) {
				seekBar.setProgress(0);
				this.setCurrentTime("0:00");
			}
		}
	}
	/**
	 * Always looks the view up again. When the service is prepared on this track, the bar max is
	 * the service's duration and the live position is shown; otherwise the position saved in the
	 * cache is shown. A new listener replaces any earlier one each time.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentTrack) {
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
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				// The progress updater is posted only while playing; it reschedules itself every
				// 1000 ms.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (this.audioCacheService != null && item != null) {
					int seekTo = this.audioCacheService.getPosition(item.uri);
					if (seekTo > 0) {
						seekBar.setProgress(seekTo);
						this.setCurrentTime(TimeFormatter.formatTime(seekTo));
					} else {
						seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				} else seekBar.setProgress(0);
			}
			// Set a seek bar change listener, so we get notified when the user drags the seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count. The service seeks only when it is on this track, but
					// the label and cached level always follow the drag, so a later play starts
					// from the new position.
					if (fromUser && audioService != null) {
						boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrack) audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setLevel(getCurrentFileUri(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
			});
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Links the activity to AudioService. The binder holds a reference that may be empty; then the
	 * callback returns and leaves audioServiceConnected false.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			if (audioService == null) return;
			audioServiceConnected = true;

			updateSeekBar();
			if (playlist != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				// Reconciles playlists. A service without one gets this activity's; a service with
				// the same one is adopted, so both share one object. An idle service is given this
				// one, and a service that is preparing, playing or paused another playlist is left
				// alone.
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
					// If the service doesn't have a playlist set yet, send it the one that was just loaded
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(existingPlaylist)) {
					// If the service has the same playlist, use that instead of the one that was just loaded
					playlist = existingPlaylist;
				} else if (existingPlaylist.playbackState != AudioService.PlaybackState.Preparing
						&& existingPlaylist.playbackState != AudioService.PlaybackState.Playing
						&& existingPlaylist.playbackState != AudioService.PlaybackState.Paused) {
					// The service's playlist is idle, so replace it with the one that was just loaded
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// Restarts the paused-time blinking when the service is paused on the item
					// this screen shows.
					boolean isCurrentTrack = playlist.getCurrentIndex() == trackIndex;
					if (isCurrentTrack && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
							// Start blinking the time display while paused
							startBlink();
					}
				}
			} else {
				// Take over the service's playlist if it belongs to this activity
				Playlist existingPlaylist = audioService.getPlaylist();
				// Without its own playlist, the activity adopts the service's playlist only for
				// player type 2 and only when the playlist names this class or a fragment of its
				// name; it then loads the service's current track.
				if (existingPlaylist != null && existingPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String fullClassName = Podcast38376_Episode.this.getClass().getName();
					if (fullClassName.equals(existingPlaylist.activityClassName) || fullClassName.contains(existingPlaylist.classNameFragment)) {
						playlist = existingPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceConnected = false;
			audioService = null;
		}
	};
	/**
	 * Links the activity to AudioCacheService. cacheServiceBound is set before the null check, so
	 * onStop unbinds even when the binder held no service.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService == null) return;

			// Selects the shared cache file, then preloads the podcast's own file; the LOADED
			// broadcast for either name later refreshes the menu.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38376_cache.dat");

			if (playlist != null) {
				AudioItem currentAudioItem = playlist.getItem(trackIndex);
				if (currentAudioItem != null) {
					String currentFileUri = currentAudioItem.uri;
					updateStatusFor(currentFileUri);

					// Unless the service is playing this track, show the position saved in the cache
					boolean isCurrentFile = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					if (!isCurrentFile) {
						restoreCachedProgress(currentFileUri);
					}
				}
				updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Attached to the play button and, while not playing, to the button container; playback
	 * follows the play-mode preference.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playerMode);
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
	 * Refreshes the bar from the service position and reposts itself every 1000 ms while playing.
	 * A paused service gets one last update and no repost, so the loop ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
				if (isCurrentTrack) {
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Toggles the current time display, so it blinks while playback is paused
	private void invertBlink() {
		if (currentTimeText != null) {
			// blinkVisible true shows the label on this tick, then the flag flips so the next tick
			// hides it.
			int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
			currentTimeText.setVisibility(visibility);
			blinkVisible = !blinkVisible;
		}
	}
	/**
	 * BlinkTimer runs invertBlink on each tick between startBlink and stopBlink.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			invertBlink();
		}
	});

	/**
	 * With -1 the toolbar theme's text color is used when the theme attribute resolves; otherwise
	 * the previous accent, at first 87% white, is kept. The color tints the play and pause icons
	 * with SRC_IN and colors the five time, status, track and date labels.
	 */
	private void applyAccentColor(int color) {
		if (color == -1) {
			// Use the toolbar theme's color, if there is a toolbar theme
			int toolbarStyleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
				accentColor = color;
			}
		} else accentColor = color;
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(accentColor);
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) textView.setTextColor(accentColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(accentColor);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) textView.setTextColor(accentColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) textView.setTextColor(accentColor);
	}
}
