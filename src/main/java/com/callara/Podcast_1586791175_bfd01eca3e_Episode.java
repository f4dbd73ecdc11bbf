/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching.
 * The activity binds to an audio playback service and an audio cache service in onStart and
 * releases both in onStop. Three local broadcast receivers keep the seek bar, status text,
 * play/pause buttons and menu items in step with those services. currentTrack indexes the shown
 * episode in playlist, and most helpers compare it with the service's track index or the
 * playlist's current index to decide whether a playback state belongs to this screen. A play
 * request either starts the audio service with an intent or asks the cache service to download
 * first, and each seek position is also saved to the cache so playback can resume there.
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

public class Podcast_1586791175_bfd01eca3e_Episode extends AndromoActivity {
	private AudioService audioService;
	/**
	 * Set once bindService is called for the audio service and cleared in onStop. Together with
	 * serviceConnected it keeps onStart from binding a second time while a connection is still
	 * pending.
	 */
	private boolean serviceBindRequested;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop. startAudioService uses
	 * it to choose between binding and simply refreshing the seek bar.
	 */
	private boolean serviceConnected;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private ProgressBar downloadProgressBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	/**
	 * Resource id looked up once in onCreate from the activity's class name; -1 means it has not
	 * been looked up yet.
	 */
	int analyticsId = -1;
	private View buttonsView;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	/**
	 * Index of the episode shown in playlist, or -1 before any track is loaded. It is saved under
	 * the key Track and read back in onCreate.
	 */
	private int currentTrack = -1;
	private boolean showShareAction = true;
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean cacheServiceBound, cacheServiceBindRequested;
	/**
	 * Replaced in each onStart by the default play mode from PodcastPreferences. The play button
	 * and context item 15 pass it to startPlayback.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Podcast_1586791175_bfd01eca3e_Episode.PlayClickListener playClickListener = new Podcast_1586791175_bfd01eca3e_Episode.PlayClickListener();
	private Podcast_1586791175_bfd01eca3e_Episode.PauseClickListener pauseClickListener = new Podcast_1586791175_bfd01eca3e_Episode.PauseClickListener();
	private final Handler handler = new Handler();
	/**
	 * Static, so every instance shares it. While it is false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items and the context menu leaves out both download entries.
	 */
	private static boolean downloadMenuEnabled;
	/**
	 * Visibility that the blink runnable applies on its next tick. It flips after each tick, so
	 * the time text alternates between shown and hidden.
	 */
	private boolean timeTextVisible;
	/**
	 * ARGB color for text and icon tint. applyToolbarColor replaces it with the toolbar theme
	 * color or the palette swatch color.
	 */
	private int textColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * Looks the seek bar up lazily. onStop clears the field, so the first call after a restart
	 * finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache service's view of the file over the caller's guess. Example: if the cache
	 * reports DOWNLOADING when playback starts, DOWNLOADING is shown. If the cache reports NONE,
	 * or the service is unbound, the preliminary value (such as PLAYING) is shown.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState preliminary) {
		CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		return state != CacheItem.CacheState.NONE ? state : preliminary;
	}

	/**
	 * A value of -1 means there is no swatch, so the text color comes from the toolbar theme. When
	 * that theme attribute is missing, the previous textColor is kept. Each view is null-checked
	 * because the controls come from an inflated stub.
	 */
	private void applyToolbarColor(int swatchBodyColor) {
		if (swatchBodyColor == -1) {
			int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			textColor = swatchBodyColor;
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			// SRC_IN replaces the icon's colors with textColor and keeps its alpha shape.
			playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView curTime = (TextView) findViewById(R.id.time_current);
		if (curTime != null) {
			curTime.setTextColor(textColor);
		}
		TextView statusTxt = (TextView) findViewById(R.id.status_text);
		if (statusTxt != null) {
			statusTxt.setTextColor(textColor);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(textColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(textColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(textColor);
		}
	}

	/**
	 * startService comes first so the service keeps running after this activity unbinds in onStop.
	 * Once connected, a second bind is skipped because onServiceConnected would not fire again,
	 * and the seek bar is refreshed directly instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Skips ids already present, so adding the same item twice gives one entry.
	 */
	private static void addMenuItem(final ContextMenu menu, final int itemId, final int labelId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, labelId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label.
	 */
	private void updateStatusText(CacheItem.CacheState cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheStatus == CacheItem.CacheState.STOPPED || cacheStatus == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getLabel(this));
			}
		}

	}

	/**
	 * Hands this activity's playlist to the service before choosing a path, so the TRACK_INDEX
	 * extra refers to this list. Each path that starts the service first saves the seek bar
	 * position as the cached level and sends it as SEEK_TO, so playback resumes where the bar
	 * shows. A remote file that is not downloaded streams only when playerType is STREAM. In any
	 * other mode a download is requested and no audio intent is sent.
	 */
	private void startPlayback(final PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// The value 2 matches the PLAYER_TYPE extra that every audio intent here sends and
				// the value the state receiver filters on.
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			final AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				// A locally cached or finished item, or a live stream, always plays directly
				// through the audio service, whatever playerType was asked for.
				if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
					Intent svcIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					svcIntent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
					svcIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					final int seekPos = getSeekPosition();
					svcIntent.putExtra("com.callara.extra.SEEK_TO", seekPos);
					if (audioCacheService != null) {
						audioCacheService.setLevel(item.uri, seekPos);
					}
					updateStatusText(CacheItem.CacheState.PLAYING);
					startAudioService(svcIntent);
				} else if (!item.isRemote()) {
					// neither local nor downloadable: nothing to start
				} else if (audioCacheService != null) {
					if (audioCacheService.isDownloaded(item.uri)) {
						Intent svcIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						svcIntent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
						svcIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
						final int seekPos = getSeekPosition();
						svcIntent.putExtra("com.callara.extra.SEEK_TO", seekPos);
						audioCacheService.setLevel(item.uri, seekPos);
						// For a downloaded file, STREAMING is kept while the service is still
						// streaming this same file; otherwise PLAYING is shown.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
							updateStatusText(CacheItem.CacheState.STREAMING);
						} else {
							updateStatusText(CacheItem.CacheState.PLAYING);
						}
						startAudioService(svcIntent);
					} else {
						// A file that is not downloaded plays straight from its remote uri in
						// STREAM mode. Any other mode goes to the download branch.
						if (playerType == PlayerType.STREAM) {
							Intent svcIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							svcIntent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
							svcIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
							final int seekPos = getSeekPosition();
							svcIntent.putExtra("com.callara.extra.SEEK_TO", seekPos);
							audioCacheService.setLevel(item.uri, seekPos);
							// If the service is already playing a cached copy of this file,
							// PLAYING is shown instead of STREAMING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
								updateStatusText(CacheItem.CacheState.PLAYING);
							} else {
								updateStatusText(CacheItem.CacheState.STREAMING);
							}
							startAudioService(svcIntent);
						} else if (canDownload(item.uri)) {
							final String uriString = item.uri;
							if (uriString != null && uriString.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									final int intVal = getSeekPosition();
									// Stores the bar position before the download so a later play
									// can start from there.
									audioCacheService.setLevel(item.uri, intVal);
									// Passes true here, where the menu download actions pass
									// false. A false result shows a toast.
									if (!audioCacheService.download(uriString, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();

								}
								// Only the download request is made on this path; no audio service
								// intent is sent.
								return;
							}
						}
					}
				} else {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons, and points the click of the whole buttons
	 * area at the matching action: a tap pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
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
			pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * False when the cache service is unbound. Example: status NONE or CANCELLED gives true;
	 * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING gives false.
	 */
	private boolean canDownload(final String uriString) {
		boolean downloadable = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uriString);
			downloadable = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
		}
		return downloadable;
	}

	/**
	 * If playlist.getItem returns null for the index, currentTrack and every view stay unchanged.
	 * Otherwise this fills in the title, position, date and description, then resyncs the status,
	 * seek bar, menus and play state with both services.
	 */
	private void loadTrack(final int trackIndex) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				currentTrack = trackIndex;
				final String titleText = item.title;
				final String descriptionText = item.description;
				String dateFragment = "";
				String dateString = item.date;
				// A date that DateParser can read is shown relative to now in abbreviated form. A
				// string it cannot read is shown as it is, and no date hides the view.
				if (dateString != null && dateString.length() > 0) {
					final Date date = DateParser.parse(dateString);
					final Date now = new Date();
					if (date != null) {
						dateFragment = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateFragment = dateString;
					}
				}
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(titleText);
				}
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null) {
					// The index is zero-based, so index 2 in a 10-item playlist reads as 3 of 10.
					String beforeOfAfter = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(beforeOfAfter);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (dateFragment != null && dateFragment.length() > 0) {
					if (dateText != null) {
						dateText.setText(dateFragment);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// A null description shows the no_description string instead.
					String description = descriptionText != null ? descriptionText : getString(R.string.no_description);
					descriptionView.setText(description);
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artistsText = "";
				if (artistsText.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistsText);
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
				updateStatusFor(item.uri);
				// A download in progress keeps its progress bar visible; any other state hides it.
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// A duration of 0 or less leaves the total time text and the bar maximum as they
				// were.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						// item.duration is formatted as seconds, so the maximum is in thousandths:
						// 90 gives 90000. updateSeekBar later replaces it with the service's
						// duration once the player is prepared.
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Restored after the max is set, so the position is not clamped to an older max.
				updateSeekFromCache(item.uri);
				updateGoToItem();
				updateMenuItems();
				syncWithService();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ResourceLookup.getName(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whatever track or state it is in.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(final String uriString) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getStatus(uriString) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Compares the playlist's own current index, not the service's index, with the shown track.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}

	private boolean isQueuedOrDownloading(final String uriString) {
		if (audioCacheService == null) {
			return false;
		}

		final CacheItem.CacheState status = audioCacheService.getStatus(uriString);
		return status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True only when the service holds this playlist and its track index is the shown one. The
	 * playback state can be anything, including stopped.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == currentTrack;
	}

	/**
	 * getCurrentFileUrl returns an empty string when there is no item, and this check rejects
	 * empty or null uris, so that case never counts as a match.
	 */
	private boolean isCurrentFile(final String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl());
	}

	private CacheItem.CacheState getCacheStatus(final String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		} else {
			return CacheItem.CacheState.NONE;
		}
	}

	/**
	 * Does nothing unless the service is on the shown track of this playlist. The cache entry is
	 * marked PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == currentTrack) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
			}
			startService(new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void setStatusText(final String statusText) {
		if (this.statusText == null) {
			this.statusText = (TextView) findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			this.statusText.setText(statusText);
		}
	}

	/**
	 * Returns an empty string, not null, when there is no playlist or currentTrack has no item.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Leaves the text unchanged while the cache service is unbound.
	 */
	private void updateStatusFor(final String uriString) {
		if (audioCacheService != null) {
			updateStatusText(audioCacheService.getStatus(uriString));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets only the bar position and current time text; the caller sets the maximum beforehand.
	 */
	private void updateSeekFromCache(final String uri) {
		if (audioCacheService != null) {
			// No saved position starts the bar at the beginning.
			final int seekPosition = Math.max(audioCacheService.getPosition(uri), 0);
			SeekBar seekBar = getSeekBar();
			if (seekBar != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
			}
		}
	}

	/**
	 * Shown only when the service is bound on this playlist and the playlist's current index
	 * differs from the shown track, so the user can jump to the playing episode. The menu is
	 * invalidated only when the visibility changes.
	 */
	private void updateGoToItem() {
		if (goToCurrentTrackItem != null) {
			final boolean currentlyVisible = goToCurrentTrackItem.isVisible();
			final boolean shouldBeVisible = audioService != null &&
				currentTrack != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if (currentlyVisible != shouldBeVisible) {
				goToCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(final String timeText) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(timeText);
		}
	}

	/**
	 * Each item's current visibility is compared first, and the menu is invalidated once, only if
	 * something changed. Without a cache service or a playlist, every download-related item is
	 * hidden.
	 */
	private void updateMenuItems() {
		if (audioCacheService != null && playlist != null) {
			final String currentFileUrl = getCurrentFileUrl();
			final AudioItem item = playlist.getItem(currentTrack);
			// Download and cancel also require the file to be downloadable and not yet downloaded;
			// delete requires it downloaded. Those conditions come before the individual ones below.
			final boolean canDownload = item != null && item.isRemote() && !audioCacheService.isDownloaded(currentFileUrl);
			boolean menuChanged = false;
			if (downloadItem != null) {
				final boolean currentlyVisible = downloadItem.isVisible();
				final boolean shouldBeVisible = canDownload && canDownload(currentFileUrl);
				if (currentlyVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean currentlyVisible = cancelDownloadItem.isVisible();
				final boolean shouldBeVisible = canDownload && isDownloading(currentFileUrl);
				if (currentlyVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				final boolean currentlyVisible = deleteItem.isVisible();
				final boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl());
				if (currentlyVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}
			if (menuChanged) {
				supportInvalidateOptionsMenu();
			}
		} else {
			boolean menuChanged = false;
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					menuChanged = true;
				}
			}
			if (menuChanged) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(currentTime);
		}
	}

	/**
	 * Maps a broadcast state to the UI. Playing and Stopped show the cache state when the cache
	 * has one. Paused calls stopTimeTextBlink, which starts the blink timer. Preparing shows
	 * buffering only for a remote file that is not downloaded, or for any remote file while the
	 * cache service is unbound.
	 */
	private void onPlaybackStateChanged(final AudioService.PlaybackState state) {
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startTimeTextBlink();
			updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			stopTimeTextBlink();
			updateStatusText(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startTimeTextBlink();
			updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			startTimeTextBlink();
			if (playlist != null) {
				final AudioItem item = playlist.getItem(currentTrack);
				if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Uses the same mapping as onPlaybackStateChanged but reads the state from the bound service.
	 * loadTrack calls it so that a track the user returns to shows its live state.
	 */
	private void syncWithService() {
		if (audioService != null) {
			// Another track's state is not shown for this one.
			if (!isPlayingCurrent()) {
				updatePlayPauseButtons(false);
				startTimeTextBlink();
				return;
			}
			final boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startTimeTextBlink();
				updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopTimeTextBlink();
				updateStatusText(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startTimeTextBlink();
				updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startTimeTextBlink();
				if (playlist != null) {
					final AudioItem item = playlist.getItem(currentTrack);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}

	}

	/**
	 * Sets the bar and time text to zero without touching the service or the cached level.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the bar up again and installs a fresh listener. When the service has prepared
	 * the shown track, the bar takes the service's duration and position, and the 1000 ms updater
	 * starts if it is playing. Otherwise the bar shows the cached level for the shown file. Does
	 * nothing while the service is unbound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isSamePlaylist = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				isSamePlaylist = true;
			}
			final boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == currentTrack;
			if (audioService.isPrepared() && isSameTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getCurrentPosition();
				// A position of 0 or less shows 0:00.
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				final int durationVal = audioService.getDuration();
				String durationString = durationVal > 0 ? TimeFormatter.formatTime(durationVal) : "0:00";
				setTotalTimeText(durationString);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
				}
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
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int position, final boolean fromUser) {
					// Calls to setProgress from the updater and the receivers also reach this
					// method. Ignoring them avoids sending those positions back to the service as
					// seeks.
					if (! fromUser) {
						return;
					}
					if (audioService == null) {
						return;
					}
					boolean isSamePlaylist = false;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						isSamePlaylist = true;
					}
					final boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == currentTrack;
					// Seeks the service only when it is on this track. Otherwise the new position
					// is only stored in the cache and sent as SEEK_TO on the next play.
					if (isSameTrack) {
						audioService.seekTo(position);
					}
					setCurrentTimeText(TimeFormatter.formatTime(position));
					if (audioCacheService != null) {
						audioCacheService.setLevel(getCurrentFileUrl(), position);
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			// The pause button shows only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
		}

	}

	/**
	 * Starts the blink timer so the current time text flashes. onPlaybackStateChanged and
	 * syncWithService call it for the Paused state.
	 */
	private void stopTimeTextBlink() {
		if (timeTextBlinker != null) {
			timeTextBlinker.start();
		}
	}

	/**
	 * Stops the blink timer and forces the time text visible. It is used for states other than
	 * Paused and in onStop, and does nothing until timeCurrentText has been looked up.
	 */
	private void startTimeTextBlink() {
		if (timeTextBlinker != null && timeCurrentText != null) {
			timeTextBlinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// toggles the current time text on each tick
	private BlinkTimer timeTextBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	private static NavigationHelper parentChecker = new NavigationHelper();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Runs on the seek bar's message queue. It refreshes the bar only while the service is on the
	 * shown track, and reposts itself every 1000 ms only while playing, so a pause ends the loop
	 * after one more run.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isSamePlaylist = false;
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					isSamePlaylist = true;
				}
				final boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == currentTrack;
				if (isSameTrack) {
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
					seekBar.postDelayed(seekBarUpdater, 1000);
				}

			}
		}
	};
	/**
	 * The binding comes from onStart or startAudioService. The service instance is read from the
	 * binder's reference; if that reference is already empty, the connection is ignored and
	 * serviceConnected stays false.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceConnected = true;
			updateSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist. A service holding the same list is
				// adopted, so both share its current index. A service busy with another list is
				// left alone, and an idle one with another list is given this playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
				} else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
							servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
							servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
					// another playlist is active; leave it alone
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// When the service is paused on this track, the blinker starts so the paused look
				// matches onPlaybackStateChanged.
				if (audioService != null && playlist.getCurrentIndex() == currentTrack) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
							stopTimeTextBlink();
						}
					}
				}
			} else {
				// Without a playlist of its own, the activity adopts the service's list only if
				// the player type is 2 and the list was created by this activity class, matched by
				// full name or by name fragment. It then loads that list's current track.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						final String className = Podcast_1586791175_bfd01eca3e_Episode.this.getClass().getName();
						if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment)) {
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}

			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			serviceConnected = false;
			audioService = null;
		}
	};
	/**
	 * Sets the cache's current file and preloads this podcast's file before reading any status,
	 * then shows the status and menus for the shown track.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1586791175_bfd01eca3e_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null) {
						updateStatusFor(item.uri);
						boolean inSeekBar = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == currentTrack;
						// When the audio service is on this track, updateSeekBar controls the bar,
						// so the cached level is not applied over the live position.
						if (!inSeekBar)
						{
							updateSeekFromCache(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * A value of -1 means there is no swatch. The backgrounds then keep their layout colors, but
	 * the text colors still fall back to the theme through applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchRgbColor, final int swatchBodyColor) {
		if (swatchRgbColor != -1) {
			toolbarColor = swatchRgbColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatchBodyColor);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The ids are the ones added in onCreateContextMenu: 11 download and play, 12 download, 13
	 * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cases that end in break
	 * go on to the analytics call before returning true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent svcIntent;
		final int itemId = item.getItemId();
		switch (itemId) {
			case 11:
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(currentTrack);
					if (playItem != null) {
						// A fresh request code keeps each play PendingIntent distinct.
						final int requestCode = IdGenerator.nextId();
						PendingIntent playPendingIntent = Podcast_1586791175_bfd01eca3e.getPlayPendingIntent(this, playlist, currentTrack, playItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUrl(), false, true, playPendingIntent);
						} else {
							// Without a bound cache service, the same download is sent as an
							// intent with AUTOPLAY set to true and the play PendingIntent
							// attached.
							svcIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
							svcIntent.putExtra("com.callara.extra.AUTOPLAY", true);
							svcIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(svcIntent);
						}
						break;
					}
				}
				return true;
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false);
				} else {
					svcIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					svcIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					svcIntent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(svcIntent);
				}
				return true;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case 14:
				// Streams whatever the default play mode is.
				startPlayback(PlayerType.STREAM);
				break;
			case 15:
				startPlayback(playbackMode);
				break;
			case 16:
				if (isPlayingCurrent()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlaylistPlaying()) {
					svcIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(svcIntent);

				}
				return true;
			case 18:
				if (isPlaylistPlaying()) {
					// isPlaylistPlaying checks only the playlist, so this rewinds whichever track
					// the service is on. The cached level of the playlist's current item is set to
					// zero, and the bar is reset only when that item is the one shown.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currItem = playlist.getCurrentItem();
						if (currItem != null) {
							audioCacheService.setLevel(currItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19:
				if (audioCacheService != null) {
					// With a bound cache service the delete call is direct; otherwise a DELETE
					// intent starts the service to carry it out.
					audioCacheService.deleteDownload(getCurrentFileUrl());
					return true;
				}
				svcIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
				startService(svcIntent);
				return true;
			default:
				return super.onContextItemSelected(item);

		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * The controls stub is inflated before the play, pause and buttons lookups, because those
	 * views come from the inflated layout.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1586791175_bfd01eca3e_activity_title);
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated root keeps the id set in its own layout.
			musicStub.setInflatedId(View.NO_ID);
			View infl = musicStub.inflate();
			if (infl == null) {
				musicStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering for context menus makes a long press open the menu built in
			// onCreateContextMenu.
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
		if (analyticsId == -1) {
			analyticsId = ResourceLookup.getId(this, "com.callara.Podcast_1586791175_bfd01eca3e");
		}
		if (savedInstanceState != null) {
			// The restored index is loaded by onStart once the playlist has been fetched from the
			// playlist manager.
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}
		if (playlist != null && currentTrack == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1586791175_bfd01eca3e_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Applies the theme colors now; onToolbarSwatchReady may replace them later.
		applyToolbarColor(-1);
	}

	/**
	 * Rebuilt on each long press from the current cache and service state. A remote file that is
	 * not downloaded offers download, cancel, stream, pause and stop; any other file offers play,
	 * pause and stop. Rewind needs a bar position above 0, and delete needs a downloaded file.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			final AudioItem item = playlist.getItem(currentTrack);
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
				if (downloadMenuEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean showStream = false;
				final String currentFileUrl = getCurrentFileUrl();
				if (audioCacheService != null) {
					CacheItem.CacheState status = audioCacheService.getStatus(currentFileUrl);
					// Stream is hidden while the file is streaming, downloading, downloaded,
					// playing or paused. For example, NONE or QUEUED still offer it.
					showStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING &&
						status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING &&
						status != CacheItem.CacheState.PAUSED;
				}
				if (showStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// With no service, isPlayingCurrent is false, so the condition short-circuits to
				// true and play is added without touching audioService.
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			if (seekBar != null) {
				int seekPos = seekBar.getProgress();
				if (seekPos > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items so that updateMenuItems and
	 * updateGoToItem can toggle them between menu rebuilds.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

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
	 * Reuses this instance for a new episode. The playlist is replaced only when the manager has
	 * one, and the track loads only when TRACK_INDEX is present.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast_1586791175_bfd01eca3e_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		Intent intent;

		final int menuItemId = menuItem.getItemId();

		switch (menuItemId) {
			// Several options mirror context menu actions. Without a bound cache service, delete
			// and download fall back to intents, while cancel does nothing.
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileUrl());
				} else {
					intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false);
				} else {
					intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Moves the screen to the playlist's current index. An index of -1 means nothing is
			// current and shows a toast.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				return true;
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currItem = playlist.getCurrentItem();
						if (currItem != null) {
							audioCacheService.setLevel(currItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			// Builds the text as title (artist, album, date) uri, leaving out missing parts.
			// Example: title Ep 5, artist A, no album and a readable date give Ep 5 (A, short
			// date) uri; with no artist, album or date the text is Ep 5 uri. A date that
			// DateParser cannot read is left out.
			case R.id.share:
				String titleVal = "";
				String nav_subtitlestr = getTitle().toString();
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null) {
						String titleStr = item.title;
						String authorStr = item.artist;
						String narratorStr = item.album;
						String dateStr = item.date;
						boolean hasAuthor = authorStr != null && authorStr.length() > 0;
						boolean hasNarrator = narratorStr != null && narratorStr.length() > 0;
						boolean hasDate = dateStr != null && dateStr.length() > 0;
						if (hasAuthor || hasNarrator || hasDate) {
							titleStr += " (";
							if (hasAuthor) {
								titleStr += authorStr;
								if (hasNarrator) {
									titleStr += ", " + narratorStr;
								}
								if (hasDate) {
									Date date = DateParser.parse(dateStr);
									if (date != null) {
										titleStr += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasNarrator) {
								titleStr += narratorStr;
								if (hasDate) {
									Date date = DateParser.parse(dateStr);
									if (date != null) {
										titleStr += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(dateStr);
								if (date != null) {
									titleStr += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							titleStr += ")";
						}
						titleStr += " ";
						String uriString = item.uri;
						titleStr += uriString;
						titleVal = titleStr;
					}
					nav_subtitlestr = titleVal;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// Without a playlist, the activity title is shared instead.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, nav_subtitlestr));
				startActivity(shareIntent);
				return true;
			case R.id.stop:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
		}
		return super.onOptionsItemSelected(menuItem);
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
	public void onPause() {
		super.onPause();
	}

	/**
	 * Applies the same visibility rules as updateMenuItems each time the menu is prepared, except
	 * that cancel is shown for queued as well as downloading files. Every download-related item is
	 * hidden while downloadMenuEnabled is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrackInService = playlist.getCurrentIndex();
				// Uses the playlist's current index, and hides the item when that index is -1 or
				// is already the shown track.
				goToCurrentTrackItem.setVisible(isCurrentPlaylist && currentTrackInService != -1 && currentTrackInService != currentTrack);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		if (downloadMenuEnabled) {
			if (audioCacheService != null && playlist != null) {
				String currentFileUrl = getCurrentFileUrl();
				final AudioItem item = playlist.getItem(currentTrack);
				final boolean canDownload = item != null && item.isRemote() && !audioCacheService.isDownloaded(currentFileUrl);
				if (downloadItem != null) {
					downloadItem.setVisible(canDownload && canDownload(currentFileUrl));
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentFileUrl));
				}
				if (deleteItem != null) {
					deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUrl()));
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
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the key Track in onCreate.
		outState.putInt("Track", currentTrack);
	}

	/**
	 * Loads the track first, then binds the audio service and starts and binds the cache service.
	 * Their connection callbacks fill in the status, seek position and menus once the services
	 * arrive. Each receiver is registered only when it is not already present, so repeated starts
	 * do not register it twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast_1586791175_bfd01eca3e_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int currentIndex;
			if (currentTrack != -1) {
				currentIndex = currentTrack;
				loadTrack(currentIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (currentIndex != -1) {
						loadTrack(currentIndex);
					}
				}
			}
		}
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound here, with the START action. startAudioService starts it
		// as a running service when the user plays.
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			final Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is started as well as bound so it keeps running after unbinding.
			// BIND_IMPORTANT raises its priority while it is bound.
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast_1586791175_bfd01eca3e_cache.dat");
		}

		if (audioServiceReceiver == null) {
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
		// Has no effect until the audio service connects, since updateSeekBar needs audioService.
		updateSeekBar();
	}

	/**
	 * Undoes onStart: the cache is saved, both bindings are released and all three receivers are
	 * unregistered. Each of those fields is left null, so the next onStart rebuilds them.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.saveCache(this, audioCacheService);
		// Both "connected" and "bind requested" flags are cleared so the next onStart binds again.
		// A bind that was requested but never connected is released here too.
		if (serviceConnected || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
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
		// Forces the time text visible and stops the blinker. The cached status and seek bar views
		// are dropped and looked up again when needed.
		startTimeTextBlink();
		statusText = null;
		seekBar = null;
	}
	/**
	 * updatePlayPauseButtons swaps this listener and PlayClickListener onto the buttons area. The
	 * play and pause buttons keep their own listeners from onCreate.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			pausePlayback();
		}
	}

	/**
	 * Uses the default play mode read in onStart, so a change in preferences takes effect after
	 * the screen restarts.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586791175_bfd01eca3e_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Receives the audio service's local broadcasts between onStart and onStop. A state change for
	 * another track resets the shown controls. A position update for the shown file moves the bar
	 * and saves the level. A track change is followed only on this playlist.
	 * NOW_PLAYING_TEXT_CHANGED is registered but ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.callara.extra.STATE");
				int serviceType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem serviceItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
				// A state applies only to player type 2, and only when the playlist's current
				// index is the shown track and the broadcast item matches the playlist's current
				// item. Any other state shows this screen as idle.
				if (serviceType == 2 &&
						playlist != null && serviceItem != null &&
						playlist.getCurrentIndex() == currentTrack &&
						serviceItem.isSameAs(playlist.getCurrentItem())) {
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateName));
					// Playing may mean the service moved to another track, so the go-to item is
					// checked again.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGoToItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startTimeTextBlink();
				}
			} else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				String uriString = intent.getStringExtra("com.callara.extra.FILE");
				if (isCurrentFile(uriString)) {
					final int seekPositionVal = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPositionVal);
						setCurrentTimeText(TimeFormatter.formatTime(seekPositionVal));
					}
					if (audioCacheService != null) {
						// Saves the broadcast position so a later play or restart resumes there.
						audioCacheService.setLevel(uriString, seekPositionVal);
					}
				}
			} else if (!"com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
					int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
					// Reloading the track already shown, or one of another playlist, is skipped. An
					// index of -1 (extra missing) still reaches loadTrack, where getItem decides
					// whether anything changes.
					if (trackIndex != currentTrack && isPlaylistPlaying()) {
						Podcast_1586791175_bfd01eca3e_Episode.this.loadTrack(trackIndex);
					}
				} else if ("com.callara.broadcast.ERROR".equals(action)) {
					// Errors are shown only while the audio service is bound.
					if (audioService != null) {
						updateStatusText(CacheItem.CacheState.ERROR);
					}
				}
			}
		}
	}


	/**
	 * Each uri-based branch ignores broadcasts for files other than the one shown, comparing
	 * against getCurrentFileUrl.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			String uriString;
			String fileName;

			// Handles only the two cache file names set when the cache service connects.
			if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				fileName = intent.getStringExtra("com.callara.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast_1586791175_bfd01eca3e_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				uriString = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (uriString.equals(getCurrentFileUrl())) {
						updateMenuItems();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled the same way. The service position
				// is stored along with the DOWNLOADED state when the service is on this track,
				// otherwise only the state is stored.
				uriString = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (uriString.equals(getCurrentFileUrl())) {
						// Completion hides the progress bar and shows DOWNLOADED before the cache
						// entry is updated.
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheItem.CacheState.DOWNLOADED);
						if (uriString != null && audioCacheService != null && playlist != null) {
							// isPlayingCurrent also guards the audioService call, since it is
							// false while the service is unbound.
							final int position = isPlayingCurrent() ? audioService.getCurrentPosition() : -1;
							if (position != -1) {
								audioCacheService.setLevelWithStatus(uriString, position, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(uriString, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				uriString = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (uriString.equals(getCurrentFileUrl())) {
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							// After 4500 ms the deleted message is replaced by the live state:
							// playing or paused from the audio service, otherwise the cache
							// status. The menus are refreshed as well.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusText(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
											updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
										}
									} else if (audioCacheService != null) {
										updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast_1586791175_bfd01eca3e_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
				uriString = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (uriString.equals(getCurrentFileUrl())) {
						updateStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				uriString = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (uriString.equals(getCurrentFileUrl())) {
						// fileName is reused here to hold the error message. An empty or missing
						// message falls back to the generic ERROR label.
						fileName = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (fileName != null && fileName.length() > 0) {
							setStatusText(context.getString(R.string.error_message, fileName));
						} else {
							updateStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries its uri in the FILE extra, not FROM_URI, and the new state
				// as an enum name in STATUS.
				uriString = intent.getStringExtra("com.callara.extra.FILE");
				if (uriString != null && uriString.length() > 0) {
					if (uriString.equals(getCurrentFileUrl())) {
						fileName = intent.getStringExtra("com.callara.extra.STATUS");
						if (fileName != null) {
							CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(fileName);
							updateStatusText(newStatus);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives download progress from the file downloader for the shown file and mirrors it in the
	 * status text, the progress bar and the menus.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String uriString;

			final String action = intent.getAction();
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
				uriString = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (uriString.equals(getCurrentFileUrl())) {
						final long doneSoFar = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
						final long fileSize = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
						// With a known total, the text and the bar show the bytes done out of the
						// total, and the bar hides once the bytes done reach the total. Example:
						// 5,000,000 of 20,000,000 bytes keeps it visible. A total of 0 shows only
						// the bytes done.
						if (fileSize > 0L) {
							setStatusText(TimeFormatter.formatProgress(context, doneSoFar, fileSize, context.getString(R.string.downloading_x_of_y_bytesize)));
							ProgressBar downloadProgress = downloadProgressBar;
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
								downloadProgressBar = downloadProgress;
							}
							if (downloadProgress != null) {
								// toProgressValue converts both byte counts the same way, so the
								// maximum and the progress stay comparable.
								downloadProgress.setMax(TimeFormatter.toProgressValue(fileSize));
								downloadProgress.setProgress(TimeFormatter.toProgressValue(doneSoFar));
								downloadProgress.setVisibility(TimeFormatter.toProgressValue(doneSoFar) < TimeFormatter.toProgressValue(fileSize) ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusText(TimeFormatter.formatBytes(context, doneSoFar, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
				uriString = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (uriString.equals(getCurrentFileUrl())) {
						updateStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
				uriString = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (uriString.equals(getCurrentFileUrl())) {
						// uriString is reused here to hold the error message. Without one, the
						// generic ERROR label is shown.
						uriString = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (uriString != null && uriString.length() > 0) {
							setStatusText(context.getString(R.string.error_message, uriString));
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
}
