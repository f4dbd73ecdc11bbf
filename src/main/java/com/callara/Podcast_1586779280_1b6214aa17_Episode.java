/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. onStart fetches the playlist, loads the episode at
 * trackIndex, binds AudioService and AudioCacheService, and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them. The service connections
 * reconcile this screen's playlist with the one the audio service holds. Broadcast handlers change
 * the UI only when the broadcast names the uri of the item at trackIndex. Many checks compare the
 * service's playlist and currentTrackIndex with trackIndex to decide whether this screen shows the
 * track the service is on.
 */
package com.callara;

import android.media.AudioManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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
 * View fields are looked up with findViewById on first use and then cached; onStop clears seekBar
 * and statusView so the next lookup reads them again.
 */
public class Podcast_1586779280_1b6214aa17_Episode extends AndromoActivity
{
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Static and false unless set elsewhere; while false, onPrepareOptionsMenu hides the download,
	 * cancel and delete options and onCreateContextMenu adds no download entries.
	 */
	private static boolean downloadsEnabled;

	// context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * onContextItemSelected switches on these ids, and addMenuItem looks each id up first so a
	 * rebuilt context menu holds each entry once.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * -1 until onCreate resolves it through ResourceLookup.getId; loadItem reads it back by name.
	 */
	int themeResId = -1;
	/**
	 * -1 means no episode is loaded. loadItem sets it only after the playlist returns an item for
	 * the index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
	 * item.
	 */
	private boolean showShare = true;
	/**
	 * These references are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * every method that toggles them checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private TextView statusView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private Playlist playlist;
	/**
	 * onStart replaces this with the preference from PodcastPreferences.getDefaultPlayMode. For a
	 * remote item that is not downloaded, startPlayback streams when it is STREAM and otherwise
	 * asks the cache service to download.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Bound to the thread that constructs the activity; the DELETED handler uses it to restore the
	 * status text 4500 ms later.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on every blink tick, so the elapsed time alternates between visible and invisible.
	 */
	private boolean blinkVisible;
	private BlinkTimer blinkTimer;
	private int toolbarColor;
	/**
	 * Colour used for icons and texts until applyColor derives one from the theme or from the
	 * toolbar swatch.
	 */
	private int tintColor = -536870913;

	/**
	 * Kept as fields so showPlayingControls can swap the same two instances onto the buttons
	 * container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Starts playback of the shown episode with the preferred player type.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			Podcast_1586779280_1b6214aa17_Episode.this.startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses through pausePlayback, which does nothing unless the service is on this playlist and
	 * this track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * audioBound becomes true only after the connection yields a non-null service; audioBinding
	 * marks a bind that was requested. onStart checks both before binding, and onStop unbinds when
	 * either is set.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	private AudioService audioService;
	/**
	 * Runs when the audio service binds and decides whose playlist wins: this screen's or the one
	 * the service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder only holds a reference to the service; if get() returns null the
			// connection is ignored and audioBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			if (audioService != null)
			{
				audioBound = true;
				setupSeekBar();
				if (playlist != null)
				{
					// A service playlist equal to ours replaces our instance, so both share one
					// current index and playback state. A different playlist is replaced only when
					// the service is not Preparing, Playing or Paused, so binding does not cut off
					// other audio that is in progress. A null or empty service playlist is
					// replaced outright.
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(servicePlaylist))
							playlist = servicePlaylist;
						else if (!(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
								servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
								servicePlaylist.playbackState == AudioService.PlaybackState.Paused))
						{
							audioService.setPlaylist(playlist);
							// Player type 2 tags playlists set from this screen; STATE_CHANGED
							// broadcasts with another type are treated as outdated, and the adopt
							// branch below requires it.
							audioService.playerType = 2;
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Makes onPrepareOptionsMenu run again now that audioService is set, so the
					// go-to-current-track item can appear.
					supportInvalidateOptionsMenu();
					if (audioService != null)
					{
						// If the service is paused on this same track and item, the elapsed time
						// stays steadily visible instead of blinking.
						if (playlist.getCurrentIndex() == trackIndex
								&& audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
								stopBlink();
						}
					}
				}
				else
				{
					// With no playlist of our own, the service's playlist is adopted only if it
					// was set from this screen (player type 2) and names this activity class,
					// either exactly or by the fragment it stores; then its current track is
					// shown.
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
					{
						String contextName = getClass().getName();
						if (contextName.equals(servicePlaylist.activityClassName) ||
								contextName.contains(servicePlaylist.classNameFragment))
						{
							playlist = servicePlaylist;
							loadItem(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// After an unexpected disconnect the service reference is dropped, so every guarded
			// call falls back to its no-service path.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Same bound and binding pair as for the audio service, used by onStart and onStop for the
	 * cache service.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Starts true and is cleared when the service is missing, holds another playlist, or
			// is on another track.
			boolean playingThisTrack = true;
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				// Chooses the cache data files for this screen; onStart repeats the same pair when
				// already bound, and the LOADED handler reacts only to these two names.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1586779280_1b6214aa17_cache.dat");
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// The saved position is restored only when this track is not the one
						// playing, because the audio connection's setupSeekBar shows the live
						// position in that case.
						refreshStatus(audioItem.uri);
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
									audioService.currentTrackIndex != trackIndex)
							playingThisTrack = false;
						if (!playingThisTrack)
							restoreDownloadProgress(audioItem.uri);
					}

					// The download, cancel and delete items depend on cache state, so they are
					// recomputed once the cache service is reachable.
					updateMenuItems();
				}

			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * The blink task toggles the elapsed-time view on each tick; a null view, before the layout is
	 * found, makes the tick do nothing.
	 */
	public Podcast_1586779280_1b6214aa17_Episode()
	{
		blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					TextView textView;

					if (blinkVisible)
						textView = currentTimeView;
					else
						textView = currentTimeView;

					if (blinkVisible)
						textView.setVisibility(View.VISIBLE);
					else
						textView.setVisibility(View.INVISIBLE);

					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Refreshes the seek bar and elapsed time about once a second and reposts itself only while
	 * the service is playing, so a pause or stop ends the loop. The position is shown only when
	 * the service is on this playlist and track; a position of 0 or less shows 0:00. Example: a
	 * position of 65000 sets the bar to 65000 against a maximum in milliseconds.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying()
					|| audioService.isPaused()))
			{
				boolean samePlayListIndex = false;

				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
					samePlayListIndex = true;

				if (samePlayListIndex && audioService.currentTrackIndex == trackIndex)
					samePlayListIndex = true;

				else
					samePlayListIndex = false;

				if (samePlayListIndex)
				{
					int position = audioService.getCurrentPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Looks the seek bar up on first use; null if the layout has none.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns the cache state for the file unless it is NONE or no cache service is bound, in
	 * which case the fallback is returned. Example: with no cache service and fallback PLAYING,
	 * the result is PLAYING.
	 */
	private CacheItem.CacheState getStatusOr(String file, CacheItem.CacheState fallback)
	{
		CacheItem.CacheState state;
		if (audioCacheService != null)
			state = audioCacheService.getStatus(file);
		else
			state = CacheItem.CacheState.NONE;
		if (state == CacheItem.CacheState.NONE)
			state = fallback;
		return state;
	}

	/**
	 * A colour of -1 means derive one from the toolbar_theme attribute's text colour; if that
	 * attribute resolves to 0, tintColor keeps its previous value. The play and pause icons are
	 * tinted with SRC_IN and five text views take the colour; any view missing from the layout is
	 * skipped.
	 */
	private void applyColor(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				tintColor = color;
			}
		}
		else
			tintColor = color;
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(tintColor);
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null)
			status.setTextColor(tintColor);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(tintColor);
		TextView track = (TextView) findViewById(R.id.track_text);
		if (track != null)
			track.setTextColor(tintColor);
		TextView date = (TextView) findViewById(R.id.date_text);
		if (date == null)
			return;
		date.setTextColor(tintColor);
	}

	/**
	 * The service is started as well as bound so it keeps running after this screen unbinds. When
	 * not yet bound, setupSeekBar runs later from onServiceConnected; when bound, it runs at once.
	 */
	private void startAndBind(Intent intent)
	{
		startService(intent);
		if (!audioBound)
		{
			audioBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		setupSeekBar();
	}

	/**
	 * findItem guards against adding the same id twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleId);
	}

	/**
	 * STOPPED and READY show an empty status line; every other state shows its label from
	 * getLabel.
	 */
	private void setStatusText(CacheItem.CacheState status)
	{
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView == null)
			return;

		if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
		{
			statusView.setText(status.getLabel(this));
			return;
		}

		statusView.setText("");
	}

	/**
	 * The bar is visible only while progress is below max. Example: 50 of 100 shows it; 100 of 100
	 * hides it.
	 */
	private void updateDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Mirrors syncWithService for a state taken from a broadcast; unlike it, Stopped here resets
	 * the bar without restoring the saved position.
	 */
	private void updatePlaybackState(AudioService.PlaybackState playbackState)
	{
		showPlayingControls(playbackState == AudioService.PlaybackState.Playing);
		if (playbackState == AudioService.PlaybackState.Playing)
		{
			setupSeekBar();
			startBlink();
			// A cache state such as STREAMING takes priority over the generic PLAYING label.
			CacheItem.CacheState status = getStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING);
			setStatusText(status);
			return;
		}

		if (playbackState == AudioService.PlaybackState.Paused)
		{
			stopBlink();
			setStatusText(CacheItem.CacheState.PAUSED);
			return;
		}

		if (playbackState == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			startBlink();
			CacheItem.CacheState status = getStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED);
			setStatusText(status);
			return;
		}

		if (playbackState == AudioService.PlaybackState.Preparing)
		{
			startBlink();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote())
				{
					// The buffering text is shown only for remote items not yet in the cache,
					// since a downloaded copy plays without buffering.
					if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
	}

	/**
	 * With a known playback position the cache stores it together with the status, so a later
	 * visit can resume there; -1 means the service is not on this track and stores the status
	 * alone.
	 */
	private void updateCacheStatus(String fromUri, CacheItem.CacheState status)
	{
		if (fromUri == null || audioCacheService == null || playlist == null)
			return;
		int position;
		// A position is known only when the service is on this playlist and track.
		if (isPlayingCurrentTrack())
			position = audioService.getCurrentPosition();
		else
			position = -1;
		if (position != -1)
			audioCacheService.setLevelWithStatus(fromUri, position, status);
		else
			audioCacheService.setStatus(fromUri, status);
	}

	/**
	 * Picks one of four paths for the item at trackIndex: a local file or live stream plays
	 * directly; a remote item already downloaded plays from the cache; a remote item with STREAM
	 * type streams; any other remote item is queued for download. Every PLAY intent carries the
	 * track index, player type 2 and the seek bar's position, and that position is also saved in
	 * the cache.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if (playlist == null)
			return;
		if (!(playlist.isValidIndex(trackIndex)))
			return;

		// The playlist goes to the service before the PLAY intent, so the track index in that
		// intent refers to this playlist.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return;
		if (audioItem.isLocalFile() || audioItem.isLiveStream())
		{
			Intent intent = new Intent("com.callara.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
			intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			// Example: a seek bar at 90000 sends SEEK_TO 90000 and stores 90000 as the item's
			// level.
			int level = getSeekProgress();
			intent.putExtra("com.callara.extra.SEEK_TO", level);
			if (audioCacheService != null)
				audioCacheService.setLevel(audioItem.uri, level);
			setStatusText(CacheItem.CacheState.PLAYING);
			startAndBind(intent);
			return;
		}

		// An item that is neither local, live nor remote gets no playback.
		if (!audioItem.isRemote())

			return;

		// Remote items need the cache service to know whether a downloaded copy exists.
		if (audioCacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isDownloaded(audioItem.uri))
		{
			Intent intent = new Intent("com.callara.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
			intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			int level = getSeekProgress();
			intent.putExtra("com.callara.extra.SEEK_TO", level);
			audioCacheService.setLevel(audioItem.uri, level);
			CacheItem.CacheState status;

			// If the service is already streaming this same file, the status stays STREAMING even
			// though a downloaded copy now exists.
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
					audioService.isStreaming())
			{
				status = CacheItem.CacheState.STREAMING;
			}
			else
			{
				status = CacheItem.CacheState.PLAYING;
			}
			setStatusText(status);
			startAndBind(intent);
		}
		else if (playerType == PlayerType.STREAM)
		{
			Intent intent = new Intent("com.callara.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
			intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			int level = getSeekProgress();
			intent.putExtra("com.callara.extra.SEEK_TO", level);
			audioCacheService.setLevel(audioItem.uri, level);
			CacheItem.CacheState status;
			// If the service is already playing the cached copy of this file, the status reads
			// PLAYING rather than STREAMING.
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
					audioService.isPlayingCachedFile())
			{
				status = CacheItem.CacheState.PLAYING;
			}
			else
			{
				status = CacheItem.CacheState.STREAMING;
			}

			setStatusText(status);
			startAndBind(intent);
		}
		else
		{
			// A download is requested only when canDownload allows it, the uri is non-empty and
			// external storage is available; the current seek position is stored first. A refused
			// download or missing storage shows a toast.
			if (canDownload(audioItem.uri))
			{
				String fromUri = audioItem.uri;
				if (fromUri != null && fromUri.length() > 0)
				{
					if (StorageUtils.isExternalStorageAvailable())
					{
						audioCacheService.setLevel(audioItem.uri,
										getSeekProgress());
						if (!audioCacheService.download(fromUri, true))
							Toast.makeText(this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * True shows the pause button and hides play, and the reverse for false; the container's click
	 * listener follows, so tapping it toggles.
	 */
	private void showPlayingControls(boolean showPause)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Without a cache service nothing can be downloaded; otherwise QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING block a new download and every other state, including NONE, allows it.
	 */
	private boolean canDownload(String url)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheState status = audioCacheService.getStatus(url);
		return status != CacheItem.CacheState.QUEUED &&
						status != CacheItem.CacheState.DOWNLOADING &&
						status != CacheItem.CacheState.DOWNLOADED &&
						status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Shows the playlist item at position and makes it the current episode; if the playlist has no
	 * item there, trackIndex and the screen stay unchanged.
	 */
	private void loadItem(int position)
	{
		if (playlist == null)
			return;

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem == null)
			return;

		trackIndex = position;

		String title = audioItem.title;
		String description = audioItem.description;
		String dateDescription = "";
		// A parsable date is shown relative to now with minute resolution and abbreviated words;
		// an unparsable one is shown as the raw string.
		if (audioItem.date != null && audioItem.date.length() > 0)
		{
			Date parsedDate = DateParser.parse(audioItem.date);
			Date today = new Date();
			if (parsedDate != null)
				dateDescription = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
								today.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE |
												DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				dateDescription = audioItem.date;
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The header counts from 1. Example: trackIndex 2 in a 10-item playlist passes 3 and
			// 10.
			String headerText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null)
			{
				trackText.setText(headerText);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}


		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateDescription != null && dateDescription.length() > 0)
		{
			if (dateText != null)
			{
				dateText.setText(dateDescription);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null)
		{
			// A null description is replaced by the no_description string, so the view is not left
			// with the previous episode's text.
			if (description == null)
				description = getString(R.string.no_description);
			descriptionText.setText(description);
		}

		TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		// The artist string is empty here, so the artist heading, line and text are hidden.
		String artist = "";
		if (artist.length() > 0)
		{
			if (artistHeader != null)
				artistHeader.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeader != null)
				artistHeader.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		refreshStatus(audioItem.uri);

		// A progress bar left from another episode is hidden unless this file is downloading.
		CacheItem.CacheState cacheState = getCacheStatus(audioItem.uri);
		if (cacheState != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();

		// Durations are in seconds and the seek bar works in milliseconds. Example: 125 s gives a
		// maximum of 125000; setupSeekBar may later replace it with the service's own duration.
		if (audioItem.duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
			if (getSeekBar() != null)
				seekBar.setMax(audioItem.duration * 1000);
		}
		// Puts back the playback position the cache saved for this uri, or resets the bar to 0.
		restoreDownloadProgress(audioItem.uri);

		// Menus are refreshed first and the service state is applied last, so the play and pause
		// controls reflect the actual player.
		updateGotoItem();
		updateMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ResourceLookup.getName(this, themeResId)).append(")");
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		if (audioService == null || playlist == null)
			return false;

		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String file)
	{
		if (audioCacheService == null)
			return false;

		return (audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Uses the playlist's own current index and does not consult the service.
	 */
	private boolean isCurrentTrack()
	{
		if (playlist == null)
			return false;

		return (playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isQueuedOrDownloading(String file)
	{
		if (audioCacheService == null)
			return false;
		CacheItem.CacheState status = audioCacheService.getStatus(file);
		return (status == CacheItem.CacheState.QUEUED ||
										status == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * True when the service holds this playlist and is positioned on the shown track, whether
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentTrack()
	{
		if (audioService == null || playlist == null)
			return false;

		if (!playlist.isSamePlaylist(audioService.getPlaylist()))
			return false;

		return (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * A null or empty name never matches, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String file)
	{
		if (file == null || file.length() <= 0)
			return false;

		return file.equals(getCurrentFile());
	}

	private CacheItem.CacheState getCacheStatus(String file)
	{
		if (audioCacheService != null)
			return audioCacheService.getStatus(file);
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Sends PAUSE only when the service is on this playlist and the shown track; the cache entry
	 * is marked PAUSED before the intent goes out.
	 */
	private void pausePlayback()
	{
		if (audioService == null)
			return;

		if (playlist == null)
			return;

		if (!playlist.isSamePlaylist(audioService.getPlaylist()))
			return;

		if (audioService.currentTrackIndex != trackIndex)
			return;

		if (audioCacheService != null)
			audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);

		Intent intent = new Intent("com.callara.audio.action.PAUSE",
						null, getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	private void setStatusMessage(String message)
	{
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		if (statusView == null)
			return;
		statusView.setText(message);
	}

	/**
	 * Returns the uri of the shown item, or "" with no playlist or item; callers reject empty uris
	 * before comparing with it.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}

		return "";
	}

	private void refreshStatus(String fromUri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState cacheState = audioCacheService.getStatus(fromUri);
			setStatusText(cacheState);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * With no cache service nothing changes; a saved position above 0 is shown, otherwise the bar
	 * and time reset.
	 */
	private void restoreDownloadProgress(String fromUri)
	{
		if (audioCacheService != null)
		{
			int t = audioCacheService.getPosition(fromUri);
			if (t > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(t);
					setCurrentTime(TimeFormatter.formatTime(t));
				}
			}
			else
				resetProgress();
		}
	}

	/**
	 * The go-to item appears when the service holds this playlist but the playlist's current index
	 * is not the shown track; the menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean showGotoCurrent = false;

			if (audioService != null && trackIndex != -1)
			{
				if (isPlaylistActive() && !isCurrentTrack())
					showGotoCurrent = true;
			}

			if (visible != showGotoCurrent)
			{
				gotoCurrentTrackItem.setVisible(showGotoCurrent);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String duration)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView == null)
			return;
		totalTimeView.setText(duration);
	}

	/**
	 * Changes the visibility of the three items only when it differs and invalidates the menu once
	 * at the end, avoiding needless rebuilds. Without a cache service or playlist all three are
	 * hidden.
	 */
	private void updateMenuItems()
	{
		if (audioCacheService == null || playlist == null)
		{
			boolean refreshNeeded = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				refreshNeeded = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				refreshNeeded = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				refreshNeeded = true;
			}

			if (refreshNeeded)
				supportInvalidateOptionsMenu();
			return;
		}

		String fromUri = getCurrentFile();
		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean downloadable = false;
		boolean refreshNeeded = false;

		if (audioItem != null)
			downloadable = audioItem.isRemote();

		// A file already downloaded is treated as not downloadable, which hides download and
		// cancel; the delete item below needs a remote file that is downloaded.
		if (downloadable && audioCacheService.isDownloaded(fromUri))
			downloadable = false;

		if (downloadItem != null)
		{
			boolean visible = downloadItem.isVisible();
			boolean computedVisible = false;

			if (downloadable && canDownload(fromUri))
				computedVisible = true;

			if (visible != computedVisible)
			{
				downloadItem.setVisible(computedVisible);
				refreshNeeded = true;
			}
		}

		if (cancelDownloadItem != null)
		{
			boolean visible = cancelDownloadItem.isVisible();
			boolean computedVisible = false;

			// This path shows cancel only while DOWNLOADING; onPrepareOptionsMenu also shows it
			// for QUEUED.
			if (downloadable && isDownloading(fromUri))
				computedVisible = true;

			if (visible != computedVisible)
			{
				cancelDownloadItem.setVisible(computedVisible);
				refreshNeeded = true;
			}
		}

		if (deleteItem != null)
		{
			boolean visible = deleteItem.isVisible();
			boolean computedVisible = false;

			if (audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile()))
				computedVisible = true;

			if (visible != computedVisible)
			{
				deleteItem.setVisible(computedVisible);
				refreshNeeded = true;
			}
		}

		if (refreshNeeded)
			supportInvalidateOptionsMenu();
	}

	private void setCurrentTime(String elapsedTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView == null)
			return;
		currentTimeView.setText(elapsedTime);
	}

	/**
	 * Brings the controls in line with the service. If the service is on another track, the play
	 * button shows and the time blinks; otherwise each playback state gets its own controls and
	 * status text.
	 */
	private void syncWithService()
	{
		CacheItem.CacheState status;

		if (audioService == null)
			return;
		if (!isPlayingCurrentTrack())
		{
			showPlayingControls(false);
			startBlink();
			return;
		}
		showPlayingControls(audioService.isPlaying());
		AudioService.PlaybackState playbackState = audioService.getPlaybackState();
		if (playbackState == AudioService.PlaybackState.Playing)
		{
			setupSeekBar();
			startBlink();
			status = getStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING);
			setStatusText(status);
			return;
		}

		if (playbackState == AudioService.PlaybackState.Paused)
		{
			stopBlink();
			setStatusText(CacheItem.CacheState.PAUSED);
			return;
		}

		if (playbackState == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			// After the reset, the cache's saved position for this file is shown again if there is
			// one.
			restoreDownloadProgress(getCurrentFile());
			startBlink();
			status = getStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED);
			setStatusText(status);
			return;
		}

		if (playbackState == AudioService.PlaybackState.Preparing)
		{
			startBlink();
			if (playlist == null)
				return;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote())
			{
				if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
			return;
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Reads the seek bar again on each call. If the service is prepared on this track, the bar
	 * uses the service's duration and position and starts the one-second updater while playing;
	 * otherwise it shows the position saved in the cache. Finally the pause button shows only
	 * while this track is playing.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService == null)
			return;


		boolean playingCurrentTrack;
		if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex)
			playingCurrentTrack = true;
		else
			playingCurrentTrack = false;

		if (audioService.isPrepared() && playingCurrentTrack)
		{
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getCurrentPosition();
			if (position > 0)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			if (duration > 0)
			{
				setTotalTime(TimeFormatter.formatTime(duration));
			}
			else
			{
				setTotalTime("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
		else
		{
			AudioItem audioItem;
			if (playlist != null)
				audioItem = playlist.getItem(trackIndex);
			else
				audioItem = null;
			if (audioCacheService != null && audioItem != null)
			{
				int t = audioCacheService.getPosition(audioItem.uri);
				if (t > 0)
				{
					seekBar.setProgress(t);
					setCurrentTime(TimeFormatter.formatTime(t));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				// Without a cache service or item the bar resets but the time text keeps its
				// previous value.
				seekBar.setProgress(0);
			}
		}
		// A user drag seeks the service only when it is on this track, but the new position is
		// always stored in the cache, so the next play starts there.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress,
											boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex)
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (audioCacheService != null)
						audioCacheService.setLevel(getCurrentFile(), progress);
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		boolean enabled = true;
		if (!audioService.isPlaying() || !playingCurrentTrack)
			enabled = false;
		showPlayingControls(enabled);
	}

	/**
	 * Stops blinking and forces the time visible, so a pause never leaves it in the hidden phase.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Needs both the timer and the time view; the view is made visible as the blinking starts.
	 */
	private void startBlink()
	{
		if (blinkTimer == null || currentTimeView == null)
			return;
		blinkTimer.start();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles download broadcasts from the file downloader; only those whose FROM_URI equals the
	 * shown file change the screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
						// With a known total, the status shows bytes so far out of the total and
						// the bar uses both values after toProgressValue; with an unknown total,
						// only the byte count is shown and the bar is left alone.
						if (totalBytes > 0L)
						{
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
											context.getString(R.string.downloading_x_of_y_bytesize)));
							updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
											TimeFormatter.toProgressValue(totalBytes));
						}
						else
						{
							setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
											context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
				return;
			}

			if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						setStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
				return;
			}

			if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// A non-empty error message from the broadcast is shown; otherwise the
						// generic ERROR label.
						String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							setStatusText(CacheItem.CacheState.ERROR);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles cache service broadcasts; each branch, apart from LOADED, acts only when the uri or
	 * file equals the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				// Only the two cache files chosen in the cache connection trigger a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") ||
								filename.equals("Podcast_1586779280_1b6214aa17_cache.dat")))
				{
					updateMenuItems();
				}
				return;
			}


			if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (fromUri.equals(getCurrentFile()))
				{
					updateMenuItems();
					return;
				}
				return;
			}

			if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (fromUri.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					// Stores DOWNLOADED together with the live position when this track is
					// playing, or the state alone otherwise.
					updateCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					return;
				}
				return;
			}

			if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (fromUri.equals(getCurrentFile()))
				{
					// The deleted message stays for 4500 ms, then the status is rebuilt from the
					// player state or, failing that, from the cache.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public final void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
								else if (audioCacheService != null)
									setStatusText(audioCacheService.getStatus(getCurrentFile()));
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast_1586779280_1b6214aa17_Episode.this,
									context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				return;
			}

			if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (fromUri.equals(getCurrentFile()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
				return;
			}

			if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (fromUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
				return;
			}

			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.callara.extra.FILE");
				if (file == null || file.length() <= 0)
					return;
				if (file.equals(getCurrentFile()))
				{
					String cacheState = intent.getStringExtra("com.callara.extra.STATUS");
					if (cacheState != null)
					{
						// The STATUS extra must be the exact name of a CacheState constant, or
						// valueOf throws IllegalArgumentException.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(cacheState);
						setStatusText(status);
						updateMenuItems();
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles broadcasts from the audio service about state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.callara.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.callara.extra.STATE");
				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
				// An event counts as outdated when it is for another player type (a missing extra
				// reads 0), there is no playlist or item, the playlist's current index is not the
				// shown track, or the item differs from the playlist's current item. An outdated
				// event resets the bar and shows the play button.
				boolean outdatedEvent = false;
				if (playerType != 2)
				{
					outdatedEvent = true;
				}
				else if (playlist == null)
				{
					outdatedEvent = true;
				}
				else if (audioItem == null)
				{
					outdatedEvent = true;
				}
				else if (playlist.getCurrentIndex() != trackIndex)
				{
					outdatedEvent = true;
				}
				else if (!audioItem.isSameAs(playlist.getCurrentItem()))
				{
					outdatedEvent = true;
				}
				if (outdatedEvent)
				{
					resetProgress();
					showPlayingControls(false);
					startBlink();
					return;
				}

				// The STATE extra must name a PlaybackState constant, or valueOf throws
				// IllegalArgumentException.
				updatePlaybackState(AudioService.PlaybackState.valueOf(state));

				if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
				{
					updateGotoItem();
					return;
				}
				return;
			}

			if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.callara.extra.FILE");
				if (!isCurrentFile(file))
					return;
				// A missing position reads 0; the same value is saved as the file's level so the
				// cache keeps up with playback.
				int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
				if (audioCacheService != null)
				{
					audioCacheService.setLevel(file, seekPosition);
					return;
				}
				return;
			}

			if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				return;

			if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
			{
				// This local shadows the field. The screen follows the service to a new track only
				// when the index differs and the service holds this playlist.
				int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast_1586779280_1b6214aa17_Episode.this.trackIndex && isPlaylistActive())
					loadItem(trackIndex);
				return;
			}

			if ("com.callara.broadcast.ERROR".equals(action))
			{
				// An error is shown only while the audio service is bound.
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheState.ERROR);
					return;
				}
			}
		}
	}

	/**
	 * The analytics title is the activity title string resource.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1586779280_1b6214aa17_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Delegates to the shared navigation helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Finishes the activity before letting the base class handle the back press.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Runs the context menu action for the shown episode. Download and delete use the bound cache
	 * service when there is one and otherwise send the same request as an intent to
	 * AudioCacheService; the play entries go through startPlayback.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
		case MENU_PAUSE:
			if (isPlayingCurrentTrack())
				pausePlayback();
			return true;

		case MENU_STOP:
			if (isPlaylistActive())
			{
				intent = new Intent("com.callara.audio.action.STOP", null,
								getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case MENU_REWIND:
			// Rewind seeks the service to 0 and zeroes the saved level of the playlist's current
			// item; the seek bar resets only when this screen shows that track.
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setLevel(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case MENU_CANCEL_DOWNLOAD:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;

		case MENU_DELETE:
			if (audioCacheService != null)
			{
				audioCacheService.deleteDownload(getCurrentFile());
				return true;
			}
			else
			{
				intent = new Intent("com.callara.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
				startService(intent);
				return true;
			}

		case MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// A fresh request code keeps this pending intent distinct from earlier ones,
					// so a queued download-and-play keeps its own target track.
					int requestCode = IdGenerator.nextId();
					PendingIntent pendingIntent = Podcast_1586779280_1b6214aa17.
									buildPlayPendingIntent(this, playlist, trackIndex,
													audioItem.title, requestCode);
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(getCurrentFile(),
										false, true, pendingIntent);
					}
					else
					{
						intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.callara.extra.AUTOPLAY", true);
						intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
					return true;
				}
			}
			return true;

		case MENU_DOWNLOAD:
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentFile(), false);
				return true;
			}
			intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
			intent.putExtra("com.callara.extra.AUTOPLAY", false);
			startService(intent);
			return true;

		case MENU_STREAM:
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;

		case MENU_PLAY:
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the episode controls into the music_controls stub, hooks the play and pause
	 * listeners, and registers long-press context menus on play, pause and the buttons container.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586779280_1b6214aa17_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
				viewStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (themeResId == -1)
			themeResId = ResourceLookup.getId(this, "com.callara.Podcast_1586779280_1b6214aa17");

		if (savedInstanceState != null)
		{
			// The restored index is also what onStart passes to loadItem, since onStart fetches
			// the playlist when it is still null.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadItem(trackIndex);
		}


		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int extra = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast_1586779280_1b6214aa17_PlaylistManager.getCurrentPlaylist();
					loadItem(extra);
				}
			}
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyColor take the text colour from the toolbar theme.
		applyColor(-1);
	}

	/**
	 * The header is always set; entries follow only with a cache service and playlist. Local
	 * items, non-remote items and downloaded items get play, pause and stop by player state.
	 * Remote items not yet downloaded get download entries, cancel while queued or downloading,
	 * and stream when the cache is in none of five busy states. Rewind needs a seek position above
	 * 0 and delete needs a downloaded copy.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null)
			return;

		if (playlist == null)
			return;

		AudioItem audioItem = playlist.getItem(trackIndex);

		if (audioItem == null || !audioItem.isRemote() || audioCacheService.isDownloaded(getCurrentFile()))
		{
			if (audioService == null)
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
		}
		else
		{
			if (Podcast_1586779280_1b6214aa17_Episode.downloadsEnabled && canDownload(getCurrentFile()))
			{
				addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY,
								R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile()))
			{
				addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			String fromUri = getCurrentFile();
			boolean playable = false;
			if (audioCacheService != null)
			{
				CacheItem.CacheState cacheState = audioCacheService.getStatus(fromUri);
				if (cacheState != CacheItem.CacheState.STREAMING &&
					cacheState != CacheItem.CacheState.DOWNLOADING &&
					cacheState != CacheItem.CacheState.DOWNLOADED &&
					cacheState != CacheItem.CacheState.PLAYING &&
					cacheState != CacheItem.CacheState.PAUSED)
					playable = true;
			}

			if (playable)
				addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
			if (isPlayingCurrentTrack() && audioService.isPlaying())
			{
				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		}
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.isDownloaded(getCurrentFile()))
		{
			addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Inflates the options menu and keeps the four items that updateMenuItems, updateGotoItem and
	 * onPrepareOptionsMenu toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare)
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
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		stopBlink();
		super.onDestroy();
	}

	/**
	 * Reuses this screen for a new episode request: the playlist is refreshed from the manager
	 * when it has one, and a TRACK_INDEX of -1 or a missing extra leaves the shown episode as is.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent == null)
			return;
		setIntent(intent);
		Playlist playlist = Podcast_1586779280_1b6214aa17_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
			this.playlist = playlist;
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1)
			loadItem(trackIndex);
	}

	/**
	 * Preferences and share build an intent and break out to startActivity; every other case
	 * returns directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;

		case R.id.goto_current_track:
			if (playlist != null)
			{
				// The playlist's current index is -1 when nothing is current, which gives a toast
				// instead of a load.
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1)
				{
					loadItem(currentIndex);
					return true;
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.rewind:
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCacheService.setLevel(audioItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.stop:
			if (isPlaylistActive())
			{
				intent = new Intent("com.callara.audio.action.STOP", null,
								getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.download:
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentFile(), false);
				return true;
			}
			intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
			intent.putExtra("com.callara.extra.AUTOPLAY", false);
			startService(intent);
			return true;

		case R.id.cancel_download:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;

		case R.id.delete:
			if (audioCacheService != null)
			{
				audioCacheService.deleteDownload(getCurrentFile());
				return true;
			}
			intent = new Intent("com.callara.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
			startService(intent);
			return true;

		// Builds the text "title (details) uri", where details list author, album and a parsed
		// date, each only when present. Example: an author A and album B with no date give "T (A,
		// B) uri"; with no author, album or date, the share text is "T uri".
		case R.id.share:
		{
			String shareSpec = "";

			String name = getTitle().toString();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String title = audioItem.title;
					String author = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean hasAuthor = false;
					boolean hasAlbum = false;
					boolean hasDate = false;
					if (author != null && author.length() > 0)
						hasAuthor = true;
					if (album != null && album.length() > 0)
						hasAlbum = true;
					if (date != null && date.length() > 0)
						hasDate = true;
					if (hasAuthor || hasAlbum || hasDate)
					{
						String details = title + " (";
						if (hasAuthor)
						{
							details += author;
							if (hasAlbum)
								details += ", " + album;
							if (hasDate)
							{
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null)
								{
									details += ", ";
									details += DateUtils.formatDateTime(this,
											parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
															DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasAlbum)
						{
							details += album;
							if (hasDate)
							{
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null)
								{
									details += ", ";
									details += DateUtils.formatDateTime(this,
											parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
															DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasDate)
						{
							Date parsedDate = DateParser.parse(date);
							if (parsedDate != null)
								details += DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
																DateUtils.FORMAT_ABBREV_ALL);
						}
						title = details + ")";
					}
					shareSpec = title + " ";
					shareSpec += audioItem.uri;
				}
				// Without a playlist, the shared name is the activity's title.
				name = shareSpec;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The listening_to string wraps the built text for a plain-text share.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
			break;
		}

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
	 * The go-to item shows when the service holds this playlist, the playlist has a current index,
	 * and it is not the shown track. Download, cancel and delete show only when downloads are
	 * enabled and both cache service and playlist exist; otherwise all three are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist == null || audioService == null)
			{
				gotoCurrentTrackItem.setVisible(false);
			}
			else
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(samePlaylist && currentTrackIndex != -1 &&
								currentTrackIndex != trackIndex);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String fromUri = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable = false;
			if (audioItem != null)
				downloadable = audioItem.isRemote();

			if (downloadable && audioCacheService.isDownloaded(fromUri))
				downloadable = false;

			if (downloadItem != null)
			{
				boolean visible = false;

				if (downloadable && canDownload(fromUri))
					visible = true;

				downloadItem.setVisible(visible);
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = false;

				// Cancel here covers both QUEUED and DOWNLOADING.
				if (downloadable && isQueuedOrDownloading(fromUri))
					visible = true;
				cancelDownloadItem.setVisible(visible);
			}

			if (deleteItem != null)
			{
				boolean visible = false;

				if (audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile()))
					visible = true;
				deleteItem.setVisible(visible);
			}
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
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
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate as the restored track index.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Fetches the playlist, loads the track from the saved index or the TRACK_INDEX extra, reads
	 * the play mode, then binds both services and registers the receivers. loadItem runs before
	 * the services connect, so its status and position steps run again from the connection
	 * callbacks.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
			playlist = Podcast_1586779280_1b6214aa17_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				int currentTrack = trackIndex;
				loadItem(currentTrack);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int extra = intent.getIntExtra("TRACK_INDEX", -1);
					if (extra != -1)
						loadItem(extra);
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here with a START intent; startAndBind starts it when
		// playback begins.
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent intent = new Intent("com.callara.audio.action.START",
							null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and bound with BIND_IMPORTANT; when it is already bound,
		// only its cache files are chosen again.
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			Intent intent = new Intent("com.callara.AudioCache.action.START",
							null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast_1586779280_1b6214aa17_cache.dat");
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
							"com.callara.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.callara.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Each receiver is created and registered once and stays until onStop unregisters it
			// and clears the field.
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
							"com.callara.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
							"com.callara.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		// With the audio service not yet connected, this only finds the seek bar; the connection
		// callback runs it again.
		setupSeekBar();
	}

	/**
	 * Saves the cache before the service reference is cleared, then unbinds both services and
	 * unregisters the receivers so onStart can register them anew. The audio service is unbound
	 * when bound or still binding, the cache service only when bound.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		AudioCacheService.saveCache(this, audioCacheService);
		if (audioBound || audioBinding)
		{
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Dropping these cached views makes the next lookup read them from the current layout.
		statusView = null;
		seekBar = null;
	}

	/**
	 * A swatch of -1 means none, and the backgrounds stay unchanged; otherwise the controls and
	 * header take the toolbar colour. The title text colour is then applied, and -1 falls back to
	 * the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor)
	{
		if (rgb != -1)
		{
			toolbarColor = rgb;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
			linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyColor(titleTextColor);
	}

	@Override
	protected void setContentView()
	{
		// The episode layout supplies the music_controls stub and the views this screen looks up.
		setContentView(R.layout.audio_episode_main);
	}
}
