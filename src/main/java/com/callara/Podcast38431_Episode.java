/*
 * Runs the screen for one podcast episode. It shows the selected track's text, the play and pause
 * controls, a seek bar and the download status, and it sends play, pause, stop, seek and download
 * requests to AudioService and AudioCacheService. onStart loads the shared playlist, binds both
 * services and registers three local broadcast receivers. onStop saves the cache, unbinds and
 * unregisters, so the service fields are non-null only between those two callbacks. The playlist
 * and currentTrack fields are the state every helper reads; most helpers compare them with the
 * audio service's playlist and track index before they touch playback. Service callbacks,
 * receivers and user actions all write into the same lazily looked-up views.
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

public class Podcast38431_Episode
extends AndromoActivity
{

	/**
	 * -1 means the id has not been looked up yet. onCreate resolves it once by class name, and
	 * loadTrack reads it.
	 */
	int sourceId = -1;

	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable is its
	 * only caller here.
	 */
	private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Null until onServiceConnected delivers a live service, and null again after a disconnect or
	 * onStop. Every use checks for null first.
	 */
	private AudioService audioService = null;
	private boolean audioConnected = false;
	/**
	 * Set as soon as a bind is issued, before the connection arrives. It keeps onStart and
	 * startAudioService from binding twice, and it lets onStop unbind a bind that is still
	 * pending.
	 */
	private boolean bindRequested = false;
	private Playlist playlist = null;
	/**
	 * Index into playlist of the episode on screen; -1 means none. loadTrack changes it only when
	 * the index resolves to an item, so an invalid index keeps the previous track.
	 */
	private int currentTrack = -1;

	private int toolbarColor;
	/**
	 * Static; when false, onPrepareOptionsMenu hides the download items and the context menu
	 * leaves out the two download entries.
	 */
	private static boolean showDownloadActions;
	private boolean showShareItem = true;

	/**
	 * The default is replaced in every onStart by the stored preference. Play clicks and the
	 * context "play" entry use it; the "stream" entry ignores it.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	private SeekBar seekBar = null;
	private TextView timeTotal = null;
	private TextView timeCurrent = null;
	private TextView statusText = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private View controlsView = null;

	/**
	 * Created when the activity object is built, so posted runnables run on that thread. Used only
	 * for the delayed status restore after a delete.
	 */
	private final Handler handler = new Handler();

	private MenuItem gotoTrackItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;

	/**
	 * Colour for the control icons and texts until applyTintColor finds a colour from the swatch
	 * or the toolbar theme.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	private LocalBroadcastManager broadcastManager;

	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Plays the shown track in the preferred mode. It is installed on the play button, and on the
	 * controls area while playback is not running.
	 */
	final class PlayClickListener
	implements View.OnClickListener
	{

		@Override
		public final void onClick(View v)
		{
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}

	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Pauses the shown track. It is installed on the pause button, and on the controls area while
	 * this track is playing.
	 */
	final class PauseClickListener
	implements View.OnClickListener
	{

		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}

	}

	/**
	 * Reconciles this screen's playlist with whatever the audio service already holds, so that
	 * opening the screen never takes over a playlist that is still playing elsewhere.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service. If that reference is already empty,
			// the method returns and audioConnected stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService == null)
			{
				return;
			}

			audioConnected = true;
			// Now that the service is known, the seek bar can show live progress; before this
			// point refreshSeekBar did nothing.
			refreshSeekBar();

			if (playlist != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// An empty service has nothing to lose, so it receives this playlist and is marked
				// with player type 2, the type that receivers and playWithMode check for.
				if (serviceList == null || serviceList.size() == 0)
				{
					// the service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// For the same playlist, the service's object is adopted so that its current
					// index and playback state are read live, not from a stale copy.
					if (playlist.isSamePlaylist(serviceList))
					{
						// the service has the same playlist as this activity, use the service's copy
						playlist = serviceList;
					}
					else if (serviceList.playbackState != PlaybackState.Preparing
						&& serviceList.playbackState != PlaybackState.Playing
						&& serviceList.playbackState != PlaybackState.Paused)
					{
						// the service's playlist isn't in use, so it can be replaced
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Whether "go to current track" shows depends on which playlist the service now
				// holds, so the options menu is rebuilt.
				supportInvalidateOptionsMenu();

				// When the service is paused on exactly this screen's item, blinking stops so that
				// the paused time stays visible.
				if (audioService != null && playlist.getCurrentIndex() == currentTrack)
				{
					if (audioService.state == PlaybackState.Paused)
					{
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem()))
						{
							stopBlink();
						}
					}
				}
			}
			else
			{
				// the activity has no playlist yet
				Playlist serviceList = audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the service's list only if it is
				// type 2 and was made for this class: the full name matches, or the name contains
				// the stored fragment. That list's current track is then shown.
				if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2)
				{
					String className = Podcast38431_Episode.this.getClass().getName();
					if (className.equals(serviceList.activityClassName) || className.contains(serviceList.classNameFragment))
					{
						// the service has an existing playlist and it belongs to this activity
						playlist = serviceList;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The service is gone, so every later call guarded by audioService becomes a no-op.
			audioConnected = false;
			audioService = null;
		}
	};
	private AudioCacheService cacheService = null;
	private boolean cacheConnected = false;
	private boolean cacheBindRequested = false;

	/**
	 * Once the cache service is bound, this screen's track gets its stored status and resume
	 * position, and the menu download items are recomputed.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// cacheConnected is set even if the reference is empty. onStop then still unbinds,
			// while the block below is skipped.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

			cacheConnected = true;
			if (cacheService != null)
			{
				// Chooses the active cache file and preloads the podcast's own file. onStart
				// repeats both calls when the service is already connected.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.preloadFile("Podcast38431_cache.dat");

				if (playlist != null)
				{
					AudioItem track = playlist.getItem(currentTrack);
					if (track != null)
					{
						// Shows the cached status label, for example DOWNLOADED, for the track on
						// screen.
						refreshCacheStatus(track.uri);

						boolean restoredProgress = false;

						if (audioService != null)
						{
							// If the audio service is on this same track, the live position wins.
							// It comes through refreshSeekBar and position broadcasts, so the
							// stored position is not applied.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack)
							{
								// the audio service is playing this track and keeps its progress
								restoredProgress = true;
							}
						}

						if (!restoredProgress)
							restoreProgress(track.uri);
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheConnected = false;
			cacheService = null;
		}

	};

	private AudioServiceReceiver audioReceiver = null;
	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheServiceReceiver cacheReceiver = null;

	/**
	 * Mirrors the audio service's broadcasts in the controls: play state, position, track changes
	 * and errors. Each branch first checks that the broadcast concerns the track on screen.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.callara.broadcast.STATE_CHANGED".equals(action))
			{
				String state_string = intent.getStringExtra("com.callara.extra.STATE");
				// Only broadcasts from player type 2, which playWithMode and the connection set,
				// are treated as coming from this kind of screen.
				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
				
				if (playerType == 2 && playlist != null && currentItem != null)
				{
					// Both the playlist's current index and the broadcast item must match the
					// shown track. Otherwise the controls are reset as for another track.
					if (playlist.getCurrentIndex() == currentTrack && currentItem.isSameAs(playlist.getCurrentItem()))
					{
						// Enum.valueOf throws for a name that is missing or unknown, so the
						// service must send an exact PlaybackState name.
						AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_string);

						updatePlayPauseButtons(state == PlaybackState.Playing);

						// Playing restarts the one-second progress updater through refreshSeekBar
						// and blinks the time. resolveStatus shows the cache status when it has
						// one, and PLAYING otherwise.
						if (state == PlaybackState.Playing)
						{
							refreshSeekBar();
							startBlink();
							String fileUri = getCurrentFileUri();
							CacheState status = resolveStatus(fileUri, CacheState.PLAYING);
							updateStatus(status);
						}
						else if (state == PlaybackState.Paused)
						{
							stopBlink();
							updateStatus(CacheState.PAUSED);
						}
						else if (state == PlaybackState.Stopped)
						{
							// Stopped puts the bar back to 0:00 but still uses the cache status,
							// so a downloaded file keeps its DOWNLOADED label.
							resetProgress();
							startBlink();
							String fileUri = getCurrentFileUri();
							CacheState status = resolveStatus(fileUri, CacheState.STOPPED);
							updateStatus(status);
						}
						else if (state == PlaybackState.Preparing)
						{
							startBlink();
							if (playlist != null)
							{
								AudioItem track = playlist.getItem(currentTrack);
								if (track != null)
								{
									// "Buffering" is shown only for a remote file that the cache
									// does not hold; local, asset and downloaded files start
									// without it.
									if (track.isRemote())
									{
										if (cacheService == null || !cacheService.isDownloaded(track.uri))
										{
											setStatusText(getString(R.string.buffering));
										}
									}
								}
							}
						}

						if (PlaybackState.valueOf(state_string) == PlaybackState.Playing)
						{
							updateGotoMenuItem();
						}
					}
					else
					{
						// this activity's track isn't playing
						resetProgress();
						updatePlayPauseButtons(false);
						startBlink();
					}
				}
				else
				{
					// this activity is not the one playing
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				}
			}
			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates name their file, so positions for other files are ignored.
				String currentFile = intent.getStringExtra("com.callara.extra.FILE");
				
				if (isCurrentFile(currentFile))
				{
					// position is for active file
					int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
	
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					
					// Each position is also stored as the file's cache level. Reopening the
					// episode then resumes there through restoreProgress.
					if (cacheService != null)
						cacheService.setLevel(currentFile, position);
				}
			}
			else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
			{
				int track = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only while the service holds this screen's
				// playlist; a change to the shown index is ignored.
				if (track != currentTrack && isPlaylistActive())
					loadTrack(track);
			}
			else if ("com.callara.broadcast.ERROR".equals(action))
			{
				// The error label is shown only while a service is bound. Whether the error
				// concerns this track is not checked.
				if (audioService != null)
				{
					updateStatus(CacheState.ERROR);
				}
			}

		}

	}

	/**
	 * Shows byte progress and the end of a download for the shown file. Every branch ignores
	 * broadcasts whose source URI is empty or belongs to another file.
	 */
	public class FileDownloaderReceiver
	extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String thisFile = intent.getStringExtra("com.callara.extra.FROM_URI");
				
				if (thisFile != null && thisFile.length() > 0 && thisFile.equals(getCurrentFileUri()))
				{
					long downloaded = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);

					// With a known total, the status shows "x of y" and the progress bar fills.
					// For example, downloaded equal to total gives value equal to max, which hides
					// the bar.
					if (total > 0)
					{
						setStatusText(TimeFormatter.formatProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int value = TimeFormatter.toProgressValue(downloaded);
						int max = TimeFormatter.toProgressValue(total);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(value);
							downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// With total 0, the size is unknown, so only the count received so far is
						// shown and the progress bar is left as it is.
						setStatusText(TimeFormatter.formatBytes(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			}
			else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String thisFile = intent.getStringExtra("com.callara.extra.FROM_URI");
				
				if (thisFile != null && thisFile.length() > 0 && thisFile.equals(getCurrentFileUri()))
				{
					updateStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
			{
				String thisFile = intent.getStringExtra("com.callara.extra.FROM_URI");
				
				if (thisFile != null && thisFile.length() > 0 && thisFile.equals(getCurrentFileUri()))
				{
					String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					// A message from the downloader takes priority; without one, the generic ERROR
					// label is shown.
					if (message != null && message.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, message));
					}
					else
					{
						updateStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}

		}

	}

	/**
	 * Follows the cache service's changes for the shown file and keeps the status text and the
	 * download menu items in step with them.
	 */
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra("com.callara.extra.FILENAME");
				// A load of either cache file this screen uses may change whether the track is
				// downloaded, so the menu items are recomputed.
				if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast38431_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					updateMenuItems();
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					hideDownloadProgress();
					updateMenuItems();
					updateStatus(CacheState.DOWNLOADED);
					// store the downloaded status, with the playback position when it is known
					if (cacheService != null && playlist != null)
					{
						// -1 means "no live position". When the service is playing this track, its
						// position is saved together with the status, so the resume point
						// survives.
						int level = -1;
						if (isCurrentPlaying())
							level = audioService.getCurrentPosition();
						
						if (level != -1)
							cacheService.setLevelWithStatus(fromUri, level, CacheState.DOWNLOADED);
						else
							cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					setStatusText(context.getString(R.string.status_deleted));

					// The "deleted" text stays for 4500 ms. Then the label is rebuilt from live
					// playback if the service is playing or paused, and otherwise from the cache
					// status.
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
									{
										updateStatus(CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										updateStatus(CacheState.PAUSED);
									}
									else
									{
										if (cacheService != null)
										{
											updateStatus(cacheService.getStatus(getCurrentFileUri()));
										}
									}
								}
								else
								{
									if (cacheService != null)
									{
										CacheItem.CacheState state = cacheService.getStatus(getCurrentFileUri());
										updateStatus(state);
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast38431_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					updateStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, message));
					}
					else
					{
						updateStatus(CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.callara.extra.FILE");
				
				if (file != null && file.length() > 0 &&  file.equals(getCurrentFileUri()))
				{
					String status = intent.getStringExtra("com.callara.extra.STATUS");
					
					if (status != null)
					{
						// The extra must be an exact CacheState name, or valueOf throws.
						CacheState state = CacheState.valueOf(status);
						
						updateStatus(state);
						updateMenuItems();
					}
				}
			}
		}

	}
	/**
	 * Returns 0 when the seek bar is not found. playWithMode uses this value as the start
	 * position, so the bar decides where playback resumes.
	 */
	private int getSeekProgress()
	{
		return getSeekBar() != null ? getSeekBar().getProgress() : 0;
	}

	/**
	 * Pauses only when the service is on this playlist and this track, so a pause tap here never
	 * stops another episode. The cache is marked PAUSED before the PAUSE action is sent.
	 */
	private void pausePlayback()
	{
		if (audioService == null)
			return;
		if (playlist == null)
			return;

		boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentTrackIndex == currentTrack;
		
		if (!samePlaylist)
			return;

		if (cacheService != null)
			cacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);

		Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/**
	 * Updates the seek bar from the player while it is playing or paused. It posts itself again
	 * every 1000 ms only while playing, so a pause ends the chain and refreshSeekBar starts a new
	 * one.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (seekBar != null)
			{
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameTrack = audioService.currentTrackIndex == currentTrack;
					// The service may be playing another playlist or track; the bar then keeps its
					// value, but the chain goes on while that playback runs.
					boolean updating = samePlaylist && sameTrack;
					if (updating)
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
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Lazy lookup; onStop clears the field, so the view is found again after a restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * Always looks the bar up again. It takes progress from the live player when the player is
	 * prepared on this track, from the cache's stored position otherwise, and uses 0 when neither
	 * exists. It also installs the drag listener and syncs the buttons. Without a bound audio
	 * service it does nothing.
	 */
	private void refreshSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrack = audioService.currentTrackIndex == currentTrack;
			boolean updating = samePlaylist && sameTrack;

			if (audioService.isPrepared() && updating)
			{
				// get progress from audio service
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
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				if (audioService.isPlaying())
				{
					// Starts the one-second update chain; progressUpdater re-posts itself only
					// while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// get progress from cache service
				AudioItem track = playlist != null ? playlist.getItem(currentTrack) : null;
				if (cacheService != null && track != null)
				{
					// restore progress from cache
					int progress = cacheService.getPosition(track.uri);

					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// progress unknown
					seekBar.setProgress(0);
				}
			}

			// Only user drags act. The player seeks only when it is on this track, but the
			// position is always stored in the cache, so the next play starts from the dragged
			// point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// only move the service progress if the service is playing this activity's track
					if (fromUser && audioService != null)
					{
						boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean sameTrack = audioService.currentTrackIndex == currentTrack;
						boolean updating = samePlaylist && sameTrack;
						
						if (updating)
							audioService.seekTo(progress);
						
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null)
							cacheService.setLevel(getCurrentFileUri(), progress);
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

			// The pause button shows only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && updating);
		}
	}

	/**
	 * startService keeps the service running after this screen unbinds; bindService is issued only
	 * once, when no connection exists. An existing connection just refreshes the bar.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (!audioConnected)
		{
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// if the audio service was connected, just refresh the seek bar
			refreshSeekBar();
		}
	}

	/**
	 * Returns "" when no playlist or item is set. Callers check that the incoming URI is
	 * non-empty, so "" never matches a broadcast.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem track = playlist.getItem(currentTrack);
			if (track != null)
				return track.uri;
		}
		
		return "";
	}

	private boolean isCurrentFile(String currentFile)
	{
		if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileUri()))
			return true;
		return false;
	}

	/**
	 * Sets download, cancel and delete visibility from the cache state. "Downloadable" means
	 * remote and not yet cached, and only the cancel item uses DOWNLOADING alone. Items change
	 * only when their visibility differs, and one invalidate covers all changes, so repeated
	 * broadcasts do not rebuild the menu each time.
	 */
	private void updateMenuItems()
	{
		boolean invalidateMenu = false;

		if (cacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			boolean downloadable = false;
			AudioItem track = playlist.getItem(currentTrack);
			
			if (track != null && track.isRemote())
			{
				// don't request the download if the file is already in the cache
				downloadable = !cacheService.isDownloaded(fileUri);
			}

			if (downloadItem != null)
			{
				boolean canDownload = downloadable && canDownload(fileUri);
				boolean visible = downloadItem.isVisible();
				
				if (visible != canDownload)
				{
					downloadItem.setVisible(canDownload);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean downloading = downloadable && isDownloading(fileUri);
				boolean visible = cancelDownloadItem.isVisible();
				
				if (visible != downloading)
				{
					cancelDownloadItem.setVisible(downloading);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean canDelete = cacheService.isDownloaded(getCurrentFileUri());
				
				if (visible != canDelete)
				{
					deleteItem.setVisible(canDelete);
					invalidateMenu = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				if (visible)
				{
					downloadItem.setVisible(false);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				if (visible)
				{
					cancelDownloadItem.setVisible(false);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				if (visible)
				{
					deleteItem.setVisible(false);
					invalidateMenu = true;
				}
			}
		}

		if (invalidateMenu)
			supportInvalidateOptionsMenu();
	}

	/**
	 * True when the playlist's own current index is the shown track; the service is not consulted.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Same playlist and the service's track index equals the shown one; this says nothing about
	 * whether it is actually playing.
	 */
	private boolean isCurrentPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack;
	}

	/**
	 * NONE when the cache service is not bound. loadTrack then hides the download progress.
	 */
	private CacheItem.CacheState getCacheStatus(String fileUri)
	{
		if (cacheService != null)
			return cacheService.getStatus(fileUri);
		return CacheItem.CacheState.NONE;
	}

	/**
	 * A download is allowed only when the file is not queued, downloading, downloaded or playing.
	 * Without a bound cache, the answer is false.
	 */
	private boolean canDownload(String fileUri)
	{
		if (cacheService == null)
			return false;

		CacheState status = cacheService.getStatus(fileUri);

		return status != CacheItem.CacheState.QUEUED
			&& status != CacheItem.CacheState.DOWNLOADING
			&& status != CacheItem.CacheState.DOWNLOADED
			&& status != CacheItem.CacheState.PLAYING;
	}

	private boolean isDownloading(String fileUri)
	{
		if (cacheService == null)
			return false;

		return cacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fileUri)
	{
		if (cacheService == null)
			return false;

		CacheState state = cacheService.getStatus(fileUri);

		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	/**
	 * Guards against duplicate ids when the same menu object is filled again.
	 */
	final private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleResId);
	}

	/**
	 * Builds the long-press menu on the play, pause and controls views from live state. Without
	 * the cache service or a playlist, only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService == null || playlist == null)
			return;

		boolean downloadable = false;

		AudioItem track = playlist.getItem(currentTrack);

		if (track != null && track.isRemote())
		{
			// don't request the download if the file is already in the cache
			downloadable = !cacheService.isDownloaded(getCurrentFileUri());
		}

		// Remote files not yet cached get the download, cancel and stream entries; cached, local
		// and asset files get plain play.
		if (downloadable)
		{
			if (showDownloadActions && canDownload(getCurrentFileUri()))
			{
				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFileUri()))
				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);

			if (canPlayStreaming(getCurrentFileUri()))
			{
				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
			}

			if (isCurrentPlaying() && audioService.isPlaying())
			{
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			}

			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else
		{
			// not downloadable
			if (audioService == null)
			{
				if (!isCurrentPlaying() || !audioService.isPlaying())
				{
					// not currently playing or playing a different track
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (!isCurrentPlaying() || !audioService.isPlaying())
				{
					// not currently playing or playing a different track
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}

				if (isCurrentPlaying() && audioService.isPlaying())
				{
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind appears only when the bar has moved, and delete only when the cache holds the
		// file.
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);

		if (cacheService.isDownloaded(getCurrentFileUri()))
			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 11:
			{
				// download and play
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(currentTrack);
					if (track != null)
					{
						// Each request gets a fresh notification id and a pending intent that
						// plays this track when the download finishes. Without a bound cache, the
						// same request is sent as a DOWNLOAD intent to the service.
						int notificationId = IdGenerator.nextId();
						PendingIntent pendingIntent = Podcast38431.buildPlayPendingIntent(this, playlist, currentTrack, track.title, notificationId);
						if (cacheService != null)
						{
							cacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
						}
						else
						{
							Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.callara.extra.AUTOPLAY", true);
							intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case 12:
			{
				// download without setting a player notification
				if (cacheService != null)
				{
					// The second argument false is also passed by the options-menu download, while
					// playWithMode passes true for download-before-play.
					cacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13:
			{
				// cancel download
				if (cacheService != null)
				{
					// Cancel works only through a bound cache; no intent fallback exists here.
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			case 14:
			{
				// stream
				PlayerType useMode = PlayerType.STREAM;

				playWithMode(useMode);
				getActivityTitleForAnalytics();
				return true;
			}
			case 15:
			{
				// play
				PlayerType useMode = playMode;

				playWithMode(useMode);
				getActivityTitleForAnalytics();
				return true;
			}
			case 16:
			{
				// pause
				if (isCurrentPlaying())
				{
					pausePlayback();
				}
				return true;
			}
			case 17:
			{
				// stop
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
					return true;
				}
				return true;
			}
			case 18:
			{
				// rewind
				if (isPlaylistActive())
				{
					// Seeks the service to 0 and stores 0 for the service's current item. The bar
					// moves only when that item is this screen's track.
					audioService.seekTo(0);
					
					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								cacheService.setLevel(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case 19:
				// delete
				if (cacheService != null)
				{
					cacheService.deleteDownload(getCurrentFileUri());
				}
				else
				{
					Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * First hands the playlist to a bound service as type 2 and makes it active. Local and asset
	 * tracks then play directly. Remote non-live tracks play the cached copy when there is one,
	 * stream in STREAM mode, or are queued for download. Every play path starts at the seek bar's
	 * position.
	 */
	private void playWithMode(PlayerType mode)
	{
		if (playlist != null && playlist.isValidIndex(currentTrack))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem track = playlist.getItem(currentTrack);
			if (track != null)
			{
				if (track.isLocalFile() || track.isAsset())
				{
					// the file can be played without the cache
					Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					// The bar already holds the restored cache position, so playback resumes
					// there, and that position is written back as the cache level.
					int seekPosition = getSeekProgress();
					intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
						cacheService.setLevel(track.uri, seekPosition);
					updateStatus(CacheState.PLAYING);
					startAudioService(intent);
				}
				else if (!track.isLiveStream() && track.isRemote())
				{
					if (cacheService != null)
					{
						if (cacheService.isDownloaded(track.uri))
						{
							// play the downloaded file
							Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekProgress();
							intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
							cacheService.setLevel(track.uri, seekPosition);
							// The label is STREAMING only when the service already reports
							// streaming this same file; otherwise it is PLAYING.
							updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
								? CacheState.STREAMING : CacheState.PLAYING);
							startAudioService(intent);
							return;
						}

						if (mode == PlayerType.STREAM)
						{
							Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekProgress();
							intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
							cacheService.setLevel(track.uri, seekPosition);
							// The opposite test: PLAYING when the service is already playing this
							// file from the cache, and STREAMING otherwise.
							updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()
								? CacheState.PLAYING : CacheState.STREAMING);
							startAudioService(intent);
							return;
						}

						// otherwise download the file first
						if (canDownload(track.uri))
						{
							String fileUri = track.uri;
							if (fileUri != null && fileUri.length() > 0)
							{
								// A download needs external storage. A failed start and missing
								// storage each show their own toast, and the seek position is
								// stored before the download starts.
								if (StorageUtils.isExternalStorageAvailable())
								{
									cacheService.setLevel(track.uri, getSeekProgress());
									if (!cacheService.download(fileUri, true))
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									return;
								}
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
					{
						// Without the cache service, remote tracks cannot be played, not even
						// streamed, so only a toast is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Controls the context menu's "stream" entry; a missing cache service hides it.
	 */
	private boolean canPlayStreaming(String fileUri)
	{
		if (cacheService == null)
			return false;

		CacheState status = cacheService.getStatus(fileUri);

		// streaming is offered while the file is not streaming, downloading, downloaded, playing or paused
		return status != CacheState.STREAMING
			&& status != CacheState.DOWNLOADING
			&& status != CacheState.DOWNLOADED
			&& status != CacheState.PLAYING
			&& status != CacheState.PAUSED;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38431_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * Keeps references to the four items that updateMenuItems and onPrepareOptionsMenu change
	 * later. Share is either shown as an action with an icon or removed, and then the base class
	 * finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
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

		// call AndromoActivity version
		boolean result = super.onCreateOptionsMenu(inflater, menu, true);

		return result;
	}

	/**
	 * Runs after every invalidate. "Go to current track" shows when the service holds this
	 * playlist and its current index is set but differs from the shown track. The download items
	 * follow the same rules as updateMenuItems, except that cancel also covers QUEUED.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean returnValue = true;

		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playerIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(activePlaylist && playerIndex != -1 && playerIndex != currentTrack);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		// With showDownloadActions false, all three download items stay hidden, whatever the cache
		// reports.
		if (showDownloadActions && cacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			boolean downloadable = false;
			AudioItem track = playlist.getItem(currentTrack);

			if (track != null && track.isRemote())
			{
				// don't request the download if the file is already in the cache
				downloadable = !cacheService.isDownloaded(fileUri);
			}

			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && canDownload(fileUri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentFileUri()));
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

		// The base result is kept; only a false from the base makes this return false.
		if (!super.onPrepareOptionsMenu(menu))
		{
			returnValue = false;
		}
		
		return returnValue;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.download:
			{
				if (cacheService != null)
				{
					cacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			case R.id.delete:
			{
				if (cacheService != null)
				{
					cacheService.deleteDownload(getCurrentFileUri());
				}
				else
				{
					Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}
			// Jumps to the playlist's current index. A toast explains when no track is current or
			// no playlist exists.
			case R.id.goto_current_track:
				int messageId = 0;
				if (playlist != null)
				{
					int track = playlist.getCurrentIndex();
					if (track != -1)
					{
						loadTrack(track);
						return true;
					}
					messageId = R.string.no_current_track;
				}
				else
				{
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			case R.id.stop:
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
					return true;
				}
				return true;
			}
			// Builds "title (artist, album, date) uri" from the parts that are present. For
			// example, title "Ep 5", artist "Host", album "Show" and no date gives "Ep 5 (Host,
			// Show) " followed by the URI. That text is placed in listening_to and sent as plain
			// text.
			case R.id.share:
			{
				String cast = "";

				String castTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(currentTrack);
					if (track != null)
					{
						String title = track.title;
						String artist = track.artist;
						String album = track.album;
						String date = track.date;
						boolean artistDefined = artist != null && artist.length() > 0;
						boolean albumDefined = album != null && album.length() > 0;
						boolean dateDefined = date != null && date.length() > 0;
						
						castTitle = title;
						
						if (artistDefined || albumDefined || dateDefined)
						{
							castTitle += " (";

							if (artistDefined)
							{
								castTitle += artist;

								if (albumDefined)
								{
									castTitle += ", " + album;
								}

								if (dateDefined)
								{
									// A date that cannot be parsed is left out instead of shown
									// raw.
									Date d = DateParser.parse(date);
									if (d != null)
										castTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL
											| DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (albumDefined)
							{
								castTitle += album;

								if (dateDefined)
								{
									Date d = DateParser.parse(date);
									if (d != null)
										castTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL
											| DateUtils.FORMAT_SHOW_DATE);
								}
							}

							if (dateDefined)
							{
								Date d = DateParser.parse(date);
								if (d != null)
									castTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL
										| DateUtils.FORMAT_SHOW_DATE);
							}

							castTitle += ")";
						}

						castTitle += " ";
						castTitle += track.uri;
						cast = castTitle;
					}

					castTitle = cast;
				}

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, castTitle));
				startActivity(sharingIntent);
				return true;
			}
			// Same steps as the context menu's rewind entry: seek to 0, store 0 and reset the bar
			// only for this track.
			case R.id.rewind:
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					
					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								cacheService.setLevel(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isCurrentPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Puts the bar at the cache's stored position, or at 0:00 when none is stored. It does nothing
	 * without a cache service, so a later connection calls it again.
	 */
	private void restoreProgress(String fileUri)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getPosition(fileUri);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
			else if (getSeekBar() != null)
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	/**
	 * Shows 0:00 even when the bar cannot be found, because the time view is looked up on its own.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * The item must show when a service is bound, a track is shown, the service holds this
	 * playlist and its current index is a different track. The menu is rebuilt only when
	 * visibility changes.
	 */
	private void updateGotoMenuItem()
	{
		if (gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();
			boolean mustBeVisible = audioService != null && currentTrack != -1 && isPlaylistActive() && !isCurrentTrack();
			if (visible != mustBeVisible)
			{
				gotoTrackItem.setVisible(mustBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * The blink runnable reads timeCurrent directly, so blinking has no effect until this lookup
	 * or stopBlink has found the view once.
	 */
	private TextView getTimeCurrentTextView()
	{
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		return timeCurrent;
	}

	private void setCurrentTime(String time)
	{
		TextView tv = getTimeCurrentTextView();
		if (tv != null)
			tv.setText(time);
	}

	private TextView getTotalTextView()
	{
		if (timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);
		return timeTotal;
	}

	private void setTotalTime(String time)
	{
		TextView tv = getTotalTextView();
		if (tv != null)
			tv.setText(time);
	}

	private void setStatusText(String text)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	/**
	 * READY and STOPPED clear the text; every other state shows its label. status must be
	 * non-null, since getLabel is called on it.
	 */
	private void updateStatus(CacheState status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null)
		{
			if (status == CacheItem.CacheState.READY || status == CacheItem.CacheState.STOPPED)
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
	 * Does for the bound service's current state what the STATE_CHANGED handler does for a
	 * broadcast, so the controls are right on load without waiting for the next broadcast.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			// Another track's state is not shown for this one.
			if (!isCurrentPlaying())
			{
				updatePlayPauseButtons(false);
				stopBlink();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == PlaybackState.Playing)
			{
				refreshSeekBar();
				startBlink();
				String fileUri = getCurrentFileUri();
				CacheState status = resolveStatus(fileUri, CacheState.PLAYING);
				updateStatus(status);
			}
			else if (state == PlaybackState.Paused)
			{
				stopBlink();
				updateStatus(CacheState.PAUSED);
			}
			else if (state == PlaybackState.Stopped)
			{
				resetProgress();
				startBlink();
				String fileUri = getCurrentFileUri();
				CacheState status = resolveStatus(fileUri, CacheState.STOPPED);
				updateStatus(status);
			}
			else if (state == PlaybackState.Preparing)
			{
				startBlink();
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(currentTrack);
					if (track != null)
					{
						if (track.isRemote())
						{
							if (cacheService == null || !cacheService.isDownloaded(track.uri))
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The cache status wins unless it is NONE. For example, a downloaded file that is playing
	 * shows DOWNLOADED, while a file the cache never saw shows the given PLAYING.
	 */
	private CacheState resolveStatus(String fileUri, CacheState defaultValue)
	{
		CacheState status = cacheService != null ? cacheService.getStatus(fileUri) : CacheState.NONE;
		if (status == CacheState.NONE)
			status = defaultValue;
		return status;
	}

	/**
	 * Each tick flips the current-time view between visible and invisible. stopBlink shows it
	 * again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			TextView tv = timeCurrent;
			if (tv != null)
			{
				tv.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Value applied on the next tick, then flipped, so the view alternates every tick.
	 */
	private boolean blinkVisible;

	/**
	 * Stops the timer and forces the time visible, so a stop never leaves it hidden mid-blink.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
		if (timeCurrent != null)
			timeCurrent.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts only after the time view has been found, and shows it at once so the first frame is
	 * not blank.
	 */
	private void startBlink()
	{
		if (blinkTimer != null && timeCurrent != null)
		{
			blinkTimer.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Swaps the two buttons and also the listener on the whole controls area. A tap anywhere there
	 * then pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (controlsView == null)
			controlsView = findViewById(R.id.buttons);

		if (controlsView != null)
			controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private ProgressBar downloadProgress = null;

	/**
	 * The parameter hides the field, which is assigned only when the index yields an item. The
	 * method fills the title, position, date and description, then refreshes status, duration,
	 * progress, menus and playback state.
	 */
	private void loadTrack(int currentTrack)
	{
		if (playlist != null)
		{
			AudioItem track = playlist.getItem(currentTrack);
			if (track != null)
			{
				this.currentTrack = currentTrack;
				String title = track.title;
				String description = track.description;
				String date = "";

				if (track.date != null && track.date.length() > 0)
				{
					Date temp = DateParser.parse(track.date);
					Date today = new Date(System.currentTimeMillis());
					if (temp != null)
					{
						// Relative text counted in minutes or more, with abbreviations; a date
						// that cannot be parsed is shown as written.
						date = DateUtils.getRelativeTimeSpanString(temp.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
							.toString();
					}
					else
					{
						date = track.date;
					}
				}

				TextView tv = (TextView)findViewById(R.id.title_text);
				if (tv != null)
					tv.setText(title);

				tv = (TextView)findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null)
				{
					// Shown one-based: index 2 of a 10-item playlist passes 3 and 10 to the x_of_y
					// string.
					String text = getString(R.string.x_of_y, this.currentTrack + 1, playlist.size());
					if (tv != null)
					{
						tv.setText(text);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				tv = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (tv != null)
					{
						tv.setText(date);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				tv = (TextView)findViewById(R.id.description_text);
				if (description == null)
					description = getString(R.string.no_description);

				if (tv != null)
					tv.setText(description);

				String artist = "";
				
				TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0)
				{
					if (artistHeadingText != null)
						artistHeadingText.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingText != null)
						artistHeadingText.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				String fileUri = getCurrentFileUri();

				refreshCacheStatus(fileUri);

				// The download progress bar stays only while this file is actually downloading.
				if (getCacheStatus(fileUri) != CacheState.DOWNLOADING)
					hideDownloadProgress();

				// track.duration is in seconds and the bar in milliseconds: 90 gives "1:30"-style
				// total text and a max of 90000. With duration 0 the previous max is kept.
				if (track.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(track.duration));
					if (getSeekBar() != null)
						seekBar.setMax(track.duration * 1000);
				}

				// every time a new file is loaded, restore progress from the cache record
				restoreProgress(fileUri);

				updateGotoMenuItem();
				updateMenuItems();
				syncPlaybackState();

				{
					getActivityTitleForAnalytics();

					String message = "Podcast (" + ResourceLookup.getName(this, sourceId) + ")";
				}
			}
		}
	}

	private void refreshCacheStatus(String fileUri)
	{
		if (cacheService != null)
		{
			updateStatus(cacheService.getStatus(fileUri));
		}
	}

	@Override
	public void onBackPressed()
	{
		// finish() runs before the base handler, so back always closes this screen.
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" key.
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
	{
		// -1 means no swatch colour. The player controls and the episode header then keep their
		// layout background, and only the tint step runs.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
			if (playerControls != null)
			{
				playerControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(bodyTextColor);
	}

	private void applyTintColor(int bodyTextColor)
	{
		// With -1, the text colour of the toolbar theme is used when one is set; otherwise the
		// previous toolbarTint is kept. The colour is applied to both icons with SRC_IN and to
		// five texts.
		if (bodyTextColor == -1)
		{
			// no color given: take it from the toolbar theme, if there is one
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarTint = bodyTextColor;
			}
		}
		else
			toolbarTint = bodyTextColor;

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(toolbarTint);
		}

		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null)
		{
			tv.setTextColor(toolbarTint);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(toolbarTint);
		}

		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null)
		{
			tv.setTextColor(toolbarTint);
		}

		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null)
		{
			tv.setTextColor(toolbarTint);
		}

	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Replaces the stored intent so that a later onStart reads the new TRACK_INDEX. The
			// shared playlist is adopted only when it exists.
			setIntent(intent);
			Playlist newlist = Podcast38431_PlaylistManager.getCurrentPlaylist();
			if (newlist != null)
				playlist = newlist;
			int click = intent.getIntExtra("TRACK_INDEX", -1);
			if (click != -1)
				loadTrack(click);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38431_activity_title);

		// Inflates the controls stub with episode_controls. NO_ID leaves the inflated root's own
		// id, and a failed inflate hides the stub.
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null)
		{
			vs.setLayoutResource(R.layout.episode_controls);
			vs.setInflatedId(View.NO_ID);
			View v = vs.inflate();
			if (v == null)
			{
				vs.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the controls area opens onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null)
			controlsView = findViewById(R.id.buttons);

		if (controlsView != null)
		{
			registerForContextMenu(controlsView);
		}

		if (sourceId == -1)
		{
			sourceId = ResourceLookup.getId(Podcast38431_Episode.this, "com.callara.Podcast38431");
		}

		if (savedInstanceState != null)
		{
			// Restores the saved index so that onStart reloads that track instead of the one in
			// the intent.
			currentTrack = savedInstanceState.getInt("Track");

			if (playlist != null && currentTrack != -1)
				loadTrack(currentTrack);
		}

		if (playlist != null && currentTrack == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int clickedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38431_PlaylistManager.getCurrentPlaylist();
				loadTrack(clickedTrackIndex);
			}
		}

		// The same ad container is filled again in onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// No swatch colour exists yet, so the tint comes from the toolbar theme if one is set.
		applyTintColor(-1);

	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Stops the blink timer so it does not keep toggling the view after the screen is gone.
		stopBlink();
		super.onDestroy();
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
	public void onStop()
	{
		super.onStop();

		// Saved before the unbind below clears cacheService.
		AudioCacheService.saveCache(this, cacheService);

		// Unbinds when a bind was only requested as well, so a connection still in progress is not
		// left bound.
		if (audioConnected || bindRequested)
		{
			unbindService(audioConnection);

			audioConnected = false;
			bindRequested = false;
			audioService = null;
		}
		if (cacheConnected)
		{
			unbindService(cacheConnection);

			cacheConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so that the next start looks these views up again.
		this.statusText = null;
		this.seekBar = null;
	}

	/**
	 * Loads the shared playlist and the track, reading the saved index first and the intent
	 * second. It then reads the play mode, binds both services, registers the receivers and
	 * refreshes the bar. The service connections arrive later and adjust the playlist, status and
	 * progress.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			// a playlist has not been created yet, use the shared one
			playlist = Podcast38431_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			if (currentTrack != -1)
			{
				loadTrack(currentTrack);
			}
			else
			{
				int click = -1;
				Intent intent = getIntent();
				if (intent != null)
				{
					click = intent.getIntExtra("TRACK_INDEX", -1);
					if (click != -1)
						loadTrack(click);
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; startAudioService starts it on the
		// first play.
		if (!audioConnected && !bindRequested)
		{
			bindRequested = true;
			Intent i = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
			i.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheConnected && !cacheBindRequested)
		{
			// The cache service is both started and bound, BIND_IMPORTANT included, so downloads
			// keep running after this screen unbinds.
			cacheBindRequested = true;
			Intent i = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheConnected && cacheService != null)
		{
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38431_cache.dat");
		}

		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.callara.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// This does nothing until the audio service connects; onServiceConnected calls it again
		// then.
		refreshSeekBar();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		// onCreate reads this index back.
		savedState.putInt("Track", currentTrack);
	}

}
