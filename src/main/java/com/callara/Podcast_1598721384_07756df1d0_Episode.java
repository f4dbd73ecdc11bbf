/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two bound services, an audio player service and an audio cache service. onStart takes the
 * playlist from the playlist manager and loads the track chosen by saved state or by the launching
 * intent. It then binds both services and registers three local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters, so each visible period repeats that setup. Service
 * connections and broadcasts drive the seek bar, time texts, status line, play/pause buttons,
 * blinking position text and the download, cancel, delete and go-to-track menu items. The shown
 * track (trackIndex) is kept apart from the service's current track, and most actions first check
 * that the service is on this playlist and on this track.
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

public class Podcast_1598721384_07756df1d0_Episode extends AndromoActivity {
	/**
	 * Resource id of the podcast parent activity, looked up in onCreate only while it is still -1;
	 * loadTrack passes it to ResourceLookup.getName.
	 */
	int activityId = -1;

	/**
	 * Ids for the context menu of the play, pause and button views; Menu.FIRST is 1, so they run
	 * from 11 to 19, and onContextItemSelected dispatches on them.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = Menu.FIRST + 10;
	private static final int CONTEXT_MENU_DOWNLOAD = Menu.FIRST + 11;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = Menu.FIRST + 12;
	private static final int CONTEXT_MENU_STREAM = Menu.FIRST + 13;
	private static final int CONTEXT_MENU_PLAY = Menu.FIRST + 14;
	private static final int CONTEXT_MENU_PAUSE = Menu.FIRST + 15;
	private static final int CONTEXT_MENU_STOP = Menu.FIRST + 16;
	private static final int CONTEXT_MENU_REWIND = Menu.FIRST + 17;
	private static final int CONTEXT_MENU_DELETE = Menu.FIRST + 18;

	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	/**
	 * Index in playlist of the episode shown here, -1 until a track is loaded; it is saved under
	 * "Track" and can differ from the track the audio service is on.
	 */
	private int trackIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
	 * item from the menu.
	 */
	private boolean showShareItem = true;

	private FileDownloaderReceiver fileDownloaderReceiver;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * cacheBound turns true once the cache connection arrives, while cacheBindRequested keeps
	 * onStart from binding a second time while a bind is pending; onStop resets both after
	 * unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * The same pair for the player: playerBindRequested is set just before bindService and
	 * playerConnected when the connection arrives; onStop unbinds when either one is set.
	 */
	private boolean playerBindRequested;
	private boolean playerConnected;
	private AudioService audioService;
	/**
	 * Playlist taken from the podcast's playlist manager; when the service already runs an equal
	 * playlist, the player connection swaps this field to the service's own instance so both read
	 * the same current index and playback state.
	 */
	private Playlist playlist;
	private TextView totalTimeText;
	private TextView statusText;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility to apply on the next blink tick; the blinker flips it after each use.
	 */
	private boolean textBlinkVisible;
	private MenuItem gotoTrackMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private ProgressBar downloadProgress;
	/**
	 * Mode used by the play button and by CONTEXT_MENU_PLAY; onStart reloads it from the podcast
	 * preferences each time the activity becomes visible.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Main-thread handler used to bring back the real status a while after a deletion message.
	 */
	private final Handler handler = new Handler();
	private static boolean downloadEnabled;
	private int toolbarColor;
	/**
	 * Color for the play and pause icons and the time, status, track and date texts;
	 * applyTintColor replaces this starting value with the toolbar theme's text color or with the
	 * swatch text color.
	 */
	private int tintColor = 0xdfffffff;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Player connection: stores the service, syncs the playlist between this activity and the
	 * service, then refreshes the seek bar, the options menu and the blinking.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder audioBinder = (ServiceBinder) serviceBinder;
			// The binder carries a reference to the service; when it yields null the connection is
			// ignored and playerConnected stays false.
			audioService = (AudioService) audioBinder.serviceReference.get();

			if (audioService == null) return;

			playerConnected = true;

			setupSeekBar();

			// With a playlist of its own, the activity hands it to a service that has none, adopts
			// the service's equal instance, or replaces a different playlist only when that one is
			// not preparing, playing or paused; a busy foreign playlist is left alone.
			if (playlist != null) {
				Playlist runningPlaylist = audioService.getPlaylist();

				if (runningPlaylist == null || runningPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// 2 is the same player type this class sends in PLAYER_TYPE extras and
					// requires in STATE_CHANGED broadcasts.
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(runningPlaylist)) {
					// Adopting the running instance means later reads of the current index and
					// playback state see what the service updates.
					playlist = runningPlaylist;
				}
				else if (!(runningPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
						runningPlaylist.playbackState == AudioService.PlaybackState.Playing ||
						runningPlaylist.playbackState == AudioService.PlaybackState.Paused)) {

					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Update the menu items for the new playlist
				supportInvalidateOptionsMenu();

				if (audioService != null) {

					// Blinking resumes only when the service is paused on exactly the shown item,
					// the same rule a Paused STATE_CHANGED broadcast follows.
					if (playlist.getCurrentIndex() == trackIndex &&
							audioService.state == AudioService.PlaybackState.Paused) {

						AudioItem item = playlist.getCurrentItem();

						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							// The service is paused on this track: blink the position text
							startBlinking();
						}
					}
				}
			}
			else {
				// Without a playlist of its own, the activity takes over the service's playlist
				// only when it is non-empty, was set with player type 2 and belongs to this
				// activity class, by exact class name or by containing classNameFragment; it then
				// shows the service's current track.
				if (audioService != null) {
					final Playlist currentPlaylist = audioService.getPlaylist();

					if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						String activityClassName = Podcast_1598721384_07756df1d0_Episode.this.getClass().getName();

						if (activityClassName.equals(currentPlaylist.activityClassName) ||
								activityClassName.contains(currentPlaylist.classNameFragment)) {
							// The service is playing the playlist of this activity, so take it over
							playlist = currentPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the local references are dropped; the binding and playerBindRequested stay as
			// they are, so onStart does not request a second bind and onStop still unbinds.
			playerConnected = false;
			audioService = null;
		}
	};
	/**
	 * Cache connection: points the cache service at its data files, then shows the stored status
	 * and position of the shown track and refreshes the menu items.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder audioBinder = (ServiceBinder) serviceBinder;
			audioCacheService = (AudioCacheService) audioBinder.serviceReference.get();

			// Set even when the service reference turns out null, so onStop still unbinds this
			// connection.
			cacheBound = true;

			if (audioCacheService != null) {
				// A later LOADED broadcast naming either of these two files makes
				// AudioCacheServiceReceiver call updateMenuItems.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1598721384_07756df1d0_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						refreshCacheStatus(item.uri);

						// When the player is on this very track its live position wins, applied by
						// setupSeekBar and progressUpdater; otherwise the position stored in the
						// cache is shown.
						boolean servicePlaysThisTrack = (audioService == null ? false :
								playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

						if (!servicePlaysThisTrack) {
							restoreSeekProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Looks the bar up again when onStop has cleared the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Each tick toggles the current-time text between visible and invisible; startBlinking runs it
	 * while playback is paused on this track and stopBlinking ends it with the text visible.
	 */
	private BlinkTimer textBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeText != null) {
						currentTimeText.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
						textBlinkVisible = !textBlinkVisible;
					}
				}
			});

	/**
	 * Polls the player once a second: it shows the position only when the service is on this
	 * playlist and track, and reposts itself only while the service is playing, so a pause or stop
	 * ends the loop after one more pass.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {

				boolean thisTrackIsPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

				// Play progress...
				if (thisTrackIsPlaying) {
					int pos = audioService.getCurrentPosition();

					// A position of 0 or less shows 0:00 instead of a formatted time.
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Keep updating while playing
				if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1598721384_07756df1d0_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Runs the chosen context menu action on the shown track. Download-and-play, Stream and Play
	 * break out to the shared return true after the switch; the other items return directly, and
	 * unknown ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		PlayerType playerType;
		switch (item.getItemId()) {
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				AudioItem audioItem = playlist == null ? null : playlist.getItem(trackIndex);

				if (audioItem == null) return true;

				// pendingPlayIntent gets a fresh request code on each call.
				int req = IdGenerator.nextId();
				PendingIntent autoPlay = Podcast_1598721384_07756df1d0.pendingPlayIntent(this, playlist, trackIndex, audioItem.title, req);

				// With the cache bound, the download starts directly with the autoplay intent;
				// otherwise the same request goes to the cache service as a DOWNLOAD intent with
				// FROM_URI, AUTOPLAY and AUTOPLAY_INTENT extras.
				if (audioCacheService != null) audioCacheService.startDownload(getCurrentFileUrl(), false, true, autoPlay);
				else {
					Intent downloadService = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadService.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					downloadService.putExtra("com.callara.extra.AUTOPLAY", true);
					downloadService.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoPlay);
					startService(downloadService);
				}
				break;
			}
			case CONTEXT_MENU_DOWNLOAD: {
				if (audioCacheService != null) audioCacheService.download(getCurrentFileUrl(), false);
				else {
					Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case CONTEXT_MENU_CANCEL_DOWNLOAD: {
				// Cancel only works through a bound cache; without one this item does nothing.
				if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFileUrl());
				return true;
			}
			case CONTEXT_MENU_STREAM: {
				// Stream forces streaming whatever the preferred mode is, whereas Play below
				// follows playMode.
				playerType = PlayerType.STREAM;
				playTrack(playerType);
				break;
			}
			case CONTEXT_MENU_PLAY: {
				playerType = playMode;
				playTrack(playerType);
				break;
			}
			case CONTEXT_MENU_PAUSE: {
				// Only act if the audio of this instance of the activity is playing
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			}
			case CONTEXT_MENU_STOP: {
				// Only act if the audio service is playing the playlist managed by this instance of the activity
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case CONTEXT_MENU_REWIND: {
				// Only act if the audio service is playing the playlist managed by this instance of the activity
				if (isServicePlayingPlaylist()) {
					// Seeks the service to 0 and stores level 0 for the playlist's current item;
					// the bar and time text are reset only when the service is also on the shown
					// track.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) audioCacheService.setLevel(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case CONTEXT_MENU_DELETE: {
				// Delete goes directly to the bound cache or, when unbound, to the cache service
				// as a DELETE intent with the file's URI.
				if (audioCacheService != null) audioCacheService.deleteDownload(getCurrentFileUrl());
				else {
					Intent deleteService = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteService.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					startService(deleteService);
				}
				return true;
			}
			default: return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Inflates the control strip, wires the buttons, resolves the activity id, picks the track to
	 * show and loads an ad; the services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1598721384_07756df1d0_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout; when inflation yields
			// null the stub is hidden instead.
			stub.setInflatedId(View.NO_ID);
			View importedView = stub.inflate();

			if (importedView == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Play, pause and the surrounding button strip all open the same context menu, built
			// in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (activityId == -1) activityId = ResourceLookup.getId(this, "com.callara.Podcast_1598721384_07756df1d0");

		if (savedInstanceState != null) {
			// A saved track index takes priority over the launching intent's TRACK_INDEX extra.
			trackIndex = savedInstanceState.getInt("Track");

			// Load the restored track
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();

			if (intent != null) {
				int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// The playlist comes from the manager before loading, so the index is looked up in
				// that playlist.
				playlist = Podcast_1598721384_07756df1d0_PlaylistManager.getCurrentPlaylist();
				loadTrack(currentTrackIndex);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys then change media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyTintColor to take the text color of the toolbar theme.
		applyTintColor(-1);
	}

	/**
	 * Builds the context menu from the current cache and player state; with no bound cache or no
	 * playlist only the header title is set. Items go through addContextMenuItem, which skips ids
	 * already present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			// Add context menu items for an uncached enclosure
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
				// Download entries need both the static download switch and a status that
				// canDownload accepts, using the same URL checked above.
				if (downloadEnabled && canDownload(getCurrentFileUrl())) {
					addContextMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addContextMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				CacheState status = CacheState.NONE;

				String currentFileUrl = getCurrentFileUrl();
				if (audioCacheService != null) status = audioCacheService.getStatus(currentFileUrl);

				// Streaming is offered unless the enclosure is already streaming, downloading,
				// downloaded, playing or paused; for example NONE, QUEUED, CANCELLED or ERROR
				// still offer it.
				boolean canStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
						status != CacheState.DOWNLOADED && status != CacheState.PLAYING &&
						status != CacheState.PAUSED;

				if (canStream) {
					addContextMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					// Pause needs the service playing the shown track, and Stop needs it playing
					// or paused there; isCurrentTrackPlaying is false when the service is unbound,
					// so the service calls after it are never reached then.
					addContextMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else {
				// Local files, live streams and downloaded enclosures get Play instead of Stream
				// and download entries. With no bound player, isCurrentTrackPlaying is false, the
				// condition short-circuits before audioService is used, and Play is added.
				if (audioService == null) {
					// The service isn't connected yet
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addContextMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addContextMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addContextMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addContextMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears once the bar is past 0, whatever track the service is on; the action
			// itself then checks the service's playlist.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addContextMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete is offered for any file the cache reports as downloaded.
			if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
				addContextMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Inflates the episode menu and keeps the items whose visibility updateMenuItems,
	 * updateGotoTrackItem and onPrepareOptionsMenu change later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Loads the content ad again when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * setIntent makes later getIntent calls, such as the one in onStart, see the new TRACK_INDEX;
	 * the playlist is replaced only when the manager has one, and -1 leaves the shown track
	 * unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist currentPlaylist = Podcast_1598721384_07756df1d0_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) playlist = currentPlaylist;

			int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
		}
	}

	/**
	 * Items that open another activity (preferences, share) break out of the switch to the shared
	 * startActivity; every other item returns directly, and unknown ids go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case R.id.delete: {
				if (audioCacheService != null) audioCacheService.deleteDownload(getCurrentFileUrl());
				else {
					intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFileUrl());
				return true;
			}
			case R.id.download: {
				if (audioCacheService != null) audioCacheService.download(getCurrentFileUrl(), false);
				else {
					intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.goto_current_track: {
				// Jumps to the playlist's current track; when the index is -1 or there is no
				// playlist, a long toast explains why instead.
				int idx = -1;
				int errMessage = 0;

				if (playlist != null) {
					idx = playlist.getCurrentIndex();
					if (idx != -1) {
						loadTrack(idx);	// Replace current track being displayed by the indicated track
						return true;
					}
					else errMessage = R.string.no_current_track;
				}
				else {
					errMessage = R.string.error_no_playlist;
				}

				Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.rewind: {
				// Only act if the audio service is playing the playlist managed by this instance of the activity
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) audioCacheService.setLevel(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case R.id.share: {
				// Builds "title (artist, album, date) uri" from the parts that are present,
				// falling back to the activity title when there is no playlist. Example: title Ep
				// 5 with artist Ann and no album or date gives "Ep 5 (Ann)", a space and the URI.
				// With a playlist but no item at trackIndex the shared title is empty.
				String shareText = "";
				String title = getTitle().toString();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						shareText = audioItem.title;

						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;
						boolean hasDate = false;

						if (hasArtist || hasAlbum || hasPubDate) {
							shareText += " (";

							if (hasArtist) {
								shareText += artist;
								if (hasAlbum) shareText += ", " + album;
								if (hasPubDate) {
									// The date is shown only when DateParser can parse it,
									// formatted with abbreviated month and weekday.
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										hasDate = true;
										shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum) {
								shareText += album;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										hasDate = true;
										shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}

							// Handles a publication date with no artist and no album: the date
							// goes straight after the opening parenthesis, with no comma before
							// it.
							if (!hasDate && hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}

							shareText += ")";
						}

						shareText += " " + audioItem.uri;
					}

					title = shareText;
				}

				// Plain-text ACTION_SEND wrapping the text in the listening_to string; it is
				// started after the switch.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			}
			case R.id.stop: {
				// Only act if the audio service is playing the playlist managed by this instance of the activity
				if (isServicePlayingPlaylist()) {
					intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes all conditional items whenever the menu is prepared, overwriting whatever
	 * updateMenuItems and updateGotoTrackItem set earlier.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackMenuItem != null) {
			if (playlist == null || audioService == null) gotoTrackMenuItem.setVisible(false);
			else {
				boolean servicePlaysPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// Example: showing track 2 while the playlist's current track is 5 and the service
				// runs this playlist shows Go to current track; once track 5 is loaded the item is
				// hidden again.
				boolean showGotoTrack = servicePlaysPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex;

				gotoTrackMenuItem.setVisible(showGotoTrack);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// isUntrackedLocalAudio is true for a remote enclosure that the cache does not report
			// as downloaded.
			boolean isUntrackedLocalAudio = item != null && item.isRemote() && !audioCacheService.isDownloaded(currentFileUrl);

			// Download and cancel are visible only for an enclosure that is not cached, delete only
			// for one that is.
			if (downloadMenuItem != null) downloadMenuItem.setVisible(isUntrackedLocalAudio == true && canDownload(currentFileUrl));
			// Cancel is shown while the file is queued or downloading.
			if (cancelDownloadMenuItem != null) cancelDownloadMenuItem.setVisible(isUntrackedLocalAudio == true && isQueuedOrDownloading(currentFileUrl));
			if (deleteMenuItem != null) deleteMenuItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl()));
		}
		else {
			if (downloadMenuItem != null) downloadMenuItem.setVisible(false);
			if (cancelDownloadMenuItem != null) cancelDownloadMenuItem.setVisible(false);
			if (deleteMenuItem != null) deleteMenuItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only the shown track index survives recreation; onCreate reads it back and onStart reloads
	 * the track.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}

	/**
	 * Picks the playlist and track, reads the play mode, binds the player and cache services and
	 * registers the receivers, guarding each step so a repeated start does not bind or register
	 * twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1598721384_07756df1d0_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int currentTrackIndex = -1;

			// A track index already held in the field, from saved state or an earlier start, takes
			// priority over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				currentTrackIndex = trackIndex;
				loadTrack(currentTrackIndex);
			}
			else {
				Intent startIntent = getIntent();

				if (startIntent != null) {
					currentTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);

					if (currentTrackIndex != -1) loadTrack(currentTrackIndex);
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The START intent with BIND_AUTO_CREATE creates the player service if needed;
		// audioServiceConnection then fills audioService.
		if (!playerConnected && !playerBindRequested) {
			playerBindRequested = true;
			Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// The cache service is started as well as bound, so as a started service it keeps
			// running after onStop unbinds; BIND_IMPORTANT raises its priority while bound.
			Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {
			// With the binding still in place, only the cache files are set again.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast_1598721384_07756df1d0_cache.dat");
		}

		// Each receiver is registered at most once per visible period; the null fields are the
		// guard, and onStop clears them after unregistering. LocalBroadcastManager delivers only
		// broadcasts sent inside this process.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");
			filter.addAction("com.callara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Before the player connects audioService is null, so this only looks the bar up; the
		// connection calls setupSeekBar again.
		setupSeekBar();
	}

	/**
	 * Saves the cache, releases both bindings and all three receivers, stops blinking and drops
	 * cached views so later lookups find them again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.saveCache(this, audioCacheService);

		// Unbinding happens when connected or when a bind is pending. Both flags are reset so
		// that onStart binds again.
		if (playerConnected || playerBindRequested) {
			unbindService(audioServiceConnection);
			playerConnected = false;
			playerBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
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

		// Blinking starts again when the service reconnects paused on this track.
		stopBlinking();

		statusText = null;
		seekBar = null;
	}

	/**
	 * A swatch color of -1 leaves the control strip and episode header backgrounds unchanged; the
	 * text color is always applied, and -1 there makes applyTintColor read the toolbar theme
	 * instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {

		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);

			if (playerControls != null) playerControls.setBackgroundColor(toolbarColor);

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

			if (episodeHeader != null) episodeHeader.setBackgroundColor(toolbarColor);
		}

		applyTintColor(textColor);
	}

	@Override
	protected void setContentView() {setContentView(R.layout.audio_episode_main);}

	/**
	 * Allows a download for any status except queued, downloading, downloaded or playing, so NONE,
	 * STREAMING, PAUSED, CANCELLED and ERROR all allow it; with no bound cache it is never
	 * allowed.
	 */
	private boolean canDownload(String fileUrl) {
		if (audioCacheService == null) return false;

		CacheState status = audioCacheService.getStatus(fileUrl);

		return status != CacheState.QUEUED &&
				status != CacheState.DOWNLOADING &&
				status != CacheState.DOWNLOADED &&
				status != CacheState.PLAYING;
	}

	/**
	 * Makes the track at newTrackIndex the shown track and fills the title, ordinal, date,
	 * description and artist views; when the playlist has no item there nothing changes. It then
	 * refreshes the cache status, total time, stored position, menu items and controls.
	 */
	private void loadTrack(int newTrackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(newTrackIndex);

			if (item != null) {
				trackIndex = newTrackIndex;

				String itemTitle = item.title;
				String itemDescription = item.description;
				String itemDate = "";

				// A parseable date becomes a relative span from now, counted in minute steps with
				// abbreviated wording; an unparseable one is shown as written, and an empty one
				// hides the date line.
				if (item.date != null && item.date.length() > 0) {
					Date dt = DateParser.parse(item.date);

					if (dt == null) itemDate = item.date;
					else {
						String relative;

						Date now = new Date();
						long gmt = dt.getTime();
						relative = DateUtils.getRelativeTimeSpanString(gmt, now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();

						itemDate = relative;
					}
				}

				TextView itemTitleText = (TextView) findViewById(R.id.title_text);

				if (itemTitleText != null) itemTitleText.setText(itemTitle);

				itemTitleText = (TextView) findViewById(R.id.track_text);

				if (trackIndex != -1 && playlist != null) {
					String trackOrdinal;
					// The ordinal is one-based: index 0 in a playlist of 12 passes 1 and 12 to the
					// x_of_y string.
					trackOrdinal = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

					if (itemTitleText != null) {
						itemTitleText.setText(trackOrdinal);
						itemTitleText.setVisibility(View.VISIBLE);
					}
				}
				else if (itemTitleText != null) itemTitleText.setVisibility(View.GONE);

				itemTitleText = (TextView) findViewById(R.id.date_text);

				if (itemDate != null && itemDate.length() > 0) {
					if (itemTitleText != null) {
						itemTitleText.setText(itemDate);
						itemTitleText.setVisibility(View.VISIBLE);
					}
				}
				else if (itemTitleText != null) itemTitleText.setVisibility(View.GONE);

				itemTitleText = (TextView) findViewById(R.id.description_text);

				if (itemTitleText != null) {
					// A null description shows the no_description string; an empty one is shown as
					// empty.
					if (itemDescription == null) itemDescription = getString(R.string.no_description);

					itemTitleText.setText(itemDescription);
				}

				itemTitleText = (TextView) findViewById(R.id.artist_heading);
				View itemTitleLine = findViewById(R.id.artist_line);
				TextView itemArtistText = (TextView) findViewById(R.id.artist_text);
				String itemArtist = "";

				if (itemArtist.length() > 0) {
					if (itemTitleText != null) itemTitleText.setVisibility(View.VISIBLE);
					if (itemTitleLine != null) itemTitleLine.setVisibility(View.VISIBLE);
					if (itemArtistText != null) {
						itemArtistText.setText(itemArtist);
						itemArtistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (itemTitleText != null) itemTitleText.setVisibility(View.GONE);
					if (itemTitleLine != null) itemTitleLine.setVisibility(View.GONE);
					if (itemArtistText != null) itemArtistText.setVisibility(View.GONE);
				}

				refreshCacheStatus(item.uri);

				CacheState status = getCacheStatus(item.uri);

				// The download bar stays only while this enclosure is downloading, so moving to
				// another track hides it.
				if (status != CacheState.DOWNLOADING) hideDownloadProgress();

				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

					// Duration is counted in seconds while the bar uses thousandths of that, so 90
					// seconds gives a max of 90000; a duration of 0 or less leaves the max and the
					// total text unchanged.
					if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
				}

				// Shows the stored position; setupSeekBar later replaces it with the live one when
				// the player is on this track.
				restoreSeekProgress(item.uri);

				updateGotoTrackItem();

				updateMenuItems();
				updateControls();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ResourceLookup.getName(this, activityId)).append(")");
			}
		}
	}

	/**
	 * Adds an item only when its id is not yet in the menu, so overlapping checks in
	 * onCreateContextMenu never add an entry twice.
	 */
	private static void addContextMenuItem(ContextMenu menu, int menuItemId, int menuItemTitle) {
		if (menu.findItem(menuItemId) == null) {
			menu.add(Menu.NONE, menuItemId, 0, menuItemTitle);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; isCurrentFile
	 * and the receivers' non-empty checks keep that from matching any broadcast.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) return item.uri;
		}

		return "";
	}

	/**
	 * Marks the file PAUSED in the cache, then sends PAUSE to the player, so the stored status
	 * changes before the player's STATE_CHANGED broadcast arrives.
	 */
	private void pausePlayback() {
		boolean servicePlaysThisTrack = (audioService == null ? false :
				playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

		// Only act if the audio service is playing the track shown by this activity
		if (servicePlaysThisTrack) {
			if (audioCacheService != null) audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);

			Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Starts the shown track. Live streams and local files play at once; a remote enclosure plays
	 * from the cache when downloaded, streams when playerType is STREAM, and otherwise starts a
	 * download when canDownload allows it. Each play request carries the bar's position as SEEK_TO
	 * and stores it as the file's level.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			// Handing over the playlist first makes the service play this playlist even when
			// another one was active.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item == null) return;
			else if (item.isLiveStream() || item.isLocalFile()) {
				Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekProgress();
				intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
				if (audioCacheService != null) audioCacheService.setLevel(item.uri, seekTo);

				showCacheStatus(CacheState.PLAYING);

				startAndBindService(intent);
			}
			else if (item.isRemote()) {
				if (audioCacheService != null) {
					// A downloaded enclosure plays from the cache whatever the requested mode is.
					if (audioCacheService.isDownloaded(item.uri)) {
						Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekProgress();
						intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
						audioCacheService.setLevel(item.uri, seekTo);

						CacheState status = CacheState.PLAYING;

						// The label is STREAMING only when the service is already on this same
						// file and still streaming it; otherwise PLAYING.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
							if (audioService.isStreaming()) {
								status = CacheState.STREAMING;
							}
						}

						showCacheStatus(status);

						startAndBindService(intent);
					}
					else if (playerType == PlayerType.STREAM) {
						Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekProgress();
						intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
						audioCacheService.setLevel(item.uri, seekTo);

						// The label is PLAYING instead when the service is already on this file
						// and playing the cached copy.
						CacheState status = CacheState.STREAMING;

						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
							if (audioService.isPlayingCachedFile()) {
								status = CacheState.PLAYING;
							}
						}

						showCacheStatus(status);

						startAndBindService(intent);
					}
					else if (canDownload(item.uri)) {
						// Download
						final String fileUrl = item.uri;

						boolean externalStorageAvailable = false;

						// Reached only outside stream mode; a status that canDownload rejects,
						// such as QUEUED, skips this branch and the call does nothing.
						if (fileUrl == null || fileUrl.length() == 0) return;
						externalStorageAvailable = StorageUtils.isExternalStorageAvailable();

						// Downloads need external storage; without it only a toast appears.
						if (!externalStorageAvailable) {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
						else {
							// The bar position is stored before the download starts, so playback
							// later begins there.
							audioCacheService.setLevel(item.uri, getSeekProgress());
							if (!audioCacheService.download(fileUrl, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				else Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and makes a tap on the surrounding button strip do the
	 * same as the visible button.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) buttonsView.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);

		if (playButton != null) playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
	}

	/**
	 * With -1 the color comes from the toolbar theme attribute, and when the theme attribute is 0
	 * tintColor keeps its current value; any other value is used directly. The color is then
	 * applied to both icons and five texts.
	 */
	private void applyTintColor(int textColor) {
		if (textColor == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));

				tintColor = textColor;
			}
		}
		else tintColor = textColor;

		ImageView img;
		TextView txt;

		img = (ImageView) findViewById(R.id.play);
		if (img != null) img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView) findViewById(R.id.pause);
		if (img != null) img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) txt.setTextColor(tintColor);

		txt = (TextView) findViewById(R.id.status_text);
		if (txt != null) txt.setTextColor(tintColor);

		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null) txt.setTextColor(tintColor);

		txt = (TextView) findViewById(R.id.track_text);
		if (txt != null) txt.setTextColor(tintColor);

		txt = (TextView) findViewById(R.id.date_text);
		if (txt != null) txt.setTextColor(tintColor);
	}

	/**
	 * startService delivers the intent's action to the player; a bind is requested only when not
	 * yet connected, and an existing connection just refreshes the seek bar.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!playerConnected) {
			playerBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			// Make sure this instance re-initializes the SeekBar properly
			setupSeekBar();
		}
	}

	private boolean isServicePlayingPlaylist() {
		// True if the audio service is playing the playlist managed by this instance of the activity
		return audioService == null ? false : playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrackPlaying() {
		// True if the audio service is playing the current playlist at the track shown by this activity
		return audioService == null ? false : playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Null or empty URLs never match, so an empty current URL cannot equal a missing or empty
	 * extra.
	 */
	private boolean isCurrentFile(String fileUrl) {
		return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
	}

	/**
	 * NONE when the cache is not bound.
	 */
	private CacheState getCacheStatus(String fileUrl) {
		if (audioCacheService != null) return audioCacheService.getStatus(fileUrl);

		return CacheState.NONE;
	}

	/**
	 * Prefers the cache's status and uses whenNone only for NONE. Example: a downloaded file being
	 * played shows DOWNLOADED, while a file with no stored status shows the fallback, such as
	 * PLAYING.
	 */
	private CacheState resolveCacheStatus(String fileUrl, CacheState whenNone) {
		CacheState status;

		if (audioCacheService != null) status = audioCacheService.getStatus(fileUrl);
		else status = CacheState.NONE;

		if (status != CacheState.NONE) return status;

		return whenNone;
	}

	/**
	 * Writes only when there is a file URL, a bound cache and a playlist; otherwise nothing is
	 * stored.
	 */
	private void saveCacheStatus(String fileUrl, CacheState status) {
		if (fileUrl != null && audioCacheService != null && playlist != null) {
			int position;

			if (isCurrentTrackPlaying()) position = audioService.getCurrentPosition();
			else position = -1;

			// A position of -1 means the player is not on this track, so only the status is
			// written and the stored position is left alone.
			if (position != -1) audioCacheService.setLevelWithStatus(fileUrl, position, status);
			else audioCacheService.setStatus(fileUrl, status);
		}
	}

	/**
	 * The bar's progress, or 0 when the bar does not exist; playTrack sends it as SEEK_TO and
	 * stores it as the file's level.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) return seekBar.getProgress();

		return 0;
	}

	/**
	 * Compares the playlist's current index, not the service's track, with the shown track; false
	 * without a playlist.
	 */
	private boolean isCurrentTrack() {
		return playlist == null ? false : playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True only while the cache reports DOWNLOADING; false with no bound cache.
	 */
	private boolean isDownloading(String fileUrl) {
		if (audioCacheService == null) return false;

		return audioCacheService.getStatus(fileUrl) == CacheState.DOWNLOADING;
	}

	/**
	 * Like isDownloading but also true for a file waiting in the download queue.
	 */
	private boolean isQueuedOrDownloading(String fileUrl) {
		if (audioCacheService == null) return false;

		CacheState status = audioCacheService.getStatus(fileUrl);

		return status == CacheState.QUEUED ||
				status == CacheState.DOWNLOADING;
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its own label.
	 */
	private void showCacheStatus(CacheState status) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) statusText.setText("");
			else statusText.setText(status.getLabel(this));
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(text);
	}

	/**
	 * While the cache is unbound this does nothing and the previous status text remains.
	 */
	private void refreshCacheStatus(String fileUrl) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(fileUrl);
			showCacheStatus(status);
		}
	}

	private void restoreSeekProgress(String fileUrl) {
		if (audioCacheService != null) {
			int level = audioCacheService.getPosition(fileUrl);

			// A stored position of 0 or less resets the bar.
			if (level > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(level);
					setCurrentTimeText(TimeFormatter.formatTime(level));
				}
			}
			else resetSeekBar();
		}
	}

	/**
	 * Shows Go to current track when the service is on this playlist and the playlist's current
	 * track is not the shown one; the options menu is rebuilt only when the visibility actually
	 * changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackMenuItem != null) {
			boolean isVisibleNow = gotoTrackMenuItem.isVisible();
			boolean showGotoTrack = false;

			if (audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack()) {
				showGotoTrack = true;
			}

			if (isVisibleNow != showGotoTrack) {
				gotoTrackMenuItem.setVisible(showGotoTrack);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(text);
	}

	/**
	 * Keeps the download, cancel and delete items in line with the cache state for the shown track
	 * and rebuilds the options menu only if at least one of them changed; with no cache or no
	 * playlist all three are hidden.
	 */
	private void updateMenuItems() {
		boolean reloadMenuItems = false;

		if (audioCacheService != null && playlist != null) {
			String currentFileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isUntrackedLocalAudio = item != null && item.isRemote() && !audioCacheService.isDownloaded(currentFileUrl);

			if (downloadMenuItem != null) {
				boolean isVisibleNow = downloadMenuItem.isVisible();
				boolean showDownload = isUntrackedLocalAudio && canDownload(currentFileUrl);

				if (isVisibleNow != showDownload) {
					downloadMenuItem.setVisible(showDownload);
					reloadMenuItems = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				boolean isVisibleNow = cancelDownloadMenuItem.isVisible();
				// Cancel is shown here only while the file is downloading.
				boolean showCancelDownload = isUntrackedLocalAudio && isDownloading(currentFileUrl);

				if (isVisibleNow != showCancelDownload) {
					cancelDownloadMenuItem.setVisible(showCancelDownload);
					reloadMenuItems = true;
				}
			}
			if (deleteMenuItem != null) {
				boolean isVisibleNow = deleteMenuItem.isVisible();
				boolean showDelete = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl());

				if (isVisibleNow != showDelete) {
					deleteMenuItem.setVisible(showDelete);
					reloadMenuItems = true;
				}
			}
		}
		else {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				reloadMenuItems = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				reloadMenuItems = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				reloadMenuItems = true;
			}
		}

		if (reloadMenuItems) supportInvalidateOptionsMenu();
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(text);
	}

	/**
	 * When the service is on the shown track, aligns the buttons, blinking and status line with
	 * its playback state; for any other track it shows play and stops blinking.
	 */
	private void updateControls() {
		if (isCurrentTrackPlaying()) {
			updatePlayPauseButtons(audioService.isPlaying());

			// Reflect the playback state of the service
			AudioService.PlaybackState state = audioService.getPlaybackState();

			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();

				stopBlinking();
				showCacheStatus(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				showCacheStatus(CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				// Stopped shows the saved position, or 0, and stops the blinking.
				resetSeekBar();
				restoreSeekProgress(getCurrentFileUrl());
				stopBlinking();
				showCacheStatus(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
		else {
			updatePlayPauseButtons(false);
			stopBlinking();
		}
	}

	/**
	 * Moves the bar and time text to zero without touching the stored level.
	 */
	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the bar up again, since onStop clears it, and does nothing more without a bound
	 * player. With the player prepared on this track, max, position and total come from the
	 * service and polling starts; otherwise the position stored in the cache is shown.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean servicePlaysThisPlaylist = playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist());
			boolean servicePlaysThisTrack = servicePlaysThisPlaylist && audioService.currentTrackIndex == trackIndex;

			if (audioService.isPrepared() && servicePlaysThisTrack) {
				int totalPlayTime = audioService.getDuration();

				// Max, position and total all come from the service, so they share the units
				// progressUpdater writes later.
				seekBar.setMax(totalPlayTime);

				int pos = audioService.getCurrentPosition();

				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalPlayTimeSeconds = audioService.getDuration();

				String time = totalPlayTimeSeconds > 0 ? TimeFormatter.formatTime(totalPlayTimeSeconds) : "0:00";
				setTotalTimeText(time);

				// Update progress every second, but only while actually playing
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				AudioItem item = null;

				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && item != null) {
					int level = audioCacheService.getPosition(item.uri);

					if (level > 0) {
						seekBar.setProgress(level);
						setCurrentTimeText(TimeFormatter.formatTime(level));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else seekBar.setProgress(0);
			}

			// Each call sets a new listener, replacing the one from the previous call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are handled, so setProgress calls from code never seek. The
					// level is stored even when the service is elsewhere, so the next play starts
					// there; dragging to 30000 on an idle track only updates the text and the
					// stored level.
					if (fromUser && audioService != null) {
						// Only seek if the audio service is playing the playlist managed by this instance of the activity,
						// and the service is playing the track shown here
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.formatTime(progress));

						if (audioCacheService != null) {
							audioCacheService.setLevel(getCurrentFileUrl(), progress);
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {}
			});

			// Pause shows only while the service is playing this very track.
			boolean playbackActive = audioService.isPlaying() && servicePlaysThisTrack;

			updatePlayPauseButtons(playbackActive);
		}
	}

	private void startBlinking() {
		if (textBlinker != null) textBlinker.start();
	}

	/**
	 * Making the text visible again keeps it from staying hidden when blinking stops mid-cycle.
	 */
	private void stopBlinking() {
		if (textBlinker != null && currentTimeText != null) {
			textBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tapping play starts the shown track in the preferred mode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick (View v) {pausePlayback();}
	}

	/**
	 * Reacts to cache broadcasts; apart from LOADED, which checks the cache file name, each one
	 * applies only when its file extra equals the shown track's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override	// BroadcastReceiver
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.callara.extra.FILENAME");

				if (fileName != null &&
						(
								fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1598721384_07756df1d0_cache.dat"))) {
					// The cache file has been read. Update the menus if necessary
					updateMenuItems();
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// The cacher has started downloading a file. Update the menus if necessary.

				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The cacher has finished downloading a file. Hide the progress bar and update the menus and status.

				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					hideDownloadProgress();

					updateMenuItems();

					showCacheStatus(CacheState.DOWNLOADED);

					// The downloaded status is saved with the player's position when it is on this
					// track.
					saveCacheStatus(fromUri, CacheState.DOWNLOADED);
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				// The cacher has deleted a file. Update the status and menus if necessary.

				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// Show a "deleted" message, then the current status after a delay
					setStatusText(context.getString(R.string.status_deleted));

					// The deleted message shows for 4500 ms, then gives way to the player's
					// playing or paused state, or to the cache's status when the player is idle or
					// unbound.
					if (handler != null) {
						handler.postDelayed(
								new Runnable() {
									@Override
									public final void run () {
										if (audioService != null) {
											if (audioService.isPlaying()) {
												showCacheStatus(CacheState.PLAYING);
											}
											else if (audioService.isPaused()) {
												showCacheStatus(CacheState.PAUSED);
											}
											else if (audioCacheService != null) {
												showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
											}
										}
										else if (audioCacheService != null) showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));

										updateMenuItems();
									}
								},
								4500);
					}

					Toast.makeText(Podcast_1598721384_07756df1d0_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
				// The cacher has cancelled downloading a file.
				// Update the menus and status if necessary.
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					showCacheStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				// The cacher has encountered an error. Show it and update the menus if necessary.

				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// Show the error
					String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else showCacheStatus(CacheState.ERROR);

					updateMenuItems();
				}
			}
			else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The cacher has changed a file's status. Show it and update the menus if necessary.

				String fromUri = intent.getStringExtra("com.callara.extra.FILE");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// Show the new status
					String statusName = intent.getStringExtra("com.callara.extra.STATUS");

					if (statusName != null) {
						// valueOf throws IllegalArgumentException for a name that is not a
						// CacheState constant.
						CacheState status = CacheState.valueOf(statusName);

						showCacheStatus(status);

						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Follows player broadcasts: state changes for the shown track, position updates for its file,
	 * track changes within this playlist, and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				// The audio state has changed...

				String state = intent.getStringExtra("com.callara.extra.STATE");
				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

				// A state is applied only when it comes from player type 2, the playlist's current
				// index is the shown track and the broadcast item equals that track; any other
				// state sets the controls here back to idle.
				if (playerType == 2
						&& playlist != null &&
						currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem()
						)) {

					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					boolean isPlaying = playbackState == AudioService.PlaybackState.Playing;

					updatePlayPauseButtons(isPlaying);

					if (isPlaying) {
						setupSeekBar();
						stopBlinking();
						showCacheStatus(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
						showCacheStatus(CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						showCacheStatus(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						// Show buffering text if the current track is an enclosure not in the cache
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null &&
									item.isRemote() &&
									(audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}

					// Update the menus if we have started playback
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) updateGotoTrackItem();
				}
				// Make sure the user can see that the play/pause button is no longer active for a different playlist or a different track
				else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.callara.extra.FILE");

				if (isCurrentFile(fileName)) {
					// A missing position counts as 0; it is shown and also stored as the file's
					// level.
					int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}

					if (audioCacheService != null) audioCacheService.setLevel(fileName, seekPosition);
				}
			}
			else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text
			}
			else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {

				// Update the current track indicator
				int newTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);

				// Example: showing track 3 while the service moves to track 4 of this playlist
				// loads track 4; track changes in another playlist are ignored.
				if (newTrackIndex != trackIndex && isServicePlayingPlaylist()) loadTrack(newTrackIndex);
			}
			else if ("com.callara.broadcast.ERROR".equals(action)) {
				if (audioService != null) showCacheStatus(CacheState.ERROR);
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the shown enclosure, each checked
	 * against its FROM_URI extra.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// The downloader has made progress
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// Show the progress message
					long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);

					// A total of 0 means the size is unknown: only the byte count is shown and the
					// progress bar is left as it is.
					if (totalBytes > 0) {
						String progressText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(progressText);

						// Byte counts go through toProgressValue before being used as the bar's max
						// and progress.
						int progress = TimeFormatter.toProgressValue(progressBytes);
						int total = TimeFormatter.toProgressValue(totalBytes);

						if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides itself once the converted progress is no longer below
							// the converted total.
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					}
					else {
						String progressText = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusText(progressText);
					}

					updateMenuItems();
				}
			}
			else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// The downloader has cancelled the download
				// Update the menus and status if necessary
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					showCacheStatus(CacheState.CANCELLED);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
				// The downloader has encountered an error
				// Show it and update the menus if necessary
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// Show the error
					String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else showCacheStatus(CacheState.ERROR);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Looks the bar up lazily, as the progress handler does, and hides it.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}
}
