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

// Podcast38359 Activity
public class Podcast38359 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	// ************************************************************************
	// Constants
	// ************************************************************************

	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";

	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String KEY_STATUS_TEXT = "StatusText";

	// Request for write settings
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Dialog IDs
	private static final int DIALOG_SHOWING_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Offline download menu items flag
	private static boolean offlineEnabled;

	// Helper used to check parent reachability
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// ************************************************************************
	// Private fields
	// ************************************************************************
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Playlist displayed in the list
	private Playlist playlist;

	// Player type read from the preferences
	private PlayerType playerType = PlayerType.STREAM;

	// Track progress bar
	private SeekBar seekBar;

    // Current position text
    private TextView currentTimeText;

    // Title text view displays status text
    private TextView titleText;

	// Snapshot of cache state
	private CacheSnapshot cacheSnapshot;

	// Options menu
	private MenuItem refreshMenuItem;

	// Broadcast intent receivers
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Toast object, only want one
	private Toast toast = null;

	// Background cache synchronization task
	private CacheSyncTask cacheSyncTask;

	// Handler used to update UI from runnables
	private final Handler handler = new Handler();

	// Colors
	private int primaryColor = -536870913;
	private int primaryDarkColor = -536870913;
	private int toolbarColor;

	// Display rotation at start
	private int rotation = -1;

	// Service variables
	private boolean audioCacheBound;
	private boolean audioCacheBindPending;
	private AudioService audioService;
	private AudioCacheService audioCache;

	// Configured theme color
	int themeId = -1;

	// Request code used when we need to request runtime permissions
	private int requestCode = -1;

	// Track index for pending set as ringtone
	private int pendingTrackIndex = -1;

	// Flag to indicate instance is retained for config changes
	private boolean retainingInstance;

	// Index of track to auto play when connected to service
	private int autoPlayTrack = -1;

	// Start the playlist playing when it's loaded
	private boolean playOnReady;

	// UI playlist expandable flag
	private boolean playlistExpandable;

	// Indicates progress animation should be started on refresh action when it
	// is ready
	private boolean startProgressWhenReady;

	// Need to refresh action menu item flag, set if the playlist is expandable
	private boolean needRefreshAction;

	// Permission/feature status flags
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	// Audio service binding state
	private boolean audioBound = false;
	private boolean audioBindPending = false;

	// Option menu item enabled flags
	private boolean showShareOption = true;
	private boolean showShareMenu = true;

	// Status text
	private String statusText;

	// Flag to indicate track info view is being displayed
	boolean showingTrackInfo;

	// **** Song info dialog strings *****
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBad7Html;
	private View trackInfoView;
	int trackInfoScrollY;

	// Blink state of the time text view
	private boolean titleVisible = false;

	// Playback service connection
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to AudioService, cast the IBinder and get
			// AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;

			// Valid playlist?
			if (playlist != null && audioService != null)
			{
				// Make sure service is playing the same playlist, if service
				// already has one...
				Playlist serviceList = audioService.getPlaylist();
				// An empty service playlist counts as none, so this activity's playlist replaces
				// it in the else branch.
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSamePlaylist(serviceList))
					{
						// Make sure this activity has the same playlist object as
						// the service to eliminate any differences
						playlist = serviceList;
						// Adopting the service's own Playlist object means index or state changes
						// made here and in the service act on one instance and cannot drift apart.
						audioService.playerType = 2;
						audioService.setActive(true);

						// Update list adapter so it has the real playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// Service doesn't have a playlist yet, so initialize with one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Sync cache
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}

				// Auto play track?
				if (autoPlayTrack >= 0)
				{
					// Play track and clean up
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playOnReady = false;
				}
				else if (playOnReady)
				{
					// Start the playlist playing at the beginning
					playTrackAt(0);
					playOnReady = false;
				}
			}

			// Rebuilding the options menu lets onPrepareOptionsMenu show goto_current_track now
			// that audioService is set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;
		}
	};

	// Audio cache service connection
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to AudioCacheService, cast the IBinder and get
			// AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCache = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;

			// Set audio cache file
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.preloadFile("Podcast38359_cache.dat");

			// Sync with service, in case player changed while downloading
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}

			// Give the list adapter the cache service
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheService(audioCache);
			}

			// Sync cache
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			// Clearing the snapshot on disconnect keeps the adapter from showing cache state from
			// a service that is gone.
			cacheSnapshot = null;

			// Clear cache in list adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheService((CacheSnapshot) null);
			}
		}
	};

	// Text view blinker
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeText != null)
			{
				// Blink status...
				if (titleVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				// Toggle flag
				titleVisible = !titleVisible;
			}
		}
	});

	// Runnable to update the progress bar
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			// Null checks
			if (audioService == null) { return; }

			// Null checks
			if (seekBar == null) { return; }

			// Update UI with current status
			int pos = audioService.getCurrentPosition();
			// getPositionMillis returns -1 when there is no position. The bar is still set to -1,
			// but the label shows "0:00" in place of a formatted negative time.
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.formatTime(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			// If the audioService is still playing, loop to update progress bar
			// periodically
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	// ------------------------------------------------------------------------

	/* Create pending intent for remote playback (e.g., from a notification) */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		// Create intent to send to service to start playing
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);

		// Flags 0 means a PendingIntent that already matches this one is reused with its old
		// extras. Callers pass a distinct requestCode from IdGenerator.nextId() to get a fresh one.
		int flags = 0;
		PendingIntent result = PendingIntent.getService(context, requestCode, intent, flags);

		// Return intent
		return result;
	}

	// ------------------------------------------------------------------------

	/* Create intent for local or remote playback */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		// Create play intent
		Intent result = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
		result.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);

		// Current player type
		result.putExtra("com.callara.extra.PLAYER_TYPE", 2);

		// Current playlist ID
		if (playlist != null)
		{
			result.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		}

		// Playlist manager prefix
		result.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38359_PlaylistManager.getPrefsName());

		// Title
		if (title != null && !title.isEmpty())
		{
			result.putExtra("com.callara.extra.TITLE", title);
		}

		// Pass the playlist load intent for reloading playlist in service
		result.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", getLoadPendingIntent(context));

		// Return result
		return result;
	}

	// ------------------------------------------------------------------------

	/* Create intent to reload playlist */
	private static PendingIntent getLoadPendingIntent(Context context)
	{
		int flags = 0;
		String filename = "Podcast38359_playlist.json";
		Intent intent = Podcast38359_PlaylistManager.createLoadIntent(context, filename);
		// Each call takes a new request code, so every play intent carries its own load
		// PendingIntent and none overwrites another's extras.
		PendingIntent result = PendingIntent.getService(context, IdGenerator.nextId(), intent, flags);
		return result;
	}

	// ------------------------------------------------------------------------

	// Get descriptive share string for an item
	private String describeItem(AudioItem item)
	{
		// Return value
		String track = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				// Start with song title
				track = item.title;

				// Pull out info
				String artist = item.artist;
				String album = item.album;
				String dateString = item.date;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean dateAvailable = dateString != null && dateString.length() > 0;

				// See if we have any artist/album/date info
				if (haveArtist || haveAlbum || dateAvailable)
				{
					// Append...
					track += " (";
					boolean needComma = false;

					// Include artist if available
					if (haveArtist)
					{
						track += artist;
						needComma = true;
					}
					if (haveAlbum)
					{
						if (needComma)
						{
							track += ", ";
						}
						track += album;
						needComma = true;
					}
					if (dateAvailable)
					{
						if (needComma)
						{
							track += ", ";
						}

						// The date string is run through DateParser and formatted as an
						// abbreviated local date, for example "Mar 5, 2019" in an English locale.
						// A null result from parse would throw here.
						Date dateObject = DateParser.parse(dateString);
						track += DateUtils.formatDateTime(this, dateObject.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					// Close with parens
					track += ')';
				}

				// track already holds the non-empty title at this point, so this check always
				// passes and a space always comes before the URI.
				if (track.length() > 0)
				{
					track += ' ';
				}

				// Append URI
				track += item.uri;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				track = item.uri;
			}
		}

		// Return result
		return getString(R.string.listening_to, track);
	}

	// ------------------------------------------------------------------------

	private void setRingtoneWithPermission(int type, int trackIndex)
	{
		// Save the parameters
		this.requestCode = type;
		this.pendingTrackIndex = trackIndex;

		// If we don't have the permission, request it
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Explain why we need this permission before requesting it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show alert
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Did the user allow?
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast38359.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Podcast38359.this.requestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// User cancelled, throw away state info
						Podcast38359.this.requestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// Request permission for saving files
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				type);
			return;
		}

		// If we have permission
		switch (type)
		{
		case 1:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		// Clean up
		this.requestCode = -1;
		pendingTrackIndex = -1;
	}

	// ------------------------------------------------------------------------

	// Load playlist
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.callara.Podcast38359.PlaylistManager.action.LOAD", null, this,
			Podcast38359_PlaylistManager.class);

		String filename = "Podcast38359_playlist.json";
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);

		// Max age
		intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(intent);
	}

	// ------------------------------------------------------------------------

	// Show track info dialog
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// The lookup has finished, so the running task and pending item are cleared before the
		// dialog swap. A later cancel of the progress dialog then finds no task to cancel.
		trackInfoTask = null;
		pendingItem = null;

		// Can only do this if handler is set up
		if (handler != null)
		{
			// Execute the action on the UI thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOWING_TRACK_INFO);

					// Monitor for bad7 occurrences
					isNewUri(item.uri);
				}
			});
		}
	}

	// ------------------------------------------------------------------------

	// Fill the track info strings from stream info
	private void setStreamTrackInfo(AudioItem item, StreamInfo info)
	{
		String temp;
		// A StreamInfo that is null or the shared empty instance yields only the item title and no
		// stream statistics section.
		if (info != null && info != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");

			// Title with station name
			trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + newline + newline + info.getSongTitle()
				: item.title;

			// Stream statistics
			temp = getString(info.status != 0
				? R.string.metadata_status_online
				: R.string.metadata_status_offline)
				+ newline
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
				+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			temp = "";
		}

		// Assign stream info
		trackInfoShoutcast = temp;
		// Artist, album and year are cleared, so fields from an earlier file-metadata lookup do
		// not show for a stream.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// ------------------------------------------------------------------------

	// Set up the repeat mode for the service and shared prefs
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// Set mode in service
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		// Make sure playlist also has repeat mode set, so it's saved
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Update prefs
		SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show message?
		if (toastText != null && toastText.length() > 0)
		{
			if (toastText != null && toastText.length() > 0)
			{
				// Create toast object if necessary
				if (toast == null)
				{
					toast = Toast.makeText(Podcast38359.this, "", Toast.LENGTH_SHORT);
				}

				// Set text
				if (toast != null)
				{
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	// ------------------------------------------------------------------------

	// Common dialog routine used for confirming permission requests
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener okCallback, DialogInterface.OnCancelListener cancelCallback)
	{
		// Get dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Configure alert builder
		builder = builder.setMessage(msg);
		builder = builder.setPositiveButton(android.R.string.ok, okCallback);
		builder = builder.setNegativeButton(android.R.string.cancel, okCallback);
		builder = builder.setOnCancelListener(cancelCallback);

		// Create and show the dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// ------------------------------------------------------------------------

	static boolean isCachedFilePresentPlaceholderUnused()
	{
		return false;
	}

	// ------------------------------------------------------------------------

	private boolean isNewUri(String uri)
	{
		// Return value
		boolean result = false;

		if (uri != null)
		{
			// Is this uri different from the last bad7 request?
			if (!uri.equals(lastBad7Html))
			{
				result = true;
			}
		}

		// Return result
		return result;
	}

	// ------------------------------------------------------------------------

	// Ask the user to allow writing system settings
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		requestCode = type;
		pendingTrackIndex = trackIndex;

		// Show alert
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Did the user allow?
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// On API 23+ writing system settings needs the user to grant it on the system
					// settings screen. The result comes back in onActivityResult under
					// REQUEST_WRITE_SETTINGS.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.callara"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// User cancelled, throw away state info
					requestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// User cancelled, throw away state info
				requestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// ------------------------------------------------------------------------

	// Hand a newly loaded playlist to the service, keeping the current track
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				// The comparison is made against the
				// field playlist, not newList.
				if (!serviceList.isEqualTo((Object) playlist))
				{
					// If the service plays an unrelated playlist, it is left untouched and none of
					// the statements below run.
					if (!serviceList.isSamePlaylist(newList))
					{
						return;
					}

					// Find the service's current track in the new list
					int index = serviceList.getCurrentIndex();
					// The saved index is trusted only if it still points at the service's current
					// item. Otherwise the item is looked up in the new list, first by object, then
					// by URI.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newList.indexOf(current);
							if (index == -1)
							{
								index = newList.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or one past the end of the new list leaves the new list's
					// current index as it was.
					if (newList.isValidIndex(index))
					{
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so a reload does not show a
				// playing track as stopped.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 2;
		}
	}

	// ------------------------------------------------------------------------

	private void setStatusText(String text)
	{
		// Save text
		statusText = text;

		// Make sure we have a reference to the label
		if (titleText == null)
		{
			titleText = (TextView) findViewById(R.id.track_title);
		}

		// Set status text
		if (titleText != null)
		{
			titleText.setText(text);
		}
	}

	// ------------------------------------------------------------------------

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	// ------------------------------------------------------------------------

	private void playTrackAt(int index)
	{
		// Move playlist index
		if (playlist != null)
		{
			// The playlist index is moved before the service gets the playlist, so prepare sees
			// the new current track.
			playlist.setCurrentIndex(index);
		}

		// Get playlist item
		AudioItem playlistItem = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null)
		{
			playlistItem = playlistAdapter.getItem(index);
		}

		if (playlistItem != null)
		{
			if (audioService != null)
			{
				// Sync with service
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);

				// Play clicked item explicitly
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.callara.extra.TRACK_INDEX", index);

				// Check cache for seek to information
				if (audioCache != null)
				{
					// A stored position of 0 or more is sent as SEEK_TO, so playback resumes where
					// it last stopped. A negative value means no stored position.
					int seek = audioCache.getPosition(playlistItem.uri);
					if (seek >= 0)
					{
						intent.putExtra("com.callara.extra.SEEK_TO", seek);
					}
				}

				// Send intent
				startService(intent);

				// Update UI
				titleText = null;

				// Bind to the service if not bound yet
				if (!audioBound)
				{
					audioBindPending = true;
					// The play intent is reused for binding, so it carries the PLAY action and
					// extras. BIND_AUTO_CREATE keeps the service alive while bound.
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	// ------------------------------------------------------------------------

	// Set the media at index as ringtone, notification or alarm sound
	private void setAsRingtone(int index, int type)
	{
		// Make sure we have external storage
		if (isExternalStorageMounted())
		{
			// Valid playlist?
			if (playlist != null)
			{
				// Get item
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					// Live streams can't be used
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones need a phone
					if (!isCellularCapable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Create and start the ringtone service
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);

					// Done
					return;
				}

				// Show message
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
			{
				// Show message
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Show error
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	// ------------------------------------------------------------------------

	// Get type name as a string
	private String getRingtoneTypeName(int type)
	{
		// Return value
		String result = "";

		// Get human readable name
		switch (type)
		{
		// Any type other than ringtone, notification or alarm throws, so callers must pass one of
		// those three RingtoneManager constants.
		default:
			throw new IllegalArgumentException("Invalid type: " + type);

		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		}

		// Return result
		return result;
	}

	// ------------------------------------------------------------------------

	// Get the analytics event prefix
	private static String getEventPrefix()
	{
		// Return value
		String result = "";

		String base = "Podcast";

		// Always yields "podcast_event".
		result = base.toLowerCase() + "_event";

		// Success
		return result;
	}

	// ------------------------------------------------------------------------

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.callara.Podcast38359.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Podcast38359_PlaylistManager.class);

		// Set ID and modes for playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast38359/podcast_playlist_6";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.callara.Podcast38359_Episode";

		// Hand the new playlist to the manager
		Podcast38359_PlaylistManager.setCurrentPlaylist(builder.build());

		// Resources used for expanding the playlist
		int filesResId = R.array.Podcast38359_track_files;
		intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", filesResId);

		// Titles resource
		int titlesResId = R.array.Podcast38359_track_titles;
		intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", titlesResId);

		// Descriptions resource
		int descsResId = R.array.Podcast38359_track_descriptions;
		intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descsResId);

		// Track types resource
		int typesResId = R.array.Podcast38359_track_types;
		intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);

		String filename = "Podcast38359_playlist.json";
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);

		// Save after expanding
		intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Get started...
		startService(intent);

		// Start refresh animation
		startRefreshAnimation();
	}

	// ------------------------------------------------------------------------

	private void refreshAdapter()
	{
		if (recyclerView == null) { return; }
		// Make sure we have an adapter
		if (recyclerView.getAdapter() == null)
		{
			// Create adapter
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this,
				this,
				playlist,
				audioCache,
				R.layout.podcast_list_row_podcast38359));
		}
		else
		{
			// Update list
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCache != null)
				{
					adapter.setCacheService(audioCache);
				}
			}
		}

		// Restore scroll position
		restoreScrollPosition();

		// Automatically start playing?
		if (playlist != null && audioService != null)
		{
			boolean play = false;

			if (autoPlayTrack >= 0)
			{
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so this reads: stopped, or (paused and the service
				// holds another playlist).
				play = audioService.isStopped() || audioService.isPaused() && !same;

				// Play track and clean up
				if (play)
				{
					playTrackAt(autoPlayTrack);
				}

				// autoPlayTrack is consumed even when play is false, so a track requested once is
				// not played on a later refresh.
				autoPlayTrack = -1;
			}
			else if (playOnReady)
			{
				// Start the playlist playing at the beginning
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				play = audioService.isStopped() || audioService.isPaused() && !same;
				if (play)
				{
					playTrackAt(0);
				}
			}
			else
			{
				// Nothing else to do
				return;
			}

			playOnReady = false;
		}
	}

	// ------------------------------------------------------------------------

	// Returns the shuffle mode that should currently be active.
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Fallback
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		// Return result
		return mode;
	}

	// ------------------------------------------------------------------------

	// Restore list scroll position to last saved position
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Get saved list index
			int index = prefs.getInt(KEY_LIST_INDEX, 0);

			// Use layout manager to scroll
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	// ------------------------------------------------------------------------

	// Save list scroll position
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// Get first visible track
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			// Fallback
			if (index == -1)
			{
				index = 0;
			}

			// Update prefs
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(KEY_LIST_INDEX, index);

					// Also save playlist state
					if (playlist != null)
					{
						// The state is stored by enum name, so renaming a PlaybackState constant
						// breaks reading back older values.
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// ------------------------------------------------------------------------

	// Check if the audio service is playing this activity's playlist
	private boolean isServicePlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// ------------------------------------------------------------------------

	// Check if system settings may be written
	private boolean canWriteSettings()
	{
		// Return value
		boolean result = true;

		// Before API 23 no runtime grant exists for writing settings, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		// Return result
		return result;
	}

	// ------------------------------------------------------------------------

	// Check the telephony manager to see if this device is a phone
	private boolean isCellularCapable()
	{
		// Return value
		boolean result = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null)
		{
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		// Return result
		return result;
	}

	// ------------------------------------------------------------------------

	// Check if external storage is available
	private static boolean isExternalStorageMounted()
	{
		// Return value
		boolean result = false;

		String state = Environment.getExternalStorageState();
		result = Environment.MEDIA_MOUNTED.equals(state);

		// Return result
		return result;
	}

	// ------------------------------------------------------------------------

	// Start spinning the refresh icon
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			// If the menu is not inflated yet, the request is remembered and replayed from
			// onCreateOptionsMenu.
			startProgressWhenReady = false;
		}
		else
		{
			// Do it later
			startProgressWhenReady = true;
		}
	}

	// ------------------------------------------------------------------------

	// Stop spinning the refresh icon
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// ------------------------------------------------------------------------

	// Save playlist state
	private void savePlaylistState()
	{
		Intent intent = new Intent("com.callara.Podcast38359.PlaylistManager.action.SAVE", null, this,
			Podcast38359_PlaylistManager.class);

		String filename = "Podcast38359_playlist.json";
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", filename);

		// Set the playlist as the current playlist so it can be saved
		Podcast38359_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// =========BEGIN EpisodeClickListener=========

	// Called when podcast item is clicked
	@Override
	public final void onEpisodeClick(final int trackIndex)
	{
		// Verify
		if (trackIndex < 0) { return; }

        // Go to episode page
        Intent intent = new Intent(this, Podcast38359_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

		// Hand playlist to the manager
		Podcast38359_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

	// =========BEGIN ContextMenuListener=========

	@Override
	public final void populateContextMenu(ContextMenu menu, int pos)
	{
		// Null/Bounds checks
		if (playlist != null && playlist.isValidIndex(pos))
		{
			// Get item at selected position
			AudioItem audioItem = playlist.getItem(pos);

			// Set context menu title to selected item
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCache != null)
			{
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
					&& !audioCache.isDownloaded(audioItem.uri))
				{
					/**** Offline ****/
					if (offlineEnabled)
					{
						CacheItem.CacheState state;
						boolean canDownload = audioCache != null
							&& (state = audioCache.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
						if (canDownload)
						{
							// Download and play
							if (audioCache.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(11, pos, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							// Download
							menu.add(12, pos, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					// Cancel
					if (audioCache != null && audioCache.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(13, pos, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					// Stream
					CacheItem.CacheState state;
					// The Java assignment inside the condition reads the status once for the four
					// comparisons.
					boolean canStream = audioCache != null
						&& (state = audioCache.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
						&& state != CacheItem.CacheState.DOWNLOADING
						&& state != CacheItem.CacheState.DOWNLOADED
						&& state != CacheItem.CacheState.PLAYING;
					if (canStream)
					{
						menu.add(14, pos, Menu.NONE, R.string.audio_context_menu_stream);
					}

					/**** Player controls ****/
					boolean isCurrentTrack = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos);

					// Pause
					if (isCurrentTrack && audioService.isPlaying())
					{
						menu.add(16, pos, Menu.NONE, R.string.audio_context_menu_pause);
					}

					// Stop and rewind
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, pos, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCache.getPosition(audioItem.uri) > 0)
					{
						// Rewind if stashed with non-zero seek
						menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean isCurrentTrack = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos);
					// This branch takes its state from the playlist's playbackState, while the
					// branch above asks the service directly.
					AudioService.PlaybackState playbackState = playlist.playbackState;

					// Play track
					if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
					{
						menu.add(15, pos, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (isCurrentTrack)
					{
						// Pause
						if (playbackState == AudioService.PlaybackState.Playing ||
							playbackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, pos, Menu.NONE, R.string.audio_context_menu_pause);
						}

						// Stop
						if (playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, pos, Menu.NONE, R.string.audio_context_menu_stop);
						}

						// Rewind
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCache.getPosition(audioItem.uri) > 0)
					{
						// Rewind if stashed with non-zero seek
						menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					/**** Delete downloaded file ****/
					if (audioItem != null && audioCache.isDownloaded(audioItem.uri))
					{
						menu.add(19, pos, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			// Optionally add share option
			if (showShareOption)
			{
				// Every context item uses the track position as its item ID and the action as its
				// group ID; onContextItemSelected depends on this.
				menu.add(4, // group ID for the menu item
					pos, // use the index of the item as the menu item ID
					Menu.NONE, // sort order
					R.string.audio_context_menu_share);
			}
		}
	}

	// ------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38359_activity_title);
	}

	// ------------------------------------------------------------------------

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	// ------------------------------------------------------------------------

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// ------------------------------------------------------------------------

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// ------------------------------------------------------------------------

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	// ------------------------------------------------------------------------

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	// ------------------------------------------------------------------------

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// ------------------------------------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// Check for permission
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings)
			{
				// Continue with the pending request
				if (this.requestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(this.requestCode, pendingTrackIndex);
				}
			}
			else
			{
				// Clear pending request
				this.requestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// Let superclass handle it
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ------------------------------------------------------------------------

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// ------------------------------------------------------------------------

	// Click handler
	@Override
	public void onClick(View view)
	{
		// Null checks
		if (view == null) { return; }

		int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Sync with service
            	audioService.setPlaylist(playlist);
            	audioService.playerType = 2;

                // Play current item
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent.
                intent.putExtra("com.callara.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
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
			// Is this playlist the same as the service's?
			if (isServicePlayingThisPlaylist())
			{
				// Yes, play previous on service
				Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				// Local previous and update list
				if (playlist != null)
				{
					playlist.previous();

					// Refresh adapter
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
		}

		else if (id == R.id.next)
		{
			// Is this playlist the same as the service's?
			if (isServicePlayingThisPlaylist())
			{
				// Yes, play next on service
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				// Local next and update list
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Refresh adapter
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
		}

		else if (id == R.id.indicator_shuffle)
		{
			// Current shuffle mode
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// The new mode and text are computed but not applied or shown.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String text = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String text = getString(R.string.audio_shuffle_is_off);
			}
		}

		else if (id == R.id.indicator_repeat)
		{
			// Current repeat mode
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			String toastText = "";
			switch (repeatMode)
			{
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				toastText = getString(R.string.repeating_current_song);
				setRepeatMode(repeatMode, toastText);
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				toastText = getString(R.string.repeating_all_songs);
				setRepeatMode(repeatMode, toastText);
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				toastText = getString(R.string.repeat_is_off);
				setRepeatMode(repeatMode, toastText);
				break;
			default:
				break;
			}
		}
    }

	// =========BEGIN menu methods=========

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		// Assume handled
		boolean handled = true;

		// The menu item ID is the track position
		int pos = menuItem.getItemId();

		if (pos != -1)
		{
			int groupId = menuItem.getGroupId();
			switch (groupId)
			{
			case 1:
				if (ringtoneAllowed)
				{
					// Writing settings is checked before storage permission; when it is missing,
					// the system settings screen is opened first, and its result resumes the
					// request.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, pos);
					}
					else
					{
						requestWriteSettingsPermission(1, pos);
					}
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, pos);
					}
					else
					{
						requestWriteSettingsPermission(2, pos);
					}
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, pos);
					}
					else
					{
						requestWriteSettingsPermission(3, pos);
					}
				}
				break;
			case 4: // Share text
				if (showShareOption)
				{
					// Fallback intent
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(pos);
						if (item != null)
						{
							// Fallback
							String title = "";

							// Get song description
							title = describeItem(item);
							if (title.length() == 0)
							{
								title = getString(R.string.listening_to, ResourceLookup.getName(this, themeId));
							}

							// Share description
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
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

			case 6: // Track info
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(pos);
					if (item != null)
					{
						pendingItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 11:
				// Download and play
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(pos);
					if (item != null &&
						item.isRemote() &&
						!item.type.isLiveStream())
					{
						// Get unique code for this request
						int requestCode = IdGenerator.nextId();

						// Intent the cache service sends when the download completes
						PendingIntent intent =
							createPlayPendingIntent(this, playlist, pos, item.title, requestCode);

						if (intent != null)
						{
							if (audioCache != null)
							{
								// Download and play when completed
								audioCache.startDownload(item.uri, false, true, intent);
							}
							else
							{
								// Not bound to the service, send the download request
								Intent downloadIntent =
									new Intent("com.callara.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", intent);
								startService(downloadIntent);
							}

							getEventPrefix();
							getActivityTitleForAnalytics();
						}
						else
						{
							// Report error
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;

			case 12:
				// Offline download
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(pos);
					if (item != null &&
						item.isRemote() &&
						!item.type.isLiveStream())
					{
						if (audioCache != null)
						{
							// Download without playing when completed
							audioCache.download(item.uri, false);
						}
						else
						{
							// Not bound to the service, send the download request
							Intent downloadIntent =
								new Intent("com.callara.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13:
				// Cancel download
				if (playlist != null && audioCache != null)
				{
					AudioItem item = playlist.getItem(pos);
					if (item != null)
					{
						audioCache.cancelDownload(item.uri);
					}
				}
				break;

			case 14: // Stream
				playTrackAt(pos);

				getEventPrefix();
				getActivityTitleForAnalytics();
				break;

			case 15: // Play
				playTrackAt(pos);

				getEventPrefix();
				getActivityTitleForAnalytics();
				break;

			case 16: // Pause
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.playerType = 2;
						audioService.setActive(true);

						// Pause clicked item
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // Stop
				if (audioService != null && playlist != null)
				{
					// Stop if this is the same playlist as service and same
					// track
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.playerType = 2;
						audioService.setActive(true);

						// Stop clicked item
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18: // Rewind
				// Assume nothing changed
				boolean rewound = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						// Seek the service to the beginning
						audioService.playerType = 2;
						audioService.setActive(true);
						// Both the player position and the stored cache position are set to 0, so
						// the next play starts from the beginning.
						audioService.seekTo(0);

						// Set stashed position to zero
						if (audioCache != null)
						{
							audioCache.setLevel(playlist.getUri(pos), 0);
						}

						rewound = true;
					}
					else
					{
						// Set stashed position to zero
						if (audioCache != null)
						{
							audioCache.setLevel(playlist.getUri(pos), 0);

							rewound = true;
						}
					}

					if (rewound)
					{
						// Update UI
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Delete
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(pos);
					if (item != null)
					{
						if (audioCache != null)
						{
							// Delete immediately
							audioCache.deleteDownload(item.uri);
						}
						else
						{
							// Not bound to the service, send the delete request
							Intent deleteIntent =
								new Intent("com.callara.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default: // Some other menu item
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}

		// Done
		return handled;
	}

	// ------------------------------------------------------------------------

	// Create activity
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate comes first; the layout must exist before findViewById below.
		super.onCreate(savedInstanceState);

		// Save for future use
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Custom title using toolbar
		setToolbarTitle(R.string.Podcast38359_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use a linear RecyclerView.LayoutManager
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Theme
		if (themeId == -1)
		{
			themeId = ResourceLookup.getId(this);
		}

		// Get last known state
		boolean trackInfoActive;
		if (savedInstanceState != null)
		{
			// Get track info state
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			trackInfoActive = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			// A saved pending item means a track-info lookup was under way, so the playlist is not
			// refreshed on this restart.
			pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null)
			{
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

			// Restore status text
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			// Was refresh pending?
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);

			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

			// Expandable state
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			trackInfoActive = false;
		}

		// Get auto play info
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track to auto play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        playOnReady = false;

		// Is the playlist manager busy?
		boolean loaderBusy = Podcast38359_PlaylistManager.isLoadingOrExpanding(this);
		if (!loaderBusy)
		{
			// Is the playlist expandable?
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38359_track_types, R.array.Podcast38359_track_files);

			if (playlistExpandable)
			{
				// Load the saved playlist, refreshing it if it is old
				needRefreshAction = true;
				// 86400000 ms is 24 hours. With track info active, 0 is passed.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			}
			else
			{
				// Data is local, create playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast38359/podcast_playlist_6";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
					R.array.Podcast38359_track_files,
					R.array.Podcast38359_track_titles,
					R.array.Podcast38359_track_descriptions,
					R.array.Podcast38359_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.callara.Podcast38359_Episode";

				// We play this one by default
				playlist = resourceBuilder.build();

				// Update adapter
				refreshAdapter();
			}
		}
		else
		{
			// During a rotation the saved flags are kept; on a fresh start they are computed
			// again.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38359_track_types,
					R.array.Podcast38359_track_files);
			}

			// Playlist is being expanded
			if (Podcast38359_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

        // Direct volume keys to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad in the content layout
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get start orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // rotation stays -1 when no display is available.
        if (display != null) { rotation = display.getRotation(); }
	}

	// ------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Create dialog based on ID
		switch (id)
		{
		case DIALOG_SHOWING_TRACK_INFO:
		{
			// Setup content view
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder =
					new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// OK tapped, clean up
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface d)
				{
					// User cancelled, clean up
					showingTrackInfo = false;
				}
			});
			AlertDialog alertDialog = builder.create();
			dialog = alertDialog;
		}
			break;

		case DIALOG_GETTING_TRACK_INFO:
		{
			// Indeterminate progress dialog shown while track info loads
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;

			// Configure
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Clean up
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;

						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
		}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		// Done
		return dialog;
	}

	// ------------------------------------------------------------------------

	// Options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Get share menu item, restyle it
		if (showShareMenu)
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
			// Remove item
			menu.removeItem(R.id.share);
		}

		// Expandability requires refresh
		if (needRefreshAction)
		{
			// Set refresh item
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Apply refresh if requested
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;

			// Remove item
			menu.removeItem(R.id.refresh);
		}

		// Return result
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// ------------------------------------------------------------------------

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    // ------------------------------------------------------------------------

	@Override
	public void onDestroy()
	{
		// Clean up
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		// Drop strong references
		audioService = null;

		super.onDestroy();
	}

	// ------------------------------------------------------------------------

	// Option item clicks are handled here
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;

		if (item.getItemId() == R.id.preferences)
		{
			startActivity(new Intent(this, PodcastPreferences.class));
		}
		else
		{
			switch (item.getItemId())
			{
			case R.id.goto_current_track:

				// Does the service play this playlist?
				boolean found = false;
				int index = -1;
				if (playlist != null && audioService != null)
				{
					found = playlist.isSamePlaylist(audioService.getPlaylist());
					index = playlist.getCurrentIndex();
				}

				// The episode page opens only if the service plays this playlist and it has a
				// current track.
				if (found && index != -1)
				{
					// Go to episode page
					Intent intent = new Intent(this, Podcast38359_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);

					// Hand playlist to the manager
					Podcast38359_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(intent);
				}
				else
				{
					// No current track
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
            	break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					consumed = super.onOptionsItemSelected(item);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					consumed = super.onOptionsItemSelected(item);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					consumed = super.onOptionsItemSelected(item);
				}
				break;

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				consumed = super.onOptionsItemSelected(item);
			}
				break;

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				consumed = super.onOptionsItemSelected(item);
			}
				break;

			case R.id.share:
			{
				// Fallback
				String result = "";

				if (audioService != null && audioService.hasActiveTrack())
				{
					String title = audioService.getNowPlayingText();
					// The service's no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						result = getString(R.string.listening_to, title);
					}

					// Append URL
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (result.length() > 0)
						{
							result += " ";
						}
						result += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Get song description
					result = describeItem(playlist.getCurrentItem());
				}
				if (result.length() == 0)
				{
					// Provide fallback text
					result = getString(R.string.listening_to, ResourceLookup.getName(this, themeId));
				}

				// Create and start intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, result);
				startActivity(intent);
			}
				break;

			case R.id.stop:
			{
				// Stop playing
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
				break;

			case R.id.refresh:
			{
				// Save scroll position
				saveScrollPosition();

				// Expand playlist
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
				break;

			default:
				consumed = super.onOptionsItemSelected(item);
				break;
			}
		}

		// Done
		return consumed;
	}

	// ------------------------------------------------------------------------

    @Override
    public void onPause()
    {
        super.onPause();

        // Save scroll position
		saveScrollPosition();

    	retainingInstance = false;
    }

    // ------------------------------------------------------------------------

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Query stream statistics unless this URI failed before
					if (isNewUri(item.uri))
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
							}
						};
						Downloader task = new Downloader(listener);
						trackInfoTask = task;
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
					public void onTrackInfo(TrackInfo info)
					{
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// Empty or missing metadata falls back to the item's own title.
						trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
						trackInfoAlbum = info != null ? info.album : null;
						trackInfoArtist = info != null ? info.artist : null;
						trackInfoYear = info != null ? info.year : null;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_SHOWING_TRACK_INFO);
					}
				};
				if (item.isAsset())
				{
					// Read metadata from the bundled asset
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets live under the playlist folder when one is set; for example,
						// folder "audio" and uri "a.mp3" give "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the info dialog still appears, showing
						// only the title and description.
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									setStreamTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_SHOWING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				// Read metadata from the remote file
				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// Nothing to look up
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
			break;

		case DIALOG_SHOWING_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				{
					// Setup title
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {

						String temp = "";
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							temp = trackInfoTitle;
						} else {
							temp = getString(R.string.track_has_no_title);
						}

						textView.setText(temp);
					}
				}

				{
					// Hide other elements if they are blank
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				{
					View headingView = trackInfoView.findViewById(R.id.album_heading);
					View lineView = trackInfoView.findViewById(R.id.album_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				{
					View headingView = trackInfoView.findViewById(R.id.year_heading);
					View lineView = trackInfoView.findViewById(R.id.year_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				{
					View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				{
					View headingView = trackInfoView.findViewById(R.id.description_heading);
					View lineView = trackInfoView.findViewById(R.id.description_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll to previous position after the dialog has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting the scroll waits until layout is done, because scrolling
								// before that has no effect.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
				break;

			default:
				break;
			}

		}

	// ------------------------------------------------------------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			// Visible only if the service plays this playlist
			boolean enabled = false;
			if (playlist != null && audioService != null)
			{
				boolean found = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				enabled = found && index != -1;
			}
			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// ------------------------------------------------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clean up
		this.requestCode = -1;
		pendingTrackIndex = -1;
	}

	// ------------------------------------------------------------------------

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();

			// Check playlist state
			PlaylistStatus playlistStatus = Podcast38359_PlaylistManager.readStatus(this);
			// EXPANDED is expanded again, and SAVED is reloaded if older than 24 h. Other states
			// do nothing.
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Load existing playlist, refreshing it if it is old
				loadPlaylist(86400000L);
			}
		}
	}

	// ------------------------------------------------------------------------

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
    }

	// ------------------------------------------------------------------------

	@Override
	public void onResume()
	{
		super.onResume();
	}

	// ------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	// ------------------------------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the item whose track info is being fetched
		if (pendingItem != null)
		{
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(KEY_LAST_BAD7_HTML, lastBad7Html);

		// Keep track of things so we can restore them after changes
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Was refresh pending?
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// Status text
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	// ------------------------------------------------------------------------

	@Override
	public void onStart()
	{
		super.onStart();

		// Set player type
		playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The pending flags stop a second bind while one is in flight, since onStart can run again
        // before onServiceConnected.
        if (!audioBound && !audioBindPending)
        {
        	// Bind to the audio service
            audioBindPending = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

		// Audio cache
        if (!audioCacheBound && !audioCacheBindPending)
        {
            audioCacheBindPending = true;

            // Start service in case its not running, then bind to it
            Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it alive after unbind, so downloads
            // continue when the activity stops.
            startService(intent);

            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCache != null)
        {
			// Set audio cache file
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.preloadFile("Podcast38359_cache.dat");
        }

        // Caching
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create new receiver
        	cacheReceiver = new AudioCacheServiceReceiver();

        	// Register the receiver
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Player messages
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create new receiver
            audioReceiver = new AudioServiceReceiver();

            // Register the receiver
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

		// Ringtone setter
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager messages
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
            		"com.callara.Podcast38359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callara.Podcast38359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callara.Podcast38359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callara.Podcast38359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callara.Podcast38359.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create new receiver
            playlistReceiver = new PlaylistManagerReceiver();

            // Register the receiver
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
	}

	// ------------------------------------------------------------------------

	@Override
	public void onStop()
	{
		super.onStop();

		// Save current playlist state if the playlist is expandable
		if (playlistExpandable && !Podcast38359_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistState();
		}

        // Clean up cache task
		if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound)
		{
            // onServiceDisconnected is not called on unbindService, so the bound flags are reset
            // here.
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindPending = false;
		}

		// Clear cache in list adapter
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	if (adapter != null)
    	{
    		adapter.setCacheService((CacheSnapshot) null);
    	}

    	// Save latest cache state
        AudioCacheService.saveCache(this, audioCache);

		// Audio cache
        if (audioCacheBound)
		{
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindPending = false;
            // audioCache is cleared only when it was bound; the null check in the sync task relies
            // on this.
            audioCache = null;
		}

        // Caching
        if (cacheReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Player status messages
        if (audioReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Ringtone status messages
        if (ringtoneReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }

		// Playlist manager messages
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        // Drop widget references
        titleText = null;
        seekBar = null;

        stopRefreshAnimation();
	}

	// ------------------------------------------------------------------------

	// Called when the toolbar color swatch is known
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			this.toolbarColor = color;
		}
	}

	// ------------------------------------------------------------------------

	@Override
	protected void onUserLeaveHint()
	{
	}

	// ------------------------------------------------------------------------

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// ************************************************************************
	// Nested classes
	// ************************************************************************

	// Broadcast receiver class to get ringtone status updates via the service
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

	// ------------------------------------------------------------------------

	// Broadcast receiver class to get playlist manager updates
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.callara.Podcast38359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Should the service get the new playlist too?
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The loaded playlist's repeat mode is always reset to OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Switch to the loaded playlist
				Playlist newPlaylist = Podcast38359_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Restore repeat and shuffle
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update list adapter so it has the real playlist
					refreshAdapter();

					savePlaylistState();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Playlist may have loaded, update the options menu
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.callara.Podcast38359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist exists, so one is built by expansion.
				expandPlaylist();
			}
			else if ("com.callara.Podcast38359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Should the service get the new playlist too?
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Switch to the expanded playlist
				Playlist newPlaylist = Podcast38359_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Restore repeat and shuffle
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update list adapter
					refreshAdapter();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Playlist may have loaded, update the options menu
					supportInvalidateOptionsMenu();
				}

				// The refresh icon stops even if the manager has no playlist.
				stopRefreshAnimation();
			}
			else if ("com.callara.Podcast38359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.callara.Podcast38359.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusId = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (statusId != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant, so the extra must carry an exact enum name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusId);
					switch (status)
					{
					case ERROR_EXPANDING:
					{
						stopRefreshAnimation();
					}
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------------

	// Broadcast receiver class to get cache updates via the service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					// Is the file from this playlist?
					int index = playlist.indexOfUri(fromUri);
					if (index != -1)
					{
						Toast.makeText(Podcast38359.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
			{
				String fromFile = intent.getStringExtra("com.callara.extra.FILENAME");
				if (fromFile != null && (fromFile.equals("audio_cache.dat") ||
						fromFile.equals("Podcast38359_cache.dat")))
				{
					// Sync cache state asynchronously
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}

					// Update ui
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
			{
				// Show error message from extra
				String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast38359.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// ------------------------------------------------------------------------

	// Broadcast receiver class to get playback updates via the service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only handle messages about this playlist
			if (!isServicePlayingThisPlaylist()) { return; }

			if ("com.callara.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.callara.extra.STATE");
				intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

				// Update ui
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
	        		int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(seekPosition);
	                setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            }

            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }

            else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.callara.broadcast.ERROR".equals(action))
            {
            	// Show error message from extra
            	String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                	setStatusText(errorMessage);
                }
            }
		}
	}

	// ------------------------------------------------------------------------

	// Task to synchronize the cache state with the playlist and player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// Return value
			boolean changes = false;
			Playlist playlist = Podcast38359.this.playlist;
			AudioCacheService audioCache = Podcast38359.this.audioCache;

			if (playlist != null && audioCache != null)
			{
				boolean copyToStorage =
					StorageUtils.isExternalStorageAvailable();

				boolean autoDownload =
					StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					// Current item of the service, if it plays this playlist
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays a different playlist, AudioItem.empty() stands in as
					// the current item, so item.matches(current) is expected to be false for every
					// entry.
					AudioItem current = sameList
						? audioService.getCurrentItem()
						: AudioItem.empty();

					int size = playlist.size();
					// The loop checks isCancelled on every pass so that cancel(true) from onStop
					// ends the scan between items rather than finishing the whole playlist.
					for (int x = 0; x < size && !isCancelled(); x++)
					{
						AudioItem item = playlist.getItem(x);
						if (item != null)
						{
							String uri = item.uri;
							boolean same = item.isSameAs(current);
							if (audioCache.containsEntry(uri))
							{
								CacheItem cacheItem = audioCache.getItem(uri);
								if (cacheItem.downloaded)
								{
									// Reset flag if the file is gone
									boolean filePresent = copyToStorage && audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCache.getFilePath(cacheItem.fileName)).exists();
									if (!filePresent)
									{
										audioCache.setFlag(uri, false);
										changes = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Downloaded items need their file
									boolean filePresent = copyToStorage && audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCache.getFilePath(cacheItem.fileName)).exists();
									if (filePresent)
									{
										audioCache.setFlag(uri, true);
									}
									else
									{
										audioCache.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changes = true;
								}

								// The state is read from the CacheItem fetched before any setFlag
								// or setStatus call above, so a reset to NONE in this pass does
								// not affect the checks below.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() &&
										!item.type.isLiveStream())
									{
										audioCache.download(item.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !same))
								{
									// Item no longer played by the service
									audioCache.setStatus(uri, CacheItem.CacheState.STOPPED);
									changes = true;
								}
							}

							// Mirror the service state of the current item
							if (sameList && same)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCache.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCache.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									// When the service is neither playing nor paused, continue
									// skips changes = true, so a stopped player alone does not
									// trigger a refresh.
									if (!audioService.isPaused())
									{
										continue;
									}
									audioCache.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changes = true;
							}
						}
					}
				}
				else
				{
					// Loop through just for download state
					int size = playlist.size();
					for (int x = 0; x < size && !isCancelled(); x++)
					{
						AudioItem item = playlist.getItem(x);
						if (item != null)
						{
							String uri = item.uri;
							if (audioCache.containsEntry(uri))
							{
								CacheItem cacheItem = audioCache.getItem(uri);
								if (cacheItem.downloaded)
								{
									// Reset flag if the file is gone
									boolean filePresent = copyToStorage && audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCache.getFilePath(cacheItem.fileName)).exists();
									if (!filePresent)
									{
										audioCache.setFlag(uri, false);
										changes = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Downloaded items need their file
									boolean filePresent = copyToStorage && audioCache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCache.getFilePath(cacheItem.fileName)).exists();
									if (filePresent)
									{
										audioCache.setFlag(uri, true);
									}
									else
									{
										audioCache.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changes = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCache;
			}

			// Whether the UI needs a refresh
			return changes;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Refresh adapter
			if (!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
