/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, seek,
 * download and delete it. onStart binds an audio playback service and an audio cache service and
 * registers local broadcast receivers for the player, the file downloader and the cache; onStop
 * saves the cache, unbinds and unregisters them. Those broadcasts and the service connections keep
 * the seek bar, play and pause buttons, status text, download bar and menu items in step. Playback
 * goes through playTrack, which either sends a PLAY intent to the audio service or asks the cache
 * to download. The playlist and trackIndex fields select the shown item, and nearly every helper
 * reads both, so loadTrack sets trackIndex before it refreshes the views.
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

public class Podcast_1586791069_1bea4c0a7f_Episode extends AndromoActivity
{
	// Never assigned, so the download entries of the menus stay hidden
	private static boolean downloadEnabled;
	/**
	 * Shared by every instance. It is used only by isParentReachable, with the key "material".
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	/**
	 * Set once a bind to the audio service has been issued, so onStart does not bind a second time
	 * before the connection arrives. onStop unbinds when either this or serviceConnected is true,
	 * which also releases a bind that is still pending.
	 */
	private boolean audioBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * True from the cache service's onServiceConnected until onServiceDisconnected or onStop.
	 * onStart re-selects the cache files directly while this is true, instead of binding again.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The flag the blinker flips on each tick to show or hide the current-time text.
	 */
	private boolean titleVisible;
	/**
	 * Holds the last vibrant swatch color, which is used as the background of the controls and the
	 * episode header.
	 */
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The playlist of the shown episode. When the audio service holds the same playlist, the
	 * service's instance replaces this one, so getCurrentIndex and the playback state then follow
	 * the service.
	 */
	private Playlist playlist;
	/**
	 * These four menu items are captured in onCreateOptionsMenu and stay null until the options
	 * menu exists. Every visibility update checks them for null.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Lazily looked-up views. onStop clears statusTextView and seekBar, so they are found again
	 * after the next start.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private boolean serviceConnected;

	/**
	 * Stays -1 until onCreate looks up the id registered for the parent podcast class.
	 */
	int parentIndex = -1;

	/**
	 * Position of the shown item in playlist, with -1 meaning none. It is saved under the key
	 * "Track" and restored in onCreate.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;
	/**
	 * STREAM until onStart reads the preferred mode. The play button and context item 15 use this
	 * value, while item 14 always streams.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Posts the delayed status refresh that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private int tintColor = 0xdfffffff;

	/**
	 * The container view switches between these two shared listeners, so a tap on it pauses while
	 * playing and plays otherwise.
	 */
	private Podcast_1586791069_1bea4c0a7f_Episode.PlayClickListener playClickListener = new Podcast_1586791069_1bea4c0a7f_Episode.PlayClickListener();
	private Podcast_1586791069_1bea4c0a7f_Episode.PauseClickListener pauseClickListener = new Podcast_1586791069_1bea4c0a7f_Episode.PauseClickListener();

	/**
	 * Reconciles this screen's playlist with the service's playlist once the audio service is
	 * bound.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries a reference to the service. If that reference yields null,
			// nothing else happens and serviceConnected stays false.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService != null) {
				serviceConnected = true;
				// Draws the seek bar from the service before the playlists are compared, so a
				// track that is already playing shows its position at once.
				updateSeekBar();
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// Same playlist: adopt the service's instance so the current index and
						// playback state come from it.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
						} else {
							// Different playlist: the service's playlist is replaced only when it
							// is not preparing, playing or paused, so playback of another playlist
							// is not cut off.
							if (!(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
								  servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
								  servicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						// The service has no playlist or an empty one, so it takes this screen's
						// playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilds the options menu, because the go-to-track item depends on which
					// playlist the service holds.
					supportInvalidateOptionsMenu();
					// A service that is paused on the shown track resumes the blinking time
					// display, which a fresh screen would otherwise lack.
					if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				} else {
					// This screen has no playlist yet. It adopts the service's playlist only when
					// the player type is 2 and the playlist names this activity class, either
					// exactly or by a name fragment, and then shows the playlist's current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						String activityName = Podcast_1586791069_1bea4c0a7f_Episode.this.getClass().getName();
						if (activityName.equals(servicePlaylist.activityClassName) ||
							activityName.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The service has gone away, so the connected flag and reference are cleared.
			// audioBindRequested stays as it was.
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Selects this podcast's cache files once the cache service is bound, then refreshes the
	 * status, saved position and menu items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			// Set even when the reference yields null, so onStop still unbinds.
			cacheBound = true;
			if (cacheService != null) {
				// audio_cache.dat becomes the current cache file and this podcast's own cache file
				// is preloaded. A LOADED broadcast for either file later refreshes the menus.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.preloadFile("Podcast_1586791069_1bea4c0a7f_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						// The saved position is restored only when the service is not on this
						// track. This keeps the live position drawn by updateSeekBar from being
						// overwritten by an older stored value.
						boolean playing = audioService != null &&
										  playlist.isSamePlaylist(audioService.getPlaylist()) &&
										  audioService.currentTrackIndex == trackIndex;
						if (!playing) {
							restoreSeekProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the view when titleVisible is true and hides it otherwise, then
			// flips the flag, so the time alternates between visible and hidden. stopBlinking
			// forces it back to visible.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. updateSeekBar schedules it; it reschedules
	 * itself only while playing, so a pause or stop ends the loop after one last update.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// The bar moves only when the service plays this playlist at the shown index. For
				// another track the runnable still reschedules but leaves the bar alone.
				boolean sameTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
					audioService.currentTrackIndex == trackIndex;
				if (sameTrack) {
					int seekPosition = audioService.getCurrentPosition();
					// A position of 0 or less, or a negative error value, shows 0 and "0:00".
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Finds the seek bar on first use and caches it. It returns null when the layout has no such
	 * view.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}

	/**
	 * Prefers the cache's view of the file and uses fallback only when the cache has no entry or
	 * the service is unbound. For example, DOWNLOADED stays DOWNLOADED, while NONE with fallback
	 * PLAYING gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String fileUrl, CacheItem.CacheState fallback) {
		CacheItem.CacheState result = (cacheService != null) ? cacheService.getStatus(fileUrl) : CacheItem.CacheState.NONE;
		if (result == CacheItem.CacheState.NONE)
			result = fallback;
		return result;
	}

	/**
	 * A color of -1 means derive the tint from the toolbar theme: the text color its style
	 * gives. When the theme attribute resolves to 0, the previously set tint is kept.
	 */
	private void applyTintColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		// The same tint goes to the play and pause icons through an SRC_IN filter and to five text
		// views. A view missing from the layout is skipped.
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(tintColor);
		}
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(tintColor);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(tintColor);
		}
		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (trackView != null) {
			trackView.setTextColor(tintColor);
		}
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateView != null) {
			dateView.setTextColor(tintColor);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Delegates to the shared navigation helper with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The class names that may act as this screen's parent come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// The activity is finished before the base back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * Starts the service with the PLAY intent so playback outlives this binding. It binds only
	 * when not yet connected; when already connected, onServiceConnected will not run again, so
	 * the seek bar is refreshed here directly.
	 */
	private void startAndBindAudio(Intent audioIntent)
	{
		startService(audioIntent);
		if (!serviceConnected) {
			audioBindRequested = true;
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds the item only if no item with that id exists, so repeated calls while the menu is built
	 * never produce duplicates. New items use group 0 and order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
		MenuItem item = menu.findItem(itemId);
		if (item == null) {
			menu.add(0, itemId, 0, stringId);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label.
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * The bar stays visible only while progress is below max. For example, 40 of 100 shows it and
	 * 100 of 100 hides it.
	 */
	private void showDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps a playback state pushed by the service onto the buttons, the blinking time and the
	 * status text. Playing prefers the cache's status, so a stream shows STREAMING rather than
	 * PLAYING.
	 */
	private void updatePlaybackState(AudioService.PlaybackState playbackState) {
		updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
		CacheItem.CacheState status;
		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			status = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			startBlinking();
			status = CacheItem.CacheState.PAUSED;
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			status = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
		} else {
			// Preparing shows "buffering" only for a remote file that is not downloaded, or when
			// the cache is unbound. Preparing and any other state return without calling
			// setStatusText, so the previous status stays.
			if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack != null && currentTrack.isRemote() &&
						(cacheService == null || !cacheService.isDownloaded(currentTrack.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		setStatusText(status);
	}

	/**
	 * The current position is saved with the status only while the audio service plays or pauses
	 * this track. Otherwise seekPosition is -1 and only the status is stored.
	 */
	private void saveDownloadedStatus(String fileUrl, CacheItem.CacheState status) {
		// Nothing is stored without a URL, a bound cache service and a playlist.
		if (fileUrl != null && cacheService != null && playlist != null) {
			int seekPosition;
			// isCurrentTrackPlaying already ensures audioService is not null before the isPlaying
			// and isPaused calls.
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				seekPosition = audioService.getCurrentPosition();
			} else {
				seekPosition = -1;
			}
			if (seekPosition != -1) {
				cacheService.setLevelWithStatus(fileUrl, seekPosition, status);
				return;
			}
			cacheService.setStatus(fileUrl, status);
		}
	}

	/**
	 * Decides how the shown track starts. Local files, assets and live streams play at once;
	 * downloaded remote files play from the cache; other remote files stream in STREAM mode and
	 * are otherwise queued for download. Each PLAY intent carries the seek bar position as
	 * SEEK_TO, which is also stored as the file's level.
	 */
	private void playTrack(PlayerType playMode) {
		// An unset index such as -1, or an index beyond the end, does nothing.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist and is made active before the PLAY intent is sent, so
			// the intent's TRACK_INDEX refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Live streams play directly like local files and resources.
				if (!item.isLocalFile() && !item.isAsset() && !item.isLiveStream()) {
					// Remote and not live: which path runs depends on the cache, so a missing
					// cache service ends with an error toast and nothing plays.
					if (!item.isLiveStream() && item.isRemote()) {
						if (cacheService != null) {
							// The file is already in the cache, so it plays from there whatever
							// the play mode is.
							if (cacheService.isDownloaded(item.uri)) {
								Intent audioIntent = new Intent("com.callara.audio.action.PLAY", null,
																getApplicationContext(), AudioService.class);
								audioIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
								audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekProgress();
								audioIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
								cacheService.setLevel(item.uri, seekPosition);
								// STREAMING is shown only when the service is already on this file
								// and streaming it. Otherwise the status is PLAYING.
								setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
											  ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startAndBindAudio(audioIntent);
								return;
							}
							// Stream mode plays over the network even though the file is not
							// cached.
							if (playMode == PlayerType.STREAM) {
								Intent audioIntent = new Intent("com.callara.audio.action.PLAY", null,
																getApplicationContext(), AudioService.class);
								audioIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
								audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekProgress();
								audioIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
								cacheService.setLevel(item.uri, seekPosition);
								setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()
											  ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAndBindAudio(audioIntent);
								return;
							}
							// Any other mode downloads instead of playing, but only when the file
							// is not already queued, downloading, downloaded or playing. A file in
							// one of those states does nothing here.
							if (isDownloadable(item.uri)) {
								String fileUrl = item.uri;
								if (fileUrl != null && fileUrl.length() > 0) {
									// Downloads need external storage. Without it a toast is
									// shown. An empty URL returns silently.
									if (StorageUtils.isExternalStorageAvailable()) {
										cacheService.setLevel(item.uri, getSeekProgress());
										// The seek position is stored first, so a later play
										// resumes where the bar was. A false return from download
										// shows an error toast.
										if (!cacheService.download(fileUrl, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// A file that is local, an asset or live skips the cache checks and plays
					// directly. The level is stored only while the cache service is bound.
					Intent audioIntent = new Intent("com.callara.audio.action.PLAY", null,
													getApplicationContext(), AudioService.class);
					audioIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekProgress();
					audioIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setLevel(item.uri, seekPosition);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startAndBindAudio(audioIntent);
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The container's click listener is switched to
	 * match, so a tap on it always does the opposite of the current state.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * False without a bound cache. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING counts, so STREAMING, PAUSED or NONE still allow a download.
	 */
	private boolean isDownloadable(String fileUrl) {
		if (cacheService == null)
			return false;
		CacheItem.CacheState status = cacheService.getStatus(fileUrl);
		boolean downloadable = status != CacheItem.CacheState.QUEUED &&
							   status != CacheItem.CacheState.DOWNLOADING &&
							   status != CacheItem.CacheState.DOWNLOADED &&
							   status != CacheItem.CacheState.PLAYING;
		return downloadable;
	}

	/**
	 * Shows the item at the given index and makes it the current track. An index with no item
	 * leaves trackIndex and the views unchanged.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				String date = "";
				if (item.date != null && item.date.length() > 0) {
					// A parsed date is shown relative to now, abbreviated, with one-minute
					// resolution (1000 * 60 ms). A date that does not parse is shown as its raw
					// text.
					Date dt = DateParser.parse(item.date);
					Date now = new Date();
					if (dt != null) {
						CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), 1000 * 60,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						date = relativeDate.toString();
					} else {
						date = item.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The counter is 1-based. For example, index 2 in a playlist of 10 reads as
					// item 3 of 10.
					String subtitle = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(subtitle);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}
				TextView dateView = (TextView) findViewById(R.id.date_text);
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
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// A null description shows the placeholder string, but an empty one is shown
					// as empty.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionView.setText(description);
				}

				String authorsLabel = "";

				TextView authorsHeadingView = (TextView) findViewById(R.id.artist_heading);
				View authorsLineView = findViewById(R.id.artist_line);
				TextView authorsView = (TextView) findViewById(R.id.artist_text);
				if (authorsLabel.length() > 0) {
					if (authorsHeadingView != null) {
						authorsHeadingView.setVisibility(View.VISIBLE);
					}
					if (authorsLineView != null) {
						authorsLineView.setVisibility(View.VISIBLE);
					}
					if (authorsView != null) {
						authorsView.setText(authorsLabel);
						authorsView.setVisibility(View.VISIBLE);
					}
				} else {
					if (authorsHeadingView != null) {
						authorsHeadingView.setVisibility(View.GONE);
					}
					if (authorsLineView != null) {
						authorsLineView.setVisibility(View.GONE);
					}
					if (authorsView != null) {
						authorsView.setVisibility(View.GONE);
					}
				}
				// The status comes from the cache, and the download bar stays visible only while
				// the cache reports DOWNLOADING.
				updateStatus(item.uri);
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// Duration is in seconds while the bar works in milliseconds, so 1800 s gives a
				// max of 1,800,000. A duration of 0 leaves the previous max in place.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// The saved position is restored before syncWithService, which can then replace it
				// with the live position when the service is on this track.
				restoreSeekProgress(item.uri);
				updateGotoMenuItem();
				updateCacheMenuItems();
				syncWithService();
				getActivityTitleForAnalytics();
				StringBuilder builder = new StringBuilder();
				builder.append("Podcast (").append(ResourceLookup.getName(this, parentIndex)).append(")");
			}
		}
	}

	/**
	 * Handles the long-press items added by onCreateContextMenu, ids 11 to 19. Cases that break
	 * fall through to the shared ending, and the others return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem playItem;
		Intent audioIntent;

		switch (item.getItemId())
		{
		case 11: // download and play
			if (playlist != null) {
				playItem = playlist.getItem(trackIndex);
				if (playItem != null) {
					// A fresh request code keeps this PendingIntent from matching an earlier one,
					// because the system treats PendingIntents with the same request code and
					// intent as equal.
					int requestCode = IdGenerator.nextId();
					PendingIntent pendingIntent = Podcast_1586791069_1bea4c0a7f.getPlayPendingIntent(Podcast_1586791069_1bea4c0a7f_Episode.this,
																	   playlist, trackIndex, playItem.title,
																	   requestCode);
					// With the cache service bound the download is started directly. Otherwise a
					// DOWNLOAD intent with AUTOPLAY and the pending intent starts the service.
					if (cacheService != null) {
						cacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
					} else {
						audioIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						audioIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
						audioIntent.putExtra("com.callara.extra.AUTOPLAY", true);
						audioIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(audioIntent);
					}
					break;
				}
			}
			return true;
		case 12: // download
			// A plain download with autoplay off, sent either directly or through a DOWNLOAD
			// intent when the service is unbound.
			if (cacheService != null) {
				cacheService.download(getCurrentFileUrl(), false);
			} else {
				audioIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				audioIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
				audioIntent.putExtra("com.callara.extra.AUTOPLAY", false);
				startService(audioIntent);
			}
			return true;
		case 13: // cancel download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case 14: // stream
			// Item 14 always streams, whatever the preferred mode is.
			playTrack(PlayerType.STREAM);
			break;
		case 15: // play
			playTrack(playMode);
			break;
		case 16: // pause
			// Pauses only when the service is on the shown track.
			if (isCurrentTrackPlaying()) pausePlayback();
			return true;
		case 17: // stop
			if (isPlaylistActive()) {
				audioIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}
			return true;
		case 18: // rewind
			// Seeks the service to 0 and stores level 0 for the playlist's current item, which is
			// the one the service plays. The bar is reset only if that item is also the shown one.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setLevel(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19: // delete
			// Deletes directly with a bound cache service, or through a DELETE intent that starts
			// the service.
			if (this.cacheService != null) {
				cacheService.deleteDownload(getCurrentFileUrl());
			} else {
				audioIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				audioIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
				startService(audioIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Inflates the episode controls, wires the buttons and their context menus, and finds the
	 * parent id. Loading the playlist and the track is left to onStart, which reads the playlist
	 * manager and the intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586791069_1bea4c0a7f_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id given in its own layout.
			stub.setInflatedId(View.NO_ID);
			View stubContent = stub.inflate();
			if (stubContent == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Registering the buttons for a context menu lets a long press open the play, download and
		// stop choices.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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

		if (parentIndex == -1) {
			parentIndex = ResourceLookup.getId(this, "com.callara.Podcast_1586791069_1bea4c0a7f");
		}

		if (savedInstanceState != null) {
			// The key matches onSaveInstanceState. A bundle without it yields 0.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast_1586791069_1bea4c0a7f_PlaylistManager.getCurrentPlaylist();
					loadTrack(newTrackIndex);
				}
			}
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the media stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyTintColor to take the tint from the toolbar theme until a swatch arrives.
		applyTintColor(-1);
	}

	/**
	 * Builds the long-press menu from the cache and playback state. Without a bound cache service
	 * or a playlist only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem playItem = playlist.getItem(trackIndex);
			// A remote file that is not cached yet offers download, cancel, stream, pause and
			// stop, as its state allows.
			if (playItem != null && playItem.isRemote() && !cacheService.isDownloaded(getCurrentFileUrl())) {
				// File needs to be downloaded.
				if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused. For example, NONE or CANCELLED shows the item.
				boolean canStream = false;
				if (cacheService != null) {
					CacheItem.CacheState status = cacheService.getStatus(getCurrentFileUrl());
					canStream = status != CacheItem.CacheState.STREAMING &&
								status != CacheItem.CacheState.DOWNLOADING &&
								status != CacheItem.CacheState.DOWNLOADED &&
								status != CacheItem.CacheState.PLAYING &&
								status != CacheItem.CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				} else {
					// The file is local or cached: play is offered unless this track is playing
					// now, and pause and stop follow the service's state.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only when the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete appears whenever the cache holds the file, whichever branch ran above.
			boolean isDownloaded = cacheService.isDownloaded(getCurrentFileUrl());
			if (isDownloaded) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Inflates the options menu and keeps references to the items that later visibility updates
	 * toggle. The share item is pinned to the action bar when it is shown and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDestroy()
	{
		// The blink timer would otherwise keep running and hold this screen.
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * A new intent replaces the playlist with the manager's current one when that exists, and
	 * loads TRACK_INDEX. An index of -1 keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null) {
			setIntent(intent);
			Playlist savedPlaylist = Podcast_1586791069_1bea4c0a7f_PlaylistManager.getCurrentPlaylist();
			if (savedPlaylist != null) {
				playlist = savedPlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Actions that open another screen break out of the switch to reach startActivity. All the
	 * others return right away.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		Intent intent;
		switch (itemId)
		{
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case R.id.delete:
			if (this.cacheService != null) {
				cacheService.deleteDownload(getCurrentFileUrl());
			} else {
				Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
				startService(deleteIntent);
			}
			return true;
		case R.id.download:
			if (this.cacheService != null) {
				cacheService.download(getCurrentFileUrl(), false);
			} else {
				Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
				downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the playlist's current index. -1 means nothing is current and shows a
				// toast.
				int playingTrack = playlist.getCurrentIndex();
				if (playingTrack != -1) {
					loadTrack(playingTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.rewind:
			// Works the same as context item 18: the service and the stored level are set to 0,
			// and the bar is reset only when the shown track is the one playing.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setLevel(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case R.id.share:
			// Builds "title (author, album, date) uri". For example, title T, author A and album B
			// with no date give "T (A, B) uri". A date that does not parse is dropped, but its
			// parentheses stay.
			String shareText = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					String itemTitle = currentItem.title;
					String itemAuthor = currentItem.artist;
					String itemAlbum = currentItem.album;
					String itemDate = currentItem.date;
					boolean hasAuthor = false;
					boolean hasAlbum = false;
					boolean hasDate = false;
					if (itemAuthor != null && itemAuthor.length() > 0) hasAuthor = true;
					if (itemAlbum != null && itemAlbum.length() > 0) hasAlbum = true;
					if (itemDate != null && itemDate.length() > 0) hasDate = true;
					if (hasAuthor || hasAlbum || hasDate) {
						itemTitle += " (";
						if (hasAuthor) {
							itemTitle += itemAuthor;
							if (hasAlbum) {
								itemTitle += ", " + itemAlbum;
							}
							if (hasDate) {
								Date dt = DateParser.parse(itemDate);
								if (dt != null) {
									itemTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasAlbum) {
							itemTitle += itemAlbum;
							if (hasDate) {
								Date dt = DateParser.parse(itemDate);
								if (dt != null) {
									itemTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasDate) {
							Date dt = DateParser.parse(itemDate);
							if (dt != null) {
								itemTitle += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						itemTitle += ")";
					}
					itemTitle += " ";
					shareText = itemTitle + currentItem.uri;
				}
				// When a playlist exists but has no item at trackIndex, shareText is still empty
				// and becomes the title argument.
				title = shareText;
			}
			// Sends plain text through the system share chooser, wrapped in the listening_to
			// string.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			break;
		case R.id.stop:
			if (isPlaylistActive()) {
				startService(new Intent("com.callara.audio.action.STOP",
										null,
										getApplicationContext(),
										AudioService.class));
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes visibility each time the menu is shown. The go-to item appears only when the
	 * service holds this playlist and its current index is set and differs from the shown track,
	 * for example when the service is on 4 and the screen shows 2.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlaylist &&
										 playingTrack != -1 &&
										 playingTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// With downloads disabled all three download items stay hidden, whatever the cache state
		// is.
		if (downloadEnabled) {
			if (cacheService != null && playlist != null) {
				String currentFile = getCurrentFileUrl();
				boolean isDownloadable = false;
				AudioItem item = playlist.getItem(trackIndex);
				// Download and cancel apply only to a remote file that is not cached yet. Delete
				// depends only on the file being cached.
				if (item != null && item.isRemote() && !cacheService.isDownloaded(currentFile)) isDownloadable = true;
				if (downloadItem != null)
					downloadItem.setVisible(isDownloadable && isDownloadable(currentFile));
				if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
				if (deleteItem != null) {
					deleteItem.setVisible(cacheService.isDownloaded(getCurrentFileUrl()));
				}
			} else {
				if (downloadItem != null)
					downloadItem.setVisible(false);
				if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(false);
				if (deleteItem != null)
					deleteItem.setVisible(false);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle saveState)
	{
		super.onSaveInstanceState(saveState);
		// Saved after the base state, under the key that onCreate reads back.
		saveState.putInt("Track", trackIndex);
	}

	/**
	 * Reloads the playlist and track, reads the play mode, binds both services, registers the
	 * receivers and redraws the seek bar. onStop undoes each of these steps.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist manager's current playlist is used when none is held. The shown track is
		// reloaded, or, on a first start, the intent's TRACK_INDEX is loaded.
		if (playlist == null) {
			playlist = Podcast_1586791069_1bea4c0a7f_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index;
			if (trackIndex != -1) {
				index = trackIndex;
				loadTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// Re-read on every start, so a changed preference takes effect when the user returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceConnected) {
			if (!audioBindRequested) {
				audioBindRequested = true;
				// The audio service is bound with a START action and player type 2 but is not
				// started here, so BIND_AUTO_CREATE is what creates it.
				Intent audioIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
				audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			if (!cacheBindRequested) {
				cacheBindRequested = true;
				// The cache service is both started and bound with BIND_IMPORTANT. When it is
				// already bound, only its cache files are selected again.
				Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(cacheIntent);
				bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		} else {
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.preloadFile("Podcast_1586791069_1bea4c0a7f_cache.dat");
			}
		}
		// Register broadcast handlers
		if (audioReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// sets the field to null, so every start and stop pair registers it once.
			IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");
			filter.addAction("com.callara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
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
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		// Redraws the bar from the cache or the service. When the service connects later,
		// onServiceConnected draws it again.
		updateSeekBar();
	}

	/**
	 * Saves the cache while cacheService is still set, then unbinds both services, unregisters the
	 * three receivers and drops the cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		AudioCacheService.saveCache(this, cacheService);

		if (serviceConnected || audioBindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// These cached views are cleared so they are looked up again after the next start.
		statusTextView = null;
		this.seekBar = null;
	}

	/**
	 * A vibrant color of -1 leaves the backgrounds unchanged. The accent text color always goes to
	 * applyTintColor, where -1 means the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int accentTextColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llControls != null) {
				llControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout llEpisodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (llEpisodeHeader != null) {
				llEpisodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(accentTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586791069_1bea4c0a7f_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Pauses through pausePlayback, which acts only when the service is on the shown track.
	 */
	final class PauseClickListener implements android.view.View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Starts the shown track in the preferred play mode.
	 */
	final class PlayClickListener implements android.view.View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. isCurrentFile rejects empty
	 * URLs, so a broadcast never matches that case.
	 */
	private String getCurrentFileUrl() {
		String fileUrl = "";
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				fileUrl = track.uri;
			}
		}
		return fileUrl;
	}

	private boolean isCurrentFile(String fileUrl) {
		return (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()));
	}

	/**
	 * Compares the playlist's current index, which is the service's once its instance has been
	 * adopted, with the shown index.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the service holds this playlist, on whatever track. isCurrentTrackPlaying further
	 * requires the service's index to equal the shown one.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isCurrentTrackPlaying() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Marks the file PAUSED in the cache before the PAUSE intent is sent. A different track, or
	 * another playlist, is left alone.
	 */
	private void pausePlayback()
	{
		boolean serviceRunning = (audioService != null &&
								  playlist != null &&
								  playlist.isSamePlaylist(audioService.getPlaylist()));
		if (serviceRunning) {
			boolean sameFile = audioService.currentTrackIndex == trackIndex;
			if (sameFile) {
				if (cacheService != null)
					cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				startService(new Intent("com.callara.audio.action.PAUSE", null,
										getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Returns the bar's progress in milliseconds, the same unit as SEEK_TO, or 0 when the layout
	 * has no bar.
	 */
	private int getSeekProgress() {
		int progress = 0;
		if (getSeekBar() != null) {
			progress = seekBar.getProgress();
		}
		return progress;
	}

	/**
	 * Applies player broadcasts to this screen. State changes for other tracks reset the controls,
	 * and position updates move the bar and the stored level of the shown file only.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.callara.extra.STATE");
				int type = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
				// The state applies only for player type 2, when the shown track is the playlist's
				// current one and the broadcast's item matches it. Any other broadcast shows the
				// screen as stopped.
				boolean sameTrack = (type == 2) &&
					playlist != null &&
					item != null &&
					playlist.getCurrentIndex() == trackIndex &&
					item.isSameAs(playlist.getCurrentItem());
				if (sameTrack) {
					// The STATE extra must be the name of a PlaybackState constant, because
					// valueOf throws for any other text or for null.
					updatePlaybackState(AudioService.PlaybackState.valueOf(state));
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and stores the level only when the broadcast's file is the shown
				// one.
				String fileName = intent.getStringExtra("com.callara.extra.FILE");
				if (isCurrentFile(fileName)) {
					int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setLevel(fileName, seekPosition);
					}
				}
			} else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				// Loading is skipped when the service is already on the shown track, or on another
				// playlist, so a repeat broadcast does not redraw the screen.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.callara.broadcast.ERROR".equals(action)) {
				// An error is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress and its outcome for the shown file only, compared by URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUrl()))
				{
					long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
					// With a known total both the text and the bar are updated. With a total of 0
					// only the byte count is shown, and the bar is left as it was.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
														 context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts pass through toProgressValue before reaching the
						// int-based progress bar.
						showDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
														 context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			} else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUrl()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Refreshes the menus, status and download bar from cache broadcasts. Apart from LOADED, which
	 * matches on the two cache file names, each branch acts only when the broadcast's URL is the
	 * shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
				if (fileName != null) {
					// Only a load of one of the two files selected in onStart refreshes the menus.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1586791069_1bea4c0a7f_cache.dat")) {
						updateCacheMenuItems();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUrl()))
				{
					updateCacheMenuItems();
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					   "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Both a finished download and a file that was already cached leave the file
				// DOWNLOADED.
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUrl()))
				{
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					// Stores the DOWNLOADED state together with the current playback position when
					// the audio service plays or pauses this track.
					saveDownloadedStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
				}
			} else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUrl()))
				{
					// The "deleted" message shows at once. After 4500 ms the status falls back to
					// the player's state, or to the cache's when the service is not playing,
					// paused or bound.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (Podcast_1586791069_1bea4c0a7f_Episode.this.handler != null) {
						Podcast_1586791069_1bea4c0a7f_Episode.this.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Update status text
								if (audioService != null) {
									// Playing or paused wins over the cache's status, because the
									// service keeps the file's playback state.
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else {
										if (cacheService != null) {
											setStatusText(cacheService.getStatus(getCurrentFileUrl()));
										}
									}
								} else {
									if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentFileUrl()));
									}
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1586791069_1bea4c0a7f_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUrl()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(getCurrentFileUrl()))
				{
					String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateCacheMenuItems();
				}
			} else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.callara.extra.FILE");
				if (fileName != null && fileName.length() > 0 &&
					fileName.equals(getCurrentFileUrl()))
				{
					String statusString = intent.getStringExtra("com.callara.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must name a CacheState constant, because valueOf throws
						// otherwise.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						setStatusText(status);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Gives NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheStatus(String fileName) {
		return (cacheService != null) ? cacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
	}

	/**
	 * Matches DOWNLOADING only. updateCacheMenuItems uses it for the cancel item, while the
	 * context menu and onPrepareOptionsMenu also count QUEUED through isQueuedOrDownloading.
	 */
	private boolean isDownloading(String fileUrl) {
		boolean downloading = false;
		if (this.cacheService != null) {
			CacheItem.CacheState status = this.cacheService.getStatus(fileUrl);
			downloading = (status == CacheItem.CacheState.DOWNLOADING);
		}
		return downloading;
	}

	private boolean isQueuedOrDownloading(String fileUrl) {
		boolean active = false;
		if (this.cacheService != null) {
			CacheItem.CacheState status = this.cacheService.getStatus(fileUrl);
			active = (status == CacheItem.CacheState.QUEUED ||
					  status == CacheItem.CacheState.DOWNLOADING);
		}
		return active;
	}

	/**
	 * Moves the bar to the position the cache stored for the file. Without a bound cache service
	 * the bar is left unchanged.
	 */
	private void restoreSeekProgress(String fileUrl) {
		if (cacheService != null) {
			int seekPosition = cacheService.getPosition(fileUrl);
			// A saved position of 0 or less puts the bar at 0.
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatTime(seekPosition));
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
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
	 * Calls setVisible and rebuilds the menu only when visibility actually changes, so repeated
	 * calls cost nothing.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean show = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (visible != show) {
				gotoTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete items, and rebuilds the menu at most once, and
	 * only when one of them changed. Without a bound cache or a playlist all three are hidden.
	 */
	private void updateCacheMenuItems() {
		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUrl();
			boolean downloadable = false;
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.isRemote() && !cacheService.isDownloaded(fileUrl)) downloadable = true;
			if (downloadItem != null) {
				boolean show = downloadable && isDownloadable(fileUrl);
				if (downloadItem.isVisible() != show) {
					downloadItem.setVisible(show);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean show = downloadable && isDownloading(fileUrl);
				if (cancelDownloadItem.isVisible() != show) {
					cancelDownloadItem.setVisible(show);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean show = cacheService.isDownloaded(getCurrentFileUrl());
				if (deleteItem.isVisible() != show) {
					deleteItem.setVisible(show);
					invalidate = true;
				}
			}
		}  else {
			// Hide these items
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}
		if (invalidate) supportInvalidateOptionsMenu();
	}

	/**
	 * Shows the cache's status for the file. Without a bound cache service the text is left as it
	 * was.
	 */
	private void updateStatus(String fileUrl) {
		if (cacheService != null) {
			CacheItem.CacheState cacheState = cacheService.getStatus(fileUrl);
			setStatusText(cacheState);
		}
	}

	/**
	 * Sets free text such as buffering or error messages, bypassing the state labels.
	 */
	private void setStatusMessage(String msg) {
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setText(msg);
		}
	}

	/**
	 * Puts the bar and the current time back at 0 and "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the bar up again, then draws it from the service when it is prepared on the
	 * shown track and from the cache's stored level otherwise. It also installs a fresh seek
	 * listener and sets the buttons. Nothing happens while the service is unbound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean matchingFileUrl = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
							   audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && matchingFileUrl) {
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int seekTotal = audioService.getDuration();
				if (seekTotal > 0) {
					setTotalTime((TimeFormatter.formatTime(seekTotal)));
				} else {
					setTotalTime("0:00");
				}
				// Starts the once-a-second progress polling, which stops itself once playback
				// stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					int seekPosition = cacheService.getPosition(item.uri);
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
			// Each call replaces the previous listener. A user drag seeks the service only when it
			// is on the shown track, but the time text and the stored level always follow the
			// drag.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean sameTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
												  audioService.currentTrackIndex == trackIndex);
							if (sameTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
							if (cacheService != null) {
								cacheService.setLevel(getCurrentFileUrl(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			// The pause button shows only while the service plays this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && matchingFileUrl);
		}
	}

	private void setCurrentTime(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeText);
		}
	}

	/**
	 * Brings the buttons, blinking and status in line with the service's current state when a
	 * track is loaded. Nothing happens while the service is unbound.
	 */
	private void syncWithService() {
		if (audioService != null) {
			// A track the service is not on shows as not playing.
			if (!isCurrentTrackPlaying()) {
				updatePlayPauseButtons(false);
				stopBlinking();
				return;
			}
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlinking();
				setStatusText(CacheItem.CacheState.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (!(cacheService != null && cacheService.isDownloaded(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Works only when the time view exists, and then also makes the view visible so a stop between
	 * ticks does not leave the time hidden.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (timeCurrentView != null) {
				blinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Starts the blink timer, which flips the time view on each tick until stopBlinking or
	 * onDestroy stops it.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
}
