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
import android.graphics.Color;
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

/**
 * Main activity for the audio player. The user interface consists of a list of tracks that can
 * be played by selecting their titles. There are also buttons along the bottom of the screen for
 * pausing and advancing.
 */
@SuppressWarnings("Convert2Lambda")
public class Podcast_1586779914_1e6ce0c11b extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	//<editor-fold desc="Fields and constants">
	/**
	 * Track user's toolbar color.
	 */
	private int toolbarColor;

	/**
	 * Copy of playlist in use.
	 */
	private Playlist playlist;

	/**
	 * Whether the playlist is expandable.
	 */
	private boolean playlistExpandable;

	/**
	 * Whether to initiate playback after playlist has loaded.
	 */
	private boolean autoPlayPending;

	/**
	 * Cache model used by the view.
	 */
	private CacheSnapshot cacheSnapshot;

	/**
	 * Recycler view.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Layout manager for recycler view.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Reference to audio service.
	 */
	private AudioService audioService;

	/**
	 * Whether we are bound to audio service.
	 */
	private boolean serviceBound;

	/**
	 * Whether a request to start audio service has been made.
	 */
	private boolean serviceStartRequested;

	/**
	 * Broadcast receiver for audio service.
	 */
	private Podcast_1586779914_1e6ce0c11b.AudioServiceReceiver audioServiceReceiver;

	/**
	 * Audio cache service.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Whether the audio cache service is bound.
	 */
	private boolean cacheServiceBound;

	/**
	 * Whether a request has been made to bind the cache service.
	 */
	private boolean cacheServiceBindRequested;

	/**
	 * Task to synchronize playlist view (downloaded files marker) with cache.
	 */
	private Podcast_1586779914_1e6ce0c11b.PlaylistSyncTask playlistSyncTask;

	/**
	 * Broadcast receiver for download operation.
	 */
	private Podcast_1586779914_1e6ce0c11b.AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * Broadcast receiver for setting audio file as ringtone.
	 */
	private Podcast_1586779914_1e6ce0c11b.SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Broadcast receiver for playlist manager operation.
	 */
	private Podcast_1586779914_1e6ce0c11b.PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Local broadcast manager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Whether to show refresh action in action bar. This is restored instead of read
	 * from the playlist to support rendering after rotation, before the playlist is loaded.
	 */
	private boolean needRefreshAction;

	/**
	 * Initially, refresh action is not available to show progress while bootstrapping. After
	 * refresh action is ready, progress bar is started.
	 */
	private boolean progressWhenReady;

	/**
	 * Refresh menu item, if shown.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * View that shows the track info dialog content.
	 */
	private View trackInfoView;
	/**
	 * Whether the track info dialog is showing.
	 */
	boolean showingTrackInfo;

	/**
	 * Track title in track info dialog.
	 */
	String trackInfoTitle;
	/**
	 * Track album in track info dialog.
	 */
	String trackInfoAlbum;
	/**
	 * Track artist in track info dialog.
	 */
	String trackInfoArtist;
	/**
	 * Track year in track info dialog.
	 */
	String trackInfoYear;
	/**
	 * Stream and shoutcast metadata in track info dialog.
	 */
	String trackInfoShoutcast;
	/**
	 * Track description in track info dialog.
	 */
	String trackInfoDescription;
	/**
	 * Remembered scroll position for track info dialog.
	 */
	int trackInfoScrollY;

	/**
	 * Pending track info request.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Current track info load task.
	 */
	TrackInfoTask currentLoadTask;

	/**
	 * Last invalid HTML.
	 */
	volatile String lastBadHtml;

	/**
	 * Playback status text.
	 */
	private String statusText;
	
	/**
	 * Progress bar for tracks.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;

	/**
	 * Pending permission type between the Write Storage and Write Settings sequences.
	 */
	private int pendingRequestType = -1;

	/**
	 * ID of episode to set as ringtone.
	 */
	private int pendingItemId = -1;

	/**
	 * Handler for dialogs.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Screen rotation at creation, as a Display rotation value.
	 */
	private int displayRotation = -1;
	/**
	 * Type of media player, read from the preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int filterFlags = 0xdfffffff;
	private int filterMask = 0xdfffffff;

	/**
	 * Whether the option for setting the file as a ringtone is enabled.
	 */
	private boolean ringtonePermissionPending = false;
	/**
	 * Whether the option for setting the file as a notification sound is enabled.
	 */
	private boolean notificationPermissionPending = false;
	/**
	 * Whether the option for setting the file as alarm sound is enabled.
	 */
	private boolean alarmPermissionPending = false;
	/**
	 * Indicates whether share context-menu item is enabled.
	 */
	private boolean shareEnabled = true;
	/**
	 * Indicates whether menu item for share is visible.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * State of UI component for blinking a text view via toggling visibility.
	 */
	private boolean textBlinkState = false;

	/**
	 * Whether download options are offered in the context menu.
	 */
	private static boolean downloadOptionsVisible;

	/**
	 * Checks whether a parent activity is reachable.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Whether the instance is being retained for a configuration change.
	 */
	private boolean configRetained;

	/**
	 * Resource id of the default share text.
	 */
	int defaultTextId = -1;

	/**
	 * Toast used for showing repeat mode changes.
	 */
	private Toast toast = null;

	/**
	 * Update handler for refreshing text blink state.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Visibility is toggled on each tick, so the time text blinks at twice the tick
			// period.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
				textBlinkState = !textBlinkState;
			}
		}
	});

	/**
	 * Update handler for refreshing track time.
	 */
	private Runnable progressTask = new Runnable()
	{
		@Override
		public void run()
		{
			// The task stops without rescheduling when the service or the seek bar is gone. It is
			// restarted only by posting it again.
			if (audioService == null || seekBar == null)
			{
				return;
			}
			int seekPosition = audioService.getCurrentPosition();
			// A position of -1 means there is no valid position. The bar is still set to that
			// value, and the time text shows 0:00.
			if (seekPosition != -1)
			{
				seekBar.setProgress(seekPosition);
				if (currentTimeView == null)
				{
					currentTimeView = (TextView) Podcast_1586779914_1e6ce0c11b.this.findViewById(R.id.time_current);
				}
				if (currentTimeView != null)
				{
					currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
				}
			}
			else
			{
				seekBar.setProgress(seekPosition);
				if (currentTimeView == null)
				{
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null)
				{
					currentTimeView.setText("0:00");
				}
			}
			// Rescheduling happens only while playing, so a paused or stopped player ends the
			// one-second update loop.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressTask, 1000);
			}
		}
	};

	/**
	 * Track to play when the audio service is done binding.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connects activity to audio service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; it can be empty, so audioService may
			// still be null after this and is checked below.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty service playlist is replaced with this activity's playlist, so the
				// service has something to play.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (playlist.isSamePlaylist(audioPlaylist))
				{
					playlist = audioPlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					// Attach adapter to current source of playlist.
					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// Synchronize flags indicating presence of downloaded files.
				playlistSyncTask = new Podcast_1586779914_1e6ce0c11b.PlaylistSyncTask();
				if (playlistSyncTask != null)
				{
					playlistSyncTask.execute();
				}

				// Initiate playback.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The options menu depends on the service, because "go to current track" shows only
			// when this playlist is in the service, so the menu is rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared here. audioService keeps its last value until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connects activity to audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			// Preload the cache list. This maps downloaded items to their cache keys and
			// ensures flags can be set properly when synchronized.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast_1586779914_1e6ce0c11b_cache.dat");
			
			if (audioService != null)
			{
				if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setActive(true);
				}
			}

			// Attach adapter to cache so that it can access file states.
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				// The adapter is given the cache service so its rows can show the download state
				// of each item.
				adapter.setCacheService(audioCacheService);
			}

			// Synchronize flags indicating presence of downloaded files.
			playlistSyncTask = new Podcast_1586779914_1e6ce0c11b.PlaylistSyncTask();
			if (playlistSyncTask != null)
			{
				playlistSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// The snapshot and the adapter reference are cleared together so rows do not show the
			// state of a cache that is gone.
			cacheSnapshot = null;

			// Clear the adapter's reference to the disconnected cache.
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheService((CacheSnapshot) null);
			}
		}
	};
	//</editor-fold>

	//<editor-fold desc="Constructors">

	/**
	 * Creates a pending intent that plays the selected item.
	 * @param context current context
	 * @param playlist playlist to use
	 * @param position selected position
	 * @param title title to pass to the audio service
	 * @param requestCode request code to set for returned PendingIntent
	 * @return new PendingIntent
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position,
		String title, int requestCode)
	{
		Intent intent = createPlayIntent(context, playlist, position, title);
		// Callers supply distinct request codes, usually from IdGenerator.nextId(), so that pending
		// intents for different tracks are not merged by the system.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Creates an intent that plays the selected item.
	 * @param context current context
	 * @param playlist playlist to use
	 * @param position selected position
	 * @param title title to pass to the audio service
	 * @return new Intent
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int position,
		String title)
	{
		Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.callara.extra.TRACK_INDEX", position);
		// Player type 2 is the value this activity sets on the service everywhere else, so intents
		// and direct calls stay consistent.
		intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast_1586779914_1e6ce0c11b_PlaylistManager.getPackagePrefix());
		// An empty title is not sent, so the service uses its own title.
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.callara.extra.TITLE", title);
		}

		// Lets the service have the playlist loaded by the manager if it is no longer in memory.
		Intent loadIntent = Podcast_1586779914_1e6ce0c11b_PlaylistManager.createLoadIntent(context,
			"Podcast_1586779914_1e6ce0c11b_playlist.json");
		// A fresh request code keeps this load intent separate from any other pending intent built
		// for the same service.
		PendingIntent loadPendingIntent = PendingIntent.getService(context,
			IdGenerator.nextId(), loadIntent, 0);
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}
	//</editor-fold>

	//<editor-fold desc="Helper methods">

	/**
	 * Gets a formatted share text for a track.
	 * @param item the target track item
	 * @return formatted text containing title and other metadata
	 */
	private String buildTrackLabel(AudioItem item)
	{
		// Example output: title "Ep 1", album "A", artist "B" gives "Ep 1 (A, B) <uri>" inside the
		// listening_to string.
		String title = "";
		if (item != null)
		{
			String itemTitle = item.title;
			// With no title, only the URI is used. With neither a title nor a URI, the label is
			// built from an empty string.
			if (itemTitle != null && itemTitle.length() > 0)
			{
				title = itemTitle;
				String albumName = item.album;
				String artistName = item.artist;
				String albumYear = item.year;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasYear = albumYear != null && albumYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += albumName;
						if (hasArtist)
						{
							title += ", " + artistName;
						}
						if (hasYear)
						{
							Date yearDate = DateParser.parse(albumYear);
							title += ", " + DateUtils.formatDateTime(this,
									yearDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist)
					{
						title += artistName;
						if (hasYear)
						{
							Date yearDate = DateParser.parse(albumYear);
							title += ", " + DateUtils.formatDateTime(this,
								yearDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear)
					{
						Date yearDate = DateParser.parse(albumYear);
						title += DateUtils.formatDateTime(this, yearDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// The title is never empty here, so a space always separates the metadata from the
				// URI.
				if (title.length() > 0)
				{
					title += " ";
				}
				title += item.uri;
			}
			else
			{
				String filename = item.uri;
				if (filename != null && filename.length() > 0)
				{
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Sets a download item as a ringtone, notification or alarm sound once storage
	 * permission is granted.
	 * @param type 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param position id of item that was selected
	 */
	private void setRingtoneWithPermission(int type, int position)
	{
		// The type and item are stored before the permission check because the rationale dialog
		// and the permission callback run later and read them from these fields.
		pendingRequestType = type;
		pendingItemId = position;
		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, so
								// onRequestPermissionsResult can tell ringtone, notification and
								// alarm apart without other state.
								ActivityCompat.requestPermissions(Podcast_1586779914_1e6ce0c11b.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// A negative button or any other choice abandons the sequence, so
								// no later permission result applies to this item.
								pendingRequestType = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingItemId = -1;
					}
				});
			}
			else
			{
				// When no rationale is needed, the type is passed directly as the request code;
				// pendingRequestType holds the same value.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			// Continue ringtone selection sequence.
			switch (type)
			{
				case 1:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Reset permission variables.
			pendingRequestType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Loads the current playlist. Sends an intent to the PlaylistManager service
	 * as a result.
	 * @param maxAgeMilliSecs maximum age of the stored playlist in milliseconds
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliSecs)
	{
		Intent loadIntent = new Intent("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.action.LOAD", null,
				this, Podcast_1586779914_1e6ce0c11b_PlaylistManager.class);
		loadIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
				"Podcast_1586779914_1e6ce0c11b_playlist.json");
		loadIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Shows the track info dialog for the given item.
	 * @param audioItem item to show
	 * @param streamInfo stream metadata, or null
	 */
	private void showTrackInfoDialog(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		// Clean up task references.
		currentLoadTask = null;
		pendingTrackItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown, so the two are never both on screen.
					removeDialog(3);
					String shoutcastTitle = "";
					// StreamInfo.empty() is compared by identity. It stands for "no metadata
					// wanted", so no server block is added.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = audioItem.title + newLine + newLine +
								streamInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}
						// Any nonzero serverStatus is reported as online.
						String online = streamInfo.status != 0 ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);
						shoutcastTitle =
							online + newLine +
							getString(R.string.metadata_current_listeners,
								streamInfo.currentListeners,
								streamInfo.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners,
								streamInfo.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners,
								streamInfo.maxListeners) + newLine +
							getString(R.string.metadata_bitrate,
								streamInfo.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastTitle;
					// Stream items have no artist, album or year, so these are cleared. Otherwise
					// onPrepareDialog would show fields left over from an earlier track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Sets the repeat mode and stores it in the preferences.
	 * @param repeatMode new repeat mode
	 * @param message message to show, or null
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		// The repeat mode is written to a preferences file named after another activity, so it is
		// shared with every screen that reads that file.
		SharedPreferences pref = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick repeated changes replace the message instead of
			// queuing several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows a dialog for displaying rationale when a user denies
	 * requested permissions.
	 * @param message dialog text message
	 * @param listener listener used for both positive and negative buttons
	 * @param cancelListener listener used for when dialog is cancelled
	 */
	private void showPermissionRationale(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Returns whether the supplied content differs from the last invalid HTML.
	 * @param content HTML to check
	 * @return true if the content differs from the last bad HTML
	 */
	private boolean isNewHtml(String content)
	{
		// This returns false for a null URI and for the URI that last failed. That way a stream
		// whose metadata could not be read is not fetched again.
		return content != null && !content.equals(lastBadHtml);
	}

	/**
	 * Requests permission to change Android system settings.
	 * @param type 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param position target list item ID
	 */
	private void requestWriteSettingsPermission(final int type, final int position)
	{
		// The type and item are kept across the settings screen round trip and are read back in
		// onActivityResult.
		pendingRequestType = type;
		pendingItemId = position;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent writeSettingsIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI sends the system settings screen straight to this
							// app's write settings toggle.
							writeSettingsIntent.setData(
								Uri.parse("package:com.callara"));
							// Request code 50 is the value onActivityResult checks to continue the
							// sequence.
							startActivityForResult(writeSettingsIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingItemId = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingItemId = -1;
				}
			});
	}

	/**
	 * Sets title of current track.
	 * @param text the new title
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}
	
	/**
	 * Starts playing on the track at the supplied position.
	 * @param position position in list of track to start at
	 */
	private void playTrackAt(int position)
	{
		// Set first track position.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// Get selected item.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = ((PlaylistAdapter) adapter).getItem(position);
		}

		// Send play intent to audio service.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			playIntent.putExtra("com.callara.extra.TRACK_INDEX", position);
			if (audioCacheService != null)
			{
				// A saved cache position is passed as a seek target, so playback resumes where the
				// user left off. Negative values mean none is saved.
				int seekPosition = audioCacheService.getPosition(item.uri);
				if (seekPosition >= 0)
				{
					playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
				}
			}
			startService(playIntent);
			// The title view is dropped so the next status update looks it up again in the current
			// layout.
			titleView = null;
			// Binding here covers a play request made before onStart finished binding.
			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets the audio file at the given position as a ringtone, notification or alarm sound.
	 * @param position position in list of item
	 * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private void setAsRingtoneOrSound(int position, int type)
	{
		// External storage is checked first; the ringtone service needs it and cannot report this
		// itself, so the user sees a toast instead.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(position) ?
				playlist.getItem(position) : null;
			if (item != null)
			{
				// Live streams have no fixed file to copy, so they can never become a ringtone or
				// sound.
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				// Only the ringtone type needs telephony. Notification and alarm sounds are still
				// allowed on devices without a phone.
				if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns a type name given one of the RingtoneManager.TYPE_* constants.
	 * @param type RingtoneManager.TYPE_* constant
	 * @return type name string given in string resources
	 */
	private String ringtoneTypeName(int type)
	{
		// Any value other than the three RingtoneManager types throws, so callers must pass one of
		// those constants.
		int nameId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * Creates the base analytics event name.
	 * @return lowercase event name
	 */
	private static String buildAnalyticsEventName()
	{
		return ("Podcast").toLowerCase() + "_event";
	}

	//</editor-fold>

	//<editor-fold desc="Command methods">

	/**
	 * Expands the playlist by sending a request to the playlist manager service.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast_1586779914_1e6ce0c11b_PlaylistManager.class);

		// Build a new playlist from the current resources.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		// Metadata.
		builder.id = "Podcast_1586779914_1e6ce0c11b/podcast_playlist_9";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;

		// Resource files.
		builder.itemClassName = "com.callara.Podcast_1586779914_1e6ce0c11b_Episode";
		// The builder's playlist is given to the manager before the intent is sent. The manager
		// expands this in-memory playlist using the resource arrays.
		Podcast_1586779914_1e6ce0c11b_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast_1586779914_1e6ce0c11b_track_files);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast_1586779914_1e6ce0c11b_track_titles);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast_1586779914_1e6ce0c11b_track_descriptions);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast_1586779914_1e6ce0c11b_track_types);

		// Save immediately.
		expandIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
			"Podcast_1586779914_1e6ce0c11b_playlist.json");
		// Saving right after expanding writes the playlist to the same JSON file that later loads
		// read.
		expandIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Show progress.
		startRefreshProgress();
	}

	/**
	 * Initializes the adapter if it isn't set, and starts pending playback
	 * if the service is bound.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created once. Later refreshes only swap its playlist, so scroll state and
		// row views are kept.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, audioCacheService, R.layout.podcast_list_row_podcast_1586779914_1e6ce0c11b));
		}
		else
		{
			PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCacheService(audioCacheService);
				}
			}
		}
		// The list position saved in onPause is restored after each rebind, so a reload does not
		// jump to the top.
		restoreListPosition();

		// Initiate playback.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback is forced only when the service is stopped, or is paused on a
				// different playlist. A matching paused or playing service is left alone.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isMatch))
				{
					playTrackAt(autoPlayTrack);
				}
				// The auto-play request is used up whether or not playback was forced.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isMatch))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Returns the shuffle mode to use.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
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
		return mode;
	}

	/**
	 * Repositions list items to position saved by <code>saveListPosition</code>
	 */
	private void restoreListPosition()
	{
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null)
		{
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the list view position and playback state.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as in an empty list, so 0 is saved instead.
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						// The playback state and current track are saved together with the list
						// index in one commit.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Indicates whether the current playlist is the one loaded in the audio service.
	 * @return whether the current playlist is in the audio service
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Updates the service playlist with the supplied playlist, carrying over the current track
	 * and playback state when the service already plays a matching playlist.
	 * @param newPlaylist playlist that has been loaded or expanded
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service still holds the activity's old playlist object, the index is
				// already correct and only the playback state is copied.
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					// A different playlist in the service is left unchanged. The early return
					// skips setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service index is trusted only when it still points at the item the
					// service is actually playing. Otherwise the item is searched for in the new
					// playlist, first by identity and then by URI.
					if (currentIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index that is not found (-1) is not applied, so the new playlist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	//</editor-fold>

	//<editor-fold desc="Helper methods">

	/**
	 * Indicates whether activity has permission to write system settings.
	 * @return true if yes; false if no
	 */
	private boolean canWriteSettings()
	{
		// Before API 23 the write settings permission is granted at install time, so no runtime
		// check is needed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			Settings.System.canWrite(this);
	}

	/**
	 * Indicates whether the device has telephony hardware.
	 * @return returns true if the device has telephony hardware
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a reported
		// PHONE_TYPE_NONE blocks setting a ringtone.
		return manager == null ||
				manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Indicates whether external storage is available.
	 * @return true if external storage is available; false if not
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
	}

	/**
	 * Starts the refresh progress indicator if the refresh option item is already visible
	 * in the action bar. Otherwise, sets <code>progressWhenReady</code> so that the indicator
	 * will be started after <code>onCreateOptionsMenu</code> is called.
	 */
	private void startRefreshProgress()
	{
		boolean progressPending = true;
		// Before the options menu exists there is no refresh item to animate. The flag asks
		// onCreateOptionsMenu to start the progress later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		progressWhenReady = progressPending;
	}

	/**
	 * Stops the refresh progress indicator.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Saves the playlist by calling the playlist manager service.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.action.SAVE",
			null, this, Podcast_1586779914_1e6ce0c11b_PlaylistManager.class);
		saveIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
			"Podcast_1586779914_1e6ce0c11b_playlist.json");
		Podcast_1586779914_1e6ce0c11b_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	//</editor-fold>

	//<editor-fold desc="Listener methods">
	//<editor-fold desc="Item, context menu and dialog listeners">

	/**
	 * Opens the episode screen for the selected item.
	 * @param itemId ID of item that was selected
	 */
	@Override
	public void onEpisodeClick(int itemId)
	{
		// Negative IDs come from rows without an item and are ignored.
		if (itemId < 0)
		{
			return;
		}
		Intent episodeIntent = new Intent(this, Podcast_1586779914_1e6ce0c11b_Episode.class);
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", itemId);
		// The episode screen reads the playlist from the manager's static slot, so it is published
		// before launching.
		Podcast_1586779914_1e6ce0c11b_PlaylistManager.setLoadedPlaylist(playlist);
		ActivityLauncher launcher = new ActivityLauncher(this, episodeIntent);
		// The episode screen is opened through the interstitial ad flow; the launcher starts it
		// after the ad.
		AdLoader.showInterstitial(this, launcher);
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int position)
	{
		// Every menu entry uses the track position as its item ID, and onContextItemSelected
		// depends on that. Invalid positions get no menu.
		if (playlist == null ||
			!playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Without a bound cache service, only the share entry can appear.
		if (audioCacheService != null)
		{
			boolean streamServiceExists = audioService != null &&
				(playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isRemoteDownload = item != null &&
				item.isRemote() && !item.isLocalFile();
			// Remote files without a local copy get download and stream entries. Cached or local
			// files get play and delete entries.
			if (isRemoteDownload && !audioCacheService.isDownloaded(item.uri))
			{
				// Menu items for remote files with no local copy.
				if (downloadOptionsVisible)
				{
					CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
					// Download is offered only when no download is queued, running or finished,
					// and the item is not playing.
					boolean okToDownload = state != CacheItem.CacheState.QUEUED &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING;
					if (okToDownload)
					{
						// "Download and play" is hidden while streaming, because the track is
						// already playing.
						if (audioCacheService.getStatus(item.uri) !=
								CacheItem.CacheState.STREAMING)
						{
							menu.add(11, position, 0,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0,
								R.string.audio_context_menu_download);
					}
				}
				boolean okToCancel = audioCacheService.getStatus(item.uri) ==
								CacheItem.CacheState.DOWNLOADING;
				if (okToCancel)
				{
					menu.add(13, position, 0,
						R.string.audio_context_menu_cancel_download);
				}

				// Stream option.
				CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
				boolean okToStream = streamState != CacheItem.CacheState.STREAMING &&
					streamState != CacheItem.CacheState.DOWNLOADING &&
					streamState != CacheItem.CacheState.DOWNLOADED &&
					streamState != CacheItem.CacheState.PLAYING;
				if (okToStream)
				{
					menu.add(14, position, 0,
						R.string.audio_context_menu_stream);
				}

				// Add stream controls for track being streamed.
				boolean isCurrentTrack = streamServiceExists &&
					playlist.isCurrentIndex(position);
				boolean isPlaying = isCurrentTrack && audioService.isPlaying();
				if (isPlaying)
				{
					menu.add(16, position, 0,
						R.string.audio_context_menu_pause);
				}
				boolean isStarted = isCurrentTrack &&
					(audioService.isPlaying() || audioService.isPaused());
				if (isStarted)
				{
					menu.add(17, position, 0,
						R.string.audio_context_menu_stop);
					if (audioService != null &&
						audioService.getCurrentPosition() > 0)
					{
						menu.add(18, position, 0,
							R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getPosition(item.uri) > 0)
				{
					menu.add(18, position, 0,
						R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				// Local file menu items.
				boolean isCurrentTrack =
					streamServiceExists && playlist.isCurrentIndex(position);
				// The local branch uses the playlist's stored playback state instead of asking the
				// service.
				AudioService.PlaybackState state = playlist.playbackState;
				boolean isPlaying = isCurrentTrack &&
					state == AudioService.PlaybackState.Playing;
				if (!isPlaying)
				{
					menu.add(15, position, 0,
						R.string.audio_context_menu_play);
				}
				if (isCurrentTrack)
				{
					boolean notPaused =
						state == AudioService.PlaybackState.Playing ||
							state == AudioService.PlaybackState.Preparing;
					if (notPaused)
					{
						menu.add(16, position, 0,
							R.string.audio_context_menu_pause);
					}
					boolean isStarted = state != AudioService.PlaybackState.Stopped;
					if (isStarted)
					{
						menu.add(17, position, 0,
							R.string.audio_context_menu_stop);
					}
					if (audioService != null &&
						audioService.getCurrentPosition() > 0)
					{
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getPosition(item.uri) > 0)
				{
					menu.add(18, position, 0,
							R.string.audio_context_menu_rewind);
				}
				boolean okToDelete = item != null && audioCacheService.isDownloaded(item.uri);
				if (okToDelete)
				{
					menu.add(19, position, 0,
							R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled)
		{
			menu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// White toolbar colors are ignored, so the last non-white color is kept.
		if (backgroundColor != Color.WHITE)
		{
			toolbarColor = backgroundColor;
		}
	}

	/**
	 * Handles the player control buttons.
	 * @param view clicked view
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				// Play resumes at the playlist's current index, or at 0 when there is no playlist.
				playIntent.putExtra("com.callara.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				startService(playIntent);
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go through the service only when it plays this playlist. Otherwise
			// they just move the local index and redraw the list.
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
				playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Handles the track context menu.
	 * @param item selected menu item; the item id is the track position
	 * @return true if handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An ID of -1 comes from menu items not built in onItemContextMenu, so they go to the
		// superclass.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 opens the track info progress dialog. onPrepareDialog for id 3 then starts the
		// load for pendingTrackItem.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		// Group IDs match the ones set in onItemContextMenu: 4 is share, and 11 to 19 are the
		// cache and playback actions.
		switch (groupId)
		{
			case 1:
				// Each ringtone type runs only while its option is enabled. It checks write
				// settings first, then storage.
				if (ringtonePermissionPending)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationPermissionPending)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmPermissionPending)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String label = buildTrackLabel(audioItem);
							// An empty label falls back to the app's default share text.
							String shareText = label.length() == 0 ?
								getString(R.string.listening_to, ResourceLookup.getName(this, defaultTextId)) : label;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					// Live streams and non-downloadable items are skipped, so no download is
					// queued for them.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						int requestCode = IdGenerator.nextId();
						PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, itemId,
							audioItem.title, requestCode);
						if (playPendingIntent != null)
						{
							// Without a bound cache service, the download is sent as an intent so
							// it still starts while unbound.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT",
									playPendingIntent);
								startService(downloadIntent);
							}
							buildAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.download(audioItem.uri, false);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(itemId);
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only on the current track of a matching service playlist, so
				// another playlist's playback is not touched.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						// Rewinding the current track seeks the player and also clears the saved
						// position, so a later resume starts at 0.
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setLevel(playlist.getUri(itemId), 0);
						}
						rewound = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setLevel(playlist.getUri(itemId), 0);
						rewound = true;
					}
					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteDownload(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Receives broadcasts from audio service to update UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receives notifications and updates activity UI.
		 * @param context Context
		 * @param intent Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignore broadcasts unless this playlist is loaded in the audio service.
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}
			String action = intent.getAction();
			if ("com.callara.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.callara.extra.STATE");
				intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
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
					int seekPosition = intent.getIntExtra(
						"com.callara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView)
								Podcast_1586779914_1e6ce0c11b.this.findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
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
				String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives broadcasts from playlist manager service that notify this
	 * activity when the playlist has been loaded, expanded or not loaded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// needPlay is computed before the playlist is replaced, so it compares the service
				// with the previous playlist.
				boolean needPlay = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast_1586779914_1e6ce0c11b_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// A loaded playlist always gets repeat mode OFF and the current shuffle mode,
					// whatever was stored.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// The freshly loaded playlist is saved straight back, unlike the expanded
					// path, which the manager already saves.
					savePlaylist();
					if (needPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When there is no stored playlist, it is built from resources by expanding.
				expandPlaylist();
			}
			else if ("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needPlay = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast_1586779914_1e6ce0c11b_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (needPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			}
			else if ("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing
			}
			else if ("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a status name that PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
			
	/**
	 * Receives broadcasts from audio cache service about downloads and cache changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receives notifications and updates activity UI.
		 * @param context Context
		 * @param intent Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String cacheKey = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (cacheKey != null && cacheKey.length() > 0 &&
						playlist != null)
				{
					playlist.indexOfUri(cacheKey);
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
			{
				String cacheKey = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (cacheKey != null && cacheKey.length() > 0 &&
						playlist != null && playlist.indexOfUri(cacheKey) != -1)
				{
					// The item has been deleted from cache.
					Toast.makeText(Podcast_1586779914_1e6ce0c11b.this,
						R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if (filename != null)
				{					
					// Only this podcast's two cache files start a sync. Loads of other files are
					// ignored.
					if (filename.equals("audio_cache.dat") || 
						filename.equals("Podcast_1586779914_1e6ce0c11b_cache.dat"))
					{
						// Synchronize flags indicating presence of downloaded files.
						playlistSyncTask = new Podcast_1586779914_1e6ce0c11b.PlaylistSyncTask();
						if (playlistSyncTask != null)
						{
							playlistSyncTask.execute();
						}
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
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
					Toast.makeText(Podcast_1586779914_1e6ce0c11b.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Called by system when broadcast is sent from SetRingtoneService.
		 * @param context Context
		 * @param intent intent for handling broadcast
		 */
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

	/**
	 * Background task to synchronize cache flags with the playlist.
	 */
	final class PlaylistSyncTask extends AsyncTask
	{
		/**
		 * Synchronize cache file flags with playlist item status.
		 * @param params unused
		 * @return whether any item changed (means view needs refresh)
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			final Playlist playlist = Podcast_1586779914_1e6ce0c11b.this.playlist;
			final AudioCacheService audioCacheService = Podcast_1586779914_1e6ce0c11b.this.audioCacheService;
			boolean changed = false;
			// The sync needs both a playlist and a cache service. Without them it reports no
			// change.
			if (playlist != null && audioCacheService != null)
			{
				boolean readable = StorageUtils.isExternalStorageAvailable();
				boolean auto = StorageUtils.isDownloadAllowed();
				// Without the audio service, only the file flags are checked. Playing states are
				// not changed.
				if (audioService != null)
				{
					boolean playing = playlist.isSamePlaylist(
						audioService.getPlaylist());
					AudioItem currentItem = playing ?
						audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int position = 0; position < size && !isCancelled(); position++)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.containsEntry(uri))
							{
								boolean fileFound;
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A flagged entry whose file is missing, or whose storage cannot
								// be read, loses its flag. This updates the view.
								if (cacheItem.downloaded)
								{
									fileFound = readable &&
										audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (!fileFound)
									{
										audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									fileFound = readable &&
										audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (fileFound)
									{
										audioCacheService.setFlag(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								// Start queued downloads if allowed.
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when auto-download is allowed. Live
								// and non-downloadable items stay queued.
								if (auto && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										audioCacheService.download(item.uri, false);
									}
								}
								
								// Items marked as playing that are not the current track are stopped.
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Rows left in a playing or streaming state from an earlier
									// track are set to STOPPED, so only one row shows as playing.
									if (!playing || !isCurrent)
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// Set status of the current track to PLAYING, STREAMING or PAUSED.
							if (playing && isCurrent)
							{
								if (audioService.isPlaying())
								{
									audioCacheService.setStatus(uri,
										(audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING));
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int size = playlist.size();
					for (int position = 0; position < size && !isCancelled(); position++)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String uri = item.uri;
							if (audioCacheService.containsEntry(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								boolean fileFound;
								if (cacheItem.downloaded)
								{
									fileFound = readable &&
										audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileFound)
									{
										audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									fileFound = readable &&
										audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileFound)
									{
										audioCacheService.setFlag(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
			}
			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object resultObj)
		{
			Boolean changed = (Boolean) resultObj;
			// A cancelled task, for example one cancelled in onStop, does not touch the list.
			if (isCancelled())
			{
				return;
			}
			if (changed)
			{
				if (recyclerView != null)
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
	//</editor-fold>

	//<editor-fold desc="Android callback methods">
	/**
	 * Continues the ringtone sequence after returning from the write settings screen.
	 * @param requestCode the code input when calling the module that returned the result
	 * @param resultCode the code returned by the module when it returned the result
	 * @param data an intent containing data returned by the module
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 matches the one passed to startActivityForResult when the write settings
		// screen is opened, so only that round trip resumes the ringtone sequence.
		if (requestCode == 50)
		{
			// The result code is not used, because the settings screen gives no reliable result.
			// Whether the permission is now held is checked directly instead.
			if (canWriteSettings())
			{
				// Continue ringtone selection sequence.
				if (pendingRequestType != -1 && pendingItemId != -1)
				{
					// This re-enters the storage permission step, so both permissions are checked
					// in turn: write settings first, then storage.
					setRingtoneWithPermission(pendingRequestType, pendingItemId);
				}
			}
			else
			{
				// Reset permission variables.
				pendingRequestType = -1;
				// Clearing both values keeps a later storage permission result from acting on a
				// stale item.
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1586779914_1e6ce0c11b_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultTextId == -1)
		{
			defaultTextId = ResourceLookup.getId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play at index 0 is off on each create. Only an AutoPlayTrack extra of 0 or more
		// starts playback.
		autoPlayPending = false;
		// When the manager is already running, its broadcasts will deliver the playlist, so no new
		// load is started.
		if (!Podcast_1586779914_1e6ce0c11b_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586779914_1e6ce0c11b_track_types,
				R.array.Podcast_1586779914_1e6ce0c11b_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Normally a stored playlist up to one day old (86400000 ms) is accepted. While
				// track info is being restored, a max age of 0 is passed instead.
				loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast_1586779914_1e6ce0c11b/podcast_playlist_9";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
					R.array.Podcast_1586779914_1e6ce0c11b_track_files,
					R.array.Podcast_1586779914_1e6ce0c11b_track_titles,
					R.array.Podcast_1586779914_1e6ce0c11b_track_descriptions,
					R.array.Podcast_1586779914_1e6ce0c11b_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.callara.Podcast_1586779914_1e6ce0c11b_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Both flags are recomputed only on a fresh start. After rotation the saved values
				// are kept, so the refresh action renders before the playlist loads.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1586779914_1e6ce0c11b_track_types,
					R.array.Podcast_1586779914_1e6ce0c11b_track_files);
			}
			if (Podcast_1586779914_1e6ce0c11b_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The info dialog's content view is kept in trackInfoView, so onPrepareDialog and
				// onSaveInstanceState can reach its fields.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the running load and drops the pending item, so a late
						// result does not open the info dialog.
						if (currentLoadTask != null)
						{
							currentLoadTask.cancel(true);
							currentLoadTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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
	 * Creates options menu for main activity.
	 * @param menu menu passed to <code>onCreateOptionsMenu</code>
	 * @return result of the superclass handling
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible)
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
		// The refresh item is kept only for expandable playlists. A progress request made before
		// the menu existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshProgress();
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
		AdLoader.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cleans up activity variables prior to termination.
	 */
	@Override
	public void onDestroy()
	{
		// Stop TrackInfoTask if it is active.
		if (currentLoadTask != null)
		{
			currentLoadTask.cancel(true);
			currentLoadTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int position = playlist.getCurrentIndex();
					// The episode screen opens only when this playlist is in the service and has a
					// current track. Otherwise a toast says there is none.
					if (isServicePlaylist && position != -1)
					{
						Intent episodeIntent = new Intent(this, Podcast_1586779914_1e6ce0c11b_Episode.class);
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", position);
						Podcast_1586779914_1e6ce0c11b_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(episodeIntent);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.share:
			{
				String text = "";
				// An active service supplies the now-playing text and the URI. Its placeholder "no
				// track" text is not shared.
				if (audioService != null && audioService.hasActiveTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0 ?
					getString(R.string.listening_to, ResourceLookup.getName(this, defaultTextId)) : text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				return true;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause and restored by refreshAdapter.
		saveListPosition();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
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
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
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
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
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
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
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
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the remembered scroll position once laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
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
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// Live items fetch stream metadata, unless their URI failed last time. In that
				// case the dialog opens without stream data.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						Downloader.DownloadListener streamListener = new Downloader.DownloadListener()
						{
							@Override
							public void onStreamInfo(StreamInfo streamInfo)
							{
								// An empty result marks this URI as failed, so later requests skip
								// the fetch.
								if (streamInfo == StreamInfo.empty())
								{
									lastBadHtml = item.uri;
								}
								showTrackInfoDialog(item, streamInfo);
							}

							@Override
							public void onError(String url, int errorCode)
							{
							}
						};
						Downloader task = new Downloader(streamListener);
						currentLoadTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfoDialog(item, StreamInfo.empty());
					return;
				}
				pendingTrackItem = item;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						final String title = (info != null) ? info.title : null;
						final String album = (info != null) ? info.album : null;
						final String artist = (info != null) ? info.artist : null;
						final String year = (info != null) ? info.year : null;
						currentLoadTask = null;
						pendingTrackItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									trackInfoTitle = title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					currentLoadTask = task;
					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist's audio folder when one is set.
						// An empty or null folder uses the bare file name.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						currentLoadTask = null;
						pendingTrackItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									Toast.makeText(Podcast_1586779914_1e6ce0c11b.this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				currentLoadTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, for example after the task finished before a rotation, the
			// progress dialog is removed.
			if (uiHandler != null)
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Shows the "go to current track" item only when a track of this playlist is current.
	 * @param menu menu created during onCreateOptionsMenu
	 * @return result of the superclass handling
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (goToCurrentTrackItem != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
					boolean isServicePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
					int position = playlist.getCurrentIndex();
					if (isServicePlaylist && position != -1)
					{
						visible = true;
					}
			}
			goToCurrentTrackItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the result of the storage permission request.
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param permissions requested permissions
	 * @param grantResults results array indexed like the permissions array
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults)
	{
		// The request code is the ringtone type (1, 2 or 3) passed to requestPermissions, so it
		// selects the RingtoneManager type to apply.
		switch (requestCode)
		{
			case 1:
				// An empty grantResults array means the request was interrupted, so it is treated
				// as a denial.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}
		// The pending state is cleared after every result, whether granted, denied or passed to
		// the superclass, so each request runs at most once.
		pendingRequestType = -1;
		pendingItemId = -1;
	}

	/**
	 * Called by the system after returning from background.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart. The manager's saved status decides
		// between expanding and loading.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast_1586779914_1e6ce0c11b_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(86400000L);
			}
		}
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
	 * Flags that the instance is being retained for a configuration change.
	 * @return result of the superclass
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is reset in onPause, so it holds only during a configuration change.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves track info and UI state in the bundle.
	 * @param icicle bundle in which to place state data
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle)
	{
		super.onSaveInstanceState(icicle);
		if (pendingTrackItem != null)
		{
			icicle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		icicle.putString("LastBad7Html", lastBadHtml);
		icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog shows. Otherwise the last value is not
		// saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
			if (scrollContainer != null)
			{
				trackInfoScrollY = scrollContainer.getScrollY();
				icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		icicle.putString("TrackInfoTitle", trackInfoTitle);
		icicle.putString("TrackInfoAlbum", trackInfoAlbum);
		icicle.putString("TrackInfoArtist", trackInfoArtist);
		icicle.putString("TrackInfoYear", trackInfoYear);
		icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		icicle.putString("TrackInfoDescription", trackInfoDescription);
		icicle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		icicle.putBoolean("NeedRefreshAction", needRefreshAction);
		icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		icicle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services and registers the broadcast receivers.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The requested flags keep onStart from binding twice before the connection callback
		// arrives.
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent startIntent = new Intent("com.callara.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBindRequested)
		{
			cacheServiceBindRequested = true;
			Intent startIntent = new Intent("com.callara.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running downloads after
			// unbinding.
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound &&
			audioCacheService != null)
		{
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast_1586779914_1e6ce0c11b_cache.dat");
		}
		// Receivers are registered only when null. onStop unregisters them and clears the
		// references, so each start registers once.
		if (cacheServiceReceiver == null)
		{
			// Create intent filter for intents from audio cache service.
			IntentFilter filter =
				new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate receiver for audio cache service.
			cacheServiceReceiver = new 
				Podcast_1586779914_1e6ce0c11b.AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					cacheServiceReceiver, filter);
			}
		}
		if (audioServiceReceiver == null)
		{
			// Create intent filter for intents from audio service.
			IntentFilter filter =
				new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");
			filter.addAction("com.callara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate receiver for audio service.
			audioServiceReceiver =
				new Podcast_1586779914_1e6ce0c11b.AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			// Create intent filter for intents from ringtone service.
			IntentFilter filter =
				new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate receiver for ringtone service.
			ringtoneReceiver = new
				Podcast_1586779914_1e6ce0c11b.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			// Create intent filter for intents from playlist manager service.
			IntentFilter filter =
				new IntentFilter("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callara.Podcast_1586779914_1e6ce0c11b.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate receiver for playlist manager service.
			playlistManagerReceiver = new
				Podcast_1586779914_1e6ce0c11b.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist, unbinds the services and unregisters the receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is not saved while the manager is already saving.
		if (playlistExpandable && !Podcast_1586779914_1e6ce0c11b_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (playlistSyncTask != null)
		{
			// The sync task is cancelled before unbinding, because it reads the services from the
			// background thread.
			playlistSyncTask.cancel(true);
			playlistSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		// Detach adapter from cache, which will not exist on restart until
		// service is bound again.
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheService((CacheSnapshot) null);
		}
		// The cache is saved before unbinding, while audioCacheService is still set.
		AudioCacheService.saveCache(this, audioCacheService);
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}
		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		// Stopping progress also clears progressWhenReady, so a restart does not resume a finished
		// refresh.
		stopRefreshProgress();
	}
	//</editor-fold>

	/**
	 * Indicates whether this is a detail activity.
	 * @return always false
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Indicates whether the window color follows the toolbar color.
	 * @return always false
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Determines whether a parent activity is reachable.
	 * @return true if parent activity is enabled
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Returns an array of strings containing full paths of classes that are
	 * parent activities for this activity.
	 * @return an array of parent class names
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets the audio content view.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Indicates whether activity should show a toolbar.
	 * @return returns true to show toolbar
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returns the activity title used for analytics.
	 * @return the activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1586779914_1e6ce0c11b_activity_title);
	}

	/**
	 * Returns the activity type used for analytics.
	 * @return "Podcast"
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}
	//</editor-fold>
}
