/*
 * Shows one episode of a podcast playlist and controls its playback and download through two bound
 * services: an audio service that plays a playlist, and a cache service that keeps a download
 * status and a saved position for each URI. onStart loads the shared playlist, shows a track,
 * binds both services and registers three local broadcast receivers; onStop saves the cache,
 * unbinds, unregisters and drops cached views. Connection callbacks, broadcasts and user actions
 * all lead into showTrack, syncWithService, updatePlaybackState, setupSeekBar and updateMenuItems.
 * These compare the shown trackIndex with the service's playlist and track to choose between live
 * playback state and the cached position. audioService and audioCacheService are null whenever
 * their connection is absent, so each path checks them first.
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

/**
 * The protected hooks overridden near the end (content view, toolbar, detail flag, parent lookup,
 * toolbar colours, delayed ads) are declared by AndromoActivity and called from there, not from
 * this class.
 */
public class Podcast_1586779914_1e6ce0c11b_Episode extends AndromoActivity {

	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex; onCreate reads it back, and
	 * onStart then shows that track.
	 */
	private static final String KEY_TRACK = "Track";

	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static NavigationHelper parentResolver = new NavigationHelper();

	/**
	 * Set only after onServiceConnected has received a non-null service, and cleared on disconnect
	 * and in onStop.
	 */
	private boolean audioConnected;
	/**
	 * Set as soon as bindService is requested, before any connection arrives. Together with
	 * audioConnected it stops onStart from binding twice, and it lets onStop unbind a request
	 * whose connection never came.
	 */
	private boolean audioBound;
	private AudioService audioService;
	/**
	 * Set in onServiceConnected even when the service reference turns out to be null. onStop
	 * unbinds the cache service only when this is true.
	 */
	private boolean cacheBound;
	/**
	 * Marks a cache bind as requested but not yet connected, so onStart does not start and bind
	 * the cache service a second time.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;

	/**
	 * Gates the Download entries in both the options menu (onPrepareOptionsMenu) and the context
	 * menu. Because it is static, all instances of this activity share it.
	 */
	private static boolean downloadsEnabled;

	/**
	 * -1 means no track is shown. Only showTrack assigns it, and only when the playlist has an
	 * item at the new index.
	 */
	private int trackIndex = -1;
	/**
	 * May be replaced by the audio service's own Playlist object in onServiceConnected, so that
	 * both sides share one instance and its current index.
	 */
	private Playlist playlist;
	/**
	 * Default mode for the play button and the "Play" context item; onStart overwrites it from the
	 * podcast preferences.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Local broadcast manager that onStart registers the receivers with and onStop unregisters
	 * them from.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is non-null only while it is registered: onStart creates and registers it,
	 * onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	//UI
	private MenuItem goToTrackItem;
	/**
	 * Menu items are captured in onCreateOptionsMenu and stay null until the menu has been
	 * inflated, so every update checks them for null.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * The view fields below are found lazily with findViewById. onStop clears seekBar and
	 * statusText so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView statusText;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Blink phase. Each blinker tick shows the current-time label when this is true and hides it
	 * when false, then flips it.
	 */
	private boolean statusVisible;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;

	/**
	 * Used to post the delayed status refresh after a downloaded file has been deleted.
	 */
	private final Handler handler = new Handler();

	private int toolbarColor;
	/**
	 * Starting tint. tintControls replaces it with the theme text colour or with the colour passed
	 * by onToolbarSwatchReady.
	 */
	private int tintColor = 0xDFFFFFFF;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * While playback is paused the current-time label blinks: each run flips it between visible
	 * and invisible. stopStatusBlink makes the label visible again so it never stays hidden.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});
	/**
	 * When true, the share item is forced into the toolbar with an icon; when false,
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service that can be empty. In that case the
			// method returns and audioConnected stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioConnected = true;
			// Sets up the seek bar before the playlists are reconciled, so its live or cached
			// values use the playlist as it stands at this moment.
			setupSeekBar();
			// Reconciles our playlist with the service's. An empty service gets ours. The same
			// playlist makes us adopt the service's object, so index changes show up here. A
			// different playlist replaces the service's only if that one is not preparing, playing
			// or paused, so other audio in progress is never interrupted.
			if (playlist != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist == null || activePlaylist.size() == 0) {
					//No playlist is loaded in the service yet, so load ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else
				if (playlist.isSamePlaylist(activePlaylist)) {
					//Keep a reference to the service's copy of the same playlist.
					playlist = activePlaylist;
				} else
				if (activePlaylist.playbackState != PlaybackState.Preparing &&
					activePlaylist.playbackState != PlaybackState.Playing &&
					activePlaylist.playbackState != PlaybackState.Paused) {
					//The current playlist is not the loaded one so if playback in progress is not happening, load new playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilding the menu makes onPrepareOptionsMenu compute the go-to-track item
				// again, now that the service is known.
				supportInvalidateOptionsMenu();
				// When the user comes back to a track that is paused in the service, the blink
				// resumes so the paused state stays visible.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == PlaybackState.Paused) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
							startStatusBlink();
						}
					}
				}
			} else {
				// Without a playlist of our own, the service's playlist is adopted only if it was
				// loaded with player type 2 and was recorded for this activity class, either by
				// its full name or by a name fragment. Its current track is then shown.
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null && activePlaylist.size() > 0) {
					int activePlayerType = audioService.getPlayerType();
					String activityClassName = Podcast_1586779914_1e6ce0c11b_Episode.this.getClass().getName();
					if ((activePlayerType == 2) &&
						(activityClassName.equals(activePlaylist.activityClassName) ||
						activityClassName.contains(activePlaylist.classNameFragment))) {
						playlist = activePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cacheBound is set before the null check, so a null reference still counts as bound
			// for onStop.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Selects the shared cache file and preloads this podcast's cache file. onStart
				// repeats the same pair when the service is already bound. A LOADED broadcast for
				// either name triggers updateMenuItems.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1586779914_1e6ce0c11b_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// The cached position is restored only when the service is not on this
						// track; otherwise setupSeekBar has already shown the live position.
						boolean currentMatch = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;
						if (!currentMatch) {
							restoreDownloadProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Uses only the playlist's own current index, so it works without a bound service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds this same playlist, whatever track it is on.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True when the service's playlist and track index both match the shown track, including when
	 * playback there is paused or stopped. Callers check isPlaying or isPaused on their own.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. isCurrentFile and the
	 * receivers reject empty URIs, so "" never matches a broadcast.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * NONE stands in for "unknown" while the cache service is unbound.
	 */
	private CacheState getCacheStatus(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		} else {
			return CacheState.NONE;
		}
	}

	/**
	 * Falls back to defaultState when the cache has no entry. For example, during playback with
	 * status NONE this gives PLAYING, but a cache status of DOWNLOADED wins and is shown instead.
	 */
	private CacheState resolveCacheStatus(String uri, CacheState defaultState) {
		CacheState status = CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(uri);
		}
		if (status != CacheState.NONE) {
			return status;
		} else {
			return defaultState;
		}
	}

	/**
	 * A null or empty URI is never treated as the shown file.
	 */
	private boolean isCurrentFile(String uri) {
		if (uri != null && uri.length() > 0) {
			String current = getCurrentFileUri();
			return uri.equals(current);
		} else {
			return false;
		}
	}

	/**
	 * The item is visible when the service holds this playlist but its current track differs from
	 * the shown one. The menu is rebuilt only when the visibility actually changes.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean currentVisible = goToTrackItem.isVisible();
			boolean visible = audioService != null &&
						trackIndex != -1 &&
						isPlayingPlaylist() &&
						!isCurrentTrack();
			if (currentVisible != visible) {
				goToTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Keeps the download, cancel and delete items in line with the cache status of the shown
	 * track, and rebuilds the menu only when some visibility changed. A rebuild runs
	 * onPrepareOptionsMenu, which sets these items again by its own rules. Here, cancel is shown
	 * only while the status is DOWNLOADING.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String current = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote items that are not yet in the cache.
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(current);
			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean visible = downloadable && isDownloadable(current);
				if (currentVisible != visible) {
					downloadItem.setVisible(visible);
					invalidate= true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean visible = downloadable && isDownloading(current);
				if (currentVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				// Delete is offered for remote items whose file is already in the cache.
				boolean visible = item != null && item.isRemote() && audioCacheService.isDownloaded(current);
				if (currentVisible != visible) {
					deleteItem.setVisible(visible);
					invalidate = true;
				}
			}
		} else {
			// Without a cache service or a playlist all three items are hidden, and a rebuild is
			// requested only if one of them was visible.
			invalidate = (downloadItem != null && downloadItem.isVisible()) || (cancelDownloadItem != null && cancelDownloadItem.isVisible()) || (deleteItem != null && deleteItem.isVisible());
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
			}
		}
		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * A URI can be downloaded in any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for
	 * example NONE, STOPPED and CANCELLED all count. An unbound cache gives false.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null) {
			return false;
		} else {
			CacheState status = audioCacheService.getStatus(uri);
			return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
		}
	}

	/**
	 * Used for cancel in the options menu and the context menu, so a queued download can be
	 * cancelled there as well.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		} else {
			CacheState status = audioCacheService.getStatus(uri);
			return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
		}
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		} else {
			CacheState status = audioCacheService.getStatus(uri);
			return (status == CacheState.DOWNLOADING);
		}
	}

	/**
	 * Does nothing while the cache is unbound, so the previous status text stays on screen.
	 */
	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(uri);
			showCacheStatus(status);
		}
	}

	/**
	 * Looks up the view on first use and skips the update quietly if the layout does not contain
	 * it.
	 */
	private void showTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void showCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Hides the download progress bar; used whenever the shown track is not downloading or its
	 * download ends.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A saved position of 0 or less resets the seek bar and time label to the start.
	 */
	private void restoreDownloadProgress(String uri) {
		// Does nothing while the cache is unbound. The saved position is in the same units as the
		// seek bar, so it is passed through unchanged.
		if (audioCacheService != null) {
			int position = audioCacheService.getPosition(uri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				showCurrentTime(TimeFormatter.formatTime(position));
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * Lazy lookup shared by every method that reads or moves the seek bar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Puts the bar back to 0 and the time label back to "0:00", for example when playback stops or
	 * a broadcast concerns another track.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		showCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up again on every call, and returns before attaching the listener when
	 * there is no audio service. With the service on this track and prepared, it shows the live
	 * duration and position and starts the one-second updater if audio is playing. Otherwise it
	 * shows the position saved in the cache. The maximum is not set on that path; showTrack sets
	 * it from the item's duration.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		boolean currentMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		if (audioService.isPrepared() && currentMatch) {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getCurrentPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				showCurrentTime(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				showCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			String durationText = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
			showTotalTime(durationText);
			if (audioService.isPlaying()) {
				// Starts the polling loop of progressUpdater, which posts itself again each second
				// while the service is playing.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && audioItem != null) {
				int position = audioCacheService.getPosition(audioItem.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		// Each call replaces the listener, so at most one is attached to the bar.
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count. The service is moved only when it is on this track,
					// but the position is always stored in the cache, so a later startPlayback
					// begins at the dragged point through getSeekPosition.
					if (fromUser && audioService != null) {
						boolean setProgress = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (setProgress) {
							audioService.seekTo(progress);
						}
						showCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setLevel(getCurrentFileUri(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			}
		);
		// Shows the pause button only when the service is playing this exact track.
		boolean playing = audioService.isPlaying() && currentMatch;
		setPlayControls(playing);
	}

	private void startStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}

	/**
	 * Does nothing until the time label has been looked up, because the blinker acts only on that
	 * view.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null && timeCurrentView != null) {
			statusBlinker.stop();
			timeCurrentView.setVisibility(TextView.VISIBLE);
		}
	}

	/**
	 * A new intent reuses this instance: it takes the manager's loaded playlist if there is one
	 * and shows the requested track, while a missing TRACK_INDEX keeps the current one.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist activePlaylist = Podcast_1586779914_1e6ce0c11b_PlaylistManager.getLoadedPlaylist();
			if (activePlaylist != null) {
				playlist = activePlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	/**
	 * Reads the state from the service rather than from a broadcast; showTrack calls it. Unlike
	 * updatePlaybackState, a Stopped state does not reset the progress here, so the cached
	 * position shown by showTrack stays. When the service is on another track, the controls only
	 * fall back to play.
	 */
	private void syncWithService() {
		if (isCurrentTrackPlaying()) {
			setPlayControls(audioService.isPlaying());
			PlaybackState state = audioService.getPlaybackState();
			if (state == PlaybackState.Playing) {
				setupSeekBar();
				stopStatusBlink();
				CacheState status = resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING);
				showCacheStatus(status);
			} else
			if (state == PlaybackState.Paused) {
				startStatusBlink();
				CacheState status = CacheState.PAUSED;
				showCacheStatus(status);
			} else
			if (state == PlaybackState.Stopped) {
				stopStatusBlink();
				CacheState status = resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED);
				showCacheStatus(status);
			} else
			if (state == PlaybackState.Preparing) {
				// While preparing, "buffering" is shown only for remote items that are not in the
				// cache, because a cached copy needs no buffering.
				stopStatusBlink();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote()) {
						boolean isDownloaded = audioCacheService != null && audioCacheService.isDownloaded(audioItem.uri);
						if (!isDownloaded) {
							showStatus(getString(R.string.buffering));
						}
					}
				}
			}
		} else if (audioService != null) {
			setPlayControls(false);
			stopStatusBlink();
		}
	}

	/**
	 * Applies a state from a STATE_CHANGED broadcast that concerns the shown track. Playing
	 * refreshes the seek bar and starts polling; Paused starts the blink; Stopped resets the
	 * position to zero.
	 */
	private void updatePlaybackState(PlaybackState state) {
		setPlayControls(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing) {
			setupSeekBar();
			stopStatusBlink();
			CacheState status = resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING);
			showCacheStatus(status);
		} else
		if (state == PlaybackState.Paused) {
			startStatusBlink();
			showCacheStatus(CacheState.PAUSED);
		} else
		if (state == PlaybackState.Stopped) {
			resetProgress();
			stopStatusBlink();
			CacheState status = resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED);
			showCacheStatus(status);
		} else
		if (state == PlaybackState.Preparing) {
			stopStatusBlink();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				// Unlike syncWithService, an unbound cache counts as "not downloaded" here, so a
				// remote item still shows buffering.
				if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
					showStatus(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Writes raw text such as download progress or an error message, as opposed to the label of a
	 * cache state.
	 */
	private void showStatus(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * STOPPED and READY leave the status line empty; any other state shows its localized label.
	 */
	private void showCacheStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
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
	 * Shows the item at index and makes it the current track. An index with no item changes
	 * nothing, so trackIndex keeps its old value. After the text fields it refreshes the cache
	 * status, the duration, the saved position, the menus and finally the live service state.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				trackIndex = index;
				String title = audioItem.title;
				String description = audioItem.description;
				String dateString = "";
				// A date that parses is shown relative to now, abbreviated to minute precision; a
				// date that does not parse is shown as it was given.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date postDate = DateParser.parse(audioItem.date);
					Date today = new Date();
					if (postDate != null) {
						dateString = DateUtils.getRelativeTimeSpanString(
							postDate.getTime(),
							today.getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
						).toString();
					} else {
						dateString = audioItem.date;
					}
				}
				TextView view;
				view = (TextView) findViewById(R.id.title_text);
				if (view != null) {
					view.setText(title);
				}
				view = (TextView) findViewById(R.id.track_text);
				// The track label counts from one: index 2 in a playlist of 10 shows 3 of 10.
				if (trackIndex != -1 && playlist != null) {
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (view != null) {
						view.setText(trackText);
						view.setVisibility(TextView.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(TextView.GONE);
					}
				}
				view = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (view != null) {
						view.setText(dateString);
						view.setVisibility(TextView.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(TextView.GONE);
					}
				}
				view = (TextView) findViewById(R.id.description_text);
				if (view != null) {
					// Falls back to a fixed "no description" string when the item has none.
					view.setText(description != null ? description : getString(R.string.no_description));
				}
				//Update artist if present.
				View lineView;
				if ("". length() > 0) {
					view = (TextView) findViewById(R.id.artist_heading);
					if (view != null) {
						view.setVisibility(TextView.VISIBLE);
					}
					lineView = findViewById(R.id.artist_line);
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					view = (TextView) findViewById(R.id.artist_text);
					if (view != null) {
						view.setText("");
						view.setVisibility(TextView.VISIBLE);
					}
				} else {
					view = (TextView) findViewById(R.id.artist_heading);
					if (view != null) {
						view.setVisibility(TextView.GONE);
					}
					lineView = findViewById(R.id.artist_line);
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					view = (TextView) findViewById(R.id.artist_text);
					if (view != null) {
						view.setVisibility(TextView.GONE);
					}
				}

				//Update current time and duration.
				updateCacheStatus(audioItem.uri);
				// The progress bar is hidden unless this track is downloading, so a bar left over
				// from another track does not stay on screen.
				CacheState cacheStatus = getCacheStatus(audioItem.uri);
				if (cacheStatus != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// Items with duration 0 or less keep the previous total-time label and seek bar
				// maximum.
				if (audioItem.duration > 0) {
					showTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) {
						// The duration in seconds is turned into milliseconds for the seek bar. For
						// example, 90 s gives a maximum of 90000.
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				// Runs after setMax, because a seek bar clamps its progress to the current
				// maximum, so the saved position would otherwise be cut off.
				restoreDownloadProgress(audioItem.uri);

				updateGoToTrackItem();
				updateMenuItems();

				// Runs last so that live playback state overrides the cached values shown above.
				syncWithService();

				getActivityTitleForAnalytics();
				String screenName = "Podcast (" + ResourceLookup.getName(this, analyticsId) + ")";
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and points the click on the whole button area at the
	 * matching action.
	 */
	private void setPlayControls(boolean playing) {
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
	 * Acts only when the service is on this track. It marks the file PAUSED in the cache first,
	 * then sends the PAUSE action to the service as a start command.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean currentMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (currentMatch) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Returns 0 when no seek bar is found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * The service is started as well as bound, so it keeps running after onStop unbinds. If it is
	 * already connected, only the seek bar is refreshed.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioConnected) {
			audioBound = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586779914_1e6ce0c11b_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Inflates the episode controls into the stub, wires the play and pause buttons, and registers
	 * them and the button area for the long-press audio menu. A track index saved earlier is
	 * restored here and shown later by onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586779914_1e6ce0c11b_activity_title);

		// The controls layout fills the stub; if inflation returns nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving it a new one.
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

		// The analytics id is resolved only once; -1 marks it as unresolved.
		if (analyticsId == -1) {
			analyticsId = ResourceLookup.getId(this, "com.callara.Podcast_1586779914_1e6ce0c11b");
		}

		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(KEY_TRACK);
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1586779914_1e6ce0c11b_PlaylistManager.getLoadedPlaylist();
				showTrack(index);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		//Apply the default tint color.
		tintControls(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saving trackIndex keeps the same episode on screen after the activity is recreated.
		savedInstanceState.putInt(KEY_TRACK, trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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
		// Stops the blinker before the views go away, so no further blink runs touch them.
		statusBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items so that later updates can
	 * toggle them without rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes every optional item each time the menu is prepared. Go-to is shown when the
	 * service holds this playlist and its current index is set and differs from the shown track.
	 * The download items require downloadsEnabled, a bound cache and a remote item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playerSame = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean visible = playerSame &&
								  currentIndex != -1 &&
								  currentIndex != trackIndex;
				goToTrackItem.setVisible(visible);
			} else {
				goToTrackItem.setVisible(false);
			}
		}
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String current = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(current);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(current));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(current));
			}
			if (deleteItem != null) {
				boolean visible = item != null && item.isRemote() && audioCacheService.isDownloaded(current);
				deleteItem.setVisible(visible);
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
		switch (item.getItemId()) {
			// Jumps to the playlist's current track, or shows a toast explaining that there is no
			// playlist or no current track.
			case R.id.goto_current_track: {
				int messageID;
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
						return true;
					} else {
						messageID = R.string.no_current_track;
					}
				} else {
					messageID = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageID, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			// Rewinds the service to 0 and clears the saved cache position of the service
			// playlist's current item. The visible seek bar is reset only when that item is the
			// shown track.
			case R.id.rewind:
				if (isPlayingPlaylist()) {
					if (audioService != null) {
						audioService.seekTo(0);
						if (audioCacheService != null && playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								audioCacheService.setLevel(audioItem.uri, 0);
							}
						}
						if (getSeekBar() != null && isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							showCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.stop:
				if (isPlayingPlaylist()) {
					intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Without a bound cache service, the download is sent to the cache service as a start
			// command carrying the URI and autoplay off.
			case R.id.download:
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
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			// Delete works the same way: a direct call when bound, otherwise a DELETE start
			// command carrying the URI.
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileUri());
				} else {
					intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			// Builds a share line of the form "title (artist, album, date) uri", leaving out empty
			// parts. For example, title T with only album B gives "T (B) uri". A date that cannot
			// be parsed is dropped. If the playlist has no item at trackIndex, the subject becomes
			// empty text.
			case R.id.share: {
				String text = "";
				String subject = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String datetime = currentItem.date;
						boolean withArtist = artist != null && artist.length() > 0;
						boolean withAlbum = album != null && album.length() > 0;
						boolean withDate = datetime != null && datetime.length() > 0;
						if (withArtist || withAlbum || withDate) {
							int dateFormatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							String ext = title + " (";
							if (withArtist) {
								ext += artist;
								if (withAlbum) {
									ext += ", " + album;
								}
								if (withDate) {
									Date date = DateParser.parse(datetime);
									if (date != null) {
										ext += ", " + DateUtils.formatDateTime(this, date.getTime(), dateFormatFlags);
									}
								}
							} else if (withAlbum) {
								ext += album;
								if (withDate) {
									Date date = DateParser.parse(datetime);
									if (date != null) {
										ext += ", " + DateUtils.formatDateTime(this, date.getTime(), dateFormatFlags);
									}
								}
							} else if (withDate) {
								Date date = DateParser.parse(datetime);
								if (date != null) {
									ext += DateUtils.formatDateTime(this, date.getTime(), dateFormatFlags);
								}
							}
							title = ext + ")";
						}
						text = title + " " + currentItem.uri;
					}
					subject = text;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				startActivity(shareIntent);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The menu gets its entries only when the cache is bound and a playlist exists; otherwise only
	 * the header is set. Remote items that are not cached get download, cancel, stream, pause and
	 * stop entries. Local or cached items get play, pause and stop. Rewind and delete follow the
	 * seek position and the cache state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
					if (Podcast_1586779914_1e6ce0c11b_Episode.downloadsEnabled && isDownloadable(getCurrentFileUri())) {
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFileUri())) {
						addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					String uri = getCurrentFileUri();
					CacheState status = getCacheStatus(uri);
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					boolean playable = status != CacheState.STREAMING &&
						 status != CacheState.DOWNLOADING &&
						 status != CacheState.DOWNLOADED &&
						 status != CacheState.PLAYING &&
						 status != CacheState.PAUSED;
					if (playable) {
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackPlaying() &&
						audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() &&
						(audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService == null ||
						!isCurrentTrackPlaying() ||
						!audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (audioService != null &&
						isCurrentTrackPlaying() &&
						audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (audioService != null &&
						isCurrentTrackPlaying() &&
						(audioService.isPlaying() ||
						 audioService.isPaused())){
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
	}

	/**
	 * Adds an item only if the id is not yet in the menu, so an entry already present is not
	 * duplicated.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemID, int titleID) {
		if (menu.findItem(itemID) == null) {
			menu.add(0, itemID, 0, titleID);
		}
	}

	/**
	 * Handles the ids added in onCreateContextMenu and passes any other id to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11:
				//Download and Play
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Each call uses a fresh request code, so PendingIntents for different
						// tracks are not merged into one. The intent is handed to the cache
						// service, which uses it to start playback once the download completes.
						int requestCode = IdGenerator.nextId();
						PendingIntent autoPlayIntent = Podcast_1586779914_1e6ce0c11b.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUri(), false, true, autoPlayIntent);
						} else {
							intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.callara.extra.AUTOPLAY", true);
							intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
					} else {
						return true;
					}
				} else {
					return true;
				}
				getActivityTitleForAnalytics();
				return true;
			case 12:
				//Download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
				} else {
					intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				//Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			// Stream ignores playMode and always streams, while Play below follows the preferred
			// mode.
			case 14:
				//Stream
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 15:
				//Play
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;
			// Pause is sent only when the service is on this track.
			case 16:
				//Pause
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case 17:
				//Stop
				if (isPlayingPlaylist()) {
					intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				//Rewind
				if (isPlayingPlaylist()) {
					if (audioService != null) {
						audioService.seekTo(0);
						if (audioCacheService != null && playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								audioCacheService.setLevel(audioItem.uri, 0);
							}
						}
						if (getSeekBar() != null && isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							showCurrentTime("0:00");
						}
					}
				}
				return true;
			case 19:
				//Delete downloaded file
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileUri());
				} else {
					intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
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
		// Passes a fixed key, "material", to the navigation helper, which answers whether a parent
		// screen can be reached.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Loads the playlist and shows the saved or requested track, then reads the play mode, binds
	 * both services when not already bound, and registers the receivers. The audio bind uses
	 * BIND_AUTO_CREATE with a START action and player type 2, so binding alone creates that
	 * service.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1586779914_1e6ce0c11b_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {

			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioConnected && !audioBound) {
			Intent intent;
			audioBound = true;
			intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started before it is bound so it outlives this activity, and it is
		// bound with BIND_IMPORTANT. If it is already bound, only the cache files are selected
		// again.
		if (!cacheBound && !cacheBindRequested) {
			Intent intent;
			cacheBindRequested = true;
			intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(intent, cacheServiceConnection, flags);
		} else {
			if (cacheBound) {
				if (audioCacheService != null) {
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.preloadFile("Podcast_1586779914_1e6ce0c11b_cache.dat");
				}
			}
		}
		// Each receiver is registered only if it is missing, which onStop guarantees after a
		// previous start.
		IntentFilter broadcastFilter;
		if (audioServiceReceiver == null) {
			broadcastFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.callara.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			broadcastFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, broadcastFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			broadcastFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			broadcastFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			broadcastFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			broadcastFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			broadcastFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			broadcastFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, broadcastFilter);
			}
		}
		// The services usually connect later, so this may return early and leave the work to
		// onServiceConnected.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the cache state before the cache service reference is dropped below.
		AudioCacheService.saveCache(this, audioCacheService);
		// Unbinds when the bind was only requested as well, so a connection that is still pending
		// is released too.
		if (audioConnected || audioBound) {
			unbindService(audioServiceConnection);
			audioConnected = false;
			audioBound = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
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
		// Drops the cached views so the next onStart looks them up again, and so progressUpdater
		// stops once it sees the null seek bar.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
		// A toolbar colour of -1 leaves the backgrounds as they are; the tint is applied in every
		// case.
		if (toolbarColor != -1) {
			Podcast_1586779914_1e6ce0c11b_Episode.this.toolbarColor = toolbarColor;
			LinearLayout musicView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicView != null) {
				musicView.setBackgroundColor(Podcast_1586779914_1e6ce0c11b_Episode.this.toolbarColor);
			}
			LinearLayout infoView = (LinearLayout) findViewById(R.id.episode_header);
			if (infoView != null) {
				infoView.setBackgroundColor(this.toolbarColor);
			}
		}
		tintControls(tintColor);
	}

	/**
	 * A tint of -1 asks for the text colour of the toolbar theme. If that theme attribute is
	 * missing, the tint stored earlier is used. Play and pause get a SRC_IN filter, so their icon
	 * shapes are drawn in the tint.
	 */
	private void tintControls(int tintColor) {
		if (tintColor == -1) {
			int tintThemeResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (tintThemeResourceId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tintThemeResourceId));
				this.tintColor = tintColor;
			}
		} else {
			this.tintColor = tintColor;
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again into the same layout when the base class signals a delayed
		// load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Needs a valid trackIndex, and first makes the service use this playlist. Local files, assets
	 * and live streams play at once. A remote item needs the cache: a cached copy plays locally;
	 * STREAM mode streams; any other mode downloads first with autoplay on. Each play request
	 * carries the seek bar position and saves it in the cache as well.
	 */
	private void startPlayback(PlayerType playbackType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem == null) {
				return;
			}
			if (!currentItem.isLocalFile() && !currentItem.isAsset() && !currentItem.isLiveStream()) {
				// Items that are not remote return here without starting playback.
				if (currentItem.isLiveStream() || !currentItem.isRemote()) {
					return;
				}
				if (audioCacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}
				if (audioCacheService.isDownloaded(currentItem.uri)) {
					//Already downloaded, play the local copy.
					Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.callara.extra.SEEK_TO", position);
					audioCacheService.setLevel(currentItem.uri, position);
					// The status says STREAMING if the service is already streaming this same
					// file, otherwise PLAYING.
					showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
					startAudioService(intent);
					return;
				}
				if (playbackType == PlayerType.STREAM) {
					Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.callara.extra.SEEK_TO", position);
					audioCacheService.setLevel(currentItem.uri, position);
					// The status says PLAYING if the service is already playing a cached copy of
					// this file, otherwise STREAMING.
					showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
					startAudioService(intent);
					return;
				}
				// A queued or running download makes this a no-op, because isDownloadable returns
				// false then.
				if (isDownloadable(currentItem.uri)) {
					//Download first, playback starts from the cache.
					String uri = currentItem.uri;
					if (uri != null && uri.length() > 0) {
						if (StorageUtils.isExternalStorageAvailable()) {
							audioCacheService.setLevel(currentItem.uri, getSeekPosition());
							// The position is saved first so that autoplay from the cache begins
							// at the seek bar's point; a false return from download means it did
							// not start.
							if (!audioCacheService.download(uri, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							return;
						}
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				intent.putExtra("com.callara.extra.SEEK_TO", position);
				if (audioCacheService != null) {
					audioCacheService.setLevel(currentItem.uri, position);
				}
				showCacheStatus(CacheState.PLAYING);
				startAudioService(intent);
			}
		}
	}

	/**
	 * Handles playback broadcasts from the audio service while this activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.callara.extra.STATE");
				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
				// A state change counts only for player type 2 with this playlist, when the
				// broadcast item is the playlist's current item and that item is the shown track.
				// Any other state resets the controls. The STATE extra must be a PlaybackState
				// constant name, because valueOf throws for any other name.
				if (playerType != 2 ||
					playlist == null ||
					item == null ||
					playlist.getCurrentIndex() != trackIndex ||
					!item.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
					setPlayControls(false);
					stopStatusBlink();
				} else {
					updatePlaybackState(PlaybackState.valueOf(state));
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				}
			} else
			if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for other files are ignored. For this file they move the bar,
				// the time label and the position saved in the cache.
				String uri = intent.getStringExtra("com.callara.extra.FILE");
				boolean currentFile = isCurrentFile(uri);
				if (currentFile) {
					int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setLevel(uri, position);
					}
				}
			} else
			if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				//Nothing to update here.
			} else
			if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
				// The service moved to another track of this same playlist, so the screen follows
				// it.
				int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast_1586779914_1e6ce0c11b_Episode.this.trackIndex && isPlayingPlaylist()) {
					showTrack(trackIndex);
				}
			} else
			if ("com.callara.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the service is bound.
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress for the shown URI only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				boolean currentFile = uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
				if (currentFile) {
					long downloadedBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
					// With a known total, both byte counts are converted to progress values and
					// the bar disappears once downloaded reaches total. A total of 0 means the
					// size is unknown, so only the downloaded byte count is shown.
					if (totalBytes > 0L) {
						String progress = TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatus(progress);
						int downloaded = TimeFormatter.toProgressValue(downloadedBytes);
						int total = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(downloaded);
							downloadProgress.setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
						}
					} else {
						String progress = TimeFormatter.formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize));
						showStatus(progress);
					}
					updateMenuItems();
				}
			} else
			if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				boolean currentFile = uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
				if (currentFile) {
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else
			if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				boolean currentFile = uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
				if (currentFile) {
					String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatus(context.getString(R.string.error_message, message));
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
	 * Keeps the status line and the menu in step with cache events for the shown URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				// Only the two cache files selected on connect trigger a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586779914_1e6ce0c11b_cache.dat"))) {
					updateMenuItems();
				}
			} else
			if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				boolean currentFile = uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
				if (currentFile) {
					updateMenuItems();
				}
			} else
			if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				boolean currentFile = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
				if (currentFile) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheState.DOWNLOADED);
					// If the service is playing or paused on this track, its position is stored
					// with the DOWNLOADED status so the cached copy can resume there. Otherwise -1
					// leads to a status-only update.
					if (audioCacheService != null && playlist != null) {
						// -1 means the service is not playing or paused on this track. In that case
						// only the status is recorded, not a position.
						int position = isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())
							? audioService.getCurrentPosition() : -1;
						if (position != -1) {
							audioCacheService.setLevelWithStatus(fromUri, position, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else
			if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				boolean currentFile = uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
				if (currentFile) {
					showStatus(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The "deleted" text stays for 4.5 seconds; the status is then taken from
						// the service's playing or paused state, or else from the cache.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								CacheState status;
								if (audioService != null) {
									if (audioService.isPlaying()) {
										status = CacheState.PLAYING;
										showCacheStatus(status);
									} else
									if (audioService.isPaused()) {
										status = CacheState.PAUSED;
										showCacheStatus(status);
									} else
									if (audioCacheService != null) {
										status = audioCacheService.getStatus(getCurrentFileUri());
										showCacheStatus(status);
									}
								} else
								if (audioCacheService != null) {
									status = audioCacheService.getStatus(getCurrentFileUri());
									showCacheStatus(status);
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(
						Podcast_1586779914_1e6ce0c11b_Episode.this,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG
					).show();
				}
			} else
			if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				boolean currentFile = uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
				if (currentFile) {
					CacheState status = CacheState.CANCELLED;
					showCacheStatus(status);
					updateMenuItems();
				}
			} else
			if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				boolean currentFile = uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
				if (currentFile) {
					String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatus(context.getString(R.string.error_message, message));
					} else {
						CacheState status = CacheState.ERROR;
						showCacheStatus(status);
					}
					updateMenuItems();
				}
			} else
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.callara.extra.FILE");
				boolean currentFile = file != null && file.length() > 0 && file.equals(getCurrentFileUri());
				if (currentFile) {
					String statusText = intent.getStringExtra("com.callara.extra.STATUS");
					if (statusText != null) {
						// The STATUS extra must be a CacheState constant name, because valueOf
						// throws for any other value; a missing extra is skipped.
						CacheState status = CacheState.valueOf(statusText);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * The play button click and the "Play" context item both start playback in the preferred mode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pause does nothing unless the service is on the shown track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * -1 until onCreate resolves the id; showTrack uses it to build a screen name.
	 */
	int analyticsId = -1;

	/**
	 * Polls once a second and posts itself again only while the service is playing, so pausing,
	 * stopping, unbinding or a null seek bar ends the loop. It moves the bar only when the service
	 * is on the shown track, yet it keeps polling while another track plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean currentMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if (currentMatch) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						showCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
}
