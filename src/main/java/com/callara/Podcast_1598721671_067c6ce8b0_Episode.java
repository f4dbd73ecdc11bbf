/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart loads the playlist,
 * shows the track, binds both services and registers three local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters them, so service references are only usable between those
 * calls. showTrack fills the views for trackIndex and reconciles the play and pause buttons, seek
 * bar and status line with what the services report. Receivers, click listeners and menus then
 * keep that state in step. Cache and download broadcasts about a file are acted on only when their
 * URI equals getCurrentFile().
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

@SuppressWarnings({"FieldCanBeLocal", "StatementWithEmptyBody", "ConstantConditions"})
public class Podcast_1598721671_067c6ce8b0_Episode extends AndromoActivity
{
	// Shared by every instance of this activity; only isParentReachable reads it.
	static private AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// Created on the thread that builds the activity, so runnables posted to it, such as the
	// delayed status restore after a deletion, run on the UI thread.
	private final Handler handler = new Handler();

	// -1 means not looked up yet; onCreate resolves it from the podcast's resource name once.
	int themeId = -1;

	// -1 means no track is shown. Only showTrack assigns it, and only when the playlist has an
	// item at the new index, so it never points past a known item. It is saved under "Track" in
	// the instance state.
	private int trackIndex = -1;
	// May be replaced by the audio service's own playlist object when both describe the same
	// playlist, so the current index read here is the one the service moves.
	private Playlist playlist; 
	// Flipped on every blink tick so the current time alternates between visible and invisible.
	private boolean statusVisible;
	// When true the share entry is forced onto the toolbar; when false it is removed from the
	// menu.
	private boolean shareEnabled = true;
	// Default play mode, reloaded from preferences on each onStart. STREAM lets playTrack play an
	// uncached remote item over the network; any other value makes it start a download instead.
	private PlayerType playerType = PlayerType.STREAM;

	// Set in onServiceConnected and cleared on disconnect and in onStop, so every use checks it
	// for null.
	private AudioService audioService;
	private boolean serviceBound;
	// True from bindService until onStop, so repeated onStart calls don't bind a second time while
	// the connection is still pending.
	private boolean audioBindRequested;

	// Set in the cache connection callback; null before the bind completes and after onStop, in
	// which case cache state reads as NONE.
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	// Guards against a second cache bind while the first is pending; cleared in onStop.
	private boolean cacheBindRequested;

	// When false, onPrepareOptionsMenu hides download, cancel and delete, and the context menu
	// offers no download entries.
	private static boolean downloadEnabled;

	private int tintColor = 0xdfffffff;	// light tint
	// Background color taken from the toolbar swatch and painted on the controls and the episode
	// header.
	private int toolbarColor;

	// The three receivers are null until onStart registers them and set back to null in onStop, so
	// the next onStart registers fresh instances.
	private LocalBroadcastManager localBroadcastManager; 
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	// Reacts to cache service broadcasts: cache files loading, downloads starting, finishing,
	// being cancelled or failing, deletions and plain status changes. Each branch first checks
	// that the broadcast is about the file this screen shows, then updates the status line and the
	// options menu.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

        @Override
        public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

			// A cache file finished loading; only the two cache files this activity asked the
			// service to load affect it, because isDownloaded answers can change once they are
			// read.
			if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
							filename.equals("Podcast_1598721671_067c6ce8b0_cache.dat")))
				{
					updateMenuVisibility();
				}
			}

			else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// An empty or missing URI never matches, since getCurrentFile returns an empty
				// string when no item is shown and the length check rejects it first.
				String activityKey = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (activityKey != null && activityKey.length() > 0 && activityKey.equals(getCurrentFile()))
				{
					updateMenuVisibility();
				}
			}

			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Both the finished download and an already cached file end in the same DOWNLOADED
				// state.
				String activityKey = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (activityKey != null && activityKey.length() > 0 && activityKey.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateMenuVisibility();
					showStatus(CacheItem.CacheState.DOWNLOADED);
					// Persists DOWNLOADED, together with the playback position when this track is
					// playing or paused in the service.
					updateCacheStatus(activityKey, CacheItem.CacheState.DOWNLOADED);
				}
            }

            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
            {
				String activityKey = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (activityKey != null && activityKey.length() > 0 && activityKey.equals(getCurrentFile()))
				{
					// The deletion notice stays for 4500 ms and is then replaced by the status
					// derived from the services.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null)
                    {
                        // The runnable picks PLAYING, then PAUSED, then the cache status. When the
                        // audio service is bound but neither playing nor paused and the cache
                        // service is gone, the deletion notice stays on screen.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										showStatus(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										showStatus(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null)
									{
										showStatus(audioCacheService.getStatus(getCurrentFile()));
									}
								}
                                else if (audioCacheService != null)
                                {
                                    showStatus(audioCacheService.getStatus(getCurrentFile()));
                                }

                                updateMenuVisibility();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast_1598721671_067c6ce8b0_Episode.this,
                                    context.getString(R.string.downloaded_file_deleted),
                                    Toast.LENGTH_LONG)
                        .show();
                }
            }

			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Unlike the downloader's CANCELLED branch, this one leaves the download progress
				// bar as it is.
				String activityKey = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (activityKey != null && activityKey.length() > 0 && activityKey.equals(getCurrentFile()))
				{
					showStatus(CacheItem.CacheState.CANCELLED);

					updateMenuVisibility();
				}
			}

			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
			{
				String activityKey = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (activityKey != null && activityKey.length() > 0 && activityKey.equals(getCurrentFile()))
				{
					// A non-empty error text is shown inside the error_message format; otherwise
					// the generic ERROR label is used.
					String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
							showStatus(CacheItem.CacheState.ERROR);
					}

					updateMenuVisibility();
				}
			}

			else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This broadcast names the file in the FILE extra rather than FROM_URI.
				String file = intent.getStringExtra("com.callara.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
				{
					String status = intent.getStringExtra("com.callara.extra.STATUS");
					if (status != null)
					{
						// valueOf needs the exact enum constant name; any other string throws
						// IllegalArgumentException out of onReceive.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);

						showStatus(state);
						updateMenuVisibility();
					}
				}
			}
        }
    };

	// Reacts to the file downloader's progress, cancellation and error broadcasts for the current
	// file, keeping the status text, the progress bar and the download menu entries in step.
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
		}

        @Override
        public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String activityKey = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (activityKey != null && activityKey.length() > 0 && activityKey.equals(getCurrentFile()))
                {
                    // Both counts default to 0 when the extra is missing; a total of 0 means the
                    // size is unknown.
                    long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);

                    // With a known size the text shows progress against total and the bar is
                    // updated; with an unknown size only the bytes received so far are shown and
                    // the bar is left alone.
                    if (totalBytes > 0)
                    {
                        String message = TimeFormatter.formatProgress(context,
                                                                            progressBytes,
                                                                            totalBytes,
												                            context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);
                        // Both byte counts pass through TimeFormatter.toProgressValue before
                        // reaching the int-based ProgressBar, which hides itself once progress
                        // reaches the maximum.
                        updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
                                TimeFormatter.toProgressValue(totalBytes));
                    }
                    else
                    {
                        String message = TimeFormatter.formatBytes(context, progressBytes,
							                                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }

                    updateMenuVisibility();
                }
            }

			else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String activityKey = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (activityKey != null && activityKey.length() > 0 && activityKey.equals(getCurrentFile()))
				{
					showStatus(CacheItem.CacheState.CANCELLED);

					// A cancelled or failed download no longer has progress to show, so the bar is
					// hidden here as well.
					hideDownloadProgress();
					updateMenuVisibility();
				}
			}

			else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
			{
				String activityKey = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (activityKey != null && activityKey.length() > 0 && activityKey.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showStatus(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();
					updateMenuVisibility();
				}
			}
		}
    };

	// Follows the audio service: playback state, position ticks, track changes and errors. State
	// changes about another playlist or track reset the controls instead of applying them.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

        @Override
        public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

			if ("com.callara.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.callara.extra.STATE");
                // The player type defaults to 0 when absent, which fails the check below.
                int currentType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

                // The state applies only when the player type is 2, this playlist's current index
                // is the shown track and the broadcast item is that same item; anything else means
                // this screen's track is not the one playing.
                if (currentType == 2 && playlist != null && audioItem != null &&
                        playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem()))
                {
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    onPlaybackStateChanged(playbackState);

                    // Once playback starts, the playlist's current track may differ from the shown
                    // one, so the go-to-track menu entry is recomputed.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoTrackVisibility();
                    }
                }
                else
                {
                    // Seek bar to zero, play button shown and the time blinking, marking this
                    // track as not playing.
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlink();
                }
			}

			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
			{
                String file = intent.getStringExtra("com.callara.extra.FILE");

                // Position ticks for any other file are ignored.
                if (isCurrentFile(file))
                {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

					if (audioCacheService != null)
					{
						// Storing the position as the file's level lets restoreProgress and the
						// next playback resume from it.
						audioCacheService.setLevel(file, position);
					}
                }
			}

			else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// not used in this activity
			}

			else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
			{
				// -1 when the extra is missing.
				int track = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it plays this activity's
				// playlist; for example, the service moving from index 3 to 4 while index 3 is
				// shown calls showTrack(4).
				if (track != trackIndex && isPlaylistPlaying())
				{
					showTrack(track);
				}
			}

			else if ("com.callara.broadcast.ERROR".equals(action))
			{
				// Shown only while bound, so an error after onStop does not touch the status line.
				if (audioService != null)
				{
					showStatus(CacheItem.CacheState.ERROR);
				}
			}

		}
    };
	private AudioServiceReceiver audioServiceReceiver;
	
	// The view fields below are looked up lazily on first use; onStop drops statusText and seekBar
	// so they are looked up again after a restart.
	private ImageButton playButton; 
	private ImageButton pauseButton; 

	private View buttonsView; 
	private SeekBar seekBar;
	private TextView statusText;
	private TextView currentTimeView; 
	private TextView totalTimeView; 
	private ProgressBar downloadProgress;
	
	// Filled in onCreateOptionsMenu and null until the menu exists, so every visibility helper
	// checks them first.
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// True when the service holds this same playlist, whichever track it is on and whether or not
	// it is playing.
	private boolean isPlaylistPlaying()
	{
		return (audioService != null &&
        		playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String file)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getStatus(file);

		return (state == CacheItem.CacheState.DOWNLOADING);
	}

	// Compares the playlist's own current index with the shown track; the service is not
	// consulted.
	private boolean isCurrentTrack()
	{
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	// Used for the cancel entries, which also apply while a download is only queued.
	private boolean isQueuedOrDownloading(String file)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getStatus(file);

		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
	}

	// Means the service holds this playlist with the shown track selected; the player may still be
	// paused, stopped or preparing.
	private boolean isCurrentTrackPlaying()
	{
        return (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
	}

	// An empty or null file never matches, so nothing counts as current when no item is shown.
	private boolean isCurrentFile(String file)
	{
		return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
	}

	// NONE stands in for every file while the cache service is not bound.
	private CacheItem.CacheState getCacheStatus(String file)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getStatus(file);
			return state;
		}

		return CacheItem.CacheState.NONE;
	}

	// Binds the activity to the audio service and reconciles the service's playlist with this one
	// when the connection arrives.
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;

			// If the binder's reference yields no service, the connection is left unmarked and
			// nothing else runs.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
			{
				return;
			}

			serviceBound = true;

			// Updated before the playlist handling so the seek bar already reflects any track the
			// service is on.
			updateSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service gets this playlist. The same playlist means this screen adopts
				// the service's instance so both share one current index. A different playlist is
				// replaced only when it is not preparing, playing or paused, so active playback of
				// another playlist is never cut off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                }
				else
				{
					if (!(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
							servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
							servicePlaylist.playbackState == AudioService.PlaybackState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

                // The go-to-track entry depends on the service, which was unavailable when the
                // menu was last prepared.
                supportInvalidateOptionsMenu();

				// Paused on exactly the shown item: the time stays steady instead of blinking.
				if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
					{
						stopBlink();
					}
				}
			}
			else // no playlist passed in
			{
				// restore current playlist if possible
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's playlist only
				// when it has items, player type 2 and was created by this activity class, matched
				// by full class name or by the stored name fragment, then shows its current track.
				if (servicePlaylist != null && servicePlaylist.size() > 0 &&
							audioService.getPlayerType() == 2)
				{
					String className = Podcast_1598721671_067c6ce8b0_Episode.this.getClass().getName();

					if (className.equals(servicePlaylist.activityClassName) ||
							(className.contains(servicePlaylist.classNameFragment)))
					{
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The service reference is dropped so the null checks elsewhere treat it as
			// unavailable.
			serviceBound = false;
			audioService = null;
		}
	};

	// Binds the cache service, points it at the cache files and, once connected, refreshes the
	// shown track's status, saved position and menu entries.
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;

			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			if (audioCacheService != null)
			{
				// The shared cache file and this podcast's own cache file are loaded; the LOADED
				// broadcast for either name refreshes the menu.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1598721671_067c6ce8b0_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshStatus(item.uri);

                        // When the service is already on this track, updateSeekBar and position
                        // broadcasts own the seek bar, so the saved position is restored only
                        // otherwise.
                        boolean isPlaying = (audioService != null &&
                                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex);

                        if (!isPlaying)
                        {
                            restoreProgress(item.uri);
                        }
					}

                    updateMenuVisibility();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	// startService delivers the play intent; binding happens only when not yet bound, and
	// onServiceConnected then updates the seek bar, otherwise it is updated at once.
	private void startPlayback(Intent intent)
	{
		startService(intent);

		if (!serviceBound)
		{
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	// Shows the item at the given index: title, position in the playlist, date, description, cache
	// status, duration and saved position, then menu entries and service state. With no playlist
	// or no item at that index nothing changes and trackIndex keeps its previous value.
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				// The artist is empty here, so the artist heading, line and text always take the
				// GONE branch below.
				String artist = "";

				String date = "";
                // A parsable date is shown relative to now with minute resolution and abbreviated
                // units; an unparsable one is shown as the raw string.
                if (item.date != null && item.date.length() > 0)
                {
                    Date parsedDate = DateParser.parse(item.date);
                    Date now = new Date();

                    if (parsedDate != null)
                    {
                        CharSequence durationText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                                                                        now.getTime(),
                                                                                DateUtils.MINUTE_IN_MILLIS,
                                                                                DateUtils.FORMAT_ABBREV_RELATIVE |
                                                                                    DateUtils.FORMAT_ABBREV_MONTH);
                        date = durationText.toString();
                    }
                    else
                    {
                        date = item.date;
                    }
                }

				String fileName = item.uri;

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(title);
				}

				TextView trackView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null)
                {
                    // The position is shown 1-based; trackIndex 2 in a playlist of 10 gives the
                    // values 3 and 10.
                    String track = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                    if (trackView != null)
                    {
                        trackView.setText(track);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackView != null)
                {
                    trackView.setVisibility(View.GONE);
                }

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (dateView != null)
					{
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				}
                else if (dateView != null)
                {
                    dateView.setVisibility(View.GONE);
                }

				TextView detailsView = (TextView) findViewById(R.id.description_text);
				if (detailsView != null)
				{
					detailsView.setText((description != null) ? description : getString(R.string.no_description));
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);

				if (artist != null && artist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null)
					{
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				refreshStatus(fileName);

				// The progress bar stays only while this file is actively downloading; a queued
				// file hides it.
				CacheItem.CacheState state = getCacheStatus(fileName);
				if (state != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// The item duration is in seconds and the seek bar in milliseconds, so 1800
				// seconds gives a maximum of 1,800,000. A duration of 0 leaves the previous total
				// and maximum untouched.
				if (item.duration > 0)
				{
					String duration = TimeFormatter.formatSeconds(item.duration);
					setTotalTime(duration);

					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);	// seek bar measures milliseconds
					}
				}

                restoreProgress(fileName);

                updateGotoTrackVisibility();

				updateMenuVisibility();

				// Runs last so the service's playback state overrides the cache-derived status set
				// above.
				syncWithService();

				getActivityTitleForAnalytics();
				String newTrack = "Podcast (" + ResourceLookup.getName(this, themeId) + ")";
			}
		}
	}

    // The go-to-track entry appears only when the service is playing this playlist and its current
    // track is not the shown one; the menu is redrawn only when the visibility actually changes.
    private void updateGotoTrackVisibility()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean isVisible = (audioService != null &&
					this.trackIndex != -1 &&
					isPlaylistPlaying() &&
					!isCurrentTrack());

            if (wasVisible != isVisible)
            {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

	// Download and cancel are offered only for downloadable items that are not yet cached, delete
	// only for remote items that are. The menu is invalidated only when at least one visibility
	// changes, which avoids extra redraws on frequent progress broadcasts.
	private void updateMenuVisibility()
	{
		boolean changed = false;

		if (audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);

			// Computed once and shared by the download and cancel checks.
			boolean isDownloadable = (item != null && item.isRemote() && !audioCacheService.isDownloaded(fileName));

			if (downloadItem != null)
			{
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = (isDownloadable && canStartDownload(fileName));

				if (wasVisible != isVisible)
				{
					downloadItem.setVisible(isVisible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean isVisible = (isDownloadable && isDownloading(fileName));

				if (wasVisible != isVisible)
				{
					cancelDownloadItem.setVisible(isVisible);
					changed = true;
				}
			}

			if (deleteItem != null)
			{
				boolean wasVisible = deleteItem.isVisible();
				// Delete is offered only for remote items whose file is already in the cache.
				boolean isVisible = (item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));

				if (wasVisible != isVisible)
				{
					deleteItem.setVisible(isVisible);
					changed = true;
				}
			}
		}
		else
		{
			// Without both the cache service and the playlist no cache action can run, so all
			// three entries are hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed)
		{
			supportInvalidateOptionsMenu();
		}
	}

	// Returns the seek bar position in milliseconds, or 0 without a seek bar; playTrack uses it as
	// the start position.
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	private void setTotalTime(String totalTimeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTimeText);
		}
	}

	private void setCurrentTime(String currentTimeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTimeText);
		}
	}

	// Restores the position saved for the file; a saved value of 0 or less, or no seek bar, resets
	// the display to 0:00. Nothing happens while the cache service is unbound.
	private void restoreProgress(String fileName)
	{
        if (audioCacheService != null)
        {
            int position = audioCacheService.getPosition(fileName);
            if (position > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
            else
            {
                resetSeekBar();
            }
        }
	}

	private void setStatusMessage(String text)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

    // The cache state wins unless it is NONE, so a file still downloading while it plays shows
    // DOWNLOADING rather than the PLAYING default.
    private CacheItem.CacheState resolveStatus(String fileName, CacheItem.CacheState defaultStatus)
    {
        CacheItem.CacheState state = (audioCacheService != null) ?
											audioCacheService.getStatus(fileName) :
                                            CacheItem.CacheState.NONE;
        if (state != CacheItem.CacheState.NONE)
        {
            return state;
        }

        return defaultStatus;
    }

	// STOPPED and READY clear the status line; every other state shows its own label.
	private void showStatus(CacheItem.CacheState state)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void refreshStatus(String fileName)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getStatus(fileName);
			showStatus(state);
		}
	}

	// The argument tells whether playback is running; the opposite button is shown, and a tap on
	// the surrounding buttons area pauses when playing and plays otherwise.
	private void setPlayPauseVisible(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

        if (buttonsView != null)
        {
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

	private void pausePlayback()
	{
        // Pausing applies only when the service is on the shown track of this playlist; the cache
        // records PAUSED before the PAUSE intent goes out.
        if (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}

			Intent stopIntent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(stopIntent);
		}
    }

	// Returns an empty string when there is no playlist or no item at trackIndex; callers treat an
	// empty string as no file.
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		return "";
	}

	// Stores a new cache state for the file after a download completes, with the current playback
	// position when the shown track is playing or paused.
	private void updateCacheStatus(String activityKey, CacheItem.CacheState state)
	{
		if (activityKey != null && audioCacheService != null && playlist != null)
		{
			// -1 stands for "no position of this track", in which case only the status is stored.
			int position = (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) ?
								audioService.getCurrentPosition() :
									-1;

			if (position != -1)
			{
				audioCacheService.setLevelWithStatus(activityKey, position, state);
			}
			else
			{
				audioCacheService.setStatus(activityKey, state);
			}
		}
	}

	// The bar hides itself when progress reaches the maximum, for example 100 of 100, and shows
	// otherwise.
	private void updateDownloadProgress(int progress, int maxProgress)
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setMax(maxProgress);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// Starts the shown track. Local files and assets play at once; other non-remote items do
	// nothing. Remote items need the cache service: a cached file plays from the cache, STREAM
	// mode plays over the network, and any other mode queues a download instead. Each path saves
	// the seek bar position as the file's level first, so playback starts where the user left it.
	private void playTrack(PlayerType playerType)
	{
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

		if (audioService != null)
		{
			// The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra
			// indexes into the same list.
			audioService.setPlaylist(playlist);
            audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			CacheItem.CacheState state = CacheItem.CacheState.NONE;

			if (item.isLocalFile() || item.isAsset())
			{
				Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

				int startPosition = getSeekProgress();
				playIntent.putExtra("com.callara.extra.SEEK_TO", startPosition);
				if (audioCacheService != null)
				{
					audioCacheService.setLevel(item.uri, startPosition);
				}

				state = CacheItem.CacheState.PLAYING;
				showStatus(state);

				startPlayback(playIntent);
				
				return;
			}

			if (!item.isRemote())
			{
				return;
			}

			if (audioCacheService == null)
			{
				Toast.makeText(Podcast_1598721671_067c6ce8b0_Episode.this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG)
					.show();
				return;
			}

			boolean isCached = audioCacheService.isDownloaded(item.uri);
			if (isCached)
			{
				Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				
				int startPosition = getSeekProgress();
				playIntent.putExtra("com.callara.extra.SEEK_TO", startPosition);
				audioCacheService.setLevel(item.uri, startPosition);

				// Even with the file cached, the label reads STREAMING when the service is already
				// streaming this very file.
				boolean streaming = (audioService != null &&
										isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isStreaming());
				
				state = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
				showStatus(state);
				
				startPlayback(playIntent);
				
				return;
			}
			
			if (playerType == PlayerType.STREAM)
			{
				Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				
				int startPosition = getSeekProgress();
				playIntent.putExtra("com.callara.extra.SEEK_TO", startPosition);
				audioCacheService.setLevel(item.uri, startPosition);
				
				// In stream mode the label reads PLAYING when the service is already playing this
				// file from the cache.
				boolean playing = (audioService != null &&
										isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isPlayingCachedFile());

				state = playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
				showStatus(state);
				
				startPlayback(playIntent);
				
				return;
			}

			// Downloads already queued, running or finished, or a file already playing, are not
			// started again.
			if (!canStartDownload(item.uri))
			{
				return;
			}

			String uri = item.uri;
			if (uri != null && uri.length() > 0)
			{
				// Downloads need external storage; without it the user is told and nothing is
				// queued.
				if (!StorageUtils.isExternalStorageAvailable())
				{
					Toast.makeText(this,
									R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG)
							.show();
					return;
				}

				audioCacheService.setLevel(item.uri, getSeekProgress());

				// A false result means the cache service did not start the download, which is
				// reported with a toast.
				boolean started = audioCacheService.download(uri, true);
				if (!started)
				{
					Toast.makeText(this,
									R.string.error_unable_to_start_download,
									Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	// Blinking starts only once the time view has been looked up by setCurrentTime; the view is
	// shown first so the blink begins from a visible state.
	private void startBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	// Stopping leaves the time visible, whichever phase the blink was in.
	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Each tick sets the time view from statusVisible and then flips it, so successive ticks
	// alternate between visible and invisible.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() 
	{
		@Override
		public void run() 
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	}); 

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	// Puts the seek bar back to zero and the time text to 0:00, looking the bar up first if
	// needed.
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}
	
	// Always re-finds the seek bar. When the service is prepared and on the shown track, its
	// duration and position drive the bar and a 1000 ms poll starts while it plays; otherwise the
	// position saved in the cache is shown. The change listener and the play and pause buttons are
	// then set again.
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
									audioService.currentTrackIndex == trackIndex);

			if (audioService.isPrepared() && isPlaying)
			{
				// The service duration and position are in milliseconds, the same unit as the seek
				// bar.
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getCurrentPosition();
				String timeStr = "0:00";

				if (position > 0)
				{
					seekBar.setProgress(position);

					timeStr = TimeFormatter.formatTime(position);
				}
				else
				{
					seekBar.setProgress(0);
				}

				setCurrentTime(timeStr);

				int duration = audioService.getDuration();
				String durationStr = "0:00";
				if (duration > 0)
				{
					durationStr = TimeFormatter.formatTime(duration);
				}

				setTotalTime(durationStr);

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

				if (audioCacheService != null && item != null)
				{
                    int position = audioCacheService.getPosition(item.uri);
                    String timeStr = "0:00";

                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.formatTime(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(timeStr);
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			
			// A user drag seeks the service only when it is on the shown track; the time text and
			// the saved level are updated in every case, so the next play starts at the dragged
			// point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean isPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
												audioService.currentTrackIndex == trackIndex);

						if (isPlaying)
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null)
						{
							audioCacheService.setLevel(getCurrentFile(), progress);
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

			// The pause button shows only when the service is playing and on the shown track.
			setPlayPauseVisible(audioService.isPlaying() && isPlaying);
		}
	}
	
	// Polls the service once a second: it updates the seek bar while the shown track is selected
	// and reposts itself only while playing, so polling stops by itself after a pause or stop.
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
											audioService.currentTrackIndex == trackIndex);

					if (isPlaying)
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
						seekBar.postDelayed(seekUpdater, 1000); 
					}
				}
			}			
		}
	};

    // A tap starts the shown track in the preferred play mode.
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playTrack(playerType);

            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected boolean isToolbarEnabled()
	{
		return  true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int tintColor)
	{
		// A color of -1 means no swatch, so the backgrounds keep their theme colors; the tint is
		// still applied.
		if (color != -1)
		{
			this.toolbarColor = color;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}

		}

		applyTint(tintColor);
	}

	// A tint of -1 means the text color of the toolbar theme is used; if that theme attribute is
	// missing, the previous tintColor is kept. The color is then applied to the play and pause
	// icons and the time, status, track and date texts.
	private void applyTint(int tintColor)
	{
		if (tintColor == -1)
		{
			int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, attr);
				this.tintColor = ThemeUtils.getTextColor(themedContext);
			}
		}
		else
		{
			this.tintColor = tintColor;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			// SRC_IN keeps the icon's shape and replaces its color with the tint.
			play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(this.tintColor);
		}

		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null)
		{
			status.setTextColor(this.tintColor);
		}

		TextView duration = (TextView) findViewById(R.id.time_total);
		if (duration != null)
		{
			duration.setTextColor(this.tintColor);
		}

		TextView title = (TextView) findViewById(R.id.track_text);
		if (title != null)
		{
			title.setTextColor(this.tintColor);
		}

		TextView date = (TextView) findViewById(R.id.date_text);
		if (date != null)
		{
			date.setTextColor(this.tintColor);
		}
	}

	@Override
  	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1598721671_067c6ce8b0_activity_title);
    }
	
	// Sets up the controls, click handlers and context menus, resolves the theme id and restores
	// the shown track index; the track itself is shown in onStart.
	@Override
  	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1598721671_067c6ce8b0_activity_title);

		// The controls layout replaces the stub; with NO_ID the inflated view keeps the id from
		// its own layout.
		ViewStub audioControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (audioControlsStub != null)
		{
			audioControlsStub.setLayoutResource(R.layout.episode_controls);
			audioControlsStub.setInflatedId(View.NO_ID);
			View audioInflatedView = audioControlsStub.inflate();
			if (audioInflatedView == null)
			{
				audioControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);

            // The play, pause and buttons area all open the same context menu on a long press.
            registerForContextMenu(playButton);
        }

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		if (themeId == -1)
		{
			themeId = ResourceLookup.getId(this, "com.callara.Podcast_1598721671_067c6ce8b0");
		}

		if (savedInstanceState != null)
		{
			// The restored index is displayed by onStart, which loads the playlist and calls
			// showTrack whenever trackIndex is not -1.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
                int track = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast_1598721671_067c6ce8b0_PlaylistManager.getCurrentPlaylist();

				showTrack(track);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout)); 	// content ad
		
		// Set volume control to adjust the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Uses the theme tint until onToolbarSwatchReady supplies one.
		applyTint(-1);
	}

 	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onDestroy()
	{
		// Stops the blink runnable so it no longer touches the time view once the activity is
		// gone.
		blinkTimer.stop();
		super.onDestroy();
	}

	// Loads the playlist and shows the saved or requested track, reloads the play mode, binds both
	// services, registers the receivers and refreshes the seek bar. onStop undoes the binding and
	// registration, so this runs on every return to the foreground.
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast_1598721671_067c6ce8b0_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
	                int track = intent.getIntExtra("TRACK_INDEX", -1);

					if (track != -1)
					{
						showTrack(track);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; it starts later in startPlayback.
		if (!serviceBound && !audioBindRequested)
		{
            audioBindRequested = true;

            /* start audio Service */
			Intent startIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			/* start audio cache Service */
			Intent cacheServiceIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, with BIND_IMPORTANT, so it can keep
			// running downloads after this activity unbinds.
			startService(cacheServiceIntent);

			bindService(cacheServiceIntent, cacheServiceConnection, BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast_1598721671_067c6ce8b0_cache.dat");
		}

        if (audioServiceReceiver == null)
        {
            // Registered with the local broadcast manager, so only broadcasts sent through it
            // within this app arrive.
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null)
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

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Runs after binding was requested, so a service that is already connected is reflected
		// now and a pending one updates on connection.
		updateSeekBar();
	}

	// Aligns the controls with the service when the shown track is selected there: playing blinks
	// and polls, paused shows a steady time, stopped blinks, and preparing shows buffering for
	// uncached remote items. When the service is bound but on another track, the play button shows
	// and the time blinks.
	private void syncWithService()
	{
		if (isCurrentTrackPlaying())
		{
			setPlayPauseVisible(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlink();

				// Playing shows the cache state when it is not NONE, otherwise PLAYING.
				CacheItem.CacheState newState = resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                showStatus(newState);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopBlink();

                CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                showStatus(newState);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				startBlink();

				CacheItem.CacheState newState = resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                showStatus(newState);
			}

			else if (state == AudioService.PlaybackState.Preparing)
			{
				startBlink();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() &&
							(audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
					{
						// Buffering is shown only for remote items without a cached copy, or when
						// the cache can't be asked.
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
		else if (audioService != null)
		{
			setPlayPauseVisible(false);
			startBlink();
		}
	}

	// Applies a state broadcast for the shown track. Unlike syncWithService it also resets the
	// seek bar on Stopped and derives the play and pause buttons from the state itself.
	private void onPlaybackStateChanged(AudioService.PlaybackState state)
	{
		setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			startBlink();

			CacheItem.CacheState newState = resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
			showStatus(newState);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			stopBlink();

			CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
			showStatus(newState);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlink();

			CacheItem.CacheState newState = resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
			showStatus(newState);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			startBlink();

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() &&
						(audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
  	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Restored in onCreate and shown in onStart.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
  	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Saves the cache while the service reference is still set, then unbinds both services,
	// unregisters the receivers and drops the looked-up status and seek bar views.
	@Override
	public void onStop()
	{
		super.onStop();

		AudioCacheService.saveCache(this, audioCacheService);

		// audioBindRequested also covers a bind that has not connected yet, so a pending
		// connection is still released.
		if (serviceBound || audioBindRequested)
		{
			unbindService(audioServiceConnection);

			serviceBound = false;
            audioBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);

			cacheServiceBound = false;
			cacheBindRequested = false;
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

		statusText = null;
		seekBar = null;
	}

	// Adopts the new intent and the shared current playlist, then shows the requested track when
	// the intent names one.
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist currentPlaylist = Podcast_1598721671_067c6ce8b0_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
			{
                showTrack(track);
            }
		}
	}

	// The go-to-track entry shows when the service holds this playlist and its current index is
	// set and differs from the shown track, for example current 5 while 2 is shown. Download,
	// cancel and delete follow the cache state, with cancel also covering queued downloads, and
	// all three hide when downloading is disabled or a service or the playlist is missing.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				int playlistTrack = playlist.getCurrentIndex();
				boolean isTrackPlaying = (playlistTrack != -1) && (playlistTrack != trackIndex);

				gotoCurrentTrackItem.setVisible(isPlaylistPlaying && isTrackPlaying);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null && item.isRemote() && !audioCacheService.isDownloaded(fileName));

			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canStartDownload(fileName));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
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

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Passes the fixed "material" key to the shared navigation helper.
		return navigationHelper.isReachable(this, "material");
	}

  	@Override
  	protected boolean isDetailActivity()
  	{
  		return true;
  	}

  	@Override
  	public String[] getParentClassNamesArray()
  	{
  		return getResources().getStringArray(R.array.activity_000_classes);
  	}

  	// Inflates the options menu and keeps the go-to, download, cancel and delete items for the
  	// visibility helpers.
  	@Override
 	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

		    if (item != null)
			{
			  	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The extra true argument is passed through to the base class's own menu handling.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean menuActionHandled = true;

        Intent intent;

        switch (item.getItemId())
		{
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);

				startActivity(intent);

				break;

			// With the cache service bound the download starts directly; otherwise a DOWNLOAD
			// intent starts the service with autoplay off.
			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);

					startService(intent);
				}

				break;

            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteDownload(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }

                break;

			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;

			// Shows the playlist's current track; without a playlist, or with no current track, a
			// toast explains why nothing changed.
			case R.id.goto_current_track:
                int message = R.string.error_no_playlist;

                if (playlist != null)
				{
                    int current = playlist.getCurrentIndex();
                    if (current != -1)
                    {
                        showTrack(current);

                        break;
                    }

                    message = R.string.no_current_track;
                }

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                break;

			// Rewinds the service and saves 0 for the item the playlist has selected; the seek bar
			// is reset only when that item is the shown track.
			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null)
						{
							audioCacheService.setLevel(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case R.id.stop:
				if (isPlaylistPlaying())
				{
					Intent stopIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;

			// Shares "title (artist, album, date) uri", leaving out missing parts, e.g. "Ep 7 (A,
			// Mar 3) " followed by the uri. The date is included only when it parses.
			case R.id.share:
				{
					String episodeTitle = getTitle().toString();

					if (playlist != null)
					{
						// With a playlist the activity title is dropped, so a missing item shares
						// an empty title.
						episodeTitle = "";

						AudioItem episode = playlist.getItem(trackIndex);
						if (episode != null)
						{
							episodeTitle = episode.title;
							String artist = episode.artist;
							String location = episode.album;
							String date = episode.date;

							boolean hasArtist = (artist != null && artist.length() > 0);
							boolean hasLocation = (location != null && location.length() > 0);
							boolean hasDate = (date != null && date.length() > 0);

							if (hasArtist || hasLocation || hasDate)
							{
								episodeTitle += " (";

								if (hasArtist)
								{
									episodeTitle += artist;

									if (hasLocation)
									{
										episodeTitle += ", " + location;
									}

									if (hasDate)
									{
										Date parsedDate = DateParser.parse(date);

										if (parsedDate != null)
										{
											episodeTitle += ", " + DateUtils.formatDateTime(this,
																							parsedDate.getTime(),
																							(DateUtils.FORMAT_SHOW_DATE |
																									DateUtils.FORMAT_ABBREV_ALL));
										}
									}
								}
								else if (hasLocation)
								{
									episodeTitle += location;

									if (hasDate)
									{
                                        Date parsedDate = DateParser.parse(date);

                                        if (parsedDate != null)
                                        {
                                            episodeTitle += ", " + DateUtils.formatDateTime(this,
																							parsedDate.getTime(),
                                                                                            (DateUtils.FORMAT_SHOW_DATE |
                                                                                                DateUtils.FORMAT_ABBREV_ALL));
                                        }
									}
								}
								else if (hasDate)
								{
                                    Date parsedDate = DateParser.parse(date);

                                    if (parsedDate != null)
                                    {
                                        episodeTitle += DateUtils.formatDateTime(this,
																				parsedDate.getTime(),
                                                                                (DateUtils.FORMAT_SHOW_DATE |
                                                                                    DateUtils.FORMAT_ABBREV_ALL));
                                    }
								}

								episodeTitle += ")";
							}

							episodeTitle += " ";
						
							episodeTitle += episode.uri;
						}
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					// The assembled text fills the listening_to format and goes to any app that
					// accepts plain text.
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeTitle));
				
					startActivity(intent);

					break;
				} 
			default:
				menuActionHandled = super.onOptionsItemSelected(item);
		}

		return menuActionHandled;
 	}

	// A file may start downloading unless it is queued, downloading, already downloaded or
	// playing; without the cache service nothing may start.
	private boolean canStartDownload(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getStatus(uri);

		return (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
	}

	// Items are added only once, so ids already in the menu are not duplicated.
	private static void addMenuItem(ContextMenu menu, int id, int resourceId)
	{
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, resourceId);
        }
    }

	// Builds the long-press menu. For remote uncached items it offers download, cancel, stream,
	// pause and stop as the cache and player states allow; for other items it offers play, pause
	// and stop. Rewind appears when the seek bar is past zero and delete when the file is cached.
	@Override
	public void onCreateContextMenu(ContextMenu menu,
									View v,
									ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
	 		return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			boolean isPlayable = (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile()));

			if (isPlayable)
			{
				if (downloadEnabled && canStartDownload(getCurrentFile()))
				{
					addMenuItem(menu, DOWNLOAD_AND_PLAY_MENU_ITEM, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, DOWNLOAD_MANAGER_MENU_ITEM, R.string.audio_context_menu_download);
				}

				boolean isQueuedOrDownloading = isQueuedOrDownloading(getCurrentFile());
				if (isQueuedOrDownloading)
				{
					addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				String fileName = getCurrentFile();
				CacheItem.CacheState state = (audioCacheService != null) ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;

				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = (state != CacheItem.CacheState.STREAMING &&
										state != CacheItem.CacheState.DOWNLOADING &&
										state != CacheItem.CacheState.DOWNLOADED &&
										state != CacheItem.CacheState.PLAYING &&
										state != CacheItem.CacheState.PAUSED);

				if (canStream)
				{
					addMenuItem(menu, STREAM_MENU_ITEM, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, PAUSE_MENU_ITEM, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, STOP_MENU_ITEM, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// Play is offered unless the shown track is already playing in the service.
				if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
				{
					addMenuItem(menu, PLAY_MENU_ITEM, R.string.audio_context_menu_play);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, PAUSE_MENU_ITEM, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, STOP_MENU_ITEM, R.string.audio_context_menu_stop);
				}
			}

			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, REWIND_MENU_ITEM, R.string.audio_context_menu_rewind);
			}
			
			if (audioCacheService.isDownloaded(getCurrentFile()))
			{
                addMenuItem(menu, DELETE_MENU_ITEM, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Pausing needs the service to be on the shown track; otherwise the tap is consumed
			// without effect.
			case PAUSE_MENU_ITEM:
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}

				return true;

			case PLAY_MENU_ITEM:
				playTrack(playerType);

				getActivityTitleForAnalytics();

				return true;

			// Streams regardless of the preferred play mode.
			case STREAM_MENU_ITEM:
				playTrack(PlayerType.STREAM);

				getActivityTitleForAnalytics();

				return true;

			case DOWNLOAD_MANAGER_MENU_ITEM:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent downloadServiceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadServiceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
					downloadServiceIntent.putExtra("com.callara.extra.AUTOPLAY", false);

					startService(downloadServiceIntent);
				}

				return true;

			case DOWNLOAD_AND_PLAY_MENU_ITEM:
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// A fresh request code per call keeps this pending intent from matching,
						// and so replacing, one made for an earlier request.
						int recheckRequestCode = IdGenerator.nextId();
						PendingIntent recheckIntent = Podcast_1598721671_067c6ce8b0.createPlayPendingIntent(Podcast_1598721671_067c6ce8b0_Episode.this,
																			playlist,
																			trackIndex,
																			currentItem.title,
																			recheckRequestCode);
						if (audioCacheService != null)
						{
							// Passes the pending intent so the cache service can start playback
							// once the download finishes; without the service the same data goes
							// in a DOWNLOAD intent with autoplay on.
							audioCacheService.startDownload(getCurrentFile(), false, true, recheckIntent);
						}
						else
						{
							Intent downloadService = new Intent("com.callara.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(),
																AudioCacheService.class);
							downloadService.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
							downloadService.putExtra("com.callara.extra.AUTOPLAY", true);
							downloadService.putExtra("com.callara.extra.AUTOPLAY_INTENT", recheckIntent);

							startService(downloadService);
						}

						getActivityTitleForAnalytics();
					}
				}

				return true;

			case STOP_MENU_ITEM:
				if (isPlaylistPlaying())
				{
					Intent stopIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}

				return true;
				
			// Same as the options menu rewind: seek to 0, save 0 for the playlist's selected item,
			// reset the bar only for the shown track.
			case REWIND_MENU_ITEM:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setLevel(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
				
			case CANCEL_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
				
			case DELETE_MENU_ITEM:
				if (audioCacheService != null)
				{
					audioCacheService.deleteDownload(getCurrentFile());
				}
				else
				{
					Intent serviceIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());

					startService(serviceIntent);
				}

				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Finishing first closes the episode screen even when the base class would handle back
		// differently.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the content ad again after a delayed ad load, the same way as in onCreate.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout)); 	// content ad
	}


	// Ids for context menu items added in onCreateContextMenu and matched in
	// onContextItemSelected; each value is distinct.
	private static final int DOWNLOAD_AND_PLAY_MENU_ITEM = 11;
	private static final int DOWNLOAD_MANAGER_MENU_ITEM = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int STREAM_MENU_ITEM = 14;
	private static final int PLAY_MENU_ITEM = 15;
	private static final int PAUSE_MENU_ITEM = 16;
	private static final int STOP_MENU_ITEM = 17;
	private static final int REWIND_MENU_ITEM = 18;
	private static final int DELETE_MENU_ITEM = 19;
}
