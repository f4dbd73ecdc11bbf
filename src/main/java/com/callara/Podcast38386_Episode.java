/*
 * Shows one episode from a podcast playlist and controls its playback and offline caching through
 * two bound services, a player service and a cache service. onStart binds both services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds the services and
 * unregisters the receivers, so the service references are normally set only between those two
 * calls. loadTrack fills the detail views for trackIndex. Play, pause, seek and menu actions go to
 * the player or cache service, either as intents or as direct calls, and also record the seek
 * position with the cache service. Broadcasts from the player, the downloader and the cache update
 * the buttons, seek bar, status line and menu items; most handlers first check that the broadcast
 * concerns the selected episode.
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

public class Podcast38386_Episode extends AndromoActivity {
	/**
	 * Gates the download entries in the context menu and the options menu. Java gives it the
	 * default false, and it is shared by every instance of this activity.
	 */
	private static boolean downloadEnabled;
	/**
	 * Shared across instances and used only by isParentReachable to decide whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper parentNavigator =
			new AndromoActivity.NavigationHelper();
	/**
	 * Resolved once in onCreate through ResourceLookup; -1 means the lookup has not run yet.
	 */
	int activityId = -1;
	private AudioService audioService = null;
	/**
	 * Set as soon as a bind is requested, before the connection arrives. This stops onStart from
	 * binding twice, and it lets onStop unbind even if the connection never completed.
	 */
	private boolean playerStarted = false;
	private boolean playerBound = false;
	/**
	 * Index into playlist of the episode shown; -1 means none. It is saved under "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;
	/**
	 * Can be replaced by the player service's own Playlist instance when both describe the same
	 * list, so that current index and playback state are shared.
	 */
	private Playlist playlist = null;
	/**
	 * These menu references are null until onCreateOptionsMenu runs; refreshMenuItems,
	 * updateGoToTrackItem and onPrepareOptionsMenu skip any that are still null.
	 */
	private MenuItem goToTrackItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;
	/**
	 * View references below are looked up lazily on first use. onStop clears statusTextView and
	 * seekBar, so they are looked up again after a restart.
	 */
	private TextView statusTextView = null;
	private SeekBar seekBar = null;
	private TextView timeCurrentView = null;
	private TextView timeTotalView = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private View buttonsView = null;
	private AudioServiceReceiver audioReceiver = null;
	private FileDownloaderReceiver fileDownloaderReceiver = null;
	/**
	 * Flipped on each blink tick; the current-time view is shown when it is true and hidden when
	 * it is false.
	 */
	private boolean blinkVisible = false;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Mode used by the play button and the Play context item; onStart reloads it from
	 * PodcastPreferences.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private int toolbarColor = 0;
	/**
	 * Starting tint until applyTintColor replaces it with a theme colour or a toolbar swatch
	 * colour.
	 */
	private int tintColor = -536870913;
	private ProgressBar downloadProgress = null;
	/**
	 * Cache service binding flags, with the same meaning as playerStarted and playerBound.
	 */
	private boolean cacheStarted = false;
	private boolean cacheBound = false;
	private AudioCacheService audioCacheService = null;
	private AudioCacheServiceReceiver audioCacheReceiver = null;
	/**
	 * Posts the delayed status restore that follows a "deleted" message in
	 * AudioCacheServiceReceiver.
	 */
	private final Handler handler = new Handler();
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs when the player service binds. It reconciles this screen's playlist with the service's
	 * playlist, then restores the paused blink or adopts the service's track.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder holds a reference that may already be empty. In that case the method
			// returns early and playerBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) { return; }

			playerBound = true;
			updateSeekBar();
			// Three cases follow. If the service holds the same playlist, its instance is adopted.
			// If it holds an idle or empty playlist, it is given this one. If it holds a different
			// playlist that is preparing, playing or paused, it is left alone so other audio is
			// not interrupted.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
							(servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
							(servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
							) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The player reference has changed, so the options menu is rebuilt to recompute
				// the "go to current track" entry.
				supportInvalidateOptionsMenu();
				// Blinking starts only when the service is paused on the very item shown here,
				// checked both by index and by isSameAs.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
						(audioService.state == AudioService.PlaybackState.Paused)) {
					AudioItem current = playlist.getCurrentItem();
					if ((current != null) && current.isSameAs(audioService.getCurrentItem())) {
						// Track is paused
						startBlinking();
					}
				}
			} else {
				// No playlist yet: take over the service's playlist if it belongs to this activity
				Playlist currentPlaylist = audioService.getPlaylist();
				// Adoption needs a non-empty service playlist of player type 2 whose recorded
				// activity class equals this class or contains the stored fragment. The track is
				// then loaded at the service's current index.
				if ((currentPlaylist != null) && (currentPlaylist.size() > 0) &&
						(audioService.getPlayerType() == 2)) {
					String activityClass = Podcast38386_Episode.this.getClass().getName();
					if (activityClass.equals(currentPlaylist.activityClassName) ||
							activityClass.contains(currentPlaylist.classNameFragment)) {
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			playerBound = false;
			audioService = null;
		}
	};
	/**
	 * Each tick flips the current-time view between visible and invisible, which marks paused
	 * playback. stopBlinking makes the view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Runs when the cache service binds. It points the service at its cache files, then shows the
	 * status and saved position for the selected episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// cacheBound is set even when the reference is empty, so onStop still unbinds.
			cacheBound = true;
			if (audioCacheService != null) {
				// These file names are the same ones that AudioCacheServiceReceiver matches in its
				// LOADED broadcast to refresh the menu.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38386_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// The saved position is applied only when the player is not on this track;
						// otherwise updateSeekBar shows the live position from the service.
						boolean playerOnPlaylist = false;
						if ((audioService != null)) {
							playerOnPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
									(audioService.currentTrackIndex == trackIndex));
						}
						if (!playerOnPlaylist) {
							restoreSeekPosition(item.uri);
						}
					}
					refreshMenuItems();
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
	 * Lazily finds the seek bar and keeps it. It returns null if the layout has none.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Falls back to defaultStatus when the cache service is missing or reports NONE. For example,
	 * with no cache entry and a default of PLAYING, the result is PLAYING.
	 */
	private CacheState getCacheStatusOr(String location, CacheState defaultStatus) {
		CacheState result = (this.audioCacheService != null) ? this.audioCacheService.getStatus
				(location) : CacheState.NONE;
		return (result != CacheState.NONE) ? result : defaultStatus;
	}

	/**
	 * A tintColor of -1 takes the text colour of the toolbar theme. If that theme attribute is
	 * missing, the previous this.tintColor is kept. The chosen colour is then applied to the play
	 * and pause icons and to five text views.
	 */
	private void applyTintColor(int tintColor) {
		if (tintColor == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.tintColor = tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.tintColor = tintColor;
		}

		ImageView playButton = ((ImageView)findViewById(R.id.play));
		if (playButton != null) {
			playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = ((ImageView)findViewById(R.id.pause));
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.tintColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.tintColor);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.tintColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.tintColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.tintColor);
		}
	}

	/**
	 * The service is started before the bind so that it keeps running after this activity unbinds
	 * in onStop. If it is already bound, the intent alone carries the play command and only the
	 * seek bar needs refreshing.
	 */
	private void startPlayerService(Intent playerService) {
		startService(playerService);
		if (!playerBound) {
			playerStarted = true;
			bindService(playerService, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adding by ID only when absent keeps repeated calls from duplicating an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringResourceId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, stringResourceId);
		}
	}

	/**
	 * STOPPED and READY are shown as a blank status line; every other state shows its label.
	 */
	private void showCacheStatus(CacheState status) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			if ((status != CacheState.STOPPED) && (status != CacheState.READY)) {
				statusTextView.setText(status.getLabel(this));
			} else {
				statusTextView.setText("");
			}
		}
	}

	/**
	 * Plays the selected track. Bundled files, local files and live streams always play directly. Remote, non-live
	 * items play the cached copy if there is one, otherwise they stream or download depending on
	 * mode. Nothing happens for an invalid index or a null item.
	 */
	private void startPlayback(PlayerType mode) {
		// Without a playlist or with an out-of-range trackIndex, nothing happens, not even the
		// service handover.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			// Hands this playlist to the service before any play intent, so that TRACK_INDEX in
			// the intent refers to this list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Only remote, non-asset, non-local, non-live items reach the cache logic. A
				// non-remote item that is none of those kinds does nothing.
				if (!item.isAsset() && !item.isLocalFile() && !item.isLiveStream()) {
					if (!item.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							// A finished download takes priority over the requested mode.
							if (audioCacheService.isDownloaded(item.uri)) {
								// Play the downloaded copy
								Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
								// The seek bar value in milliseconds becomes the start position
								// and is also stored as the cache level, so a later visit resumes
								// from the same point.
								int seekPos = getSeekPosition();
								playIntent.putExtra("com.callara.extra.SEEK_TO", seekPos);
								audioCacheService.setLevel(item.uri, seekPos);
								showCacheStatus((audioService != null) &&
										isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								startPlayerService(playIntent);
								return;
							}
							// In stream mode the label is PLAYING only if the service is already
							// playing its cached copy of this file.
							if (mode == PlayerType.STREAM) {
								Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
								int seekPos = getSeekPosition();
								playIntent.putExtra("com.callara.extra.SEEK_TO", seekPos);
								audioCacheService.setLevel(item.uri, seekPos);
								showCacheStatus((audioService != null) &&
										isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
								startPlayerService(playIntent);
								return;
							}
							// In download mode with a status of QUEUED, DOWNLOADING, DOWNLOADED or
							// PLAYING, canStartDownload is false and the method returns without
							// doing anything.
							if (canStartDownload(item.uri)) {
								// Download first, then play
								String location = item.uri;
								if ((location != null) && (location.length() > 0)) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setLevel(item.uri, getSeekPosition());
										// The second argument to download is true here, while the
										// plain download menu entries pass false.
										if (!audioCacheService.download(location, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// A remote item cannot be streamed or downloaded without the cache
							// service, so the user is told instead.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Assets, local files and live streams play directly; the cache service is
					// only asked to remember the position, if it is bound.
					Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					playIntent.putExtra("com.callara.extra.SEEK_TO", seekPos);
					if (audioCacheService != null) {
						audioCacheService.setLevel(item.uri, seekPos);
					}
					showCacheStatus(CacheState.PLAYING);
					startPlayerService(playIntent);
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The surrounding container's click listener is
	 * switched to match, so tapping anywhere on it does what the visible button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * A download can start only when none is queued, running, finished or playing, and only when
	 * the cache service is bound.
	 */
	private boolean canStartDownload(String currentLocation) {
		if (audioCacheService == null) { return false; }
		CacheState status = audioCacheService.getStatus(currentLocation);
		return (status != CacheState.QUEUED) && (status != CacheState.DOWNLOADING) &&
				(status != CacheState.DOWNLOADED) && (status != CacheState.PLAYING);
	}

	/**
	 * An index with no item leaves trackIndex and every view unchanged. Otherwise the header,
	 * texts, cache status, seek bar, menu and player sync are refreshed for the new track.
	 */
	private void loadTrack(int trackNum) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackNum);
			if (item != null) {
				trackIndex = trackNum;
				String title = item.title;
				String description = item.description;
				String artist = "";
				String dateText = "";
				if ((item.date != null) && (item.date.length() > 0)) {
					// A date that parses is shown relative to now, to the minute, with
					// abbreviations. A date that does not parse is shown as the raw string.
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime
								(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils
								.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.date;
					}
				}

				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackView = (TextView)findViewById(R.id.track_text);
				// The label counts from one; for example, trackIndex 2 in a playlist of 10 passes
				// 3 and 10 to the x_of_y string.
				if (trackIndex != -1 && (playlist != null)) {
					String trackLabel = getString(R.string.x_of_y, (trackIndex + 1), playlist
							.size());
					if (trackView != null) {
						trackView.setText(trackLabel);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView)findViewById(R.id.date_text);
				if ((dateText != null) && (dateText.length() > 0)) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null) {
					descriptionView.setText((description != null) ? description : getString(R
							.string.no_description));
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);

				// Special progress handling: hide the progress view if the file
				// is not downloading
				if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The item's duration is in seconds while the seek bar works in milliseconds; for
				// example, 90 seconds gives a maximum of 90000.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// The saved position is applied after the duration is set, and it is set again in
				// updateSeekBar when the player is on this track.
				restoreSeekPosition(item.uri);

				updateGoToTrackItem();
				refreshMenuItems();
				// Runs last, so a player on this track can overwrite the buttons, position and
				// status set from cached data.
				syncWithPlayer();
				getActivityTitleForAnalytics();
				String screenName = "Podcast (" + ResourceLookup.getName(this,
						activityId) + ")";
			}
		}
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlayerOnPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String location) {
		if (audioCacheService == null) { return false; }
		CacheState status = audioCacheService.getStatus(location);
		return (status == CacheState.DOWNLOADING);
	}

	/**
	 * Compares with the playlist's own current index, which is the service's index when the
	 * playlist instance is shared.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Used for the cancel entries, which are offered while a download is queued as well as while
	 * it is running.
	 */
	private boolean isQueuedOrDownloading(String currentLocation) {
		if (audioCacheService == null) { return false; }
		CacheState status = audioCacheService.getStatus(currentLocation);
		return (status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING);
	}

	/**
	 * True whenever the service is on this playlist at this index, whatever its playback state.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService
				.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Null and empty locations never match, even when the current file URL is itself empty.
	 */
	private boolean isCurrentFile(String location) {
		return (location != null) && (location.length() > 0) && location.equals(getCurrentFileUrl
				());
	}

	private CacheState getCacheStatus(String location) {
		return (audioCacheService != null) ? audioCacheService.getStatus(location) : CacheState.NONE;
	}

	/**
	 * Pauses only when the service is on this exact track. The cache entry is marked PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if ((audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)
				) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.callara.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Returns milliseconds from the seek bar, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		int result = 0;
		if (getSeekBar() != null) {
			result = seekBar.getProgress();
		}
		return result;
	}

	private void setStatusText(String text) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(text);
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; the broadcast filters use
	 * this to compare URIs.
	 */
	private String getCurrentFileUrl() {
		String result = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				result = item.uri;
			}
		}
		return result;
	}

	/**
	 * Does nothing without the cache service, so the previous status text stays visible.
	 */
	private void updateCacheStatus(String location) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus
					(location);
			showCacheStatus(status);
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

	/**
	 * Only positive saved positions are applied. A stored 0 shows the start.
	 */
	private void restoreSeekPosition(String location) {
		if (audioCacheService != null) {
			// Positions are in milliseconds, the same unit as the seek bar and the SEEK_TO extra.
			int pos = audioCacheService.getPosition(location);
			if ((pos > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatTime(pos));
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	/**
	 * The entry is shown when the service is on this playlist but at a different track. The menu
	 * is invalidated only when visibility actually changes.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean currentVisibility = goToTrackItem.isVisible();
			boolean newVisibility = (audioService != null) && (trackIndex != -1) &&
					isPlayerOnPlaylist() && !isCurrentTrack();
			if (currentVisibility != newVisibility) {
				goToTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	/**
	 * Download and cancel visibility depend on the item being remote and not yet cached, delete
	 * on it being remote and cached. With no cache service or no playlist, all three are hidden.
	 * The menu is rebuilt only if something changed.
	 */
	private void refreshMenuItems() {
		boolean menuUpdated = false;
		if ((audioCacheService != null) && (playlist != null)) {
			String location = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// A remote item that is not yet downloaded can be saved. Delete uses the opposite test
			// on downloaded.
			boolean canPersist = ((item != null) && item.isRemote() && !audioCacheService.isDownloaded(location)
					);
			if (downloadItem != null) {
				boolean newVisibility = canPersist && canStartDownload(location);
				boolean currentVisibility = downloadItem.isVisible();
				if (currentVisibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
					menuUpdated = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean newVisibility = canPersist && isDownloading(location);
				boolean currentVisibility = cancelDownloadItem.isVisible();
				if (currentVisibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					menuUpdated = true;
				}
			}

			if (deleteItem != null) {
				boolean currentVisibility = deleteItem.isVisible();
				boolean newVisibility = (item != null) && item.isRemote() && audioCacheService.isDownloaded
						(getCurrentFileUrl());
				if (currentVisibility != newVisibility) {
					deleteItem.setVisible(newVisibility);
					menuUpdated = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					menuUpdated = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					menuUpdated = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					menuUpdated = true;
				}
			}
		}

		if (menuUpdated) {
			supportInvalidateOptionsMenu();
		}

	}

	private void setCurrentTime(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * Brings the buttons, blink and status line in line with the service's current state when the
	 * player is on this track.
	 */
	private void syncWithPlayer() {
		// Any player on another track or another playlist resets this screen to play and stops the
		// blink.
		if (audioService != null && !isCurrentTrackPlaying()) {
			updatePlayPauseButtons(false);
			stopBlinking();
		} else if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState playerState = audioService.getPlaybackState();
			if (playerState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				showCacheStatus(getCacheStatusOr(getCurrentFileUrl(), CacheState.PLAYING));
			} else if (playerState == AudioService.PlaybackState.Paused) {
				startBlinking();
				showCacheStatus(CacheState.PAUSED);
			} else if (playerState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				restoreSeekPosition(getCurrentFileUrl());
				stopBlinking();
				showCacheStatus(getCacheStatusOr(getCurrentFileUrl(), CacheState.STOPPED));
			} else if (playerState == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isRemote() && ((this.audioCacheService == null) || !this
								.audioCacheService.isDownloaded(item.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Moves the bar and the time label to the start; the bar's maximum is left as it was.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * The seek bar is looked up again on each call. When the service is prepared on this track,
	 * the bar shows the service's duration and position. Otherwise it shows the cache's saved
	 * position. The user-drag listener and the buttons are attached only when the service is
	 * bound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean playerOnPlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService
						.getPlaylist())));
				boolean playerOnSelectedTrack = playerOnPlaylist && (audioService.currentTrackIndex == trackIndex
						);
				if (audioService.isPrepared() && playerOnSelectedTrack) {
					seekBar.setMax(audioService.getDuration());
					int seekPos = audioService.getCurrentPosition();
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime > 0) {
						setTotalTime(TimeFormatter.formatTime(totalTime));
					} else {
						setTotalTime("0:00");
					}

					// Starts the once-per-second polling in progressUpdater; while paused the bar
					// stays where it is.
					if (audioService.isPlaying()) {
						// Track is playing
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					AudioItem item = null;
					if (this.playlist != null) {
						item = playlist.getItem(trackIndex);
					}

					if ((audioCacheService != null) && (item != null)) {
						int seekPos = audioCacheService.getPosition(item.uri);
						if (seekPos > 0) {
							seekBar.setProgress(seekPos);
							setCurrentTime(TimeFormatter
									.formatTime(seekPos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						seekBar.setProgress(0);
					}
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags act. They seek the service if it is on this track and
						// always store the position in the cache, so the next play starts from
						// there through getSeekPosition.
						if (fromUser) {
							if (audioService != null) {
								boolean playerOnPlaylist = ((playlist != null) && playlist.isSamePlaylist
										(audioService.getPlaylist()));
								boolean playerOnSelectedTrack = playerOnPlaylist &&
										(audioService.currentTrackIndex == trackIndex);
								if (playerOnSelectedTrack) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.formatTime(progress));

								if (audioCacheService != null) {
									audioCacheService.setLevel(getCurrentFileUrl(), progress);
								}
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying() && playerOnSelectedTrack);
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing. It stops rescheduling when
	 * playback pauses or stops, or when the seek bar reference is cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() ||
					audioService.isPaused())) {
				boolean playerOnPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService
						.getPlaylist()));
				boolean playerOnSelectedTrack = playerOnPlaylist && (audioService.currentTrackIndex == trackIndex
						);
				if (playerOnSelectedTrack) {
					int seekPos = audioService.getCurrentPosition();
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// The position is refreshed only for this track, but rescheduling depends only on
				// the service playing, so polling continues while another track plays.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Skipped while the time view has not been looked up. When it runs, the view is made visible
	 * again, because a tick may have left it hidden.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (timeCurrentView != null)) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38386_activity_title);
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
		// Asks the shared navigator whether the parent screen can be reached, using the "material"
		// key.
		return parentNavigator.isReachable(this, "material");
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Start download and autoplay
						int requestCode = IdGenerator.nextId();
						PendingIntent autoplayIntent = Podcast38386.buildPlayPendingIntent(this,
								playlist,
								trackIndex,
								audioItem.title, requestCode);
						// With the service bound it is called directly. Otherwise an intent starts
						// the service with the same URI and autoplay data.
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUrl(), false, true,
									autoplayIntent);
						} else {
							Intent startIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl
									());
							startIntent.putExtra("com.callara.extra.AUTOPLAY", true);
							startIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(startIntent);
						}
						break;
					}
				}
				// Reached when there is no playlist or no item; nothing is downloaded.
				return true;

			case 12:
				// Download item
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false);
				} else {
					Intent startIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					startIntent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(startIntent);
				}
				return true;

			case 13:
				// Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;

			case 14:
				// Stream
				startPlayback(PlayerType.STREAM);
				break;

			case 15:
				// Play
				startPlayback(playMode);
				break;

			case 16:
				// Pause
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;

			case 17:
				// Stop
				if (isPlayerOnPlaylist()) {
					Intent stopIntent = new Intent("com.callara.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			case 18:
				// Rewind
				if (isPlayerOnPlaylist()) {
					// The service, and the cache level of the service's current item, are rewound
					// to 0. The seek bar is reset only when it shows that same track.
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								audioCacheService.setLevel(audioItem.uri, 0);
							}
						}
					}
					if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case 19:
				// Delete downloaded file
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileUrl());
				} else {
					Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					startService(deleteIntent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast38386_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id
				.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated panel keeps the ID from its own layout instead of taking the
			// stub's ID.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsPanel = controlsStub.inflate();
			if (controlsPanel == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or their container opens the audio context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		// Look up this activity's ID
		if (activityId == -1) {
			activityId = ResourceLookup.getId
					(this, "com.callara.Podcast38386");
		}

		// Restore the previously selected track
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			// Loads only if a playlist is already set; otherwise onStart loads trackIndex after it
			// fetches the playlist.
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

		// Otherwise load the track passed in the launch intent
		if ((playlist != null) && (trackIndex == -1)) {
			Intent launchIntent = getIntent();

			if (launchIntent != null) {
				int extraTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);

				// The playlist manager's current playlist replaces the field before the intent's
				// index is loaded.
				playlist = Podcast38386_PlaylistManager.getCurrentPlaylist();
				loadTrack(extraTrackIndex);
			}
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 takes the toolbar theme's text colour until onToolbarSwatchReady supplies a swatch
		// tint.
		applyTintColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) { return; }

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without both the cache service and a playlist, the menu shows only its header.
		if ((audioCacheService == null) || (playlist == null)) { return; }
		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean canDownload = ((audioItem != null) && audioItem.isRemote() && !audioCacheService
				.isDownloaded(getCurrentFileUrl()));
		if (canDownload) {
			if (downloadEnabled) {
				if (canStartDownload(getCurrentFileUrl())) {
					addMenuItem(menu, 11, R.string
							.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string
							.audio_context_menu_download);
				}
			}

			if (isQueuedOrDownloading(getCurrentFileUrl())) {
				addMenuItem(menu, 13, R.string
						.audio_context_menu_cancel_download);
			}

			String fileUrl = getCurrentFileUrl();
			boolean streamAvailable = false;
			if (audioCacheService != null) {
				CacheState status = audioCacheService.getStatus(fileUrl);
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				streamAvailable =
						(status != CacheState.STREAMING) &&
								(status != CacheState.DOWNLOADING) &&
								(status != CacheState.DOWNLOADED) &&
								(status != CacheState.PLAYING) &&
								(status != CacheState.PAUSED);
			}
			if (streamAvailable) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			if (audioService == null) {
				if (!(isCurrentTrackPlaying() && (audioService.isPlaying()))) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!(isCurrentTrackPlaying() && (audioService.isPlaying()))) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind needs a seek bar that is past the start.
		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Keep references to the menu items that are updated later
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Stops the blink ticks before the activity is torn down.
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast38386_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int extraTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (extraTrackIndex != -1) {
				loadTrack(extraTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent openIntent = null;
		switch (item.getItemId()) {
			case R.id.cancel_download:
				// Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				break;

			case R.id.delete:
				// Delete downloaded file
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileUrl());
				} else {
					Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
					startService(deleteIntent);
				}
				break;

			case R.id.download:
				// Download item
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false);
				} else {
					Intent startIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl
							());
					startIntent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(startIntent);
				}
				break;

			case R.id.goto_current_track:
				// Show the current track
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				break;

			case R.id.preferences:
				// Open preferences
				openIntent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.rewind:
				// Rewind
				if (isPlayerOnPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								audioCacheService.setLevel(audioItem.uri, 0);
							}
						}
					}
					if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case R.id.share: {
				// The share text is the title, then an optional parenthesised part with artist,
				// album and formatted date, then the item URI. For example, title "Ep", artist "A"
				// and no album or date give "Ep (A) " followed by the URI.
				String shareText = "";
				String previewSubject = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String author = audioItem.artist;
						String coauthors = audioItem.album;
						String date = audioItem.date;
						boolean hasAuthor = (author != null) && (author.length() > 0);
						boolean hasCoauthors = (coauthors != null) && (coauthors.length() > 0);
						boolean hasDate = (date != null) && (date.length() > 0);
						if (hasAuthor || hasCoauthors || hasDate) {
							title += " (";
							Date publicationDate = null;
							if (hasAuthor) {
								title += author;
								if (hasCoauthors) {
									title += ", " + coauthors;
								}
								if (hasDate) {
									publicationDate = DateParser.parse(date);
									if (publicationDate != null) {
										title += ", " + DateUtils.formatDateTime(this,
												publicationDate.getTime(), DateUtils
														.FORMAT_SHOW_DATE | DateUtils
														.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasCoauthors) {
								title += coauthors;
								if (hasDate) {
									publicationDate = DateParser.parse(date);
									if (publicationDate != null) {
										title += ", " + DateUtils.formatDateTime(this,
												publicationDate.getTime(), DateUtils
														.FORMAT_SHOW_DATE | DateUtils
														.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								publicationDate = DateParser.parse(date);
								if (publicationDate != null) {
									title += DateUtils.formatDateTime(this, publicationDate
											.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils
											.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						title += audioItem.uri;
						shareText = title;
					}
				} else {
					// Without a playlist the activity title is shared instead.
					shareText = previewSubject;
				}
				openIntent = new Intent(Intent.ACTION_SEND);
				openIntent.setType("text/plain");
				// The assembled text is placed into the listening_to string before sending.
				openIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string
						.listening_to, shareText));
				break;
			}

			case R.id.stop:
				// Stop
				if (isPlayerOnPlaylist()) {
					Intent stopIntent = new Intent("com.callara.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		if (openIntent != null) {
			startActivity(openIntent);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check if "Jump to current track" should be enabled
		if (goToTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playerOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The playlist's own current index stands for the player's track; the entry shows
				// when that index differs from the one on screen.
				int playerTrackIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(playerOnPlaylist && (playerTrackIndex != -1) && (playerTrackIndex != trackIndex));
			} else {
				goToTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
			String location = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canPersist = ((item != null) && item.isRemote() && !audioCacheService
					.isDownloaded(location));
			if (downloadItem != null) {
				downloadItem.setVisible(canPersist && canStartDownload(location));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canPersist && isQueuedOrDownloading(location));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isDownloaded
						(getCurrentFileUrl()));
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
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast38386_PlaylistManager.getCurrentPlaylist();
		}

		if ((playlist != null)) {
			// A track already selected, from saved state or an earlier start, takes priority over
			// the launch intent.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent launchIntent = getIntent();

				if (launchIntent != null) {
					int extraTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
					if (extraTrackIndex != -1) {
						loadTrack(extraTrackIndex);
					}
				}
			}
		}

		// Read the default playback mode.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the player service if necessary
		if (!playerBound && !playerStarted) {
			playerStarted = true;
			Intent playerService = new Intent("com.callara.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			playerService.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(playerService, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Create cache service if necessary
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent cacheService = new Intent("com.callara.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// Started before binding so that the service keeps running after onStop unbinds;
			// BIND_IMPORTANT is added to this binding.
			startService(cacheService);
			bindService(cacheService, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if ((cacheBound) && (audioCacheService != null)) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38386_cache.dat");
		}

		// Register for AudioService events
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter
					("com.callara.broadcast.STATE_CHANGED");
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

		// Register for FileDownloader events
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter
					("com.callara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		// Register for AudioCacheService events
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter
					("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Restore player display
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before unbinding, while the service reference is still held.
		AudioCacheService.saveCache(this, audioCacheService);

		// The player is unbound even if only playerStarted is set, that is, when the bind was
		// requested but never connected.
		if (playerBound || playerStarted) {
			unbindService(playerConnection);
			playerBound = false;
			playerStarted = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// These views are cached but looked up again lazily after the next start.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int tintColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout controlsPanel =
					(LinearLayout)findViewById(R.id.music_controls);
			if (controlsPanel != null) {
				controlsPanel.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerPanel =
					(LinearLayout)findViewById(R.id.episode_header);
			if (headerPanel != null) {
				headerPanel.setBackgroundColor(toolbarColor);
			}
		}

		applyTintColor(tintColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Bound to the pause button and to the container while playing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Bound to the play button and to the container while not playing. It uses the mode from
	 * preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Applies player broadcasts to this screen. State changes count only when they concern the
	 * selected track; other broadcasts are filtered by file or by whether the service is on this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateValue = intent.getStringExtra("com.callara.extra.STATE");
				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra
						("com.callara.extra.CURRENT_ITEM");
				// The update is applied only when player type 2 is on this track and the broadcast
				// item is the playlist's current item. Any other state change resets this screen
				// to its idle look.
				if ((playerType == 2) && (playlist != null) &&
						(currentItem != null) &&
						(playlist.getCurrentIndex() == trackIndex) &&
						(currentItem.isSameAs(playlist.getCurrentItem()))
						) {
					// valueOf needs the extra to name a PlaybackState constant exactly.
					AudioService.PlaybackState playState = AudioService.PlaybackState
							.valueOf(playerStateValue);
					updatePlayPauseButtons(playState == AudioService.PlaybackState.Playing);

					if (playState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						showCacheStatus(getCacheStatusOr(getCurrentFileUrl(), CacheState.PLAYING));
					} else if (playState == AudioService.PlaybackState.Paused) {
						startBlinking();
						showCacheStatus(CacheState.PAUSED);
					} else if (playState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						showCacheStatus(getCacheStatusOr(getCurrentFileUrl(), CacheState.STOPPED));
					} else if (playState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote()) {
									if ((audioCacheService == null) ||
											!audioCacheService.isDownloaded(item.uri
											)) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}

					if (AudioService.PlaybackState.valueOf(playerStateValue) == AudioService
							.PlaybackState.Playing) {
						// The current track is playing, update the menu item
						updateGoToTrackItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the bar only for the file shown here, and they are stored
				// as the cache level so the position survives leaving the screen.
				String activeTrack = intent.getStringExtra("com.callara.extra.FILE");
				if (isCurrentFile(activeTrack)) {
					int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime
								(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setLevel(activeTrack, position);
					}
				}
			} else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra
						("com.callara.extra.TRACK_INDEX", -1);

				// The screen follows the player to its new track only when the player is on this
				// playlist.
				if (newTrackIndex != trackIndex && isPlayerOnPlaylist()) {
					// New track - show it
					loadTrack(newTrackIndex);
				}
			} else if ("com.callara.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Download progress for the selected file updates the status text, the progress bar and the
	 * menu entries.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals
						(getCurrentFileUrl())) {
					long currentBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the byte count is shown and
					// the progress bar is left unchanged.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatProgress
								(context, currentBytes, totalBytes, context.getString
										(R.string.downloading_x_of_y_bytesize)));

						int progress = TimeFormatter.toProgressValue(currentBytes);
						int max = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches its maximum.
							downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatBytes
								(context, currentBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					refreshMenuItems();
				}
			} else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals
						(getCurrentFileUrl())) {
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					refreshMenuItems();
				}
			} else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals
						(getCurrentFileUrl())) {
					String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					// A non-empty error message is shown as text; otherwise the generic ERROR
					// label is used.
					if ((message != null) && (message.length() > 0)) {
						setStatusText(context.getString(R
								.string.error_message,
								message));
					} else {
						showCacheStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					refreshMenuItems();
				}
			}
		}
	}

	/**
	 * Cache broadcasts are matched to the selected file by URI, except LOADED, which is matched by
	 * cache file name. Each handled case updates the status line and menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.callara.extra.FILENAME");
				if ((file != null) && (file.equals("audio_cache.dat") || file.equals("Podcast38386_cache.dat"))) {
					refreshMenuItems();
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals
						(getCurrentFileUrl())) {
					refreshMenuItems();
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
					) {
				String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals
						(getCurrentFileUrl())) {
					// A finished or already-cached download clears the progress bar and exposes
					// the delete entry instead of download.
					hideDownloadProgress();
					refreshMenuItems();
					showCacheStatus(CacheState
							.DOWNLOADED);
					// Store the current position along with the downloaded status
					if (fileUri != null && audioCacheService != null &&
							(playlist != null)) {
						// -1 means the player is not on this track. In that case only the status is stored, so
						// an existing saved position is kept.
						int seekPos = -1;
						// The player position is recorded only when the service is on this track.
						if ((audioService != null) && isCurrentTrackPlaying()) {
							seekPos = audioService.getCurrentPosition();
						}
						if (seekPos != -1) {
							audioCacheService.setLevelWithStatus(fileUri, seekPos, CacheState
									.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fileUri, CacheState
									.DOWNLOADED);
						}
					}
				}
			} else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals
						(getCurrentFileUrl())) {
					// The "deleted" notice stays for 4.5 seconds, after which the status line
					// shows the player's or the cache's current state again.
					setStatusText(context.getString(R.string
							.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus
												(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
										}
									}
								} else {
									if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
									}
								}
								refreshMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast38386_Episode.this,
							context.getString(R.string
									.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals
						(getCurrentFileUrl())) {
					showCacheStatus(CacheState
							.CANCELLED);
					refreshMenuItems();
				}
			} else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0) && fileUri.equals
						(getCurrentFileUrl())) {
					String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusText(context.getString(R
								.string.error_message,
								message));
					} else {
						showCacheStatus(CacheState
								.ERROR);
					}
					refreshMenuItems();
				}
			} else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals
					(action)) {
				String file = intent.getStringExtra("com.callara.extra.FILE");
				if ((file != null) && (file.length() > 0) && (file.equals
						(getCurrentFileUrl()))) {
					String statusValue = intent.getStringExtra
							("com.callara.extra.STATUS");
					if (statusValue != null) {
						// valueOf throws for names that are not CacheState constants.
						CacheState status = CacheState.valueOf(statusValue);
						// Shows the status named in the broadcast and refreshes the menu entries
						// that depend on it.
						showCacheStatus(status);
						refreshMenuItems();
					}
				}
			}
		}
	}
}
