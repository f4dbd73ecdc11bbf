/*
 * Shows one podcast episode (title, relative date, description, position and cache status) and
 * drives its playback and download through two bound services, AudioService and AudioCacheService.
 * onStart fetches the playlist, loads the track, binds both services and registers three local
 * broadcast receivers; onStop saves the cache, unbinds and unregisters them. trackIndex is the
 * shared key: getCurrentFileUri turns it into the item uri that each receiver compares incoming
 * broadcasts against, so events for other files are ignored. The play and pause buttons, the
 * context menu and the options menu all lead into startPlayback, pausePlayback or direct
 * cache-service calls. Seek bar values are thousandths of a second, since loadTrack sets the max
 * to the item's duration in seconds times 1000.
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

public class Podcast38394_Episode extends AndromoActivity
{
	/**
	 * Static, so one helper serves every instance of this screen; only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper	navigationHelper	= new AndromoActivity.NavigationHelper();
	/**
	 * Flipped on each blink tick; the tick shows the current-time text when true and hides it when
	 * false, so the text alternates while paused.
	 */
	private boolean					blinkVisible;
	/**
	 * Set from the vibrant swatch in onToolbarSwatchReady and painted behind the controls and the
	 * episode header.
	 */
	private int						toolbarColor;
	private LocalBroadcastManager	localBroadcastManager;
	private Playlist				playlist;
	/**
	 * The four menu items are captured in onCreateOptionsMenu and stay null until the menu exists,
	 * which is why every use checks them for null.
	 */
	private MenuItem				gotoCurrentTrackItem;
	private MenuItem				downloadItem;
	private MenuItem				cancelDownloadItem;
	private MenuItem				deleteItem;
	/**
	 * The view fields below are looked up lazily on first use; onStop clears statusText and
	 * seekBar so they are fetched again after a restart.
	 */
	private ProgressBar				downloadProgress;
	private SeekBar					seekBar;
	private TextView				currentTimeText;
	private TextView				totalTimeText;
	private TextView				statusText;
	private ImageButton				playButton;
	private ImageButton				pauseButton;
	private View					buttonsView;
	private AudioService			audioService;
	/**
	 * True only after onServiceConnected received a non-null service; together with
	 * serviceBindPending it tells onStop whether unbindService must be called.
	 */
	private boolean					audioServiceConnected;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart and
	 * startAndBindService do not bind a second time.
	 */
	private boolean					serviceBindPending;
	private AudioCacheService		audioCacheService;
	private boolean					cacheServiceConnected;
	/**
	 * Same role as serviceBindPending, for the cache service connection.
	 */
	private boolean					cacheServiceBindPending;
	private AudioServiceReceiver	audioServiceReceiver;
	private FileDownloaderReceiver	fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * -1 means not yet resolved; onCreate looks it up by class name through ResourceLookup.
	 */
	int podcastId = -1;
	/**
	 * Gates the download entries of the context menu and the download, cancel and delete items in
	 * onPrepareOptionsMenu.
	 */
	private static boolean isDownloadAllowed;
	/**
	 * -1 until loadTrack accepts an index; it is saved under "Track" in onSaveInstanceState and
	 * read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * Chooses in onCreateOptionsMenu between forcing the share item into the toolbar and removing
	 * it.
	 */
	private boolean showShareAction = true;

	/**
	 * Reacts to cache-service broadcasts. Apart from LOADED, each branch acts only when the
	 * broadcast's uri equals getCurrentFileUri, and an empty or missing uri is rejected first, so
	 * the empty uri returned when no track is loaded never matches.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// LOADED names a cache file rather than a track; only the two files this screen
			// selects and preloads trigger a menu refresh.
			if("com.callara.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");

				if(filename != null)
				{
					// These are the same two names passed to setCurrentFile and preloadFile when
					// the cache service connects.
					if(filename.equals("audio_cache.dat")
							|| filename.equals("Podcast38394_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else
			if("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUri()))
					{
						updateMenuItems();
					}
				}
			}
			else
			if("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
				// the menu refreshed and the label set to downloaded.
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUri()))
					{
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheState.DOWNLOADED);

						if(audioCacheService != null && playlist != null)
						{
							// -1 marks that no playback position was taken; a position is taken
							// only when the service is on this track, so the stored level resumes
							// from where playback is now.
							int bytesRead = -1;

							if(isCurrentTrackPlaying())
							{
								// audioService is non-null here because isCurrentTrackPlaying
								// returned true only after checking it.
								bytesRead = audioService.getCurrentPosition();
							}

							if(bytesRead != -1)
							{
								audioCacheService.setLevelWithStatus(fromUri, bytesRead,
										CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else
			if("com.callara.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUri()))
					{
						// The deleted message shows at once; the delayed runnable below replaces
						// it with the real state after 4500 ms.
						setStatusMessage(context.getString(R.string.status_deleted));

						if(handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// Precedence of the restored label: playing, then paused, then
									// whatever the cache reports for the current uri; with no
									// audio service only the cache status is used.
									if(audioService != null)
									{
										if(audioService.isPlaying())
										{
											setStatusText(CacheState.PLAYING);
										}
										else
										if(audioService.isPaused())
										{
											setStatusText(CacheState.PAUSED);
										}
										else
										if(audioCacheService != null)
										{
											String currentUri = getCurrentFileUri();
											CacheState cacheStatus = audioCacheService.getStatus(currentUri);
											setStatusText(cacheStatus);
										}
									}
									else
									if(audioCacheService != null)
									{
										String currentUri = getCurrentFileUri();
										CacheState cacheStatus = audioCacheService.getStatus(currentUri);
										setStatusText(cacheStatus);
									}

									// Runs after the label so the menu reflects the deletion, for
									// example the delete item hidden and download shown again.
									updateMenuItems();
								}
							}, 4500); // Show message for 4 1/2 seconds.
						}

						// Show a "File deleted" message.
						String message = context.getString(R.string.downloaded_file_deleted);
						Toast deletedToast = Toast.makeText(Podcast38394_Episode.this, message, Toast.LENGTH_LONG);
						deletedToast.show();
					}
				}
			}
			else
			if("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// A cancelled download shows the CANCELLED label and refreshes the menu so the
				// download item can reappear.
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUri()))
					{
						setStatusText(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else
			if("com.callara.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUri()))
					{
						String errorMessage =
								intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

						// A non-empty error text from the cache service is shown inside
						// error_message; otherwise the generic ERROR label is used.
						if(errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheState.ERROR);
						}

						updateMenuItems();
					}
				}
			}
			else
			if("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE carries the file under the FILE extra instead of FROM_URI, but is
				// matched against the current uri the same way.
				String fromFile = intent.getStringExtra("com.callara.extra.FILE");

				if(fromFile != null && fromFile.length() > 0)
				{
					if(fromFile.equals(getCurrentFileUri()))
					{
						String statusName = intent.getStringExtra("com.callara.extra.STATUS");

						if(statusName != null)
						{
							// The status extra must be the name of a CacheState constant;
							// Enum.valueOf throws IllegalArgumentException for any other name.
							CacheState status = CacheState.valueOf(statusName);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to download progress, cancel and error broadcasts for the current track's uri,
	 * updating the status text, the download progress bar and the menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUri()))
					{
						// getLongExtra yields 0 when an extra is missing, so a download with no
						// known length arrives here with totalBytes 0.
						long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);

						// With a known total the message shows progress of total and the bar is
						// driven; with total 0 only the bytes so far are shown and the bar is left
						// alone.
						if(totalBytes > 0)
						{
							String message = TimeFormatter.formatProgress(context,
									progressBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);

							// Both counts go through the same conversion so the bar's max and
							// progress share one unit.
							int kbRead = TimeFormatter.toProgressValue(progressBytes);
							int kbTotal = TimeFormatter.toProgressValue(totalBytes);

							if(downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if(downloadProgress != null)
							{
								downloadProgress.setMax(kbTotal);
								downloadProgress.setProgress(kbRead);

								// The bar stays visible while read is below total and hides when
								// they meet, for example when the last progress broadcast reports
								// the full size.
								if(kbRead < kbTotal)
								{
									downloadProgress.setVisibility(View.VISIBLE);
								}
								else
								{
									downloadProgress.setVisibility(View.GONE);
								}
							}
						}
						else
						{
							String message = TimeFormatter.formatBytes(context,
									progressBytes,
									context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}

						updateMenuItems();
					}
				}
			}
			else
			if("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUri()))
					{
						setStatusText(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else
			if("com.callara.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0)
				{
					if(fromUri.equals(getCurrentFileUri()))
					{
						String errorMessage =
								intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

						if(errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheState.ERROR);
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to AudioService broadcasts: playback state, position, track change and errors. State
	 * changes are applied only for player type 2 on this playlist's current index with the same
	 * item; any other state change resets this screen's controls to idle.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.callara.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.callara.extra.STATE");
				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
				boolean isCurrentTrackPlaying =
						(playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem()));

				if(isCurrentTrackPlaying)
				{
					// Toggle play/pause button visibility.
					AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);

					// Playing refreshes the seek bar and shows the cache status if one is set,
					// otherwise PLAYING; Paused starts the blinking time; Stopped rewinds the
					// display to 0:00.
					if(audioState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING));
					}
					else
					if(audioState == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						setStatusText(CacheState.PAUSED);
					}
					else
					if(audioState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
					}
					else
					if(audioState == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();

						if(playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);

							if(item != null && item.isRemote())
							{
								// Buffering is shown only for a remote item that is not fully in
								// the cache; a cached file plays without it.
								if(audioCacheService == null
										|| !audioCacheService.isDownloaded(item.uri))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The goto-track item is refreshed only when playback has started.
					if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					// The broadcast concerns another track or player, so this screen shows
					// position 0:00, the play button and steady time text.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else
			if("com.callara.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.callara.extra.FILE");

				// isCurrentFile rejects a null or empty uri as well as other files.
				if(isCurrentFile(fileUri))
				{
					int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

					if(getSeekBar() != null)
					{
						// getSeekBar returned non-null, so the seekBar field is set and safe to
						// use directly.
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					if(audioCacheService != null)
					{
						// Mirroring each position into the cache lets restoreProgress resume at it
						// later, for example after leaving and returning to the screen.
						audioCacheService.setLevel(fileUri, seekPosition);
					}
				}
			}
			else
			if("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now-playing text is not shown on this screen.
			}
			else
			if("com.callara.broadcast.TRACK_CHANGED".equals(action))
			{
				int index = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				// A track change of this screen's playlist is loaded only when it differs from the
				// track shown, which avoids reloading the same screen.
				if(index != trackIndex && isPlaylistActive())
				{
					loadTrack(index);
				}
			}
			else
			if("com.callara.broadcast.ERROR".equals(action) && audioService != null)
			{
				setStatusText(CacheState.ERROR);
			}
		}
	}

	/**
	 * Constructed with the activity on the main thread, so the delayed status reset after a
	 * deletion runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * STREAM until onStart reads the default play mode from PodcastPreferences.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Starts playback in the current play mode; shared by the play button and the buttons
	 * container.
	 */
	class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(playMode);
			String activityName = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service's track is this one.
	 */
	class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * These two listener instances are swapped onto the buttons container by
	 * updatePlayPauseButtons.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Lazily fetches the seek bar; callers use the seekBar field directly after a non-null return.
	 */
	private SeekBar getSeekBar()
	{
		if(seekBar == null)
		{
		    seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Prefers the cache's status and falls back only when it is NONE or there is no cache service;
	 * for example a fully downloaded track that starts playing keeps the DOWNLOADED label instead
	 * of PLAYING.
	 */
	private CacheState resolveCacheStatus(String uri, CacheState fallback)
	{
		final CacheState readyState = audioCacheService != null
				? audioCacheService.getStatus(uri) : CacheState.NONE;
		return readyState != CacheState.NONE ? readyState : fallback;
	}

	/**
	 * Applied to the icons and labels when neither a swatch color nor a toolbar theme color is
	 * available.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * With -1 the text color of the toolbar theme is used when the theme attribute resolves,
	 * otherwise the current tintColor stays; any other value is used as the tint directly.
	 */
	private void applyToolbarColor(int swatchColor)
	{
		// swatchColor == -1 : use the toolbar theme's color if one is set.
		// swatchColor != -1 : use the given swatch color.
		if(swatchColor == -1)
		{
			int theme_res = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(theme_res != 0)
			{
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_res));
				tintColor = swatchColor;
			}
		}
		else
		{
			tintColor = swatchColor;
		}

		// SRC_IN keeps the icon shape and replaces its color with the tint.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if(playImage != null)
		{
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if(pauseImage != null)
		{
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if(currentTimeText != null)
		{
			currentTimeText.setTextColor(tintColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
		{
			statusText.setTextColor(tintColor);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if(totalTimeText != null)
		{
			totalTimeText.setTextColor(tintColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if(trackText != null)
		{
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if(dateText != null)
		{
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * On connect, reconciles this screen's playlist with the one held by the service and restores
	 * the paused blink; on disconnect it drops the service reference.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The binder hands out the service through a reference; if it is already gone the
			// method returns with audioServiceConnected still false.
			audioService = (AudioService)binder.serviceReference.get();

			if(audioService == null)
			{
				return;
			}

			audioServiceConnected = true;
			updateSeekBar();

			if(playlist != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service receives this playlist and player type 2, the value the state
				// receiver checks before applying a broadcast.
				if(currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// For the same playlist the service's instance is adopted, so current index
					// and playback state are shared rather than copied.
					if(playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;
					}
					else
					{
						// If the service is preparing to playback or playing back a recording,
						// do not update it with a new playlist.  Leave playback alone.
						if(currentPlaylist.playbackState != AudioService.PlaybackState.Preparing
								&& currentPlaylist.playbackState != AudioService.PlaybackState.Playing
								&& currentPlaylist.playbackState != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// The goto-track item depends on the reconciled playlist, so the menu is rebuilt.
				supportInvalidateOptionsMenu();

				if(audioService != null)
				{
					// If the service is paused on this very item, the time text starts blinking as
					// it would after a Paused broadcast.
					if(playlist.getCurrentIndex() == trackIndex)
					{
						if(audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem localItem = playlist.getCurrentItem();
							AudioItem serviceItem = audioService.getCurrentItem();
							if(localItem != null && localItem.isSameAs(serviceItem))
							{
								startBlinking();
							}
						}
					}
				}
			}
			else
			{
				// Without a local playlist, the service's playlist is adopted only if it is
				// non-empty, belongs to player type 2 and was created for this activity class,
				// matched by full name or by the stored name fragment.
				Playlist currentPlaylist = audioService.getPlaylist();
				if(currentPlaylist != null
						&& currentPlaylist.size() > 0
						&& audioService.getPlayerType() == 2)
				{
					String thisActivityName = Podcast38394_Episode.this.getClass().getName();
					if(thisActivityName.equals(currentPlaylist.activityClassName)
							|| thisActivityName.contains(currentPlaylist.classNameFragment))
					{
						playlist = currentPlaylist;

						// The track shown becomes the one the service is positioned at.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Starting the service before binding lets it keep running after this screen unbinds in
	 * onStop; an existing connection is not bound again and only the seek bar is refreshed.
	 */
	private void startAndBindService(Intent startIntent)
	{
		startService(startIntent);

		if(!audioServiceConnected)
		{
			serviceBindPending = true;
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * On connect, selects the shared cache file, preloads this podcast's cache file, then shows
	 * the current track's status, restores its saved position and refreshes the menu.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceConnected = true;

			if(audioCacheService != null)
			{
				// Pre-load the cache file.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38394_cache.dat");

				if(playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if(currentItem != null)
					{
						updateStatusFor(currentItem.uri);

						// Is this audio item currently playing?
						boolean isCurrentTrackPlaying = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;

						// If it's not playing, load its position from cache.
						if(!isCurrentTrackPlaying)
						{
							restoreProgress(currentItem.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick toggles the current-time text while playback is paused; startBlinking and
	 * stopBlinking control it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		if(blinker != null) blinker.start();
	}

	/**
	 * Leaves the time text visible so stopping during an off phase does not keep it hidden.
	 */
	private void stopBlinking()
	{
		if(blinker != null && currentTimeText != null)
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies the service's position into the seek bar and time text every 1000 ms while playing;
	 * when paused it updates once and does not reschedule, which ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isCurrentTrackPlaying = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.currentTrackIndex == trackIndex;

				if(isCurrentTrackPlaying)
				{
					int position = audioService.getCurrentPosition();

					// A position of 0 or below is shown as 0:00.
					if(position > 0)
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

				if(audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Always re-fetches the seek bar view. When the service is prepared and on this track, max,
	 * position and total come from the service; otherwise the position comes from the cache for
	 * this item and the max set by loadTrack is kept.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if(seekBar != null && audioService != null)
		{
			boolean isCurrentTrackPlaying = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentTrackIndex == trackIndex;

			boolean prepared = audioService.isPrepared();

			if(prepared && isCurrentTrackPlaying)
			{
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getCurrentPosition();

				if(position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int total = audioService.getDuration();
				if(total > 0)
				{
					setTotalTime(TimeFormatter.formatTime(total));
				}
				else
				{
					setTotalTime("0:00");
				}

				if(audioService.isPlaying())
				{
					// Starts the progressUpdater loop one second from now.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;

				if(playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}

				if(audioCacheService != null && item != null)
				{
					int position = audioCacheService.getPosition(item.uri);

					if(position > 0)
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
				else
				{
					seekBar.setProgress(0);
				}
			}

			// A new listener is attached on each call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act; programmatic setProgress calls report fromUser false,
					// so they do not send seeks back to the service.
					if(fromUser && audioService != null)
					{
						boolean isCurrentTrackPlaying = playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;

						if(isCurrentTrackPlaying)
						{
							// Seeks the player only when it is on this track; otherwise the new
							// position is only displayed and stored.
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));

						if(audioCacheService != null)
						{
							// Storing the dragged position lets the next play start there, because
							// startPlayback sends getSeekProgress as the seek offset.
							audioCacheService.setLevel(getCurrentFileUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// The pause button shows only when the service is playing this track.
			boolean isPlaying = audioService.isPlaying() && isCurrentTrackPlaying;
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Sets the bar to 0 and the time to 0:00 without touching the cache or the service.
	 */
	private void resetProgress()
	{
		if(seekBar == null)
		{
		    seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void setCurrentTime(String time)
	{
		if(currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if(totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if(totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}

	/**
	 * STOPPED and READY clear the label; every other state shows its label text.
	 */
	private void setStatusText(CacheState status)
	{
		if(statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if(statusText != null)
		{
			if(status == CacheState.STOPPED || status == CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Shows free text, such as progress or an error, in the same label as setStatusText.
	 */
	private void setStatusMessage(String message)
	{
		if(statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if(statusText != null)
		{
			statusText.setText(message);
		}
	}

	private void hideDownloadProgress()
	{
		if(downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if(downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads one playlist item into the screen and makes it current. An index with no item leaves
	 * trackIndex and all views unchanged. Views are filled first, then status and saved position,
	 * then menu and play state, since the later steps read trackIndex.
	 */
	private void loadTrack(int index)
	{
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(index);

			if(item != null)
			{
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String formattedDate = "";

				if(item.date != null && item.date.length() > 0)
				{
					Date pubDateObject = DateParser.parse(item.date);
					Date nowDate = new Date();

					// A parsed date is shown relative to now with minute resolution and
					// abbreviated words; an unparsable date string is shown as given.
					if(pubDateObject != null)
					{
						/* Relative time format */
						formattedDate = DateUtils.getRelativeTimeSpanString(pubDateObject.getTime(),
								nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					}
					else
					{
						formattedDate = item.date;
					}
				}

				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if(titleTextView != null)
				{
					titleTextView.setText(title);
				}

				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if(trackIndex != -1 && playlist != null)
				{
					// The counter is one-based, so index 2 of a 10-item playlist reads as position
					// 3 of 10.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if(trackTextView != null)
					{
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(trackTextView != null)
					{
						trackTextView.setVisibility(View.GONE);
					}
				}

				TextView pubDateTextView = (TextView) findViewById(R.id.date_text);
				if(formattedDate != null && formattedDate.length() > 0)
				{
					if(pubDateTextView != null)
					{
						pubDateTextView.setText(formattedDate);
						pubDateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(pubDateTextView != null)
					{
						pubDateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if(descriptionTextView != null)
				{
					if(description != null)
					{
						descriptionTextView.setText(description);
					}
					else
					{
						descriptionTextView.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				String artistText = "";

				// With artistText empty, the else branch hides the artist heading, divider and
				// text.
				if(artistText.length() > 0)
				{
					if(artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if(artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if(artistTextView != null)
					{
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if(artistLineView != null) artistLineView.setVisibility(View.GONE);
					if(artistTextView != null) artistTextView.setVisibility(View.GONE);
				}

				// Set current status & load previous position from cache.
				updateStatusFor(item.uri);
				CacheState status = getCacheStatus(item.uri);
				// The download bar stays hidden unless this file is downloading; progress
				// broadcasts show it again.
				if(status != CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				int duration = item.duration;
				// A duration of 0 or less leaves the total time and the bar's max as they were.
				if(duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(duration));

					if(getSeekBar() != null)
					{
						// Duration is in seconds and the bar counts thousandths, so 300 seconds
						// gives a max of 300000.
						seekBar.setMax(duration * 1000);
					}
				}

				// Restored after the max is set, so the position is not clamped to an older max.
				restoreProgress(item.uri);

				updateGotoTrackItem();
				updateMenuItems();
				// Brings buttons, blinking and status in line with the service's current state for
				// this track.
				refreshPlaybackState();
				String activityName = getActivityTitleForAnalytics();
				String podcastName = "Podcast (" + ResourceLookup.getName(this, podcastId) + ")";
			}
		}
	}

	/**
	 * Plays the current item: local files and assets play at once; remote items play from the
	 * cache if downloaded, stream if playerType is STREAM, or else are queued for download. Each
	 * play intent carries the track index, player type 2 and the seek bar position, which is also
	 * written to the cache first.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Set up the playlist before starting service.
			if(audioService != null)
			{
				// The service is given this playlist before the play intent so TRACK_INDEX refers
				// to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if(item != null)
			{
				// Check to see if we may play it.
				if(item.isLocalFile() || item.isAsset())
				{
					// It's local; start immediately via the Audio Service.
					Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					playIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
					if(audioCacheService != null)
					{
						audioCacheService.setLevel(item.uri, seekTo);
					}
					setStatusText(CacheState.PLAYING);
					// Starts and, if needed, binds the service so playback continues after this
					// screen stops.
					startAndBindService(playIntent);
				}
				else
				if(item.isRemote())
				{
					if(audioCacheService != null)
					{
						if(audioCacheService.isDownloaded(item.uri))
						{
							// Play the cached file via the Audio Service.
							Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							playIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
							audioCacheService.setLevel(item.uri, seekTo);
							// The label shows STREAMING only when the service is already on this
							// file and streaming it, otherwise PLAYING.
							CacheState newState = audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()
									? CacheState.STREAMING : CacheState.PLAYING;
							setStatusText(newState);
							startAndBindService(playIntent);
						}
						else
						if(playerType == PlayerType.STREAM)
						{
							// Start streaming via the Audio Service.
							Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							playIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
							audioCacheService.setLevel(item.uri, seekTo);
							CacheState newState = audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingCachedFile()
									? CacheState.PLAYING : CacheState.STREAMING;
							setStatusText(newState);
							startAndBindService(playIntent);
						}
						else
						if(canDownload(item.uri))
						{
							String fromUri = item.uri;

							// Must be downloaded first to be played.
							if(fromUri != null && fromUri.length() > 0)
							{
								// Check that external storage is available.
								if(StorageUtils.isExternalStorageAvailable())
								{
									// The current position is stored before downloading so
									// playback after the download can resume from it.
									audioCacheService.setLevel(item.uri, getSeekProgress());

									// External storage is available.
									if(!audioCacheService.download(fromUri, true))
									{
										// Show File download error.
										String message = getString(
												R.string.error_unable_to_start_download);
										Toast errorToast = Toast.makeText(
												Podcast38394_Episode.this, message, Toast.LENGTH_LONG);

										errorToast.show();
									}
								}
								else
								{
									// Show External storage is required warning.
									String message = getString(
											R.string.error_external_storage_not_available);
									Toast writeErrorToast = Toast.makeText(
											Podcast38394_Episode.this, message, Toast.LENGTH_LONG);

									writeErrorToast.show();
								}
							}
						}
					}
					else
					{
						// Show File cache error.
						String message = getString(R.string.error_unable_to_access_cache);
						// A remote item cannot be checked or played without the cache service, so
						// an error toast is shown instead.
						Toast playErrorToast = Toast.makeText(Podcast38394_Episode.this, message, Toast.LENGTH_LONG);
						playErrorToast.show();
					}
				}
			}
		}
	}

	/**
	 * Only acts when the service holds this playlist at this track; the cache is marked PAUSED
	 * before the PAUSE intent goes to the service.
	 */
	private void pausePlayback()
	{
		boolean isCurrentTrackPlaying = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;

		if(isCurrentTrackPlaying)
		{
			if(audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
			}

			// Pause the audio playback via the Audio Service.
			Intent pauseIntent = new Intent("com.callara.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Shows download, cancel and delete in the options menu according to the current file's cache
	 * state, hiding all three without a cache service or playlist; the menu is invalidated once,
	 * and only when a visibility actually changed.
	 */
	private void updateMenuItems()
	{
		boolean optionsChanged = false;

		if(audioCacheService != null && playlist != null)
		{
			boolean isVisible;
			String fileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download and cancel apply only to downloadable items not already in the cache; delete
			// applies to those in it.
			boolean isValidFile = audioItem != null && audioItem.isRemote() &&
					!audioCacheService.isDownloaded(fileUri);

			if(downloadItem != null)
			{
				isVisible = downloadItem.isVisible();
				boolean download = isValidFile && canDownload(fileUri);

				if(isVisible != download)
				{
					downloadItem.setVisible(download);
					optionsChanged = true;
				}
			}

			if(cancelDownloadItem != null)
			{
				isVisible = cancelDownloadItem.isVisible();
				boolean cancel = isValidFile && isDownloading(fileUri);
				if(isVisible != cancel)
				{
					cancelDownloadItem.setVisible(cancel);
					optionsChanged = true;
				}
			}

			if(deleteItem != null)
			{
				isVisible = deleteItem.isVisible();
				boolean delete = audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri());
				if(isVisible != delete)
				{
					deleteItem.setVisible(delete);
					optionsChanged = true;
				}
			}
		}
		else
		{
			if(downloadItem != null)
			{
				if(downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					optionsChanged = true;
				}
			}

			if(cancelDownloadItem != null)
			{
				if(cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					optionsChanged = true;
				}
			}

			if(deleteItem != null)
			{
				if(deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					optionsChanged = true;
				}
			}
		}

		if(optionsChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Applies the service's polled playback state the same way the STATE_CHANGED receiver does; if
	 * the service is on another track, only idle buttons and steady time text are shown.
	 */
	private void refreshPlaybackState()
	{
		if(audioService != null)
		{
			// Another track's state is not shown for this one.
			if(!isCurrentTrackPlaying())
			{
				updatePlayPauseButtons(false);
				stopBlinking();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState audioState = audioService.getPlaybackState();

			if(audioState == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING));
			}
			else
			if(audioState == AudioService.PlaybackState.Paused)
			{
				startBlinking();
				setStatusText(CacheState.PAUSED);
			}
			else
			if(audioState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
			}
			else
			if(audioState == AudioService.PlaybackState.Preparing)
			{
				stopBlinking();

				if(playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if(item != null && item.isRemote())
					{
						if(audioCacheService == null
								|| !audioCacheService.isDownloaded(item.uri))
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the cache's status for the uri; without a cache service the label is left unchanged.
	 */
	private void updateStatusFor(String fileUri)
	{
		if(audioCacheService != null)
		{
			CacheState fileStatus = audioCacheService.getStatus(fileUri);
			setStatusText(fileStatus);
		}
	}

	/**
	 * vibrant -1 means no swatch, so the backgrounds stay; lightVibrantText is passed on, and -1
	 * there makes applyToolbarColor use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int lightVibrantText)
	{
		// Apply toolbar color to playback controls and labels.
		if(vibrant != -1)
		{
			toolbarColor = vibrant;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

			if(controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if(headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(lightVibrantText);
	}

	/**
	 * Moves the bar and time text to the cached position, or to 0 when there is none or no cache
	 * service.
	 */
	private void restoreProgress(String fileUri)
	{
		int lastPosition = audioCacheService != null
				? audioCacheService.getPosition(fileUri)
				: 0;

		// If a last position is found, start there. Otherwise start at the beginning.
		if(getSeekBar() != null)
		{
			seekBar.setProgress(lastPosition > 0 ? lastPosition : 0);
			setCurrentTime(lastPosition > 0 ? TimeFormatter.formatTime(lastPosition) : "0:00");
		}
	}

	/**
	 * False without a cache service; otherwise any status other than queued, downloading,
	 * downloaded or playing allows a download, including NONE, CANCELLED and ERROR.
	 */
	private boolean canDownload(String fileUri)
	{
		if(audioCacheService == null) return false;

		CacheState cacheStatus = audioCacheService.getStatus(fileUri);

		return(cacheStatus != CacheState.QUEUED
				&& cacheStatus != CacheState.DOWNLOADING
				&& cacheStatus != CacheState.DOWNLOADED
				&& cacheStatus != CacheState.PLAYING);
	}

	private boolean isDownloading(String fileUri)
	{
		if(audioCacheService == null) return false;

		CacheState cacheStatus = audioCacheService.getStatus(fileUri);

		return(cacheStatus == CacheState.DOWNLOADING);
	}

	/**
	 * Returns an empty string when no playlist is loaded or trackIndex has no item.
	 */
	private String getCurrentFileUri()
	{
		String fileUri = "";

		if(playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			if(item != null)
			{
				fileUri = item.uri;
			}
		}

		return fileUri;
	}

	private CacheState getCacheStatus(String fileUri)
	{
		return audioCacheService != null
				? audioCacheService.getStatus(fileUri) : CacheState.NONE;
	}

	/**
	 * Used for the cancel entries, so a queued download can be cancelled as well as a running one.
	 */
	private boolean isQueuedOrDownloading(String fileUri)
	{
		if(audioCacheService == null) return false;

		CacheState cacheStatus = audioCacheService.getStatus(fileUri);

		return(cacheStatus == CacheState.QUEUED || cacheStatus == CacheState.DOWNLOADING);
	}

	/**
	 * 0 when the seek bar view is absent, so playback then starts from the beginning.
	 */
	private int getSeekProgress()
	{
		if(getSeekBar() != null)
		{
			return seekBar.getProgress();
		}

		return 0;
	}

	private boolean isCurrentFile(String fileUri)
	{
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	/**
	 * Checks only that the service holds this playlist at this track index, whatever the playback
	 * state; callers add isPlaying or isPaused where they need it.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Compares the local playlist's current index, which equals the service's when the playlist
	 * instance was adopted on connect.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isPlaylistActive()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows the goto-track item when the service is on this playlist but at a different track than
	 * the one shown, and invalidates the menu only on a change.
	 */
	private void updateGotoTrackItem()
	{
		if(gotoCurrentTrackItem != null)
		{
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean visibleState =
				audioService != null
					&& trackIndex != -1
					&& isPlaylistActive()
					&& !isCurrentTrack();

			if(isVisible != visibleState)
			{
				gotoCurrentTrackItem.setVisible(visibleState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views. A remote file not yet
	 * cached gets download, cancel, stream, pause and stop entries by state; otherwise play, pause
	 * and stop. Rewind and delete are added in both cases when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if(menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if(audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			if(item != null && item.isRemote() &&
					!audioCacheService.isDownloaded(getCurrentFileUri()))
			{
				if(isDownloadAllowed && canDownload(getCurrentFileUri()))
				{
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}

				if(isQueuedOrDownloading(getCurrentFileUri()))
				{
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				CacheState status = getCacheStatus(getCurrentFileUri());
				// Only offer streaming when the file isn't already in use or cached.
				boolean canStream = (audioCacheService != null
						&& (status != CacheState.STREAMING
						&&	status != CacheState.DOWNLOADING
						&&	status != CacheState.DOWNLOADED
						&&	status != CacheState.PLAYING
						&&	status != CacheState.PAUSED));

				if(canStream)
				{
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}

				if(isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}

				if(isCurrentTrackPlaying()
						&& (audioService.isPlaying()
								|| audioService.isPaused()))
				{
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if(audioService == null)
				{
					if(!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if(!isCurrentTrackPlaying() ||
							!audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}

					if(isCurrentTrackPlaying() &&
							audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}

					if(isCurrentTrackPlaying()
							&& (audioService.isPlaying()
									|| audioService.isPaused()))
					{
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind needs a position above zero on the bar.
			if(seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}

			if(audioCacheService.isDownloaded(getCurrentFileUri()))
			{
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * The super call may already have added entries, so an item is added only when its id is not
	 * present, which avoids duplicate ids.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId)
	{
		if(menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * Handles the ids 11 to 19 added in onCreateContextMenu. Most cases return true directly; 11,
	 * 14 and 15 break out to the shared tail.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		String fromUri;
		Intent intent;

		switch(item.getItemId())
		{
			case 11:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						// A fresh request code from IdGenerator is passed with the playlist and
						// track to build the PendingIntent that the download is given for
						// autoplay.
						int requestCode = IdGenerator.nextId();
						PendingIntent done = Podcast38394.buildPlayPendingIntent(this, playlist,
								trackIndex, audioItem.title, requestCode);

						if(audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentFileUri(), false, true, done);
						}
						else
						{
							// Without a bound cache service the download is requested by intent,
							// with AUTOPLAY and the same PendingIntent as extras.
							fromUri = getCurrentFileUri();

							// Start download of file to cache file.
							intent = new Intent(
									"com.callara.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", fromUri);
							intent.putExtra("com.callara.extra.AUTOPLAY", true);
							intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", done);
							startService(intent);
						}

						// Leaves the switch; without a playlist or item the case returns true
						// instead.
						break;
					}
				}

				return true;

			case 12:
				if(audioCacheService != null)
				{
					// Download without autoplay; the intent fallback below sends AUTOPLAY false to
					// match.
					audioCacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					fromUri = getCurrentFileUri();

					// Start download of file to local file.
					intent = new Intent(
							"com.callara.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", fromUri);
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			case 13:
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}

				return true;

			case 14:
				startPlayback(PlayerType.STREAM);

				break;

			case 15:
				startPlayback(playMode);

				break;

			case 16:
				// Pause the current track.
				if(isCurrentTrackPlaying())
				{
					pausePlayback();
				}

				return true;

			case 17:
				// Stop the current track.
				if(isPlaylistActive())
				{
					// Stop the audio playback via the Audio Service.
					intent = new Intent("com.callara.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;

			case 18:
				// Rewind to the beginning.
				if(isPlaylistActive())
				{
					audioService.seekTo(0);

					if(audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();

						if(audioItem != null)
						{
							audioCacheService.setLevel(audioItem.uri, 0);
						}
					}

					if(getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;

			case 19:
				if(audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentFileUri());
				}
				else
				{
					intent = new Intent(
							"com.callara.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}

				return true;

			default:
				return super.onContextItemSelected(item);
		}

		String activityName = getActivityTitleForAnalytics();

		return true;
	}

	// Provide the list of parent class names for use in "Up" navigation behavior.
	@Override
	public String[] getParentClassNamesArray()
	{
		// Up navigation resolves parents from this string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return(true);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Inflates the controls into their stub, wires buttons and context menus, resolves podcastId,
	 * restores the saved track index and loads the ad; services and receivers are set up later in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title.
		setToolbarTitle(R.string.Podcast38394_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated view keeps the id it has in its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();

			if(inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
		    playButton = (ImageButton) findViewById(R.id.play);
		}

		// Registering each control for the context menu makes a long press open the menu built in
		// onCreateContextMenu.
		if(playButton != null)
		{
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if(pauseButton == null)
		{
		    pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null)
		{
		    buttonsView = findViewById(R.id.buttons);
		}

		if(buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Get resource id.
		if(podcastId == -1)
		{
			podcastId = ResourceLookup.getId(this,
					"com.callara.Podcast38394");
		}

		// Restore play track index from savedInstanceState.
		if(savedInstanceState != null)
		{
			// The restored index stays in trackIndex, and onStart loads it once the playlist has
			// been fetched.
			trackIndex = savedInstanceState.getInt("Track");

			if(playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		if(playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();

			if(intent != null)
			{
				int passedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38394_PlaylistManager.getLoadedPlaylist();
				loadTrack(passedTrackIndex);
			}
		}

		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adView);

		// Set up the volume button to affect only the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 selects the toolbar theme's text color for the controls.
		applyToolbarColor(-1);
	}

	/**
	 * Captures the items that updateMenuItems and updateGotoTrackItem toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if(showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes visibility on every menu preparation: goto-track when the service plays this
	 * playlist at another index, and download, cancel and delete only when downloads are allowed
	 * and the cache service and playlist are present.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(gotoCurrentTrackItem != null)
		{
			if(playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingIndex = playlist.getCurrentIndex();

				gotoCurrentTrackItem.setVisible(isSamePlaylist &&
						playingIndex != -1 &&
						playingIndex != trackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if(isDownloadAllowed && audioCacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isValidFile = audioItem != null && audioItem.isRemote() &&
					!audioCacheService.isDownloaded(fileUri);

			if(downloadItem != null)
			{
				downloadItem.setVisible(isValidFile && canDownload(fileUri));
			}

			if(cancelDownloadItem != null)
			{
				// Cancel also covers queued downloads here, unlike updateMenuItems, which checks
				// downloading only.
				cancelDownloadItem.setVisible(isValidFile && isQueuedOrDownloading(fileUri));
			}

			if(deleteItem != null)
			{
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		}
		else
		{
			if(downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if(deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/* Handle click events for items in the options menu. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		String fromUri;

		// Handle item selection.
		switch(item.getItemId())
		{
			// Shares plain text: the title, an optional parenthesised list of artist, album and
			// formatted date, then the item's uri, wrapped in the listening_to string. With no
			// artist, album or date the text is the title and uri.
			case R.id.share:
			{
				String message = "";
				String title = getTitle().toString();
				String author = "";
				String network = "";
				String dateString = "";
				boolean hasAuthor;
				boolean hasNetwork;
				boolean hasDateString;

				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if(audioItem != null)
					{
						title = audioItem.title;
						author = audioItem.artist;
						network = audioItem.album;
						dateString = audioItem.date;

						hasAuthor = author != null && author.length() > 0;
						hasNetwork = network != null && network.length() > 0;
						hasDateString = dateString != null && dateString.length() > 0;

						if(hasAuthor || hasNetwork || hasDateString)
						{
							message = title + " (";

							// The artist comes first and album and date follow after commas;
							// without an artist the album leads, and the date alone is used when
							// neither exists.
							if(hasAuthor)
							{
								message += author;

								if(hasNetwork)
								{
									message += ", " + network;
								}

								if(hasDateString)
								{
									Date lastDate = DateParser.parse(dateString);
									if(lastDate != null)
									{
										// A date that fails to parse is left out rather than shown
										// raw.
										message += ", " + DateUtils.formatDateTime(this,
												lastDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
												DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else
							if(hasNetwork)
							{
								message += network;

								if(hasDateString)
								{
									Date lastDate = DateParser.parse(dateString);
									if(lastDate != null)
									{
										message += ", " + DateUtils.formatDateTime(this,
												lastDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
												DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else
							if(hasDateString)
							{
								Date lastDate = DateParser.parse(dateString);
								if(lastDate != null)
								{
									message += DateUtils.formatDateTime(this, lastDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL |
											DateUtils.FORMAT_SHOW_DATE);
								}
							}

							title = message + ")";
						}

						message = title + " " + audioItem.uri;
					}

					title = message;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				// Falls to startActivity below, which sends the ACTION_SEND intent directly.
				break;
			}

			case R.id.download:
				if(audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					fromUri = getCurrentFileUri();

					// Start download of file to local file.
					intent = new Intent(
							"com.callara.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", fromUri);
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			case R.id.cancel_download:
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}

				return true;

			case R.id.delete:
				if(audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentFileUri());
				}
				else
				{
					intent = new Intent(
							"com.callara.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}

				return true;

			case R.id.rewind:
				// Same rewind as the context menu: service to 0, stored position cleared, bar
				// reset only for this track.
				if(isPlaylistActive())
				{
					audioService.seekTo(0);

					if(audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();

						if(audioItem != null)
						{
							audioCacheService.setLevel(audioItem.uri, 0);
						}
					}

					if(getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;

			case R.id.stop:
				if(isPlaylistActive())
				{
					// Stop the audio playback via the Audio Service.
					intent = new Intent("com.callara.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;

			// Jumps to the playlist's current index; a toast explains when there is no current
			// track or no playlist.
			case R.id.goto_current_track:
				if(playlist != null)
				{
					int playingIndex = playlist.getCurrentIndex();

					if(playingIndex != -1)
					{
						loadTrack(playingIndex);
						return true;
					}

					int errorMessageId = R.string.no_current_track;
					Toast noPlaylistToast = Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG);
					noPlaylistToast.show();

					return true;
				}

				int errorMessageId = R.string.error_no_playlist;
				Toast noPlaylistToast = Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG);
				noPlaylistToast.show();

				return true;

			case R.id.preferences:
				// Breaks to the shared startActivity call.
				intent = new Intent(this, PodcastPreferences.class);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		// Start the selected activity.
		startActivity(intent);
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Podcast38394_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Checks reachability of the parent screen through the shared static helper.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Reloads the ad into the same container used in onCreate.
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adView);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * A reused screen takes the newest loaded playlist when one exists and switches to the passed
	 * track; an index of -1 keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if(intent != null)
		{
			setIntent(intent);
			Playlist newPlaylist = Podcast38394_PlaylistManager.getLoadedPlaylist();
			if(newPlaylist != null)
			{
				playlist = newPlaylist;
			}

			int passedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			if(passedTrackIndex != -1)
			{
				loadTrack(passedTrackIndex);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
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

	/**
	 * Saves the track index so onCreate can restore it after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist and track, reads the play mode, binds both services, registers the
	 * receivers and refreshes the seek bar. The seek bar refresh does nothing until the audio
	 * service connects, at which point the connection repeats it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if(playlist == null)
		{
			playlist = Podcast38394_PlaylistManager.getLoadedPlaylist();
		}

		if(playlist != null)
		{
			// A known trackIndex wins over the launching intent's TRACK_INDEX.
			if(trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();

				if(intent != null)
				{
					int passedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					if(passedTrackIndex != -1)
					{
						loadTrack(passedTrackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to service to perform streaming.
		if(!audioServiceConnected && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent serviceIntent = new Intent(
					"com.callara.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service.
		if(!cacheServiceConnected && !cacheServiceBindPending)
		{
			cacheServiceBindPending = true;
			Intent serviceIntent = new Intent(
					"com.callara.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so it keeps running when this screen
			// unbinds.
			startService(serviceIntent);
			bindService(serviceIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheServiceConnected)
		{
			if(audioCacheService != null)
			{
				// Pre-load the cache file.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38394_cache.dat");
			}
		}

		// Each receiver is created and registered only when its field is null; onStop nulls them,
		// so each start registers them once.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = null;

			filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");
			filter.addAction("com.callara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(fileDownloaderReceiver == null)
		{
			IntentFilter filter = null;

			filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if(audioCacheServiceReceiver == null)
		{
			IntentFilter filter = null;

			filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves the cache while the cache service reference still exists, then unbinds both services,
	 * unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the cache state.
		AudioCacheService.saveCache(this, audioCacheService);

		// Disconnect the audio service.
		if(audioServiceConnected || serviceBindPending)
		{
			// Also runs while a bind is only pending, which releases a connection that never
			// completed.
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			serviceBindPending = false;
			audioService = null;
		}

		// Disconnect the cache service.
		if(cacheServiceConnected || cacheServiceBindPending)
		{
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheServiceBindPending = false;
			audioCacheService = null;
		}

		// Unregister audio service receiver.
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister file downloader receiver.
		if(fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// Unregister cache service receiver.
		if(audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		stopBlinking();

		// Cleared so the next start looks these views up again.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Shows exactly one of play and pause, and points the container's click at the matching action
	 * so tapping anywhere on it plays or pauses.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if(buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}

		if(playing)
		{
			if(playButton != null) playButton.setVisibility(View.GONE);
			if(pauseButton != null) pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			if(playButton != null) playButton.setVisibility(View.VISIBLE);
			if(pauseButton != null) pauseButton.setVisibility(View.GONE);
		}
	}
}
