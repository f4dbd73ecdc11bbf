package com.callara;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast38366_Episode extends AndromoActivity
{
	private static boolean downloadsEnabled;

	/**
	 * The broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	int podcastId = -1;
	private View buttonsView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem deleteItem;
	private MenuItem cancelDownloadItem;
	private boolean textVisible;
	private int toolbarColor;
	private int textColor = -536870913;

	private Playlist playlist;
	private int trackIndex = -1;
	private boolean audioServiceBound;

	private AudioService audioService;
	private boolean serviceBindRequested;

	private boolean showShareItem = true;

	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	private PlayerType playMode = PlayerType.STREAM;

	private final Handler handler = new Handler();

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;

	/**
	 * Provides navigation helper methods.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder only holds a reference to the service, so the service can be gone by the
			// time this runs. In that case the activity stays unbound and the connection does
			// nothing else.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService == null)
			{
				return;
			}

			audioServiceBound = true;

			refreshSeekBar();

			// This activity already has a playlist. Hand it to the service only when the service
			// has none, or has a different one that is not preparing, playing or paused. A
			// playlist that the user is actively listening to is never replaced.
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Same playlist: adopt the service's instance so the current index and state
					// seen here match the service.
					playlist = servicePlaylist;
				}
				else
				{
					if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
						servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
						servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();

				// The paused time text blinks only when the service's paused item is the displayed
				// track.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null)
						{
							if (item.isSameAs(audioService.getCurrentItem()))
							{
								startTextBlink();
							}
						}
					}
				}
			}
			else
			{
				// This activity has no playlist yet. Adopt the service's playlist only when it was
				// started with the same player type and is owned by this class or its section
				// name. Any other playlist is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						String currentClassName = getClass().getName();

						if (currentClassName.equals(servicePlaylist.activityClassName) ||
							currentClassName.contains(servicePlaylist.classNameFragment))
						{
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			audioServiceBound = false;

			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

			cacheServiceBound = true;

			if (audioCacheService != null)
			{
				// Use a separate cache file for this Podcast section.

				audioCacheService.setCurrentFile("audio_cache.dat");
				// The global cache is loaded before the section cache file. Both file names must
				// match the names checked in AudioCacheServiceReceiver for the LOADED broadcast.
				audioCacheService.preloadFile("Podcast38366_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);

						boolean isCurrentTrack;
						if (audioService == null)
						{
							isCurrentTrack = false;
						}
						else if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex)
						{
							isCurrentTrack = true;
						}
						else
						{
							isCurrentTrack = false;
						}

						// The saved cache position is restored only when the service is not
						// playing this track. Otherwise the live position from refreshSeekBar is
						// kept, and a stale saved value would overwrite it.
						if (!isCurrentTrack)
						{
							restoreProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheServiceBound = false;

			audioCacheService = null;
		}
	};

	// Used to blink the playback time to indicate it is paused
	private BlinkTimer textBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);

				textVisible = !textVisible;
			}
		}
	});

	/**
	 * Used to tick the progress slider.
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public void run()
		{
			// The ticker runs only while the service is playing or paused, and it reschedules
			// itself only while playing. A pause therefore ends the chain after one last update,
			// and playback must call refreshSeekBar to start it again.
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isCurrentTrack;
				if (playlist == null)
				{
					isCurrentTrack = false;
				}
				else if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex)
				{
					isCurrentTrack = true;
				}
				else
				{
					isCurrentTrack = false;
				}

				// Ticks for another playlist or track keep the chain alive but leave this seek bar
				// untouched.
				if (isCurrentTrack)
				{
					int position = audioService.getCurrentPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Schedule the next tick in one second.

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressTicker, 1000);
				}
			}
		}
	};

	/**
	 * Returns the seek bar. Lazy inits the reference.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the state to use. If the cache shows it is playing, streaming, etc., then returns that state value.
	 * Otherwise returns the requested state.
	 */
	private CacheItem.CacheState resolveCacheState(final String uri, final CacheItem.CacheState defaultState)
	{
		// A cache state other than NONE takes priority, for example STREAMING or DOWNLOADED over
		// PLAYING. Without a bound cache service the requested default is returned.
		CacheItem.CacheState cState = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;

		if (cState != CacheItem.CacheState.NONE)
		{
			return cState;
		}
		else
		{
			return defaultState;
		}
	}

	/**
	 * Sets the status text for the status text view given the specified cache state.
	 */
	private void setStatusState(final CacheItem.CacheState cState)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// STOPPED and READY show an empty status instead of a label.
			if (cState == CacheItem.CacheState.STOPPED || cState == CacheItem.CacheState.READY)
			{
				// When stopped or the file is cached the status text should be empty.

				statusText.setText("");
			}
			else
			{
				statusText.setText(cState.getLabel(this));
			}
		}
	}

	/**
	 * Sets the progress in the download progress bar.
	 */
	private void setDownloadProgress(final int progress, final int max)
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar is hidden once progress reaches max. For example, 500 of 500 hides it and
			// 499 of 500 shows it.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Applies the specified playback state by changing the playback button.
	 */
	private void applyPlaybackState(final AudioService.PlaybackState state)
	{
		// Show or hide the play or pause button.

		updatePlayButtons(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing)
		{
			refreshSeekBar();

			stopTextBlink();

			// The status uses the cache state when known, so a streamed or downloaded file keeps
			// that label while playing.
			setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startTextBlink();

			setStatusState(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();

			stopTextBlink();

			setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopTextBlink();

			// Show buffering text if we are buffering. If the track is cached we don't
			// show buffering.

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote())
				{
					// We only show buffering text for non-cached items.

					if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Saves the cache state of a URI, along with the playback position when it is known.
	 */
	private void setCacheState(final String uri, final CacheItem.CacheState cState)
	{
		if (uri != null && audioCacheService != null &&
			this.playlist != null)
		{
			// A position of -1 means the service is not playing or paused on this track. In that
			// case only the state is saved, so the last saved position is kept.
			int currentPlaybackPosition = isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())
				? audioService.getCurrentPosition() : -1;
			if (currentPlaybackPosition != -1)
			{
				audioCacheService.setLevelWithStatus(uri, currentPlaybackPosition, cState);
			}
			else
			{
				audioCacheService.setStatus(uri, cState);
			}
		}
	}

	/**
	 * Starts audio playback and binds to the playback service in order to track the current file position.
	 */
	private void startAndBindAudio(final Intent playIntent)
	{
		// startService keeps playback going after this activity unbinds. The bind only lets this
		// screen read the position. A bind is requested only once until the connection reports in.
		startService(playIntent);
		if (!audioServiceBound)
		{
			serviceBindRequested = true;

			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshSeekBar();
		}
	}

	private static void addContextItem(final ContextMenu menu, final int itemId, final int titleId)
	{
		// The context menu is rebuilt on every open, and this check stops an id from being added
		// twice.
		if (menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	/**
	 * Applies the theme color to the icons, title and any other items that look good as the
	 * theme color rather than using the default.
	 */
	private void applyThemeColor(final int textColor)
	{
		// White is treated as "no swatch colour". The text colour then comes from the toolbar
		// theme's primary text colour, if that attribute is set. Otherwise the current textColor
		// field is kept.
		if (textColor == Color.WHITE)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				this.textColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemedContext(
						Podcast38366_Episode.this, toolbarTheme));
			}
		}
		else
		{
			this.textColor = textColor;
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(this.textColor);
		}

		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(this.textColor);
		}

		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
		{
			timeTotalView.setTextColor(this.textColor);
		}

		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null)
		{
			trackTextView.setTextColor(this.textColor);
		}

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null)
		{
			dateTextView.setTextColor(this.textColor);
		}
	}

	/**
	 * Starts playback of the selected track.
	 */
	private void startPlayback(final PlayerType playerType)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// If we were paused this will un pause us. If the playlist changed we
			// immediately start using that new list as well.

			if (audioService != null)
			{
				// Starting playback always hands this activity's playlist to the service, so the
				// service switches lists immediately if another one was in use.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Local and bundled files play directly from the current seek bar position. That
				// position is also saved so a later restore starts from the same point.
				if (item.isLocalFile() || item.isAsset() || item.isLiveStream())
				{
					Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null)
					{
						audioCacheService.setLevel(item.uri, seekPosition);
					}

					setStatusState(CacheItem.CacheState.PLAYING);

					startAndBindAudio(playIntent);
				}
				else if (!item.isLiveStream() && item.isRemote())
				{
					// Remote file.

					if (audioCacheService != null)
					{
						if (audioCacheService.isDownloaded(item.uri))
						{
							Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);

							audioCacheService.setLevel(item.uri, seekPosition);

							// The status shows STREAMING only when the service is already
							// streaming this same file. Otherwise it shows PLAYING.
							setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
								audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

							startAndBindAudio(playIntent);
						}
						else if (playerType == PlayerType.STREAM)
						{
							Intent streamIntent = new Intent("com.callara.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
							streamIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
							streamIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							streamIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);

							audioCacheService.setLevel(item.uri, seekPosition);

							setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
								audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

							startAndBindAudio(streamIntent);
						}
						else if (isDownloadable(item.uri))
						{
							String uri = item.uri;
							if (uri != null && uri.length() > 0)
							{
								if (StorageUtils.isExternalStorageAvailable())
								{
									// Save the seek time before starting the download
									// so we start back at the right point when restarted.

									audioCacheService.setLevel(item.uri, getSeekPosition());

									// The second argument asks the download to start playback when
									// it completes; a false return means it could not be started.
									boolean success = audioCacheService.download(uri, true);
									if (!success)
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Updates whether the play button or the pause button is shown.
	 */
	private void updatePlayButtons(final boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		// Clicks on the surrounding button area act like the visible button.

		if (buttonsView != null)
		{
			// The whole buttons area follows the visible button, so a tap there pauses while
			// playing and plays otherwise.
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

	/**
	 * Returns a value indicating whether the uri can be downloaded.
	 */
	private boolean isDownloadable(final String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheState cState = audioCacheService.getStatus(uri);
		// A file that is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING cannot be downloaded again.
		// Any other state, including NONE, can.
		return cState != CacheItem.CacheState.QUEUED &&
			cState != CacheItem.CacheState.DOWNLOADING &&
			cState != CacheItem.CacheState.DOWNLOADED &&
			cState != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Loads and displays information about the specified track.
	 */
	private void loadTrack(final int track)
	{
		// An index with no item leaves trackIndex and the screen unchanged.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(track);
			if (item != null)
			{
				trackIndex = track;

				String fileTitle = item.title;
				String description = item.description;
				String dateText = "";
				String artistText = "";

				// A date that DateParser cannot read is shown as the raw publishDate text.
				if (item.date != null && item.date.length() > 0)
				{
					Date date = DateParser.parse(item.date);
					Date now = new Date();

					if (date != null)
					{
						dateText = DateUtils.getRelativeTimeSpanString(
							date.getTime(),
							now.getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateText = item.date;
					}
				}

				// Show the episode title.

				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(fileTitle);
				}

				// Show the x of y text.

				TextView trackView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// The index is zero-based and shown one-based. For example, index 0 of 5 items
					// shows as 1 of 5.
					String xOfYText = getString(R.string.x_of_y,
						trackIndex + 1,
						playlist.size());
					if (trackView != null)
					{
						trackView.setText(xOfYText);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackView != null)
					{
						trackView.setVisibility(View.GONE);
					}
				}

				// Show the date text.

				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
					{
						// Hide the date text.

						dateTextView.setVisibility(View.GONE);
					}
				}

				// Show the description text.

				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null)
				{
					if (description == null)
					{
						description = getString(R.string.no_description);
					}

					descriptionView.setText(description);
				}

				// Show or hide artist items.

				TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				// artistText is always empty here, so the artist views are always hidden.
				if (artistText.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null)
					{
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}

					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}

					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);

				// Hide the progress bar if we are not currently Downloading a file.

				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
				{
					hideProgressBar();
				}

				// The saved position is applied after the duration, so setProgress is not clamped
				// by an old max. The seek bar max is in milliseconds and item.duration is in
				// seconds; for example, 90 seconds gives a max of 90000.
				if (item.duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}

				restoreProgress(item.uri);

				updateGotoTrackItem();

				updateMenuItems();

				// The playback state is synced last so it can override the status and seek bar set
				// from the cache above.
				syncPlaybackState();

				// Builds the analytics screen name; the result is not used.

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ResourceLookup.getName(this, podcastId)).append(")");
			}
		}
	}

	/**
	 * Returns a value indicating whether the audio service is using this playlist.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns a value indicating whether the file is currently downloading in the background.
	 */
	private boolean isDownloading(final String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheState cState = audioCacheService.getStatus(uri);
		return cState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Returns a value indicating whether the playlist's current track is the displayed track.
	 */
	private boolean isOnCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Returns a value indicating whether the file is queued so it should show a cancel download option. This value
	 * is true when the file is queued or the file is currently downloading.
	 */
	private boolean isQueuedOrDownloading(final String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheState cState = audioCacheService.getStatus(uri);
		return cState == CacheItem.CacheState.QUEUED ||
			cState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Returns a value indicating whether the audio service uses this playlist and its current
	 * track is the displayed track.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Returns a value indicating whether the specified file is the file of the displayed track.
	 * Tests this by getting the current Uri and doing a String equality test.
	 */
	private boolean isCurrentFile(final String uri)
	{
		// An empty or null uri never matches, even when getCurrentUri returns an empty string
		// because there is no item.
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}

	/**
	 * Gets the cache state for the specified item or returns CacheState.NONE if not known.
	 */
	private CacheItem.CacheState getCacheState(final String uri)
	{
		return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
	}

	/**
	 * Pauses audio playback when the displayed track is the one playing.
	 */
	private void pausePlayback()
	{
		// Pausing is ignored unless the service is on this playlist and on the displayed track, so
		// the button cannot pause an unrelated episode.
		if (audioService == null || playlist == null ||
			!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)
		{
			return;
		}

		if (audioCacheService != null)
		{
			audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
		}

		Intent pauseIntent = new Intent("com.callara.audio.action.PAUSE", null,
			getApplicationContext(), AudioService.class);
		startService(pauseIntent);
	}

	/**
	 * Returns the current seek position.
	 */
	private int getSeekPosition()
	{
		int seekPosition = 0;
		if (getSeekBar() != null)
		{
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Sets the status text label.
	 */
	private void setStatusText(final String statusText)
	{
		if (this.statusText == null)
		{
			this.statusText = (TextView)findViewById(R.id.status_text);
		}
		if (this.statusText != null)
		{
			this.statusText.setText(statusText);
		}
	}

	/**
	 * Gets the current Uri as a string.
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
		// With no playlist or item, an empty string is returned instead of null. Callers compare
		// URIs against it.
		return "";
	}

	/**
	 * Shows the cache status of a file in the status text.
	 */
	private void updateCacheStatus(final String uri)
	{
		if (audioCacheService != null)
		{
			setStatusState(audioCacheService.getStatus(uri));
		}
	}

	/**
	 * Hides the download progress bar.
	 */
	private void hideProgressBar()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores the playback position saved in the cache for the item.
	 */
	private void restoreProgress(final String uri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getPosition(uri);
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);

				// Show the progress time.

				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
			else if (getSeekBar() != null)
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}

	/**
	 * Updates the visibility of the goto current track menu item.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			// The menu is invalidated only when the visibility actually changes, which avoids
			// rebuilding it on every track load.
			boolean showGotoTrackItem = gotoTrackItem.isVisible();

			boolean isGotoItemVisible =
				audioService != null &&
				trackIndex != -1 &&
				isPlaylistPlaying() &&
				!isOnCurrentTrack();

			if (showGotoTrackItem != isGotoItemVisible)
			{
				gotoTrackItem.setVisible(isGotoItemVisible);

				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Displays the total time text.
	 */
	private void setTotalTimeText(final String totalTime)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Updates which menu items are visible.
	 */
	private void updateMenuItems()
	{
		boolean update = false;
		// Without a cache service or playlist, all three download items are hidden.
		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);

			// The download items apply only to remote files that are not cached yet. Delete
			// depends only on the file being cached.
			boolean showDownloadMenuItem = (item != null &&
				item.isRemote() &&
				!audioCacheService.isDownloaded(uri));

			if (downloadItem != null)
			{
				boolean isItemVisible = downloadItem.isVisible();
				boolean canDownload = showDownloadMenuItem && isDownloadable(uri);

				// Hide or show the Download menu item.

				if (isItemVisible != canDownload)
				{
					downloadItem.setVisible(canDownload);
					update = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean isItemVisible = cancelDownloadItem.isVisible();
				boolean downloading = showDownloadMenuItem && isDownloading(uri);

				// Hide or show the Cancel Download menu item.

				if (isItemVisible != downloading)
				{
					cancelDownloadItem.setVisible(downloading);
					update = true;
				}
			}

			if (deleteItem != null)
			{
				boolean isItemVisible = deleteItem.isVisible();
				boolean canDelete = audioCacheService.isDownloaded(getCurrentUri());

				// Hide or show the Delete menu item.

				if (isItemVisible != canDelete)
				{
					deleteItem.setVisible(canDelete);
					update = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				boolean isDownloadItemVisible = downloadItem.isVisible();
				if (isDownloadItemVisible)
				{
					downloadItem.setVisible(false);
					update = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean isCancelItemVisible = cancelDownloadItem.isVisible();
				if (isCancelItemVisible)
				{
					cancelDownloadItem.setVisible(false);
					update = true;
				}
			}

			if (deleteItem != null)
			{
				boolean isDeleteItemVisible = deleteItem.isVisible();
				boolean hasDeleteItemChanged = (isDeleteItemVisible != false);
				if (hasDeleteItemChanged)
				{
					// If visibility changed, reflect the visibility change.

					deleteItem.setVisible(false);
					update = true;
				}
			}
		}

		if (update)
		{
			// Update the menu items now that settings have changed.

			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Sets the current time text.
	 */
	private void setCurrentTimeText(final String currentTime)
	{
		// Show the time text.

		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * Updates the playback state to match the state currently reported by the audio service.
	 */
	private void syncPlaybackState()
	{
		// No service means there is nothing to sync, and the buttons and status keep their current
		// values.
		if (audioService == null)
		{
			return;
		}

		// A track the service is not on shows as not playing.

		if (!isCurrentTrackPlaying())
		{
			updatePlayButtons(false);
			stopTextBlink();
			return;
		}

		// Show the playing or pausing state.

		updatePlayButtons(audioService.isPlaying());

		AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing)
		{
			refreshSeekBar();

			stopTextBlink();

			setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startTextBlink();

			setStatusState(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();

			stopTextBlink();

			setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopTextBlink();

			// Show buffering text if we are buffering. If the track is cached we don't
			// show buffering.

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote())
				{
					// We only show buffering text for non-cached items.

					if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Resets the seek bar back to a starting state.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Refreshes the seek bar based on the playback position.
	 */
	private void refreshSeekBar()
	{
		// The seek bar is looked up every time, not cached, because onStop clears the field and
		// the view can change after the layout is inflated again.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isCurrentTrack;
			if (playlist == null)
			{
				isCurrentTrack = false;
			}
			else if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex)
			{
				isCurrentTrack = true;
			}
			else
			{
				isCurrentTrack = false;
			}

			// The live duration and position are used only when the service is prepared and on
			// this track. Otherwise the saved cache position is shown, or 0 if none.
			if (audioService.isPrepared() && isCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getCurrentPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

				// Start ticking the seek bar while playing.

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressTicker, 1000);
				}
			}
			else
			{
				AudioItem item = null;
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && item != null)
				{
					int progress = audioCacheService.getPosition(item.uri);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// Implement scrubbing.

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress,
					final boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						// Do not seek if not the current track.

						boolean isCurrentTrack;
						if (playlist == null)
						{
							isCurrentTrack = false;
						}
						else if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex)
						{
							isCurrentTrack = true;
						}
						else
						{
							isCurrentTrack = false;
						}

						// User scrubbing seeks the service only for the displayed track. The
						// position is still saved to the cache, so a track that is not playing
						// starts from there later.
						if (isCurrentTrack)
						{
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.formatTime(progress));

						if (audioCacheService != null)
						{
							// Always update the seek position.

							audioCacheService.setLevel(getCurrentUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar)
				{
				}
			});

			updatePlayButtons(
				audioService.isPlaying() &&
				isCurrentTrack);
		}
	}

	/**
	 * Starts the blinking of the paused text to identify that it is paused.
	 */
	private void startTextBlink()
	{
		if (textBlinker != null)
		{
			textBlinker.start();
		}
	}

	/**
	 * Stops the blinking of the paused text.
	 */
	private void stopTextBlink()
	{
		// The time text is made visible again when blinking stops, so the text is not left hidden
		// partway through a blink.
		if (textBlinker != null && currentTimeText != null)
		{
			textBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38366_activity_title);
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

	@Override
	protected boolean isParentReachable()
	{
		// The "material" argument is passed as-is to the navigation helper.
		boolean result = navigationHelper.isReachable(this, "material");
		return result;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Finish on the "back" button.

		finish();

		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean trackSelection = false;

		boolean success = true;
		int id = item.getItemId();
		switch (id)
		{
			// Ids 11 to 19 are local ids for context menu items. They must match the ids added in
			// onCreateContextMenu.
			case 11:
				// Play after Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Each pending intent gets its own request code, so pending intents
						// created earlier are not replaced.
						int requestCode = IdGenerator.nextId();
						PendingIntent pendingIntent = Podcast38366.createPlayPendingIntent(Podcast38366_Episode.this, playlist, trackIndex, audioItem.title, requestCode);

						// Start the download.

						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
						}
						else
						{
							// Without a bound cache service, the download is sent to the service
							// as an intent carrying the same uri and autoplay extras.
							Intent playIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							playIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
							playIntent.putExtra("com.callara.extra.AUTOPLAY", true);
							playIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(playIntent);
						}

						trackSelection = true;
					}
				}
				break;

			case 12:
				// Download only without auto play.

				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					Intent playIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					playIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
					playIntent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(playIntent);
				}
				break;

			case 13:
				// Cancel Download

				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				break;

			case 14:
				// Stream
				startPlayback(PlayerType.STREAM);
				trackSelection = true;
				break;

			case 15:
				// Play
				startPlayback(playMode);
				trackSelection = true;
				break;

			case 16:
				// Pause
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				break;

			case 17:
				// Stop
				if (isPlaylistPlaying())
				{
					Intent stopIntent = new Intent("com.callara.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;

			case 18:
				// Rewind
				if (isPlaylistPlaying())
				{
					// Rewind the audio stream on the audio service and set the position
					// in the cache at 0.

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
						if (isCurrentTrackPlaying())
						{
							// If this track is playing, reset the seek bar.

							seekBar.setProgress(0);

							setCurrentTimeText("0:00");
						}
					}
				}
				break;

			case 19:
				// Delete Downloaded File

				if (audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentUri());
				}
				else
				{
					Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				break;

			default:
				success = super.onContextItemSelected(item);
				break;
		}

		if (trackSelection)
		{
			getActivityTitleForAnalytics();
		}

		return success;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38366_activity_title);

		ViewStub stubLayout = (ViewStub)findViewById(R.id.music_controls);
		if (stubLayout != null)
		{
			stubLayout.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own id, so later lookups of the controls still
			// find it.
			stubLayout.setInflatedId(View.NO_ID);
			if (stubLayout.inflate() == null)
			{
				stubLayout.setVisibility(View.GONE);
			}
		}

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

		// The podcast id is looked up only once. The field starts at -1 to mean "not looked up
		// yet".
		if (podcastId == -1)
		{
			podcastId = ResourceLookup.getId(this, "com.callara.Podcast38366");
		}

		if (savedInstanceState != null)
		{
			// A restored index of -1 means no track was saved. In that case the intent's
			// TRACK_INDEX is used when the playlist is available. Most loading happens in onStart,
			// after the playlist has been fetched.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			// Use the track that was passed to us in the intent.

			Intent intent = getIntent();
			if (intent != null)
			{
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast38366_PlaylistManager.getCurrentPlaylist();

				loadTrack(newTrackIndex);
			}
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Volume keys control the playback volume.

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize this UI.

		applyThemeColor(Color.WHITE);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a cache service or playlist the menu shows only its header.
		if (audioCacheService == null || playlist == null)
		{
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		// Local, bundled and already cached files get the play-style items. Only remote files that
		// are not cached get the download and stream items below.
		if (item == null || !item.isRemote() || audioCacheService.isDownloaded(getCurrentUri()))
		{
			// Not a remote file that still needs downloading, so it can be played directly.

			if (audioService == null)
			{
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				{
					addContextItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				// Pause and Stop are only available when it is the current track and
				// the playback state is Paused or Playing.

				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				{
					addContextItem(menu, 15, R.string.audio_context_menu_play);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addContextItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addContextItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Show the rewind menu when the track is not at the beginning.

			boolean showRewind = false;
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				showRewind = true;
			}

			if (showRewind)
			{
				addContextItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Show the delete menu when the file can be deleted.

			if (audioCacheService.isDownloaded(getCurrentUri()))
			{
				addContextItem(menu, 19, R.string.audio_context_menu_delete);
			}

			return;
		}

		// downloadsEnabled is a static flag that is never set in this class, so it defaults to
		// false.
		if (downloadsEnabled)
		{
			// Show the download and play menu when a file is downloadable.

			if (isDownloadable(getCurrentUri()))
			{
				addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addContextItem(menu, 12, R.string.audio_context_menu_download);
			}
		}

		// Show the cancel download menu when the file is currently queued or downloading.

		if (isQueuedOrDownloading(getCurrentUri()))
		{
			addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
		}

		// Only show the stream menu when we are NOT playing, streaming, paused or downloading.

		String uri = getCurrentUri();

		boolean showStreamItem;
		if (audioCacheService != null)
		{
			CacheItem.CacheState cState = audioCacheService.getStatus(uri);
			// Stream is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused.
			showStreamItem =
				cState != CacheItem.CacheState.STREAMING &&
				cState != CacheItem.CacheState.DOWNLOADING &&
				cState != CacheItem.CacheState.DOWNLOADED &&
				cState != CacheItem.CacheState.PLAYING &&
				cState != CacheItem.CacheState.PAUSED;
		}
		else
		{
			showStreamItem = false;
		}

		if (showStreamItem)
		{
			addContextItem(menu, 14, R.string.audio_context_menu_stream);
		}

		// Pause and Stop are only available when it is the current track and
		// the playback state is Paused or Playing.

		if (isCurrentTrackPlaying() && audioService.isPlaying())
		{
			addContextItem(menu, 16, R.string.audio_context_menu_pause);
		}

		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
		{
			addContextItem(menu, 17, R.string.audio_context_menu_stop);
		}

		// Show the rewind menu when the track is not at the beginning.

		boolean showRewind = false;
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			showRewind = true;
		}

		if (showRewind)
		{
			addContextItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// Show the delete menu when the file can be deleted.

		if (audioCacheService.isDownloaded(getCurrentUri()))
		{
			addContextItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate the currently selected menu XML resource.

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// This inner check repeats the outer one, so the share item is configured as long
				// as it exists.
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

		// The three-argument super call is given the same inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Called when the ads are loaded so that we can add them.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		// The blink timer would otherwise keep running and hold this screen.
		if (textBlinker != null)
		{
			textBlinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Handles intents when the activity has already been created.
	 */
	@Override
	public void onNewIntent(final Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			// The playlist is replaced only when the manager has one. An intent without
			// TRACK_INDEX keeps the displayed track.
			Playlist newPlaylist = Podcast38366_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
			{
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
			case R.id.cancel_download:
				// Cancel the download - stop downloading.

				String currUri = getCurrentUri();
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(currUri);
				}

				break;

			case R.id.delete:
				// Delete the file from the cache.

				if (audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentUri());
				}
				else
				{
					Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				break;

			case R.id.download:
				// Download only without auto play.

				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					Intent playIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					playIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
					playIntent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(playIntent);
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();
					// -1 means the playlist has no current track.
					if (currentTrack != -1)
					{
						// Load the new current track.

						loadTrack(currentTrack);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.preferences:
				{
					Intent prefsIntent = new Intent(this, PodcastPreferences.class);
					startActivity(prefsIntent);
				}
				break;

			case R.id.rewind:
				// Restart the audio file back at the beginning.

				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					// Set the position in the cache at 0.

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
						if (isCurrentTrackPlaying())
						{
							// If this track is playing, reset the seek bar.

							seekBar.setProgress(0);

							setCurrentTimeText("0:00");
						}
					}
				}
				break;

			case R.id.share:
				// Share this episode with others.
				{
					String shareText = "";
					String titleText = getTitle().toString();

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							boolean includeArtist;
							boolean includePublisher;
							boolean includePublicationDate;

							String episodeTitle = audioItem.title;
							String artistName = audioItem.artist;
							String publisherName = audioItem.album;
							String publicationDate = audioItem.date;

							includeArtist = (artistName != null && artistName.length() > 0);
							includePublisher = (publisherName != null && publisherName.length() > 0);
							includePublicationDate = (publicationDate != null && publicationDate.length() > 0);

							// Examples of the share text: "Title (Artist, Publisher, date)",
							// "Title (Publisher, date)", or "Title (date)". When the date cannot
							// be parsed it is left out, but the parentheses stay.
							if (includeArtist || includePublisher || includePublicationDate)
							{
								String details = episodeTitle + " (";

								if (includeArtist)
								{
									details += artistName;
									if (includePublisher)
									{
										details += ", " + publisherName;
									}
									if (includePublicationDate)
									{
										Date date = DateParser.parse(publicationDate);
										if (date != null)
										{
											details += ", " +
												DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_ABBREV_ALL |
													DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (includePublisher)
								{
									details += publisherName;
									if (includePublicationDate)
									{
										Date date = DateParser.parse(publicationDate);
										if (date != null)
										{
											details += ", " +
												DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_ABBREV_ALL |
													DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (includePublicationDate)
								{
									Date date = DateParser.parse(publicationDate);
									if (date != null)
									{
										details += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL |
											DateUtils.FORMAT_SHOW_DATE);
									}
								}

								episodeTitle = details + ")";
							}

							// Episode title and details followed by the episode Url.

							shareText = episodeTitle + " " + audioItem.uri;
						}
						// With a playlist, the activity title is replaced by the share text. If
						// there is no item, the share text is empty.
						titleText = shareText;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, titleText));
					startActivity(shareIntent);
				}
				break;

			case R.id.stop:
				// Stop the audio for this playlist if it is playing.

				if (isPlaylistPlaying())
				{
					Intent stopIntent = new Intent("com.callara.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// Go to current track is shown only when the service uses this playlist and its
				// current track is a different, valid track.
				boolean isVisible = (playingThisPlaylist &&
					currentTrackIndex != -1 && currentTrackIndex != trackIndex);
				gotoTrackItem.setVisible(isVisible);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled)
		{
			// Show the Download, Cancel Download and Delete menu items where appropriate.

			if (audioCacheService != null && playlist != null)
			{
				String uri = getCurrentUri();
				AudioItem item = playlist.getItem(trackIndex);

				boolean showDownloadMenuItem = (item != null &&
					item.isRemote() &&
					!audioCacheService.isDownloaded(uri));

				if (downloadItem != null)
				{
					// Update the download menu option.

					downloadItem.setVisible(showDownloadMenuItem && isDownloadable(uri));
				}

				if (cancelDownloadItem != null)
				{
					// Update the cancel download menu option.

					cancelDownloadItem.setVisible(showDownloadMenuItem && isQueuedOrDownloading(uri));
				}

				if (deleteItem != null)
				{
					// Update the delete download menu option.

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
		}
		else
		{
			// Never show the download items.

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
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the episode track index.

		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist is fetched here instead of in onCreate, so it is reloaded whenever the
		// activity starts again after onStop.
		if (playlist == null)
		{
			playlist = Podcast38366_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// If a track index has been restored, use it.

			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				// If a track is specified in the intent, then use it.

				Intent intent = getIntent();
				if (intent != null)
				{
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
					{
						loadTrack(newTrackIndex);
					}
				}
			}
		}

		// The play mode is read again on each start, so preference changes apply when the user
		// returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound)
		{
			// The request flags stop duplicate binds while a connection is pending. onStop clears
			// them together with the bound flags.
			if (!serviceBindRequested)
			{
				serviceBindRequested = true;

				Intent startIntent = new Intent("com.callara.audio.action.START", null,
					getApplicationContext(), AudioService.class);
				startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheServiceBound)
		{
			if (!cacheBindRequested)
			{
				cacheBindRequested = true;

				Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
				// The cache service is started before it is bound, so it keeps running after this
				// activity unbinds. BIND_IMPORTANT raises its priority while bound.
				startService(cacheIntent);

				bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else
		{
			// Already bound: the cache files are loaded again, since another section may have
			// loaded its own cache in the meantime.
			if (audioCacheService != null)
			{
				// Use a separate cache file for this Podcast section.

				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38366_cache.dat");
			}
		}

		// Receive intents.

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
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		if (cacheReceiver == null)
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

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		refreshSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is saved before unbinding, while audioCacheService is still set. Afterwards it
		// is null.
		AudioCacheService.saveCache(this, audioCacheService);

		if (audioServiceBound || serviceBindRequested)
		{
			unbindService(audioConnection);

			audioServiceBound = false;
			serviceBindRequested = false;

			audioService = null;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);

			cacheServiceBound = false;
			cacheBindRequested = false;

			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);

			audioReceiver = null;
		}

		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);

			downloadReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);

			cacheReceiver = null;
		}

		// These cached views are cleared so they are looked up again after the activity restarts.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor)
	{
		// White swatches leave the backgrounds unchanged. The text colour is applied either way,
		// and applyThemeColor treats white as a request for the theme colour.
		if (color != Color.WHITE)
		{
			toolbarColor = color;

			LinearLayout miniPlayer = (LinearLayout)findViewById(R.id.music_controls);
			if (miniPlayer != null)
			{
				miniPlayer.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			startPlayback(playMode);

			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handles messages from the audio cache service in order to process download notifications.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if (filename != null && (
					filename.equals("audio_cache.dat") ||
					filename.equals("Podcast38366_cache.dat")))
				{
					// Update the status of the Cache menu items.

					updateMenuItems();
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Download started for this file.

				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Download completed.

				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						hideProgressBar();
						updateMenuItems();

						String uri = fromUri;
						setStatusState(CacheItem.CacheState.DOWNLOADED);
						setCacheState(uri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
			{
				// Deleted a cache file.

				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// Show the deleted status briefly, then the current state again.

						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											setStatusState(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
											setStatusState(CacheItem.CacheState.PAUSED);
										}
										else if (audioCacheService != null)
										{
											setStatusState(audioCacheService.getStatus(getCurrentUri()));
										}
									}
									else
									{
										if (audioCacheService != null)
										{
											setStatusState(audioCacheService.getStatus(getCurrentUri()));
										}
									}

									updateMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast38366_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Download cancelled.

				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						setStatusState(CacheItem.CacheState.CANCELLED);

						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
			{
				// Error that occurred during processing. It may have occurred while downloading.

				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusState(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String uri = intent.getStringExtra("com.callara.extra.FILE");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						// Show the current status.

						String status = intent.getStringExtra("com.callara.extra.STATUS");
						if (status != null)
						{
							// valueOf throws an exception for any status that is not a CacheState
							// name.
							CacheItem.CacheState cState = CacheItem.CacheState.valueOf(status);
							setStatusState(cState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles messages from the audio service to follow playback changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.callara.extra.STATE");

				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

				// Only change the playback state when it is the current item. The state
				// can change without the current item changing so we need to check if the
				// file played back is the current file.

				if (playerType == 2 &&
					playlist != null && currentItem != null &&
					playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// valueOf throws an exception if the state is null or not a PlaybackState
					// name.
					applyPlaybackState(AudioService.PlaybackState.valueOf(state));

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					resetSeekBar();

					updatePlayButtons(false);

					stopTextBlink();
				}
			}
			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
			{
				// Get the position of the file in the progress bar.

				String file = intent.getStringExtra("com.callara.extra.FILE");
				if (isCurrentFile(file))
				{
					int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

					if (audioCacheService != null)
					{
						audioCacheService.setLevel(file, position);
					}
				}
			}
			else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now playing text changes are ignored.
			}
			else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
			{
				// Load the new track when the track index changed.

				int newTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				// The new index of this playlist is loaded even when it is -1. loadTrack ignores
				// indexes that have no item.
				if (newTrackIndex != trackIndex && isPlaylistPlaying())
				{
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.callara.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles messages from the downloader to process download notifications.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);

						// A total size of 0 means the size is unknown, so only the downloaded byte
						// count is shown and the progress bar is not updated.
						if (totalBytes > 0)
						{
							setStatusText(
								TimeFormatter.formatProgress(
									context, progressBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize)));

							setDownloadProgress(
								TimeFormatter.toProgressValue(progressBytes),
								TimeFormatter.toProgressValue(totalBytes));
						}
						else
						{
							// Show the progress text only since we do not know the total amount
							// to download.

							setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}

						// Make sure the menu items update with the cancel visible.

						updateMenuItems();
					}
				}
			}
			else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Download cancelled.

				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						setStatusState(CacheItem.CacheState.CANCELLED);

						hideProgressBar();

						updateMenuItems();
					}
				}
			}
			else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Error that occurred during processing. It may have occurred while downloading.

				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (uri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusState(CacheItem.CacheState.ERROR);
						}
						hideProgressBar();
						updateMenuItems();
					}
				}
			}
		}
	}
}
