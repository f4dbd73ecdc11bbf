/*
 * Shows a podcast's episodes in a RecyclerView and controls their playback through a bound audio
 * service and a bound download-cache service. The playlist is built in one of two ways: directly
 * from resource arrays, or through a playlist manager service that loads, expands and saves a JSON
 * file and reports back by local broadcast. onStart binds both services and registers four local
 * broadcast receivers, and onStop undoes all of it, so every callback that touches audioService or
 * cacheService must cope with them being null. Receivers, the service connections and a background
 * RefreshCacheTask keep three things in step: this activity's playlist, the service's playlist and
 * each track's cache state. Row context menus carry the action as the group id and the track index
 * as the item id, and a track-info dialog fetches metadata asynchronously.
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
import android.content.res.Resources;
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

public class Podcast38384 extends AndromoActivity
							implements
								View.OnClickListener,
								PlaylistAdapter.EpisodeClickListener,
								PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares it; it is only consulted by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism: DIALOG_GETTING_INFO
	 * is the spinner shown while metadata is fetched, and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Handles the playlist manager's broadcasts. LOADED replaces the playlist and saves it back;
	 * NOT_LOADED falls back to expanding the list from resource arrays. EXPANDED replaces the
	 * playlist without saving it here, because the expand request already asks the manager to
	 * save, and then stops the refresh spinner. An ERROR_EXPANDING status also stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.Podcast38384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, because the comparison needs
				// the old list. It is also true when the service has no playlist at all, so the
				// new list is handed to the service in that case too.
				boolean isPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat and shuffle modes are taken from this activity's defaults, not from the
				// loaded file, and are written onto the new playlist before anything else sees it.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = currentPlayOrder();
				Playlist newPlaylist = Podcast38384_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Must run before setupRecyclerAdapter so the adapter draws the current-track
					// index carried over from the service's copy. alignPlaylist also passes the
					// new list to the service when it is connected.
					alignPlaylist(playlist);

					setupRecyclerAdapter();
					// savePlaylist also places this list in the manager's static current-playlist
					// slot before asking it to write the JSON file.
					savePlaylist();
					
					if (isPlayingThis)
					{
						audioService.setPlaylist(playlist);
						// Every place in this activity that hands the service a playlist also sets
						// playerType to 2, the same value the play intents carry as PLAYER_TYPE.
						audioService.playerType = 2;
					}
					
					updateListUi();
					updateButtonsUi();
					updateControlsUi();
					
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.callara.Podcast38384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports it could not load the saved file, the list is rebuilt
				// from the resource arrays, and the result arrives later as PLAYLIST_EXPANDED.
				requestPlaylistExpand();
			}
			else if ("com.callara.Podcast38384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = currentPlayOrder();
				Playlist newPlaylist = Podcast38384_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					alignPlaylist(playlist);

					setupRecyclerAdapter();
					
					if (isPlayingThis)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					updateControlsUi();
					
					supportInvalidateOptionsMenu();
				}
				
				// Sits outside the null check so the spinner started by requestPlaylistExpand
				// stops even when no playlist was produced.
				stopRefreshAnimation();
			}
			else if ("com.callara.Podcast38384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.callara.Podcast38384.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException if the extra is not the name of a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Handles the audio service's broadcasts, but only while the service is playing this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts about another playlist are dropped so they cannot move this list's seek
			// bar or redraw its rows.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("com.callara.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.callara.extra.STATE");
				intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

				// A full redraw lets every row's play, pause and stream icon follow the new player
				// state.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)
				{
					recyclerAdapter.notifyDataSetChanged();
				}
			}
	        else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
	        {
	        	if (seekBar != null)
	        	{
		        	// The seek position moves the slider thumb and the elapsed-time label
		        	// together; without a seek bar the button state is refreshed instead.
		        	int currentPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(currentPosition);
		        	
		        	setCurrentTimeText(formatTime(currentPosition));
	        	}
	        	else
	        	{
	        		updateButtonsUi();
	        	}
	        }
	        else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        {
	        	updateTrackInfoUi();
	        }
	        else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
	        {
	        }
	        else if ("com.callara.broadcast.ERROR".equals(action))
	        {
	        	String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
	        	if (error != null)
	        	{
	        		// setStatusText also stores the message in statusText, so it is saved in
	        		// onSaveInstanceState and shown again after recreation.
	        		setStatusText(error);
	        	}
	        }
		}
	}
	
	/**
	 * Handles the cache service's broadcasts. Every one first calls updateControlsUi;
	 * STATUS_CHANGE redraws the rows, DELETED warns when the file belonged to this playlist,
	 * LOADED starts a reconciliation pass, and ERROR shows the message in a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateControlsUi();

			String action = intent.getAction();
			
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Update everything
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)
				{
					recyclerAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
							|| "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uri != null && uri.length() > 0
								&& playlist != null)
				{
					playlist.indexOfUri(uri);
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uri != null && uri.length() > 0
								&& playlist != null)
				{
					// indexOfUri returns -1 for a uri that is not in this playlist, so downloads
					// removed for other playlists produce no toast.
					if (playlist.indexOfUri(uri) != -1)
					{
						// Selected track was deleted
						Toast.makeText(Podcast38384.this,
										R.string.downloaded_file_deleted,
										Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if (filename != null)
				{
					// These are the two cache files named in onStart and cacheConnection. Once
					// either has finished loading, the cache states are compared again against the
					// files on disk and the player.
					if (filename.equals("audio_cache.dat")
									|| filename.equals("Podcast38384_cache.dat"))
					{
						startRefreshTask();
						
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null)
						{
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast38384.this,
									errorMessage,
									Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.callara.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	// Brings the cache states in line with the files on disk and the player state
	final class RefreshCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		public RefreshCacheTask()
		{
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changesMade = false;
			// The service is read once, so a stop on the main thread cannot pull it away mid-pass.
			AudioCacheService cacheService = Podcast38384.this.cacheService;
			// Copied into a local for the same reason as the service, so the list being walked
			// cannot change if a receiver swaps the field mid-pass.
			Playlist playlist = Podcast38384.this.playlist;
			
			if (playlist != null && cacheService != null)
			{
				// Both flags are read once per pass. If storage is unavailable, exists is false
				// for every item, so every downloaded flag is cleared in this pass.
				boolean storageReady = StorageUtils.isExternalStorageAvailable();
				boolean networkEnabled = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, the current item is AudioItem.empty(), so
					// the current-item fix-ups below are skipped through isPlayingThis.
					AudioItem currentItem = isPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();
					
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							
							if (cacheService.containsEntry(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								
								// Two opposite repairs: a downloaded flag with no file behind it
								// is cleared, and a DOWNLOADED state without the flag either gains
								// the flag when the file exists or falls back to NONE.
								if (cacheItem.downloaded)
								{
									boolean exists = storageReady && cacheFileExists(cacheService, cacheItem.fileName);

									if (!exists)
									{
										cacheService.setFlag(uri, false);
										changesMade = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = storageReady && cacheFileExists(cacheService, cacheItem.fileName);
									
									if (exists)
									{
										cacheService.setFlag(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
	
									changesMade = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads are restarted only when downloads are currently
								// allowed, and only for remote items that are not live streams.
								if (networkEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote())
									{
										if (!item.type.isLiveStream())
										{
											cacheService.download(item.uri, false);
										}
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Check for stuck or "always playing" progress bars
									if (!isPlayingThis || !isCurrentItem)
									{
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changesMade = true;
									}
								}
							}
							
							// Fix up playing/paused icons
							if (isPlayingThis && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								else
								{
									continue;
								}
								changesMade = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the disk checks are done; queued downloads are
					// not restarted and no playing states are touched.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							
							if (cacheService.containsEntry(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								
								if (cacheItem.downloaded)
								{
									boolean exists = storageReady && cacheFileExists(cacheService, cacheItem.fileName);

									if (exists)
									{
										// A downloaded flag that matches an existing file is
										// already correct, so nothing is counted as changed.
										continue;
									}

									cacheService.setFlag(uri, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = storageReady && cacheFileExists(cacheService, cacheItem.fileName);
									
									if (exists)
									{
										cacheService.setFlag(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
	
								}
								else
								{
									// Only update for files we recognize
									continue;
								}

								changesMade = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}
			
			return changesMade;
		}
		
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Redraws only when something changed and the task was not cancelled; onStop cancels
			// the task, so a pass that finishes after the activity stops leaves the list alone.
			if (!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)
				{
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
		
	/**
	 * Stays -1 until onCreate looks it up through ResourceLookup.getId; share messages use it to
	 * fetch the podcast's name when they have no track text.
	 */
	int podcastId = -1;
	
	/**
	 * Static and shared by all instances; populateContextMenu shows the download entries only when
	 * it is true.
	 */
	private static boolean downloadMenuEnabled;

	/**
	 * These request codes are stored as pendingRequestCode and then select the ringtone type in
	 * setRingtoneWithPermission and onRequestPermissionsResult, so they must stay distinct.
	 */
	private final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending ringtone action.
	 */
	private final static int REQUESTED_PERMISSIONS_WRITE_SETTINGS = 50;

	/**
	 * Together these remember which ringtone action and which track are waiting for a permission
	 * answer. -1 means nothing is pending, and every path that abandons the action resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Non-null only while the options menu keeps the refresh item; startRefreshAnimation and
	 * stopRefreshAnimation expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	// For techniques that need a retained instance across re-creation of the activity
	private boolean retainingInstance;

	private LocalBroadcastManager broadcastManager;

	// Handle to the media service
	private AudioService audioService;
	/**
	 * serviceBindRequested blocks a second bindService between the bind call and
	 * onServiceConnected; onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	private AudioCacheService cacheService;
	/**
	 * The cache-service counterparts of the audio bind flags, cleared in onStop only when
	 * cacheBound is true.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	// Broadcast receiver for handling service callbacks
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;

	private RefreshCacheTask refreshTask;
	
	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	// Data
	private Playlist playlist;
	
	private CacheSnapshot cacheSource;

	// UI components
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
    
	private int toolbarColor;

	/**
	 * One Toast is reused so that quick repeat-mode taps replace the text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;

	private int cachedSeekPosition = -536870913;
	private int cachedPlayPosition = -536870913;

	/**
	 * The three permission flags gate context-menu groups 1 to 3 in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Set when the spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner and clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored across
	 * recreation together with playlistExpandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	
	/**
	 * Created on the main thread during construction, so posting to it moves metadata callbacks
	 * and dialog work onto the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	
	/**
	 * Track to start on its own, read from the launching intent only on a fresh start. It is
	 * consumed and reset to -1 by whichever of onServiceConnected and setupRecyclerAdapter first
	 * sees both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;

	/**
	 * When the service connects, it is given this activity's playlist if it has none or an empty
	 * one. If it already holds the same playlist, its instance is adopted instead, so the running
	 * session keeps its index and state. Any pending autoplay then starts.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The service is reached through the binder's reference. If that yields null, the
			// playlist and autoplay block below is skipped and only the menu is refreshed.
			audioService = (AudioService)binder.serviceReference.get();

			serviceBound = true;
			
			updateButtonsUi();
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					// updateControlsUi returns true, so the service is marked active here.
					audioService.setActive(updateControlsUi());
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's instance means this activity and the service
						// share one object, so index changes the service makes are visible to the
						// list without copying.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(updateControlsUi());
						updateControlsUi();
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// Update UI
				updateControlsUi();
				// Started after the playlist is settled so the current item's playing or paused
				// state is set from the live service.
				startRefreshTask();

				// A specific track from the intent takes precedence over starting at the first
				// track, and both requests are cleared so they fire only once.
				if (autoPlayTrack >= 0)
				{
					startPlaybackAt(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					startPlaybackAt(0);
					
					autoPlayFirst = false;
				}
			}
			
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference and
			// serviceBindRequested stays set.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it is told which cache files to use and given to the
	 * adapter, and a reconciliation pass starts. When the files finish loading, the LOADED
	 * broadcast starts another pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();

			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38384_cache.dat");
			
			updateControlsUi();

			if (audioService != null && playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					// Marks the service active only when it is already playing this playlist.
					audioService.setActive(true);
				}
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheService(cacheService);
			}
			
			// Update UI
			startRefreshTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			
			// The adapter is given a null snapshot so rows stop reading cache state from a service
			// that is gone.
			cacheSource = null;
			
			updateControlsUi();
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheService((CacheSnapshot)null);
			}
		}
	};

    /**
     * Each tick sets the time label's visibility from blinkVisible and then flips the flag, so the
     * label alternates between shown and hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	 	{
	 		@Override
	 		public final void run()
	 		{
	 			if (currentTimeView != null)
	 			{
	 				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	 				
	 				blinkVisible = !blinkVisible;
	 			}
	 		}
	 	});
	
    // Update the time indicator to match the progress slider
    private Runnable progressUpdater = new Runnable()
    	{
    		@Override
    		public final void run()
    		{
    			if (audioService == null)
    			{
    				return;
    			}

    			if (seekBar != null)
    			{
    				int progress = audioService.getCurrentPosition();
    				// A position of -1 means the service has no position; the thumb is still set
    				// from it, and the label shows 0:00.
    				if (progress != -1)
    				{
    					// Keep the thumb wherever the slider moves to
    					seekBar.setProgress(progress);

    					// Update the time label
    		        	setCurrentTimeText(formatTime(progress));
    				}
    				else
    				{
    		        	seekBar.setProgress(progress);
    					
    					// Update the time label
    		        	setCurrentTimeText("0:00");
    				}

    				// Check again in a second
    				if (audioService.isPlaying())
    				{
    					seekBar.postDelayed(progressUpdater, 1000L);
    				}
    				return;
    			}

    			updateButtonsUi();
    		}
    	};

	/**
	 * Wraps createPlayIntent for the service. Callers pass a fresh request code from
	 * IdGenerator.nextId because PendingIntent.getService with the same code and an equal intent
	 * (extras not compared) returns the existing PendingIntent with its old extras when the flags
	 * are 0.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
												Playlist playlist,
												int track,
												String playlistName,
												int requestCode)
	{
		return PendingIntent.getService(context,
										requestCode,
										createPlayIntent(context, playlist, track, playlistName),
										0);
	}

	/**
	 * Builds a play command that works without this activity. It carries the track index, player
	 * type 2, the playlist id when there is one, the manager's preference prefix, an optional
	 * title, and a PendingIntent that reloads the playlist JSON so the service can rebuild the
	 * list itself.
	 */
	private static Intent createPlayIntent(Context context,
											Playlist playlist,
											int track,
											String playlistName)
	{
		Intent intent = new Intent("com.callara.audio.action.PLAY",
									null,
									context,
									AudioService.class);

		intent.putExtra("com.callara.extra.TRACK_INDEX", track);
		intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38384_PlaylistManager.getPreferencesPrefix());

		if (playlistName != null && !playlistName.isEmpty())
		{
			intent.putExtra("com.callara.extra.TITLE", playlistName);
		}

		Intent loadIntent = Podcast38384_PlaylistManager.createLoadIntent(context, "Podcast38384_playlist.json");
		// IdGenerator.nextId() gives each load PendingIntent its own request code.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return intent;
	}

	/**
	 * Builds the share text. A titled item gives the title, then the non-empty parts of artist,
	 * album and formatted date in parentheses, then a space and the uri. For example, title Ep 1,
	 * artist Ann and album Talks give "Ep 1 (Ann, Talks) " followed by the uri. An untitled item
	 * gives only its uri. The result is always wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String trackTitle = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
	
				if (hasArtist || hasAlbum || hasYear)
				{
					// The date, when present, is parsed by DateParser and shown abbreviated
					// through DateUtils, so its text depends on the device locale.
					title += " (";
	
					if (hasArtist)
					{
						title += artist;
	
						if (hasAlbum)
						{
							title += (", " + album);
						}
	
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							title += (", " + DateUtils.formatDateTime(this,
												date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					else if (hasAlbum)
					{
						title += album;
	
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							title += (", " + DateUtils.formatDateTime(this,
												date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					else if (hasYear)
					{
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
	
					title += ")";
				}
	
				if (title.length() > 0)
				{
					trackTitle += (title + " ");
				}
	
				trackTitle += item.uri;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					trackTitle = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}
	
	/**
	 * Stores the pending pair, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the user
	 * either sees a rationale dialog whose OK button requests it, or the permission is requested
	 * directly; either way onRequestPermissionsResult finishes the job. If it is already granted,
	 * the request code is mapped to a RingtoneManager type and the pending pair is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int track)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = track;
		
		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(DialogInterface dialog, int which)
									{
										switch (which)
										{
										case DialogInterface.BUTTON_POSITIVE:
											// Uses the stored pendingRequestCode, so the answer
											// comes back under the same code that was passed in.
											ActivityCompat.requestPermissions(Podcast38384.this,
															new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
															pendingRequestCode);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
										default:
											pendingRequestCode = -1;
											pendingTrackIndex = -1;
											break;
										}
									}
								},
								new DialogInterface.OnCancelListener()
								{
									@Override
									public final void onCancel(DialogInterface dialog)
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
									}
								});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
							new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
							requestCode);

			// The callback method gets the result of the request.
			return;
		}

		switch (requestCode)
		{
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
			break;

		case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			setAsRingtone(track, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the pending pair and offers the system screen that lets this package modify system
	 * settings. The answer returns in onActivityResult under REQUESTED_PERMISSIONS_WRITE_SETTINGS,
	 * which resumes the ringtone flow from the pending pair.
	 */
	private void showWriteSettingsDialog(int requestCode, int track)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = track;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									{
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										// The package in this URI is fixed text, so it has to
										// match the installed application id for the right
										// settings page to open.
										intent.setData(Uri.parse("package:com.callara"));
										startActivityForResult(intent, REQUESTED_PERMISSIONS_WRITE_SETTINGS);
									}
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
	}

	/**
	 * Asks the manager service to load the saved JSON, passing maxAge in milliseconds; the outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.callara.Podcast38384.PlaylistManager.action.LOAD", null, this, Podcast38384_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38384_playlist.json");
		intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Applies the mode to the service and to the local playlist, then stores its name under
	 * REPEAT_MODE with a synchronous commit. The shared toast shows only when the text is
	 * non-empty; the options menu passes null to skip it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0 && toastText != null && toastText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Clears the task and pending item, then posts the UI work through the handler so it runs on
	 * the main thread whichever thread calls this. The spinner is removed, the dialog fields are
	 * filled and the info dialog is shown scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_INFO);
					
					fillTrackInfo(item, info);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * With real stream info, the stream's current song title is added below the item title after a
	 * blank line, and a block of status, listener, peak, maximum and bitrate lines is built from
	 * the server metadata. Without it only the item title is used. Artist, album and year are
	 * blanked, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcastInfo;

		if (info != null && info != StreamInfo.empty())
		{
			String newLine = System.getProperty("line.separator");

			// Current song from the stream metadata
			trackInfoTitle = info.getSongTitle().length() > 0
							? item.title + newLine + newLine + info.getSongTitle()
							: item.title;

			// Metadata from SHOUTCast/ICEcast
			shoutcastInfo = new StringBuilder()
							.append(getString(info.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline))
							.append(newLine)
							.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
							.append(newLine)
							.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
							.append(newLine)
							.append(getString(R.string.metadata_max_listeners, info.maxListeners))
							.append(newLine)
							.append(getString(R.string.metadata_bitrate, info.bitrate))
							.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the which argument;
	 * dismissing the dialog without a button goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String title,
						DialogInterface.OnClickListener clickListener,
						DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(title)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
	}

	private static boolean updateButtonsUi()
	{
		return false;
	}

	/**
	 * False for a null service or an empty file name; otherwise the service resolves the name to a
	 * full path and the file's existence is checked.
	 */
	private boolean cacheFileExists(AudioCacheService service, String filename)
	{
		return service != null
						&& filename != null
						&& filename.length() > 0
						&& new File(service.getFilePath(filename)).exists();
	}

	/**
	 * lastBadUrl is set when a metadata request fails, so this keeps the same failing stream from
	 * being queried again; a null url counts as not different.
	 */
	private boolean isDifferentFromLastBad(String url)
	{
		return (url != null && !url.equals(lastBadUrl));
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.formatTime(position);
	}

	// Keeps the state of the service's playlist when a new copy of this playlist arrives
	private void alignPlaylist(Playlist newPlaylist)
	{
		// Returns early without touching the service when it is playing a different playlist. When
		// the service's list is a different object from this.playlist but is the same playlist,
		// the current track is carried over. The service's index is used if its item matches the
		// service's current item; otherwise the new list is searched for that item, first by item
		// and then by uri. The index is applied only when it is valid, and the playback state is
		// copied across.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.isEqualTo((Object)playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int track = servicePlaylist.getCurrentIndex();
					if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							track = newPlaylist.indexOf(currentItem);
							if (track == -1)
							{
								track = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							track = -1;
						}
					}

					if (newPlaylist.isValidIndex(track))
					{
						newPlaylist.setCurrentIndex(track);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached when the service has no playlist or holds the same one, so the new copy
			// always becomes the service's playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The view is looked up lazily because startPlaybackAt and onStop set trackTitleView to null,
	 * forcing a fresh findViewById.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

    	if (trackTitleView == null)
    	{
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null)
    	{
    		trackTitleView.setText(text);
    	}
	}

	private static boolean updateTrackInfoUi()
	{
		return false;
	}

	/**
	 * Sets the playlist index, then takes the item from the adapter, so the adapter must already
	 * hold this playlist. The service gets the list and a play intent with the track index; when
	 * the cache has a saved offset of 0 or more, the offset is added as SEEK_TO so playback
	 * resumes there. If the service is not yet bound, it is bound with the same intent.
	 */
	private void startPlaybackAt(int track)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(track);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(track);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.callara.extra.TRACK_INDEX", track);

			if (cacheService != null)
			{
				int savedOffset = cacheService.getPosition(item.uri);
				if (savedOffset >= 0)
				{
					intent.putExtra("com.callara.extra.SEEK_TO", savedOffset);
				}
			}
			
			startService(intent);

			trackTitleView = null;
			
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, the index is invalid, the item is
	 * a live stream, or a ringtone is asked for on a device without a phone radio. Otherwise it
	 * sends the item, its playlist folder and the type to SetRingtoneService, which replies with a
	 * RINGTONE_SET or ERROR broadcast.
	 */
	private void setAsRingtone(int track, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
			return;
		}

		// Get selected song
		AudioItem item = null;

		if (playlist != null)
		{
			if (playlist.isValidIndex(track))
			{
				item = playlist.getItem(track);
			}
			
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				else if (!hasCellularRadio()
								&& type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

	private static boolean updateControlsUi()
	{
		return true;
	}

	/**
	 * Used as the repeat mode of every playlist the manager delivers.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Gives the localized name of a RingtoneManager type for error toasts and throws for any other
	 * value; setAsRingtone only receives the three types chosen from the request codes.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resource;

		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			resource = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resource = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resource = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}

		return getString(resource);
	}

	private static boolean updateListUi()
	{
		return false;
	}
	
	/**
	 * Evaluates to podcast_event.
	 */
	private static String getEventPrefix()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Puts an empty playlist shell (id, manual source, modes, episode class) into the manager's
	 * static slot, then asks the manager to fill it from the four resource arrays and save the
	 * JSON afterwards. The spinner starts now, and PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * stops it.
	 */
	private void requestPlaylistExpand()
	{
		Intent intent = new Intent("com.callara.Podcast38384.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38384_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same id string as the list built directly in onCreate, so both forms of the playlist
		// carry one id.
		builder.id = "Podcast38384/podcast_playlist_38";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.callara.Podcast38384_Episode";
		Podcast38384_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38384_track_files);
		intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38384_track_titles);
		intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38384_track_descriptions);
		intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38384_track_types);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38384_playlist.json");
		intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time, passing this activity as context and as both listeners;
	 * later calls only swap in the playlist, and the cache service only when it is non-null. The
	 * saved scroll position is then restored. With a playlist and a service, any pending autoplay
	 * starts only when the service is stopped, or paused on another playlist, so a session already
	 * in progress on this list is not interrupted.
	 */
	private void setupRecyclerAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
							this,
							this,
							playlist,
							cacheService,
							R.layout.podcast_list_row_podcast38384);
			
			recyclerView.setAdapter(playlistAdapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
				
				if (cacheService != null)
				{
					playlistAdapter.setCacheService(cacheService);
				}
			}
		}
		
		restoreScrollPosition();

		// If audio service is around then the adapter can start playing
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis))
				{
					startPlaybackAt(autoPlayTrack);
				}
				// The requested track is consumed even when playback did not start, so it cannot
				// fire again later.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirst)
				{
					return;
				}

				boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis))
				{
					startPlaybackAt(0);
				}
			}
			
			autoPlayFirst = false;
		}
	}
	
	private Playlist.ShuffleMode currentPlayOrder()
	{
		Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (playOrder == null)
		{
			if (playlist != null)
			{
				playOrder = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playOrder = audioService.getShuffleMode();
			}
			else
			{
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return playOrder;
	}
	
	/**
	 * getPreferences uses a preferences file private to this activity; listIndex is written by
	 * saveScrollPosition, and when it is missing the list scrolls to the top.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null)
		{
			int index = state.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
    	if (currentTimeView == null)
    	{
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(text);
    	}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * playback state name and current index. It runs from onPause and before a manual refresh.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION)
			{
				firstPosition = 0;
			}
					
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when both the service and a playlist exist and the service holds this same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 the write-settings permission is granted at install time, so it counts as
	 * granted.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						? Settings.System.canWrite(this)
						: true;
	}

	/**
	 * Each call creates and starts a new task and keeps only the latest in refreshTask, so onStop
	 * cancels only that one. AsyncTask.execute runs tasks one after another on the default serial
	 * executor.
	 */
	private void startRefreshTask()
	{
		refreshTask = new RefreshCacheTask();
		if (refreshTask != null)
		{
			refreshTask.execute(new Void[0]);
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
	 * PHONE_TYPE_NONE does.
	 */
	private boolean hasCellularRadio()
	{
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
						|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Only MEDIA_MOUNTED passes, so a read-only mount counts as unavailable.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view as a spinner. If the menu has not been built yet, the
	 * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears the deferred flag, so a later menu build does not start the spinner again.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The manager reads the playlist to save from its static slot, so the slot is filled before
	 * the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.callara.Podcast38384.PlaylistManager.action.SAVE", null, this, Podcast38384_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38384_playlist.json");
		Podcast38384_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the clicked index, sharing the playlist through the manager's
	 * static slot. AdLoader may show an interstitial before ActivityLauncher starts the screen,
	 * and CLEAR_TOP reuses an instance already in the back stack.
	 */
	@Override
	public final void onEpisodeClick(int track)
	{
		if (track < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast38384_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", track);
		Podcast38384_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	// Menu group ids are the actions, item ids are the track index
	@Override
	public final void populateContextMenu(ContextMenu menu, int track)
	{
		// Builds nothing for an invalid index. With a cache service, a remote, non-live,
		// not-yet-downloaded item gets the download, cancel, stream, pause, stop and rewind
		// entries; any other item gets play, pause, stop, rewind and delete. Share is added in
		// both cases when enabled.
		if (playlist != null && playlist.isValidIndex(track))
		{
			AudioItem item = playlist.getItem(track);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null)
			{
				boolean isCurrent;

				if (item != null && item.isRemote() && !item.type.isLiveStream() && !cacheService.isDownloaded(item.uri))
				{
					if (downloadMenuEnabled)
					{
						CacheItem.CacheState state;
						// state is assigned inside the condition and relies on short-circuit
						// evaluation. Download is offered unless the item is queued, downloading,
						// downloaded or playing, and download-and-play is hidden while it streams.
						boolean canDownload = cacheService != null
										&& (state = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
										&& state != CacheItem.CacheState.DOWNLOADING
										&& state != CacheItem.CacheState.DOWNLOADED
										&& state != CacheItem.CacheState.PLAYING;
						if (canDownload)
						{
							if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(11, track, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, track, 0, R.string.audio_context_menu_download);
						}
					}

					if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(13, track, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState state;
					boolean canStream = cacheService != null
									&& (state = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
									&& state != CacheItem.CacheState.DOWNLOADING
									&& state != CacheItem.CacheState.DOWNLOADED
									&& state != CacheItem.CacheState.PLAYING;
					if (canStream)
					{
						menu.add(14, track, 0, R.string.audio_context_menu_stream);
					}

					// A row counts as current only when the service holds this playlist and the
					// row is the playlist's current index.
					isCurrent = audioService != null
									&& playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(track);

					if (isCurrent && audioService.isPlaying())
					{
						menu.add(16, track, 0, R.string.audio_context_menu_pause);
					}

					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, track, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(18, track, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getPosition(item.uri) > 0)
					{
						menu.add(18, track, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					isCurrent = audioService != null
									&& playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(track);

					// This branch reads the playlist's stored playbackState, copied from the
					// service in alignPlaylist, rather than asking the service directly.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!isCurrent || state != AudioService.PlaybackState.Playing)
					{
						menu.add(15, track, 0, R.string.audio_context_menu_play);
					}

					if (isCurrent)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, track, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, track, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(18, track, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getPosition(item.uri) > 0)
					{
						menu.add(18, track, 0, R.string.audio_context_menu_rewind);
					}

					if (item != null && cacheService.isDownloaded(item.uri))
					{
						menu.add(19, track, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled)
			{
				menu.add(4, track, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38384_activity_title);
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

	@Override
	public String[] getParentClassNamesArray()
	{
        Resources resources = getResources();
        // The parent class names come from the activity_000_classes resource array.
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);

        return classNames;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean result = themeHelper.isReachable(this, "material");

		return result;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * After the write-settings screen returns, a grant re-enters setRingtoneWithPermission with
	 * the pending pair, which next checks the storage permission. A refusal clears the pair. Every
	 * result still reaches super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUESTED_PERMISSIONS_WRITE_SETTINGS:
			{
				boolean granted = canWriteSettings();
				if (granted)
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play hands the service this playlist and starts the current index, or index 0 when
			// there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int track = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.callara.extra.TRACK_INDEX", track);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go through the service when it plays this list; otherwise only
				// the local index moves and the rows are redrawn, so playback is not started.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{ 
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = currentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL
											? Playlist.ShuffleMode.SHUFFLE
											: Playlist.ShuffleMode.SEQUENTIAL;

				String toastText = (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
												? getString(R.string.audio_shuffle_is_on)
												: getString(R.string.audio_shuffle_is_off);
			}
			else if (id == R.id.indicator_repeat)
			{
				// Treats a missing playlist or a null repeat mode as OFF, so the first tap goes to
				// ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
												? playlist.repeatMode
												: Playlist.RepeatMode.OFF;

				// Each tap moves on from the playlist's current mode.
				switch (repeatMode)
				{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode,
									getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,
									getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode,
									getString(R.string.repeat_is_off));
					break;
					
				default:
					break;
				}
			}
		}

	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Each menu item is given a group ID, and the item ID is the track index
		int track = item.getItemId();
		// Items without a track index fall through to the superclass, as do groups this switch
		// does not handle.
		if (track != RecyclerView.NO_POSITION)
		{
			Intent intent = null;
			boolean logEvent = false;

			switch (item.getGroupId())
			{
				case 6:
				{
					// Group 6 stores the item and shows the spinner dialog; onPrepareDialog then
					// starts the metadata fetch from pendingItem.
					if (playlist != null)
					{
						AudioItem infoItem = playlist.getItem(track);
						if (infoItem != null)
						{
							pendingItem = infoItem;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
				}

				case 1:
				{
					// Groups 1 to 3 act only when the matching flag allows it. On API 23 and later
					// without write-settings permission, the settings screen is offered first and
					// the action resumes in onActivityResult.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, track);
						}
						else
						{
							showWriteSettingsDialog(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, track);
						}
					}
					break;
				}
				
				case 2:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, track);
						}
						else
						{
							showWriteSettingsDialog(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, track);
						}
					}
					break;
				}
				
				case 3:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, track);
						}
						else
						{
							showWriteSettingsDialog(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, track);
						}
					}
					break;
				}

				case 4:
				{
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(track);
							if (trackItem != null)
							{
								// Uses the track label and falls back to the podcast's name if the
								// label comes out empty.
								String message = buildTrackLabel(trackItem);
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to, ResourceLookup.getName(this, podcastId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}

				case 11:
				{
					if (playlist != null)
					{
						AudioItem downloadItem = playlist.getItem(track);
						if (downloadItem != null)
						{
							if (downloadItem.isRemote())
							{
								if (!downloadItem.type.isLiveStream())
								{
									// A fresh request code keeps this auto-play PendingIntent from
									// replacing one already pending for another download.
									int requestCode = IdGenerator.nextId();
									PendingIntent autoPlayIntent = createPlayPendingIntent(this,
																							playlist,
																							track,
																							downloadItem.title,
																							requestCode);

									if (autoPlayIntent != null)
									{
										// With the cache service bound, the download starts
										// directly; otherwise an intent starts the cache service
										// with the uri, the auto-play flag and the play
										// PendingIntent.
										if (cacheService != null)
										{
											cacheService.startDownload(downloadItem.uri, false, true, autoPlayIntent);
										}
										else
										{
											intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(),
																AudioCacheService.class);

											intent.putExtra("com.callara.extra.FROM_URI",
															downloadItem.uri);
											intent.putExtra("com.callara.extra.AUTOPLAY",
															true);
											intent.putExtra("com.callara.extra.AUTOPLAY_INTENT",
															autoPlayIntent);

											startService(intent);
										}

										logEvent = true;
									}
									else
									{
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				}
				
				case 12:
				{
					AudioItem downloadItem;

					if (playlist != null && (downloadItem = playlist.getItem(track)) != null)
					{
						if (downloadItem.isRemote())
						{
							if (!downloadItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									// A plain download with no auto-play, sent through the bound
									// service or, when it is not bound, by a start intent.
									cacheService.download(downloadItem.uri, false);
								}
								else
								{
									intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(),
																AudioCacheService.class);
									intent.putExtra("com.callara.extra.FROM_URI",
																downloadItem.uri);
									intent.putExtra("com.callara.extra.AUTOPLAY",
																false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				
				case 13:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem cancelItem = playlist.getItem(track);
						if (cancelItem != null)
						{
							cacheService.cancelDownload(cancelItem.uri);
						}
					}
					break;
				}

				// Streaming and playing both go through startPlaybackAt; what the service does
				// with the item depends on its cache state.
				case 14:
				case 15:
				{
					startPlaybackAt(track);
					logEvent = true;
					break;
				}

				case 16:
				{
					boolean isPlayingThis = audioService != null
												&& playlist != null
												&& playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only on the current track of the playlist the service is
					// playing, otherwise the selection is ignored.
					if (isPlayingThis && playlist.isCurrentIndex(track))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case 17:
				{
					boolean isPlayingThis = audioService != null
												&& playlist != null
												&& playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingThis && playlist.isCurrentIndex(track))
					{
						audioService.playerType = 2;
						audioService.setActive(true);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case 18:
				{
					// Rewind seeks the current track to 0 and resets its saved cache position. For
					// any other track only the saved position is reset, so its next start begins
					// from the top.
					if (audioService != null && playlist != null)
					{
						boolean changedPosition = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							
							if (cacheService != null)
							{
								String uri = playlist.getUri(track);
								cacheService.setLevel(uri, 0);
							}
							changedPosition = true;
						}
						else if (cacheService != null)
						{
							String uri = playlist.getUri(track);
							cacheService.setLevel(uri, 0);
							changedPosition = true;
						}
						
						if (changedPosition)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19:
				{
					AudioItem deleteItem;

					if (playlist != null && (deleteItem = playlist.getItem(track)) != null)
					{
						if (cacheService != null)
						{
							// Deletion is sent to the bound service, or by a start intent when it
							// is not bound; the DELETED broadcast later triggers the receiver's
							// toast.
							cacheService.deleteDownload(deleteItem.uri);
						}
						else
						{
							intent = new Intent("com.callara.AudioCache.action.DELETE",
														null,
														getApplicationContext(),
														AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI",
														deleteItem.uri);
							startService(intent);
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			if (logEvent)
			{
				getEventPrefix();
				getActivityTitleForAnalytics();
			}

			return true;
		}

		// Track number not set
		return super.onContextItemSelected(item);
	}
	
    @Override
    public void onCreate(Bundle savedStateBundle)
    {
		// Sets up the list, restores the dialog and menu state from the bundle, and reads autoplay
		// only on a fresh start. The playlist is then either requested from the manager or built
		// directly from the resource arrays. When the manager is already loading or expanding, no
		// new request is made and the spinner is shown only for an expansion.
		super.onCreate(savedStateBundle);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast38384_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (podcastId == -1)
		{
			podcastId = ResourceLookup.getId(this);
		}

		Bundle state = savedStateBundle;

		// Get data from saved state
		boolean showingTrackInfo = false;
		if (state != null)
		{
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
					
			lastBadUrl = state.getString("LastBad7Html");
			
			pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
			// An unfinished metadata fetch also counts as showing the dialog, which makes the load
			// below ask for a maximum age of 0.
			if (pendingItem != null)
			{
				showingTrackInfo = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			
			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		// Get data from intent
		Intent activityIntent = getIntent();
		// Autoplay is read only without a saved state, so a rotation does not start playback
		// again.
		if (activityIntent != null && savedStateBundle == null)
		{
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);

			activityIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		
		if (!Podcast38384_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38384_track_types, R.array.Podcast38384_track_files);
			if (playlistExpandable)
			{
				// List refresh button is visible until the playlist is loaded
				needRefreshAction = true;
				
				// The maximum age is 86400000 ms, 24 hours, in the normal case, and 0 when the
				// info dialog was showing or a fetch was pending at recreation.
				requestPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			}
			else 
			{
				// A list that cannot be expanded is built synchronously from the four arrays, and
				// its adapter is created at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast38384/podcast_playlist_38";
				builder = builder.addTracks(this,
								R.array.Podcast38384_track_files,
								R.array.Podcast38384_track_titles,
								R.array.Podcast38384_track_descriptions,
								R.array.Podcast38384_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = currentPlayOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.callara.Podcast38384_Episode";
				playlist = builder.build();
				
				setupRecyclerAdapter();
			}
		}
		else
		{
			// With a saved state, the flags restored above are kept; only on a fresh start are
			// they worked out again here.
			if (state == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38384_track_types, R.array.Podcast38384_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Podcast38384_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create delayed ad loader
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	displayRotation = display.getRotation();
        }
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The Activity caches each created dialog until removeDialog, so the info view is inflated
		// once and kept in trackInfoView for onPrepareDialog to fill.
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
			     dialog = new android.support.v7.app.AlertDialog.Builder(this)
			             					.setView(trackInfoView)
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
													   {
														   @Override
														   public final void onClick(DialogInterface dialog, int id)
														   {
															   showingTrackInfo = false;
														   }
													   })
									   		.setOnCancelListener(new DialogInterface.OnCancelListener()
														{
															@Override
															public final void onCancel(DialogInterface dialog)
															{
																showingTrackInfo = false;
															}
														})
											.create();
				break;
			}
				
			case DIALOG_GETTING_INFO:
			{
			    ProgressDialog progressDialog = new ProgressDialog(this);
			    dialog = progressDialog;
			    progressDialog.setMessage(getString(R.string.getting_track_info));
			    progressDialog.setIndeterminate(true);
			    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
											{
												@Override
												public final void onCancel(DialogInterface dialog)
												{
												    // Cancelling the spinner stops a running fetch and
												    // removes the dialog so the next request creates and
												    // prepares it again.
												    if (trackInfoTask != null)
												    {
												        trackInfoTask.cancel(true);
												        trackInfoTask = null;
												        pendingItem = null;
															
												        Podcast38384.this.removeDialog(DIALOG_GETTING_INFO);
												    }
												}
            								});
				break;
			}
				
			default:
		        dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * These fields are what the info dialog displays; they are written by the fetch callbacks and
	 * kept across recreation by onSaveInstanceState.
	 */
	int trackInfoScrollY;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	
	AudioItem pendingItem;
	
	TrackInfoTask trackInfoTask;
	/**
	 * volatile so that a write from a task callback is seen by whichever thread reads it next.
	 */
	volatile String lastBadUrl;

	boolean showingTrackInfo;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned as an action with its icon, or removed. The refresh item is
		// kept only while needRefreshAction is set, and a spinner deferred earlier starts now that
		// the item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

    	if (shareVisible)
		{
        	MenuItem menuItem = menu.findItem(R.id.share);
        	if (menuItem != null)
        	{
        		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	
        		if (menuItem != null)
        		{
        			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			menuItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
		}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}

    	if (needRefreshAction)
    	{
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady)
        	{
        		startRefreshAnimation();
        	}
    	}
    	else
    	{
        	refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    
    	return super.onCreateOptionsMenu(inflater, menu, true);
	}	

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Create delayed ad loader
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
        // Stops any metadata fetch and drops the service reference; unbinding was already done in
        // onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // Handles the options menu: go to the current episode, preferences, refresh (saving the
        // scroll position first, then expanding), the three repeat modes (without a toast), share
        // and stop. Unhandled ids go to the superclass.
        Intent intent;
        boolean success = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
			{
				boolean goToDetail = false;

				if (playlist != null && audioService != null)
				{
					boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					int track =  playlist.getCurrentIndex();
					// The current episode opens only when the service plays this list and an index
					// is set; otherwise a toast says there is none.
					if (isPlayingThis && track != -1)
					{
						goToDetail = true;

						intent = new Intent(this, Podcast38384_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", track);
						Podcast38384_PlaylistManager.setCurrentPlaylist(playlist);
				
						startActivity(intent);
					}
				}
				
				if (!goToDetail)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				success = true;
                break;
			}

            case R.id.preferences:
            {
            	intent = new Intent(this, PodcastPreferences.class);
            	startActivity(intent);

            	success = true;
                break;
            }

			case R.id.refresh:
            {
                saveScrollPosition();

            	requestPlaylistExpand();

				getEventPrefix();
				getActivityTitleForAnalytics();

				success = true;
                break;
            }
            
			case R.id.repeat_mode_all:
            {
            	if (null != playlist)
            	{
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            		success = true;
            	}

                break;
            }

			case R.id.repeat_mode_off:
            {
            	if (null != playlist)
            	{
            		setRepeatMode(Playlist.RepeatMode.OFF, null);
            		success = true;
            	}
            	
                break;
            }

            case R.id.repeat_mode_single:
            {
            	if (null != playlist)
            	{
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            		success = true;
            	}
            	
                break;
            }

            case R.id.share:
            {
            	String message = "";
            	
            	// Prefer the current state when the service is active
            	if (audioService != null && audioService.hasActiveTrack())
            	{
                	String title = audioService.getNowPlayingText();
            		if (title != null && title.length() > 0
            				&& !title.equals(getString(R.string.no_track)))
            		{
            			message = getString(R.string.listening_to, title);
            		}
            		
                	AudioItem currentItem = audioService.getCurrentItem();
                	if (currentItem != null)
                	{
            			if (message.length() > 0)
            			{
            				message += " ";
            			}
            			
            			message += currentItem.uri;
                	}
            	}
            	else if (playlist != null && playlist.getCurrentIndex() != -1)
            	{
            		AudioItem currentItem = playlist.getCurrentItem();
            		message = buildTrackLabel(currentItem);
            	}

            	if (message.length() == 0)
            	{
            		message = getString(R.string.listening_to, ResourceLookup.getName(this, podcastId));
            	}

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				success = true;
                break;
            }

			case R.id.shuffle_mode_off:
            {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
			}

            case R.id.stop:
            {
            	if (audioService != null)
            	{
            		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(intent);
            	}

            	success = true;
                break;
            }

            default:
                break;
        }

        return success || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving here keeps the list position for restoreScrollPosition after returning or
		// recreating.
		saveScrollPosition();
		
		retainingInstance = false;
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) 
	{
	    // Runs before each showing of a cached dialog. The info dialog shows or hides each
	    // heading, line and text group as a unit depending on whether its field is empty. The
	    // spinner dialog starts the metadata fetch for pendingItem.
	    super.onPrepareDialog(id, dialog);

	    switch (id)
	    {
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title = "";
						
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title = trackInfoTitle;
						}
						else
						{
							title = getString(R.string.track_has_no_title);
						}
	
						textView.setText(title);
					}
	
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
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
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Restore from saved state
								scrollView.post(new Runnable()
									{
										@Override
										public final void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
									   }
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			
			case DIALOG_GETTING_INFO:
			{
				final AudioItem item = pendingItem;

				if (item != null)
				{
					// Live streams ask the server for stream metadata through Downloader, unless
					// this uri failed last time, in which case the dialog shows only the item's
					// own fields.
					if (item.type.isLiveStream())
					{
						// Radio stream: ask the server for its metadata
						if (isDifferentFromLastBad(item.uri))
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
										lastBadUrl = item.uri;
									}
								};
							Downloader task = new Downloader(listener);
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener()
							{
								@Override
								public void onTrackInfo(final TrackInfo info)
								{
									// Once the callback arrives the fetch is over, so the task and
									// pending item are cleared before the dialog is switched on
									// the main thread.
									trackInfoTask = null;
									pendingItem = null;

									if (handler != null)
									{
										handler.post(new Runnable()
											{
												@Override
												public final void run()
												{
													removeDialog(DIALOG_GETTING_INFO);

													trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
													trackInfoAlbum = info != null ? info.album : "";
													trackInfoArtist = info != null ? info.artist : "";
													trackInfoYear = info != null ? info.year : "";
													trackInfoShoutcast = "";
													trackInfoDescription = item.description;

													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(DIALOG_TRACK_INFO);
												}
											});
									}
								}
							};
						// Bundled assets are read through a file descriptor, with the playlist
						// folder prepended when it is non-empty. openFd throws an IOException for
						// a missing or compressed asset, which removes the spinner and shows the
						// uri in the status line.
						if (item.isAsset())
						{
							// Local asset
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								String asset = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									asset = folder + "/" + asset;
								}
								task.execute(getAssets().openFd(asset));
							}
							catch (IOException e)
							{
								e.printStackTrace();

								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(DIALOG_GETTING_INFO);
												
												setStatusText(item.uri);
											}
										});
								}
							}
						}
						else
						{
							// Remote, non-live items have their tags read from the uri by
							// StreamInfoTask.
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				}
				else if (handler != null)
				{
					// With no pending item there is nothing to fetch, so the spinner is removed by
					// a post after the current show call returns.
					handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_INFO);
							}
						});
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current-episode item is visible only when the service plays this list and an
		// index is set; supportInvalidateOptionsMenu calls elsewhere re-run this check.
		MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoMenuItem != null)
		{
			boolean enabled = false;
			if (playlist != null && audioService != null)
			{
				boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				int track =  playlist.getCurrentIndex();
				if (isPlayingThis && track != -1)
				{
					enabled = true;
				}
			}
			
			gotoMenuItem.setVisible(enabled);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
					String permissions[], int[] grantResults)
	{
		// An empty grantResults means the request was cancelled. A grant maps the request code to
		// a ringtone type and applies it to the remembered track. The pending pair is cleared on
		// every path.
		switch (requestCode)
		{
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
		case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
		case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission is granted
				int type = -1;
				switch (requestCode)
				{
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					type = RingtoneManager.TYPE_RINGTONE;
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					type = RingtoneManager.TYPE_NOTIFICATION;
					break;

				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					type = RingtoneManager.TYPE_ALARM;
					break;
				}

				setAsRingtone(pendingTrackIndex, type);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

    @Override
    protected void onRestart()
    {
        // When the activity comes back from being stopped with an expandable list, it expands
        // again if the manager last expanded, or reloads with the 24-hour maximum age if it last
        // saved.
        super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Podcast38384_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
		 		requestPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
		 		requestPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
        super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that a configuration change is under way; onPause clears the flag again.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// Saves everything onCreate reads back under the same keys: the pending fetch item, the
		// last failed uri, the info dialog's fields and scroll position, the menu flags and the
		// status text. Renaming a key on one side only loses that value.
		super.onSaveInstanceState(state);

		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		state.putString("LastBad7Html", lastBadUrl);
		
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Scroll position of the track info dialog
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Save info for re-displaying the track info dialog
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		state.putString("StatusText", statusText);
	}

	@Override
    public void onStart()
    {
        // Binds the audio service; starts and binds the cache service, or reloads its files if it
        // is still bound; then registers the four local receivers. The bind-requested flags stop a
        // second onStart from binding twice before the connection arrives.
        super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
        // Bind to the service
        if (!serviceBound
        				&& !serviceBindRequested)
        {
        	serviceBindRequested = true;
        	Intent intent = new Intent("com.callara.audio.action.START",
        							   null,
        							   this,
        							   AudioService.class);

			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		
        // Start and bind to the cache
        if (!cacheBound
        				&& !cacheBindRequested)
        {
        	cacheBindRequested = true;
        	
			Intent intent = new Intent("com.callara.AudioCache.action.START",
										null,
										getApplicationContext(),
										AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds.
			startService(intent);
			
        	bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
        	// Reload the cache files
        	cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38384_cache.dat");
        }

        // Create and register the broadcast receivers
        // Receivers *must* be recreated here since they're unregistered in onStop()
        if (cacheReceiver == null)
	    {
		    IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
		    filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
		    filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
		    filter.addAction("com.callara.AudioCache.broadcast.DELETED");
		    filter.addAction("com.callara.AudioCache.broadcast.LOADED");
		    filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
		    filter.addAction("com.callara.AudioCache.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
        }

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
        
        if (ringtoneReceiver == null)
        {
        	IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.callara.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
        }
        
	    if (playlistReceiver == null)
	    {
	    	IntentFilter filter = new IntentFilter("com.callara.Podcast38384.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callara.Podcast38384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.callara.Podcast38384.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.callara.Podcast38384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.callara.Podcast38384.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
        }
    }

    @Override
    public void onStop()
    {
        // Saves an expandable list unless the manager is already saving or expanding, cancels the
        // refresh task, unbinds the audio service, detaches the adapter from the cache and
        // unregisters all receivers. The cache is saved before its reference is dropped, because
        // saveCache needs the live service.
        super.onStop();

		if (playlistExpandable)
		{
			if (!Podcast38384_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (refreshTask != null)
		{
			refreshTask.cancel(true);
			refreshTask = null;
		}
        
        // Disconnect the service
    	if (serviceBound || serviceBindRequested)
    	{
    		unbindService(audioConnection);
    		serviceBound = false;
			serviceBindRequested = false;
    	}
		
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheService((CacheSnapshot)null);
		}
    	
    	AudioCacheService.saveCache(this, cacheService);
    	// Disconnect the cache service
    	if (cacheBound)
    	{
    		unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;

			cacheService = null;
    	}
    	
        // Unregister the broadcast receivers
        if (cacheReceiver != null)
        {
        	broadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        
        if (audioReceiver != null)
        {
        	broadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
        	broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
        trackTitleView = null;

        seekBar = null;
        
        stopRefreshAnimation();
    }

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantIndex)
	{
		// A value of -1 means no colour was found, and the previous toolbar colour is kept.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private String statusText;

	@Override
	protected void setContentView()
	{
        // The views looked up in onCreate, such as the recycler and the ad container, come from
        // this layout.
        setContentView(R.layout.audio_main);
	}

}
