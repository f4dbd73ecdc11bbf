/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * download state through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves the playlist, cancels the sync task, unbinds the
 * services and unregisters the receivers. The playlist is either built at once from parallel
 * resource arrays or, when expandable, obtained from Podcast38396_PlaylistManager, which loads a
 * saved file or expands the sources and reports back by broadcast. Each time a service connects or
 * a known cache file loads, a background CacheSyncTask reconciles every track's cache status with
 * the files on disk and with the player's state. Context menu entries carry the track position in
 * the item id and the command in the group id.
 */
package com.callara;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast38396 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Lower-cases the type literal, so the result is "podcast_event".
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38396_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Reads the parent class names from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static navigation helper, with the key "material", whether the parent
		// can be reached.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		// The layout must provide the recycler, contentAdLayout, track_title and time_current
		// views that are later looked up by id.
		setContentView(R.layout.audio_main);
	}

	// ========== Receive service connection events. ============

	/**
	 * Once the audio service connects, hand it this activity's playlist (or
	 * adopt the service's copy if it already holds the same playlist), start a
	 * cache sync and start any track requested by the caller.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(
			ComponentName name,
			IBinder service)
		{
			// The binder carries a reference to the service, and get() may return null, which is
			// why the playlist block below tests audioService again before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			hasPlayerControls();

			// There are three cases. If the service holds a non-empty playlist that is the same
			// playlist, the service's instance is adopted so its current index and playback state
			// drive the list. If the service's playlist is null or empty, this activity's playlist
			// is pushed to it. If the service holds a different non-empty playlist, neither side
			// is changed.
			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if ( playlist.isSamePlaylist(servicePlaylist) )
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(isCacheStatusEnabled());
						isCacheStatusEnabled();
						// The adapter is repointed at the adopted instance so rows reflect the
						// service's current track rather than the stale local copy.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no usable playlist, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheStatusEnabled());
				}
				isCacheStatusEnabled();
				// A sync runs here because the playing item is known only once the service is
				// bound.
				startCacheSync();

				// If the activity was called with the AutoPlay property, start a
				// track
				if ( autoPlayTrack >= 0 )
				{
					// An explicit track from the launching intent wins over a pending auto-play of
					// track 0. Both are cleared afterwards so a later reconnect does not start
					// playback again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can recompute whether
			// goto_current_track is visible now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy sets it
			// to null.
			audioBound = false;
		}
	};

	/**
	 * Once the cache service connects, point it at its cache files, hand it to
	 * the adapter and start a cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(
			ComponentName name,
			IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// These two names are the only ones the LOADED branch of AudioCacheServiceReceiver
			// reacts to, so they must stay in step with it and with onStart.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38396_cache.dat");
			isCacheStatusEnabled();

			// Marks the player active only when it is already playing this activity's playlist.
			if ( audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) )
				audioService.setActive(true);

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setCacheService(cacheService);

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheListener = null;
			isCacheStatusEnabled();
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setCacheService((CacheSnapshot) null);
		}
	};

	/**
	 * Toggles visibility of the current time text.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the time text between visible and invisible. blinkOn records which
			// state the next run applies.
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Update progress slider position.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					// A position of -1 means the service has none. That raw value still goes to
					// the seek bar, while the text reads 0:00.
					int position = audioService.getCurrentPosition();
					if ( position != -1 )
					{
						seekBar.setProgress(position);
						showCurrentTime(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}

					// While still playing, schedule the next update.
					if ( audioService.isPlaying() )
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				// Reached only when there is no seek bar. Nothing else happens in that case.
				hasPlayerControls();
			}
		}
	};

	/**
	 * Receives events from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about any other playlist are dropped entirely, so this list never redraws
			// for another activity's playback.
			if ( !isPlayingThisPlaylist() ) return;

			if ( "com.callara.broadcast.STATE_CHANGED".equals(action) )
			{
				// The state and player type extras are read but not used. Any state change simply
				// redraws the whole list so the row indicators match.
				intent.getStringExtra("com.callara.extra.STATE");
				intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.callara.broadcast.POSITION_CHANGED".equals(action) )
			{
				if ( seekBar != null )
				{
					// The seek position comes from the broadcast, which defaults to 0 when the
					// extra is absent, so the slider and text track the player without polling.
					int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					showCurrentTime(formatTime(position));
				}
				else
					hasPlayerControls();
			}
			else if ( "com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				showsNowPlayingText();
			}
			else if ( "com.callara.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if ( "com.callara.broadcast.ERROR".equals(action) )
			{
				// Show the error message in the title.
				String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				// showStatus also stores the text in statusText, so the error is saved by
				// onSaveInstanceState and shown again after a rotation.
				if ( message != null )
					showStatus(message);
			}
		}
	}

	/**
	 * Receives events from the audio cache service when changes occur in its
	 * database of files.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			isCacheStatusEnabled();
			String action = intent.getAction();

			if ( "com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action) )
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) )
			{
				String key = intent.getStringExtra("com.callara.extra.FROM_URI");
				// Requires a non-empty source uri and a playlist before looking the uri up in the
				// playlist.
				if ( key != null && key.length() > 0 && playlist != null )
				{
					playlist.indexOfUri(key);
				}
			}
			else if ( "com.callara.AudioCache.broadcast.DELETED".equals(action) )
			{
				String key = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ( key != null && key.length() > 0 )
				{
					// The toast appears only when the deleted file's uri is one of this playlist's
					// tracks, so deletions made for other playlists stay silent.
					if ( playlist != null &&
						playlist.indexOfUri(key) != -1 )
					{
						// The deleted file belongs to the current playlist, so warn the user.
						Toast.makeText(Podcast38396.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ( "com.callara.AudioCache.broadcast.LOADED".equals(action) )
			{
				// If a known cache data file has loaded, synchronize the playlist's
				// cache information and update the adapter.
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if ( filename != null )
				{
					// Only the two cache files named in the cache connection and in onStart
					// trigger a resync and a redraw. Loads of other files are ignored.
					if ( filename.equals("audio_cache.dat") ||
						filename.equals("Podcast38396_cache.dat") )
					{
						startCacheSync();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
			}
			else if ( "com.callara.AudioCache.broadcast.CANCELLED".equals(action) )
			{
			}
			else if ( "com.callara.AudioCache.broadcast.ERROR".equals(action) )
			{
				// Display the message in a toast.
				String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				// An empty or missing message shows no toast.
				if ( message != null && message.length() > 0 )
					Toast.makeText(Podcast38396.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Receives events from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			String action = intent.getAction();

			if ( "com.callara.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if ( "com.callara.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}

	/**
	 * Receives events from Podcast38396_PlaylistManager when a playlist is
	 * loaded, expanded or saved.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent)
		{
			String action = intent.getAction();

			// A saved playlist file was read and is now held by the manager.
			if ( "com.callara.Podcast38396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// Captured before the playlist field is replaced, because afterwards the
				// comparison would be against the new playlist. It is true when the service has no
				// playlist or already holds one matching ours.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The loaded file's repeat and shuffle settings are overridden: repeat becomes OFF
				// and play order comes from getPlayOrder, which yields SEQUENTIAL.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode playOrder = getPlayOrder();

				Playlist currentPlaylist = Podcast38396_PlaylistManager.getCurrentPlaylist();
				if ( currentPlaylist != null )
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					// Runs before refreshList so the service's current track index and playback
					// state are copied onto the new instance before the adapter draws it.
					syncServicePlaylist(playlist);

					refreshList();

					// Save the updated playlist so it's up to date if the app
					// is killed.
					savePlaylist();

					// If the user was listening, redirect playback to the new playlist.
					if ( wasPlaying )
					{
						// Points the service at the new instance so playback continues on the same
						// object the list shows.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isAutoRefreshEnabled();
					hasPlayerControls();
					isCacheStatusEnabled();
					supportInvalidateOptionsMenu();
				}
			}

			// There is no saved playlist, so expand it from the beginning.
			else if ( "com.callara.Podcast38396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// With no usable saved file, the sources are expanded. Completion arrives later as
				// PLAYLIST_EXPANDED or as ERROR.
				expandPlaylist();
			}

			// The playlist's sources have been expanded into a new playlist.
			else if ( "com.callara.Podcast38396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				// Same capture as in the loaded case, taken before the field changes.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode playOrder = getPlayOrder();

				Playlist currentPlaylist = Podcast38396_PlaylistManager.getCurrentPlaylist();

				if ( currentPlaylist != null )
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					syncServicePlaylist(playlist);

					refreshList();

					// If the user was listening, redirect playback to the new playlist.
					if ( wasPlaying )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isCacheStatusEnabled();
					supportInvalidateOptionsMenu();
				}

				// Stop the Refresh spinner.
				hideRefreshAction();
			}

			else if ( "com.callara.Podcast38396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}

			else if ( "com.callara.Podcast38396.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String stateString = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if ( stateString != null )
				{
					// valueOf throws IllegalArgumentException if the extra holds a name that is
					// not a PlaylistStatus constant.
					PlaylistStatus state = PlaylistStatus.valueOf(stateString);

					switch ( state )
					{
						// Only a failed expansion needs the refresh spinner stopped. Other error
						// states leave the UI as it is.
						case ERROR_EXPANDING :
							hideRefreshAction();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the audio service's playlist and current track in step with the
	 * given playlist, then hands the playlist to the service.
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		// The parameter shadows the field, so "this.playlist" below means the activity's previous
		// playlist and "playlist" the new one.
		if ( audioService != null &&
			playlist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				// When the service already holds the activity's current object, only the playback
				// state is copied. Otherwise the current track is carried over to the new
				// instance.
				if ( servicePlaylist != this.playlist )
				{
					// A different playlist in the service is left alone. The method returns
					// without handing the new one over.
					if ( !servicePlaylist.isSamePlaylist(playlist) )
						return;

					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while its item still matches the
					// service's current item. Otherwise the playing item is searched for in the
					// new playlist, first as an item and then by uri. For example, if the service
					// is at index 3 and still plays that item, 3 is copied as is, even if the item
					// sits at index 5 in the new list.
					if ( currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()) )
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if ( playingItem != null )
						{
							currentTrack = playlist.indexOf(playingItem);
							if ( currentTrack == -1 )
								currentTrack = playlist.indexOfUri(playingItem.uri);
						}
						else
							currentTrack = -1;
					}
					// Out-of-range or -1 indexes are not applied, so the new playlist keeps its
					// own current index in that case.
					if ( playlist.isValidIndex(currentTrack) )
						playlist.setCurrentIndex(currentTrack);
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			// Reached both when the service had no playlist and after the index sync, so the
			// service always ends up holding the given playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Opens the episode at <i>position</i> in its detail activity.
	 */
	@Override
	public final void onEpisodeClick(int position)
	{
		// Filter out invalid items.
		if ( position < 0 ) return;

		// CLEAR_TOP reuses an existing episode activity instead of stacking a new one. TRACK_INDEX
		// tells it which track to show.
		Intent intent = new Intent(this, Podcast38396_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		// Hand the playlist to the detail activity through the manager.
		Podcast38396_PlaylistManager.setCurrentPlaylist(playlist);

		// The launch is handed to AdLoader wrapped in an ActivityLauncher rather than started
		// directly.
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Populates the context menu for the track at <i>position</i>, according
	 * to the track and its download status.
	 */
	@Override
	public final void populateContextMenu(
		ContextMenu menu,
		int position)
	{
		// Invalid positions get no menu at all, not even a header.
		if ( playlist == null || !playlist.isValidIndex(position) ) return;

		AudioItem audioItem = playlist.getItem(position);

		if ( audioItem != null )
			menu.setHeaderTitle(audioItem.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service, only the share entry can be added, since every other
		// entry depends on cache status.
		if ( cacheService != null )
		{
			// Remote tracks that aren't downloaded yet.
			if ( audioItem != null &&
				audioItem.isRemote() &&
				!audioItem.isLocalFile() &&
				!cacheService.isDownloaded(audioItem.uri) )
			{
				if ( canDownload )
				{
					String key = audioItem.uri;
					boolean downloadableItem = false;
					if ( cacheService != null )
					{
						CacheItem.CacheState status = cacheService.getStatus(key);
						// A track counts as downloadable unless it is already queued, downloading,
						// downloaded or playing. For example, a STOPPED or NONE track qualifies.
						downloadableItem = status != CacheItem.CacheState.QUEUED &&
							status != CacheItem.CacheState.DOWNLOADING &&
							status != CacheItem.CacheState.DOWNLOADED &&
							status != CacheItem.CacheState.PLAYING;
					}
					if ( downloadableItem )
					{
						// Don't offer "Download and Play" while the file is streaming.
						if ( cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING )
							menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
					}
				}

				// A download in progress can be cancelled.
				if ( cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING )
					menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);

				String key = audioItem.uri;
				boolean streamableItem = false;
				if ( cacheService != null )
				{
					CacheItem.CacheState status = cacheService.getStatus(key);
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing. A DOWNLOADING track therefore gets Cancel Download
					// but not Stream.
					streamableItem = status != CacheItem.CacheState.STREAMING &&
						status != CacheItem.CacheState.DOWNLOADING &&
						status != CacheItem.CacheState.DOWNLOADED &&
						status != CacheItem.CacheState.PLAYING;
				}
				if ( streamableItem )
					menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);

				// The track is current only if the service holds this playlist and the position is
				// the playlist's current index.
				boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				// The track being played can be paused.
				if ( isCurrentTrack && audioService.isPlaying() )
					menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);

				// The track being played or paused can be stopped.
				if ( isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()) )
				{
					menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

					if ( audioService != null &&
						 audioService.getCurrentPosition() > 0 )
					{
						menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				// Any other track with a saved position can be rewound.
				else if ( cacheService.getPosition(audioItem.uri) > 0 )
					menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
			}
			else
			{
				boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				// This branch reads the playback state stored on the playlist, which
				// syncServicePlaylist copies from the service, instead of querying the service.
				AudioService.PlaybackState playbackState = playlist.playbackState;
				// Play is offered for every track except the current track while it is Playing.
				if ( !isCurrentTrack ||
					playbackState != AudioService.PlaybackState.Playing )
				{
					menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				}

				if ( isCurrentTrack )
				{
					// Preparing also counts as pausable, so a track still buffering can be paused.
					if ( playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing )
						menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);

					if ( playbackState != AudioService.PlaybackState.Stopped )
						menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

					if ( audioService != null &&
						 audioService.getCurrentPosition() > 0 )
					{
						menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				// Any other track with a saved position can be rewound.
				else if ( cacheService.getPosition(audioItem.uri) > 0 )
					menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);

				// Downloaded files can be deleted.
				if ( audioItem != null && cacheService.isDownloaded(audioItem.uri) )
					menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
			}
		}

		// Share is added whether or not the cache service is bound.
		if ( shareEnabled )
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all receivers with this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38396_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme lookup as not done yet. A value restored from elsewhere is kept.
		if ( themeColor == -1 )
			themeColor = ResourceLookup.getId(this);

		// Restore the track info dialog state and any pending track info request.
		boolean showingTrackInfo;
		if ( savedInstanceState != null )
		{
			// trackInfoShowing restores the info dialog's state, while the local also covers a
			// restored info fetch still in progress.
			showingTrackInfo = savedInstanceState.getBoolean(SAVE_DIALOG_SHOWING);
			trackInfoShowing = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD7_HTML);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
			// A restored pending item means the "getting track info" dialog was up, which also
			// counts as showing track info for the load below.
			if ( pendingItem != null )
				showingTrackInfo = true;

			trackTitle = savedInstanceState.getString(SAVE_TITLE);
			trackAlbum = savedInstanceState.getString(SAVE_ALBUM);
			trackArtist = savedInstanceState.getString(SAVE_ARTIST);
			trackYear = savedInstanceState.getString(SAVE_YEAR);
			trackShoutcast = savedInstanceState.getString(SAVE_SHOUTCAST);
			trackDescription = savedInstanceState.getString(SAVE_DESCRIPTION);
			scrollY = savedInstanceState.getInt(SAVE_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
			// A restored error or status text is shown in the title view again.
			if ( statusText != null )
				showStatus(statusText);

			refreshInProgress = savedInstanceState.getBoolean(SAVE_REFRESH_ACTION_IN_PROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(SAVE_REFRESH_ACTION_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
		}
		else
			showingTrackInfo = false;

		// A track to start once the audio service connects.
		Intent intent = getIntent();
		// Read only on a fresh start. After a rotation the track was already handled, so it is not
		// played again.
		if ( intent != null && savedInstanceState == null )
		{
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is already loading or expanding, for example after a rotation, no second
		// request is started. The result arrives at PlaylistManagerReceiver once onStart registers
		// it.
		if ( !Podcast38396_PlaylistManager.isLoadingOrExpanding(this) )
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38396_track_types, R.array.Podcast38396_track_files);
			if ( playlistExpandable )
			{
				refreshNeeded = true;
				// With no track info dialog restored, a saved playlist up to
				// DateUtils.DAY_IN_MILLIS (86,400,000 ms) old is accepted. Otherwise 0 is passed
				// as the maximum age.
				loadPlaylist(!trackInfoShowing && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id as expandPlaylist uses, so playlists built either way carry one id.
				builder.id = "Podcast38396/podcast_playlist_44";

				// The four arrays are parallel: entry i of files, titles, descriptions and types
				// describes one track.
				builder = builder.addTracks(this, R.array.Podcast38396_track_files, R.array.Podcast38396_track_titles,
					R.array.Podcast38396_track_descriptions, R.array.Podcast38396_track_types);

				builder.source = Playlist.PlaylistSource.MANUAL;

				builder.shuffleMode = getPlayOrder();

				builder.repeatMode = Playlist.RepeatMode.OFF;

				builder.itemClassName = "com.callara.Podcast38396_Episode";

				playlist = builder.build();

				refreshList();
			}
		}
		else
		{
			if ( savedInstanceState == null )
			{
				// On a fresh start the expandable flag is recomputed. After a rotation the
				// restored values are kept.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38396_track_types, R.array.Podcast38396_track_files);
			}

			// Shows the spinner (or queues it until the menu exists) while an expansion is
			// running.
			if ( Podcast38396_PlaylistManager.isExpanding(this) )
				showRefreshAction();
		}

		// Ensure the volume control keys manage the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Record the initial rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, so the rotation stays -1 in that case.
		if ( display != null )
			initialRotation = display.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(
		int id)
	{
		Dialog dialog;

		switch ( id )
		{
			case DIALOG_TRACK_INFO :
				// The inflated view is kept in a field, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(
							DialogInterface dialog,
							int which)
						{
							// Both the OK button and cancelling clear the flag, so a dismissed
							// dialog is not restored after a rotation.
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(
							DialogInterface dialog)
						{
							trackInfoShowing = false;
						}
					})
					.create();
				break;

			case DIALOG_GETTING_TRACK_INFO :
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(
						DialogInterface dialog)
					{
						// Cancel the pending request when the dialog is dismissed.
						if ( pendingTask != null )
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When sharing is visible, the share item is always shown as an action with the share
		// icon. Otherwise it is removed.
		if ( shareVisible )
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null )
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if ( shareItem != null )
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Keep a reference to the refresh item so its progress can be shown.
		if ( refreshNeeded )
		{
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now.
			if ( refreshInProgress )
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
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
		// The running info task is cancelled so its callbacks do not act on a destroyed activity.
		if ( pendingTask != null )
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
			{
				boolean isCurrentTrackInPlaylist = false;
				int currentTrack = -1;
				// goto_current_track needs both this playlist in the service and a current index
				// other than -1. Otherwise a toast explains there is no current track.
				if ( playlist != null && audioService != null )
				{
					isCurrentTrackInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					currentTrack = playlist.getCurrentIndex();
				}
				if ( !isCurrentTrackInPlaylist || currentTrack == -1 )
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					// Show the current track in its detail activity.
					Intent intent = new Intent(this, Podcast38396_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);

					// As with an episode click, the playlist reaches the episode activity through
					// the manager.
					Podcast38396_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				break;
			}

			// Go to the application's preference screen.
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;

			case R.id.refresh:
				// Saving the list position first lets refreshList scroll back to it once the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				// Each repeat item is handled only when a playlist exists. Otherwise it falls
				// through to the superclass.
				if ( playlist != null )
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null )
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			// Share the track being played, or else the playlist's current track.
			case R.id.share:
			{
				String trackName = "";
				// The text is chosen in order: the service's active track with its now-playing
				// text and uri, then the playlist's current item through describeTrack, and
				// finally a "listening to" message with the name looked up for themeColor.
				if ( audioService != null &&
					audioService.hasActiveTrack() )
				{
					String nowPlaying = audioService.getNowPlayingText();
					// Now-playing text equal to the no_track string is treated as absent, leaving
					// only the uri. For example, text "Ep 4" gives the listening_to string with
					// "Ep 4", a space and the item's uri.
					if ( nowPlaying != null &&
						nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)) )
						trackName = getString(R.string.listening_to, nowPlaying);

					// Add the item's link to the message.
					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null )
					{
						if ( trackName.length() > 0 )
							trackName += " ";
						trackName += audioItem.uri;
					}
				}
				else if ( playlist != null &&
					playlist.getCurrentIndex() != -1 )
				{
					trackName = describeTrack(playlist.getCurrentItem());
				}

				if ( trackName.length() == 0 )
					trackName = getString(R.string.listening_to, ResourceLookup.getName(this, themeColor));

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(i);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}

			case R.id.stop:
				if ( audioService != null )
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;

			default :
				handled = false;
				break;
		}

		// Any item not marked handled goes to the base activity.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Remember the list position for the next time the activity opens.
		saveListPosition();

		// Cleared here, and set again in onRetainCustomNonConfigurationInstance during a
		// configuration change.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(
		int id,
		Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if ( id == DIALOG_TRACK_INFO )
		{
			// Nothing is filled when the dialog is not meant to be showing or its view was never
			// inflated.
			if ( !trackInfoShowing ||
				trackInfoView == null ) return;

			View view = null;

			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if ( textView != null )
				{
					// An empty or missing title is replaced by the track_has_no_title string
					// rather than hidden.
					textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}
			}

			// Each section below has a heading, a divider line and a text. All three are shown
			// with the text when the field is non-empty and set to GONE otherwise, so no empty
			// headings remain.
			view = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ( trackArtist != null && trackArtist.length() > 0 )
			{
				if ( view != null )
					view.setVisibility(View.VISIBLE);
				if ( lineView != null )
					lineView.setVisibility(View.VISIBLE);
				if ( textView != null )
				{
					textView.setText(trackArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if ( view != null )
					view.setVisibility(View.GONE);
				if ( lineView != null )
					lineView.setVisibility(View.GONE);
				if ( textView != null )
					textView.setVisibility(View.GONE);
			}

			view = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ( trackAlbum != null && trackAlbum.length() > 0 )
			{
				if ( view != null )
					view.setVisibility(View.VISIBLE);
				if ( lineView != null )
					lineView.setVisibility(View.VISIBLE);
				if ( textView != null )
				{
					textView.setText(trackAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if ( view != null )
					view.setVisibility(View.GONE);
				if ( lineView != null )
					lineView.setVisibility(View.GONE);
				if ( textView != null )
					textView.setVisibility(View.GONE);
			}

			view = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ( trackYear != null && trackYear.length() > 0 )
			{
				if ( view != null )
					view.setVisibility(View.VISIBLE);
				if ( lineView != null )
					lineView.setVisibility(View.VISIBLE);
				if ( textView != null )
				{
					textView.setText(trackYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if ( view != null )
					view.setVisibility(View.GONE);
				if ( lineView != null )
					lineView.setVisibility(View.GONE);
				if ( textView != null )
					textView.setVisibility(View.GONE);
			}

			view = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ( trackShoutcast != null && trackShoutcast.length() > 0 )
			{
				if ( view != null )
					view.setVisibility(View.VISIBLE);
				if ( lineView != null )
					lineView.setVisibility(View.VISIBLE);
				if ( textView != null )
				{
					textView.setText(trackShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if ( view != null )
					view.setVisibility(View.GONE);
				if ( lineView != null )
					lineView.setVisibility(View.GONE);
				if ( textView != null )
					textView.setVisibility(View.GONE);
			}

			view = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ( trackDescription != null && trackDescription.length() > 0 )
			{
				if ( view != null )
					view.setVisibility(View.VISIBLE);
				if ( lineView != null )
					lineView.setVisibility(View.VISIBLE);
				if ( textView != null )
				{
					textView.setText(trackDescription);
					textView.setVisibility(View.VISIBLE);

					// Restore the saved scroll position.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if ( scrollView != null )
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, scrollY);
							}
						});
				}
			}
			else
			{
				if ( view != null )
					view.setVisibility(View.GONE);
				if ( lineView != null )
					lineView.setVisibility(View.GONE);
				if ( textView != null )
					textView.setVisibility(View.GONE);
			}
		}

		else if ( id == DIALOG_GETTING_TRACK_INFO )
		{
			final AudioItem item = pendingItem;
			if ( item != null )
			{
				// Live streams take a separate path: their stream info is fetched over the network
				// unless the same address failed last time, in which case the dialog opens with
				// empty stream info.
				if ( item.type.isLiveStream() )
				{
					// Fetch the stream's info unless this address already failed.
					if ( isNewHtml(item.uri) )
					{
						pendingItem = item;
						Downloader.DownloadListener listener = new Downloader.DownloadListener()
						{
							@Override
							public void onStreamInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int errorCode)
							{
								// Recording the failed url makes isNewHtml refuse it, so the next
								// request for the same stream skips the fetch.
								lastBadHtml = url;
							}
						};
						Downloader task = new Downloader(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingItem = item;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(
						final TrackInfo info)
					{
						// A null result is treated exactly like a failure.
						if ( info == null )
						{
							onTrackInfoFailed();
							return;
						}
						pendingTask = null;
						pendingItem = null;
						if ( handler != null )
						{
							// Created when the activity is constructed, the handler runs this on
							// the main thread, so the dialogs and the track fields are changed
							// there.
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									// Tag metadata wins for the title, falling back to the
									// playlist's title. The stream status section is emptied, so
									// it is hidden.
									trackTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
									trackAlbum = info.album;
									trackArtist = info.artist;
									trackYear = info.year;
									trackShoutcast = "";
									trackDescription = item.description;
									scrollY = 0;
									trackInfoShowing = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}

					public void onTrackInfoFailed()
					{
						pendingTask = null;
						pendingItem = null;
						if ( handler != null )
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Podcast38396.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				};

				if ( item.isAsset() )
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is built from the playlist folder and the uri. For
						// example, folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3", while a
						// null or empty folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws IOException when the asset is missing or stored
						// compressed. That case is handled like any failed lookup.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch ( IOException e )
					{
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if ( handler != null )
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Podcast38396.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}

				// Other files go through a StreamInfoTask.
				StreamInfoTask task = new StreamInfoTask(listener);
				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// The pending item is gone, so get rid of the dialog.
			if ( handler != null )
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Podcast38396.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if ( menuItem != null )
		{
			boolean visible = false;
			if ( playlist != null && audioService != null )
			{
				boolean isCurrentTrackInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Same test as the goto_current_track handler, so the item is visible exactly when
				// selecting it would open a track.
				if ( isCurrentTrackInPlaylist && currentTrack != -1 )
					visible = true;
			}
			menuItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults)
	{
		// Each request code maps to one RingtoneManager type. pendingRequestIndex holds the track
		// chosen before the permission prompt.
		switch ( requestCode )
		{
			case REQUEST_RINGTONE_SET:
			{
				// If request is cancelled, the result arrays are empty.
				if
				(
					grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED
				)
				{
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION_SOUND_SET :
			{
				if
				(
					grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED
				)
				{
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM_SOUND_SET :
			{
				if
				(
					grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED
				)
				{
					setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the pending request.
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return from the stopped state, an expandable playlist is refreshed from the manager's
		// persisted status: an EXPANDED status triggers a new expansion, and a SAVED status
		// reloads the file if it is at most a day old.
		if ( playlistExpandable )
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast38396_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(
		Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the coming destroy as a configuration change. onPause clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved so that onCreate can treat the info fetch as still showing
		// after a rotation.
		if ( pendingItem != null )
			outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingItem);
		outState.putString(SAVE_LAST_BAD7_HTML, lastBadHtml);

		outState.putBoolean(SAVE_DIALOG_SHOWING, trackInfoShowing);

		if ( trackInfoShowing &&
			trackInfoView != null )
		{
			// The scroll position is read from the live dialog view, because the field only holds
			// the value from the last restore.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if ( view != null )
			{
				scrollY = view.getScrollY();
				outState.putInt(SAVE_SCROLL_Y, scrollY);
			}
		}

		outState.putString(SAVE_TITLE, trackTitle);
		outState.putString(SAVE_ALBUM, trackAlbum);
		outState.putString(SAVE_ARTIST, trackArtist);
		outState.putString(SAVE_YEAR, trackYear);
		outState.putString(SAVE_SHOUTCAST, trackShoutcast);
		outState.putString(SAVE_DESCRIPTION, trackDescription);

		outState.putBoolean(SAVE_REFRESH_ACTION_IN_PROGRESS, refreshInProgress);
		outState.putBoolean(SAVE_REFRESH_ACTION_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(SAVE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds to the audio and cache services and registers the broadcast
	 * receivers.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is re-read from preferences on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Both flags are needed: bound means connected, requested means a bind is outstanding, and
		// together they prevent a second bind before the first connects.
		if ( !audioBound && !audioBindRequested )
		{
			audioBindRequested = true;
			Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if ( !cacheBound && !cacheBindRequested )
		{
			cacheBindRequested = true;
			// Starting the service as well as binding it keeps it running after onStop unbinds.
			// BIND_IMPORTANT raises the bound service's priority.
			Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ( cacheBound && cacheService != null )
		{
			// Point the already bound cache service at this activity's cache files.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38396_cache.dat");
		}

		// Each receiver is created and registered only while its field is null, and onStop clears
		// the fields, so a receiver is never registered twice.
		if ( cacheReceiver == null )
		{
			IntentFilter cacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if ( cacheReceiver != null )
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		if ( audioReceiver == null )
		{
			IntentFilter audioFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.callara.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.callara.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
		}

		if ( playlistReceiver == null )
		{
			IntentFilter playlistFilter = new IntentFilter("com.callara.Podcast38396.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.callara.Podcast38396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.callara.Podcast38396.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.callara.Podcast38396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.callara.Podcast38396.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save an expandable playlist unless the manager is busy with it.
		if ( playlistExpandable && !Podcast38396_PlaylistManager.isSavingOrExpanding(this) )
			savePlaylist();

		// The sync task is cancelled before the service fields are cleared below, which the task
		// reads.
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if ( audioBound )
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter drops its reference before cacheService is set to null, so rows stop reading
		// from an unbound service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null )
			adapter.setCacheService((CacheSnapshot) null);

		// The cache state is saved before unbinding, while the service reference still exists.
		AudioCacheService.saveCache(this, cacheService);

		if ( cacheBound )
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Unregister all active receivers.
		if ( cacheReceiver != null )
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if ( audioReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Remove references to views in the UI.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// -1 means no swatch was found, and the previous colour is kept.
		if ( swatchColor != -1 )
			toolbarSwatch = swatchColor;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the track position, the group id the command.
		int position = item.getItemId();
		if ( position == -1 )
			return super.onContextItemSelected(item);

		AudioItem audioItem;

		int command = item.getGroupId();
		switch ( command )
		{
			case GROUP_ASSET_INFO :
				if ( playlist != null )
				{
					audioItem = playlist.getItem(position);
					if ( audioItem != null )
					{
						// onPrepareDialog reads pendingItem to decide what to fetch, so it must be
						// set before showDialog.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case GROUP_RINGTONE :
				if ( canSetRingtone )
				{
					// Writing system settings needs special access on Android 6.0 and above.
					// Without it, the user is first sent to the settings screen.
					if ( canWriteSettings() )
						setRingtoneWithPermission(REQUEST_RINGTONE_SET, position);
					else
						requestWriteSettingsPermission(REQUEST_RINGTONE_SET, position);
				}
				break;

			case GROUP_NOTIFICATION_SOUND :
				if ( canSetNotification )
				{
					if ( canWriteSettings() )
						setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND_SET, position);
					else
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_SET, position);
				}
				break;

			case GROUP_ALARM_SOUND :
				if ( canSetAlarm )
				{
					if ( canWriteSettings() )
						setRingtoneWithPermission(REQUEST_ALARM_SOUND_SET, position);
					else
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND_SET, position);
				}
				break;

			case GROUP_SHARE :
				// Share the selected item.
				if ( shareEnabled )
				{
					Intent intent = null;

					if ( playlist != null )
					{
						audioItem = playlist.getItem(position);
						if ( audioItem != null )
						{
							String message = describeTrack(audioItem);
							// An item that yields no text falls back to the generic "listening to"
							// message.
							if ( message.length() == 0 )
								message = getString(R.string.listening_to, ResourceLookup.getName(this, themeColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if ( intent != null )
						startActivity(intent);
				}
				break;

			case GROUP_DOWNLOAD :
				if ( playlist != null )
				{
					audioItem = playlist.getItem(position);
					if ( audioItem != null &&
						 audioItem.isRemote() &&
						 !audioItem.type.isLiveStream() )
					{
						// Each download gets its own request code from IdGenerator, so its
						// PendingIntent does not replace one from an earlier download.
						PendingIntent autoPlayPendingIntent = buildPlayPendingIntent(
							this, playlist, position, audioItem.title, IdGenerator.nextId());
						if ( autoPlayPendingIntent != null )
						{
							// A bound service is called directly. Otherwise the same request is
							// sent as a DOWNLOAD intent with the auto-play PendingIntent as an
							// extra.
							if ( cacheService != null )
								cacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
							else
							{
								Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.callara.extra.AUTOPLAY", true);
								intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case GROUP_DOWNLOAD_ONLY :
				if ( playlist != null )
				{
					audioItem = playlist.getItem(position);
					if ( audioItem != null &&
						audioItem.isRemote() &&
						!audioItem.type.isLiveStream() )
					{
						if ( cacheService != null )
						{
							// Download-only passes no PendingIntent, and the intent fallback sets
							// AUTOPLAY to false.
							cacheService.download(audioItem.uri, false);
						}
						else
						{
							Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.callara.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case GROUP_CANCEL_DOWNLOAD :
				if ( playlist != null && cacheService != null )
				{
					audioItem = playlist.getItem(position);
					if ( audioItem != null )
						cacheService.cancelDownload(audioItem.uri);
				}
				break;

			// Streaming and playing both start the track.
			case GROUP_STREAM :
			// Stream and Play take the same path: playTrack decides from the cache state whether a
			// saved position is resumed.
			case GROUP_PLAY :
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case GROUP_PAUSE :
				// Pause only if this is the player's current track.
				if ( audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position) )
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case GROUP_STOP :
				// Stop only if this is the player's current track.
				if ( audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position) )
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case GROUP_REWIND :
				if ( audioService != null && playlist != null )
				{
					boolean rewound = false;
					// For the current track the player seeks to 0 and the saved position is reset.
					// For any other track only the saved position is reset, which requires the
					// cache service.
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position) )
					{
						// Rewind the player's current track.
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);

						if ( cacheService != null )
							cacheService.setLevel(playlist.getUri(position), 0);
						rewound = true;
					}
					// Otherwise, reset the track's saved position.
					else if ( cacheService != null )
					{
						cacheService.setLevel(playlist.getUri(position), 0);
						rewound = true;
					}

					// The list is redrawn only when something was reset, so the rewind indicator
					// clears.
					if ( rewound )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case GROUP_DELETE :
				if ( playlist != null )
				{
					audioItem = playlist.getItem(position);
					if ( audioItem != null )
					{
						// As with downloads, a bound service is called directly, and otherwise a
						// DELETE intent reaches the cache service.
						if ( cacheService != null )
							cacheService.deleteDownload(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default :
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Shows the refresh progress, or remembers to show it once the refresh
	 * menu item exists.
	 */
	private void showRefreshAction()
	{
		// When the menu item exists the spinner shows at once. Otherwise refreshInProgress records
		// the request and onCreateOptionsMenu replays it.
		if ( refreshItem != null )
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}

	private void hideRefreshAction()
	{
		if ( refreshItem != null )
			MenuItemCompat.collapseActionView(refreshItem);

		// Cleared whether or not the item exists, so a stopped refresh is never replayed later.
		refreshInProgress = false;
	}

	/**
	 * Saves the playlist to the playlist file.
	 */
	private void savePlaylist()
	{
		Intent managerIntent = new Intent("com.callara.Podcast38396.PlaylistManager.action.SAVE", null, this, Podcast38396_PlaylistManager.class);
		managerIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38396_playlist.json");
		// The intent carries only the file name, so the playlist itself is handed over through the
		// manager's static current playlist before the service starts.
		Podcast38396_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Loads the saved playlist, if any, that is no older than <i>maxAge</i>.
	 */
	private void loadPlaylist(
		long maxAge)
	{
		Intent managerIntent = new Intent("com.callara.Podcast38396.PlaylistManager.action.LOAD", null, this, Podcast38396_PlaylistManager.class);
		managerIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38396_playlist.json");
		// The maximum age goes to the manager, which broadcasts PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED afterwards.
		managerIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.callara.Podcast38396.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38396_PlaylistManager.class);

		// Start from a default playlist; the manager expands it in the background.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.id = "Podcast38396/podcast_playlist_44";

		builder.source = Playlist.PlaylistSource.MANUAL;

		builder.shuffleMode = getPlayOrder();

		builder.repeatMode = Playlist.RepeatMode.OFF;

		builder.itemClassName = "com.callara.Podcast38396_Episode";

		Podcast38396_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38396_track_files);
		intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38396_track_titles);
		intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38396_track_descriptions);
		intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38396_track_types);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38396_playlist.json");
		// The manager is asked to save after expanding, so the file is ready for the next
		// loadPlaylist.
		intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshAction();
	}

	// ============ Implementation of the view's onClick listener interface =============

	/**
	 * Handles the play, pause, stop, previous, next, shuffle and repeat
	 * buttons.
	 */
	@Override
	public void onClick(View view)
	{
		if ( view == null ) return;

		Intent intent;
		final int id = view.getId();
		if ( id == R.id.play )
		{
			if ( audioService != null )
			{
				// Play always hands this playlist to the service first, so pressing play moves
				// playback onto this list. The track index is the playlist's current one, or 0
				// without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if ( id == R.id.pause )
		{
			if ( audioService != null )
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		else if ( id == R.id.stop )
		{
			if ( audioService != null )
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		else if ( id == R.id.prev )
		{
			// Let the player handle it if it is playing this playlist.
			if ( isPlayingThisPlaylist() )
			{
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if ( id == R.id.next )
		{
			// Let the player handle it if it is playing this playlist.
			if ( isPlayingThisPlaylist() )
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if ( playlist != null )
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if ( id == R.id.indicator_shuffle )
		{
			String message = null;
			Playlist.ShuffleMode shuffleMode;
			if ( getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL )
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
		}

		else if ( id == R.id.indicator_repeat )
		{
			// Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF. With
			// no playlist the current mode counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each tap moves on from the playlist's current mode.
			switch ( repeatMode )
			{
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default :
					break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Shows <i>status</i> in the track title view.
	 */
	private void showStatus(String status)
	{
		// The text is stored before the view is touched, so it is saved even when the view is
		// missing.
		statusText = status;

		if ( titleView == null )
			titleView = (TextView) findViewById(R.id.track_title);
		if ( titleView != null )
			titleView.setText(status);
	}

	private void showCurrentTime(String time)
	{
		// The view is found lazily and cached. onStop does not clear it.
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if ( currentTimeView != null )
			currentTimeView.setText(time);
	}

	private static String formatTime(int position)
	{
		// The position is in whatever unit the audio service reports, passed on unchanged to
		// TimeFormatter.
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Returns the "listening to" text for a track: its title with album,
	 * artist and date in parentheses where present, followed by its link.
	 */
	private String describeTrack(
		AudioItem audioItem)
	{
		String text = "";

		if ( audioItem != null )
		{
			String title = audioItem.title;
			if ( title != null && title.length() > 0 )
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.date;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Details appear in parentheses after the title in the order album, artist, date,
				// separated by commas. For example, artist "Band" with a parsed date gives "Title
				// (Band, <date>)", followed by a space and the uri.
				if ( hasAlbum ||
					 hasArtist ||
					 hasYear )
				{
					String details = title + " (";
					if ( hasAlbum )
					{
						details += album;
						if ( hasArtist )
							details += ", " + artist;
						if ( hasYear )
						{
							// The stored date string is parsed by DateParser and formatted as an
							// abbreviated date for the current locale.
							Date date = DateParser.parse(year);
							details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if ( hasArtist )
					{
						details += artist;
						if ( hasYear )
						{
							Date date = DateParser.parse(year);
							details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if ( hasYear )
					{
						Date date = DateParser.parse(year);
						details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title = details + ")";
				}
				text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			}
			else
			{
				// Without a title only the uri is used. If both are empty the text stays empty,
				// and the message is the bare listening_to string.
				String link = audioItem.uri;
				if ( link != null && link.length() > 0 )
					text = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * These fixed switches make every call to them constant: hasPlayerControls and
	 * showsNowPlayingText return false, isCacheStatusEnabled returns true, isAutoRefreshEnabled
	 * returns false, and getDefaultRepeatMode returns OFF.
	 */
	private static boolean hasPlayerControls()
	{
		return false;
	}

	private static boolean showsNowPlayingText()
	{
		return false;
	}

	private static boolean isCacheStatusEnabled()
	{
		return true;
	}

	private static boolean isAutoRefreshEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * The three ringtone codes serve as runtime permission request codes and as pendingRequestCode
	 * values. The settings-screen request uses 50, so all four values must stay distinct.
	 */
	private static final int REQUEST_RINGTONE_SET = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_SET = 2;
	private static final int REQUEST_ALARM_SOUND_SET = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Intent extra naming the track to play once the audio service connects.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	// Keys for all members we save on instance resumption.
	private static final String SAVE_DIALOG_SHOWING = "ShowingTrackInfo";
	private static final String SAVE_TITLE = "TrackInfoTitle";
	private static final String SAVE_ALBUM = "TrackInfoAlbum";
	private static final String SAVE_ARTIST = "TrackInfoArtist";
	private static final String SAVE_YEAR = "TrackInfoYear";
	private static final String SAVE_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVE_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String SAVE_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVE_STATUS_TEXT = "StatusText";
	private static final String SAVE_REFRESH_ACTION_IN_PROGRESS = "StartProgressWhenActionReady";
	private static final String SAVE_REFRESH_ACTION_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Keys in the activity's preferences.
	private static final String PREFERENCE_LIST_INDEX = "listIndex";
	private static final String PREFERENCE_PLAYER_STATE = "playerState";
	private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";

	/**
	 * Ids passed to showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups.
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_ASSET_INFO = 6;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_DOWNLOAD = 11;
	private static final int GROUP_DOWNLOAD_ONLY = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;

	private static boolean canDownload;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private CacheSnapshot cacheListener;

	/**
	 * The starting rotation.
	 */
	private int initialRotation = -1;

	/**
	 * The playlist shown by this activity.
	 */
	private Playlist playlist;

	/**
	 * cacheBound means connected, while cacheBindRequested means a bind was issued. onStop resets
	 * both.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Holds the most recent sync task, which onStop cancels.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;

	// ============ AudioService-related properties. ===============

	private AudioService audioService;
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	private String statusText;

	/**
	 * Seek bar view for displaying progress.
	 */
	private SeekBar seekBar;

	/**
	 * Current playback time.
	 */
	private TextView currentTimeView;

	/**
	 * Text view that displays the status text.
	 */
	private TextView titleView;

	/**
	 * Which visibility the blink runnable applies next.
	 */
	private boolean blinkOn = false;

	/**
	 * Handle for posting events to the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The refresh menu item, present only when the playlist is expandable.
	 */
	private MenuItem refreshItem;

	/**
	 * refreshInProgress means a spinner is waiting for the refresh item. refreshNeeded means the
	 * menu keeps the refresh item. playlistExpandable records whether the playlist comes from the
	 * manager.
	 */
	private boolean refreshInProgress;
	private boolean refreshNeeded;
	private boolean playlistExpandable;

	/**
	 * Displays transient messages.
	 */
	private Toast toast = null;

	private int toolbarSwatch;

	private int unsetPositionX = -536870913;
	private int unsetPositionY = -536870913;

	/**
	 * Outstanding task fetching info for pendingItem.
	 */
	TrackInfoTask pendingTask;

	/**
	 * The item whose info is being fetched.
	 */
	AudioItem pendingItem;

	// copies of the data in trackInfoView for configuration changes
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int scrollY;

	/**
	 * True while the track info dialog should be shown. It is saved across rotation and cleared by
	 * the dialog's OK and cancel listeners.
	 */
	boolean trackInfoShowing;

	private View trackInfoView;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	int themeColor = -1;

	/**
	 * Track to start once the audio service connects, or -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Requests playback of track 0 when no explicit track was given.
	 */
	private boolean autoPlayPending;

	private boolean configChanging;

	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * -1 in both fields means no ringtone request is waiting for a permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestIndex = -1;

	/**
	 * URL whose stream info could not be fetched.
	 */
	volatile String lastBadHtml;

	/**
	 * Synchronizes the cache service's statuses with the playlist and the
	 * audio service's state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Object doInBackground(
			Object... params)
		{
			// The field is read into a local once, so a playlist swapped mid-run is not seen.
			Playlist currentPlaylist = playlist;
			// A local copy, so onStop clearing the field cannot affect a running pass.
			final AudioCacheService cacheService = Podcast38396.this.cacheService;
			boolean changed = false;

			if ( currentPlaylist != null && cacheService != null )
			{
				boolean isExternalStorageWritable = StorageUtils.isDownloadAllowed();
				boolean isDownloadAllowed = StorageUtils.isDownloadAllowed();

				if ( audioService != null )
				{
					boolean isCurrentTrackInPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in for the
					// playing track, so no row matches it.
					AudioItem playingItem = isCurrentTrackInPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = currentPlaylist.size();
					changed = false;
					// The loop checks isCancelled on every track, so a cancel from onStop ends the
					// pass early.
					for ( int i = 0; i < trackCount && !isCancelled(); i++ )
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if ( audioItem != null )
						{
							String key = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(playingItem);

							if ( cacheService.containsEntry(key) )
							{
								CacheItem cacheItem = cacheService.getItem(key);
								if ( cacheItem.downloaded )
								{
									// The downloaded file is gone, so clear its flag.
									if ( !(isExternalStorageWritable && isCachedFileAvailable(cacheService, cacheItem.fileName)) )
									{
										cacheService.setFlag(key, false);
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// A DOWNLOADED state without the flag is settled by the disk:
									// the flag is set if the file exists, otherwise the state
									// returns to NONE.
									if ( isExternalStorageWritable && isCachedFileAvailable(cacheService, cacheItem.fileName) )
										cacheService.setFlag(key, true);
									else
										cacheService.setStatus(key, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are started again when downloads are allowed,
								// but only for remote tracks that are not live streams.
								if ( isDownloadAllowed && status == CacheItem.CacheState.QUEUED )
								{
									// Start queued downloads.
									if ( audioItem.isRemote() && !audioItem.type.isLiveStream() )
										cacheService.download(audioItem.uri, false);
								}
								else if ( (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
									(!isCurrentTrackInPlaylist || !isCurrentTrack) )
								{
									// Only the current track can be playing.
									cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if ( isCurrentTrackInPlaylist && isCurrentTrack )
							{
								// Mirror the player's state on the current track.
								if ( audioService.isPlaying() )
								{
									// The current track mirrors the player: STREAMING or PLAYING
									// while playing, PAUSED while paused. In any other state the
									// track is skipped without marking a change.
									cacheService.setStatus(key, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else
								{
									if ( !audioService.isPaused() )
										continue;
									cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// With no audio service only the downloaded flags are reconciled, since there
					// is no playing track to compare with.
					int trackCount = currentPlaylist.size();
					changed = false;
					for ( int i = 0; i < trackCount && !isCancelled(); i++ )
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if ( audioItem != null )
						{
							String key = audioItem.uri;
							if ( cacheService.containsEntry(key) )
							{
								CacheItem cacheItem = cacheService.getItem(key);
								if ( cacheItem.downloaded )
								{
									if ( isExternalStorageWritable && isCachedFileAvailable(cacheService, cacheItem.fileName) )
										continue;
									cacheService.setFlag(key, false);
								}
								else
								{
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
										continue;
									if ( isExternalStorageWritable && isCachedFileAvailable(cacheService, cacheItem.fileName) )
										cacheService.setFlag(key, true);
									else
										cacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if ( playlist != null )
			{
				AudioCacheService service = cacheService;
			}

			// The flag is boxed into a Boolean, which onPostExecute unboxes.
			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// onPostExecute runs on the main thread, and the list is redrawn only when this pass
			// changed some status and was not cancelled.
			if ( !isCancelled() && changed && recyclerView != null )
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void startCacheSync()
	{
		// A new task is built on every call. On API 11 and later, execute() uses AsyncTask's
		// serial executor, so passes from repeated calls run one after another.
		cacheSyncTask = new CacheSyncTask();
		if ( cacheSyncTask != null )
			cacheSyncTask.execute();
	}

	private boolean isCachedFileAvailable(AudioCacheService service, String fileName)
	{
		// True only for a non-empty file name whose path, resolved by the service, exists on disk.
		return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String description)
	{
		// An explicit PLAY intent for AudioService that carries the track index, player type 2,
		// the playlist id when there is one, and the manager prefix.
		Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);

		intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		if ( playlist != null )
			intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);

		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38396_PlaylistManager.getPrefix());
		if ( description != null && !description.isEmpty() )
			intent.putExtra("com.callara.extra.TITLE", description);

		// Lets the service reload the playlist if it needs to.
		Intent loadIntent = Podcast38396_PlaylistManager.createLoadIntent(context, "Podcast38396_playlist.json");
		// The embedded PendingIntent starts the manager's load of the saved playlist file, with a
		// fresh request code from IdGenerator.
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));

		return intent;
	}

	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String description, int intentId)
	{
		// Wraps the play intent in a service PendingIntent under the caller's request code. The
		// download-and-play entry passes it to the cache service.
		return PendingIntent.getService(context, intentId, buildPlayIntent(context, playlist, trackIndex, description), 0);
	}

	/**
	 * Sets the repeat mode in the audio service, the playlist and the
	 * preferences, and shows <i>message</i> if there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode is written to the service, the playlist and shared preferences, so playback,
		// the list and the next launch agree.
		if ( audioService != null )
			audioService.setRepeatMode(repeatMode);

		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
		if ( prefs != null )
		{
			SharedPreferences.Editor pEdit = prefs.edit();
			if ( pEdit != null )
			{
				pEdit.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the preference is stored before the toast shows.
				pEdit.commit();
			}
		}

		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if ( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Makes the track at <i>index</i> current and asks the audio service to
	 * play it, resuming from its saved position if there is one.
	 */
	protected void playTrack(int index)
	{
		AudioItem audioItem = null;

		// The index is made current first, so the playlist handed to the service already points at
		// the chosen track.
		if ( playlist != null )
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null )
			audioItem = adapter.getItem(index);

		if ( audioItem != null &&
			audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.callara.extra.TRACK_INDEX", index);

			if ( cacheService != null )
			{
				// A saved position of 0 or more is sent as SEEK_TO, so playback resumes where the
				// cache recorded it. A negative value means none was saved.
				int position = cacheService.getPosition(audioItem.uri);
				if ( position >= 0 )
					intent.putExtra("com.callara.extra.SEEK_TO", position);
			}

			startService(intent);

			// Cleared so the next showStatus finds the title view again.
			titleView = null;

			if ( !audioBound )
			{
				audioBindRequested = true;
				// If the service is not bound yet, the play intent is also used to bind, so the
				// connection callback can finish setup.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands the playlist to the adapter, restores the scroll position and
	 * starts any pending auto-play.
	 */
	private void refreshList()
	{
		if ( recyclerView == null )
			return;

		if ( recyclerView.getAdapter() == null )
		{
			// The first call creates the adapter with this activity as all three listeners and the
			// podcast row layout. Later calls swap its playlist and cache service.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast38396));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist(playlist);
				if ( cacheService != null )
					adapter.setCacheService(cacheService);
			}
		}

		restoreScrollPosition();

		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist. For example, when paused on this same playlist, nothing starts but the
				// request is still cleared.
				if ( audioService.isStopped() || audioService.isPaused() && !wasPlaying )
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if ( !autoPlayPending )
					return;

				boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || audioService.isPaused() && !wasPlaying )
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getPlayOrder()
	{
		// The result is SEQUENTIAL in every case, since the local is set before the null test.
		Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if ( playOrder == null )
		{
			if ( playlist != null )
				playOrder = playlist.shuffleMode;
			else if ( audioService != null )
				playOrder = audioService.getShuffleMode();
			else
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playOrder;
	}

	/**
	 * Scrolls to the list position saved by saveListPosition().
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ( prefs != null )
		{
			// Defaults to row 0 when no position was saved.
			int index = prefs.getInt(PREFERENCE_LIST_INDEX, 0);
			if ( layoutManager != null )
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition()
	{
		if ( layoutManager != null )
		{
			// NO_POSITION, returned when no row is fully visible, is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( pos == RecyclerView.NO_POSITION )
				pos = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null )
			{
				SharedPreferences.Editor pEdit = prefs.edit();
				if ( pEdit != null )
				{
					pEdit.putInt(PREFERENCE_LIST_INDEX, pos);

					// Save the current playlist state.
					if ( playlist != null )
					{
						// The playback state name and current index go to the same preferences as
						// the list position.
						pEdit.putString(PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
						pEdit.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					pEdit.commit();
				}
			}
		}
	}

	/**
	 * Tests whether the player is playing this playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Android 6.0+ requires the user to grant write access to system settings;
	 * earlier versions always allow it.
	 */
	private boolean canWriteSettings()
	{
		// Before Android 6.0 no special access is needed, so true is returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. Only a reported PHONE_TYPE_NONE rules out
		// ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// Remember the request so it can continue once access is granted.
		pendingRequestCode = requestCode;
		// Kept so onActivityResult can continue with the same track once the settings screen
		// returns.
		pendingRequestIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(
					DialogInterface dialog,
					int which)
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE :
						{
							// The result comes back in onActivityResult(...).
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI sends the user to this app's own write-settings
							// page. The outcome arrives in onActivityResult with
							// REQUEST_WRITE_SETTINGS_PERMISSION.
							intent.setData(Uri.parse("package:com.callara"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE :
						default :
						{
							pendingRequestCode = -1;
							pendingRequestIndex = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(
					DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestIndex = -1;
				}
			});
	}

	/**
	 * Requests storage permission if needed, then sets the track as ringtone,
	 * notification or alarm sound.
	 */
	private void setRingtoneWithPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRequestIndex = index;

		// There are three outcomes: a rationale dialog that requests the permission on OK, a
		// direct permission request, or an immediate set when storage access is already granted.
		// The first two finish in onRequestPermissionsResult.
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			// Should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(
							DialogInterface dialog,
							int which)
						{
							switch ( which )
							{
								case DialogInterface.BUTTON_POSITIVE :
									// pendingRequestCode, set above, becomes the request code, so
									// onRequestPermissionsResult picks the matching ringtone type.
									ActivityCompat.requestPermissions(Podcast38396.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE :
								default :
									pendingRequestCode = -1;
									pendingRequestIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(
							DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestIndex = -1;
						}
					});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Permission has already been granted.
		switch ( requestCode )
		{
			case REQUEST_RINGTONE_SET :
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_SOUND_SET :
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_SOUND_SET :
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default :
				break;
		}

		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Asks SetRingtoneService to set the track at <i>index</i> as the given
	 * RingtoneManager type.
	 */
	private void setAsRingtone(int index, int type)
	{
		// The checks run in order (storage mounted, playlist present, valid item, not a live
		// stream, ringtone only on a phone), and each failure shows its own toast.
		if ( !isExternalStorageMounted() )
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if ( playlist == null )
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if ( audioItem == null )
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if ( audioItem.type.isLiveStream() )
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs a phone. Notification and alarm sounds are allowed on any
		// device.
		if ( !isPhone() && type == RingtoneManager.TYPE_RINGTONE )
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE :
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM :
				resId = R.string.alarm_sound;
				break;
			default :
				// Callers pass only the three RingtoneManager constants above. Any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Shows a message dialog whose buttons share one listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean isNewHtml(String html)
	{
		// False for a null address and for the address that failed last.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Shows the track info dialog for <i>item</i> with the given stream info.
	 */
	private void showTrackInfo(
		final AudioItem item,
		final StreamInfo shoutcastInfo)
	{
		// The request is no longer pending.
		pendingTask = null;
		// Cleared before posting, so a cancel arriving meanwhile finds no task to cancel.
		pendingItem = null;

		if ( handler != null )
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						setTrackInfo(item, shoutcastInfo);
						scrollY = 0;
						trackInfoShowing = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewHtml(item.uri);
					}
				});
		}
	}

	/**
	 * Fills the track info fields from <i>item</i> and its stream info.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo shoutcastInfo)
	{
		String status;
		// The comparison with StreamInfo.empty() is by reference, so only that exact instance
		// counts as no stream info.
		if ( shoutcastInfo != null && shoutcastInfo != StreamInfo.empty() )
		{
			String linefeed = System.getProperty("line.separator");

			// Append the station name to the title when there is one.
			if ( shoutcastInfo.getSongTitle().length() > 0 )
				trackTitle = item.title + linefeed + linefeed + shoutcastInfo.getSongTitle();
			else
				trackTitle = item.title;

			StringBuilder builder = new StringBuilder();
			// Any non-zero status reads as online. The listener counts and bitrate follow on
			// separate lines.
			builder.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			builder.append(linefeed).append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)));
			builder.append(linefeed).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)));
			builder.append(linefeed).append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)));
			builder.append(linefeed).append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)));
			status = builder.toString();
		}
		else
		{
			trackTitle = item.title;
			status = "";
		}
		trackShoutcast = status;

		// The tag fields are emptied, so their sections are hidden for streams.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	@Override
	public void onActivityResult(
		int requestCode,
		int resultCode,
		Intent intent)
	{
		if ( requestCode == REQUEST_WRITE_SETTINGS_PERMISSION )
		{
			if ( canWriteSettings() )
			{
				// Access granted, so continue the pending request.
				if ( pendingRequestCode != -1 &&
					pendingRequestIndex != -1 )
				{
					setRingtoneWithPermission(pendingRequestCode, pendingRequestIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		}
		// The base activity receives every result, including this one.
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
