/*
 * Runs the podcast episode list screen. It shows a playlist in a RecyclerView, drives playback
 * through a bound AudioService, and uses a bound AudioCacheService to track downloads and saved
 * positions for each row. When the playlist is not expandable, onCreate builds it directly from
 * resource arrays. Otherwise the Podcast38385_PlaylistManager service loads or expands it, reports
 * the result as a local broadcast, and hands the playlist over through its static
 * setLoadedPlaylist/getLoadedPlaylist pair. onStart binds both services and registers four
 * receivers, and onStop unregisters the receivers and unbinds the services it finds bound. The
 * playlist, audioService and audioCacheService fields are shared by the connection callbacks, the
 * receivers, the menus and CacheSyncTask, which reconciles cache entries with the playlist and the
 * playback state in the background.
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
	This class displays the initial list of audio tracks and plays them back.
*/
public class Podcast38385 extends AndromoActivity
	implements View.OnClickListener,
               PlaylistAdapter.EpisodeClickListener,
               PlaylistAdapter.ContextMenuListener
{
	// A copy of the current playlist.
	private Playlist playlist;
	
	// The service used to play audio files.
	private AudioService audioService;
	
	// Indicates whether audioService is currently bound.
	private boolean serviceBound = false;
	
	// Indicates whether audioService is currently being bound, so we don't try to bind it again.
	private boolean serviceBinding = false;
	
	// The service that downloads and caches audio files.
	private AudioCacheService audioCacheService;
	
	// Indicates whether audioCacheService is currently bound.
	private boolean audioCacheBound;
	
	// Indicates whether audioCacheService is currently being bound, so we don't try to bind it again.
	private boolean audioCacheBinding;
	
	// The cache status source; cleared when the cache service disconnects.
	private CacheSnapshot cacheSource;
	
	// How to play back using the audio service.
	private PlayerType playerMode = PlayerType.STREAM;
	
	// Reusable Toast object.
	private Toast toast = null;
	
	// Receives notifications from the Audio Service.
	private AudioServiceReceiver audioReceiver;
	
	// Receives notifications from the audio cache service.
	private AudioCacheServiceReceiver cacheReceiver;
	
	// Receives notifications from the SetRingtone service.
	private SetRingtoneReceiver ringtoneReceiver;
	
	// Receives notifications from the PlaylistManager service.
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the four
	 * receivers, so it must be set before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	private int defaultSeekValue = -536870913;
	private int defaultOffsetValue = -536870913;
	
	// The current text to display in the track title label.
	private String statusText;
	
	// A TextView for statusText.
	private TextView titleView;
	
	// The track info dialog contents.
	private View trackInfoView;
	
	// Info for the file whose track info we are currently requesting.
	AudioItem pendingItem;
	
	// The AsyncTask currently requesting track info.
	TrackInfoTask pendingTask;
	
	// The group and item ID for a context menu action that needs additional permissons.
	private int pendingRequestGroup = -1;
	/**
	 * Together with pendingRequestGroup, this carries a ringtone action across the asynchronous
	 * permission flow. The group holds the action code 1, 2 or 3, this holds the list position,
	 * and -1 in either means nothing is pending.
	 */
	private int pendingItemId = -1;
	
	// Track info fields.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures it,
	 * onPrepareDialog applies it, and it is reset to 0 whenever fresh track info is shown.
	 */
	int scrollY;
	
	// Determines whether we should start playing the playlist immediately after loading it.
	private boolean autoPlayPending;
	
	// A track to autoplay after we expand or load the playlists.
	private int autoPlayTrack = -1;
	
	// The current toolbar color we're using.
	private int toolbarColor;
		
	// The current accent color we're using.
	int accentColor = -1;
	
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable is its
	 * only user here.
	 */
	private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();
	
	// The address of the last stream whose status page could not be used.
	volatile String lastBadHtml;

    // Toggled on each blink of the time label.
    private boolean labelBlinkState = false;
	
	// Used to detect an in-place activity restart due to rotation.
	private int lastRotation = -1;
	
	// The menu item for refreshing the playlist.
	private MenuItem refreshItem;

	// True to start the progress animation for refreshItem when it becomes ready.
	private boolean refreshSpinnerPending;
	
	// If true, playlist should be expanded or loaded on restart.
	private boolean playlistExpandable;
	
	// If true, the refresh action should be visible.
	private boolean needRefreshAction;
	
	// Indicates whether we're currently showing track info.
	boolean showingTrackInfo;
	
	// Settings download capabilities.
	private static boolean offlineDownloadsEnabled = false;
	
	// Settings support for setting ringtone, notification sound, or alarm sound, respectively.
	private boolean ringtoneAllowed = false;
	/**
	 * Each of these gates one context menu action code. While a flag is false,
	 * onContextItemSelected ignores that code: 2 for notificationAllowed and 3 for alarmAllowed.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	
	// Settings for sharing.
	private boolean shareEnabled = true;
	/**
	 * shareVisible decides whether the share option stays in the options menu, while shareEnabled
	 * gates the share entry in the item context menu.
	 */
	private boolean shareVisible = true;
	
	/**
	 * Created on the thread that constructs the activity. Track info callbacks post through it so
	 * that dialogs and fields are only touched on that thread.
	 */
	private final Handler handler = new Handler();
	
	// Background task that syncs the cache entries with the playlist.
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Set true in onRetainCustomNonConfigurationInstance, when the activity is being torn down for
	 * a configuration change, and cleared again in onPause.
	 */
	private boolean retainingInstance;
	
	// Views referenced by audio_main.xml
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	/**
	 * timeView is looked up lazily by setTimeText, and blinkTask toggles its visibility.
	 */
	private TextView timeView;
	
	/**
	 * When the audio service connects, the activity's playlist is reconciled with the one the
	 * service holds. If the service has a non-empty playlist that isSamePlaylist reports as ours,
	 * the service's copy is adopted so that the current index and state match. If the service has
	 * a null or empty playlist, ours is handed over. If it holds some other non-empty playlist,
	 * that playlist is left untouched.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			//get service
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's copy of our playlist.
						playlist = servicePlaylist;

						// Every hand-off to the service in this class sets playerType to 2, which
						// matches the PLAYER_TYPE extra 2 put on the play and start intents.
						audioService.playerType = 2;
						audioService.setActive(true);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no playlist, or an empty one, so ours becomes its playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				
				// Now that the service state is known, a sync lets CacheSyncTask mark the current
				// item as playing, streaming or paused.
				startCacheSync();
				
				// A specific track from the start intent takes precedence over the generic
				// first-track autoplay. Both are consumed here so that refreshList does not play
				// them a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				} 
			}
			
			// Invalidate the options menu because we now know the service state, which might change the menu.
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * When the cache service connects, it selects the cache files, reactivates the audio service
	 * if that service plays this playlist, gives the adapter the cache for per-row status, and
	 * syncs cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			//get service
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			
			// These are the same two file names that AudioCacheServiceReceiver matches on its
			// LOADED broadcast, which triggers another sync once loading finishes.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38385_cache.dat");
			
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}
			
			startCacheSync();
		} 
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			
			cacheSource = null;
			
			// With the cache detached, the adapter no longer consults a disconnected service for
			// row status.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((CacheSnapshot) null);
			}
		}
	};
	
	// Blinks the time label.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				// Each run sets the label's visibility from labelBlinkState and then flips the
				// flag, so two runs make one visible/invisible cycle.
				if (labelBlinkState) {
					timeView.setVisibility(View.VISIBLE);
				}
				else {
					timeView.setVisibility(View.INVISIBLE);
				}

				labelBlinkState = ! labelBlinkState;
			}
		}
	});
	
	// Updates the position of the seek bar progress while the track is playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The runnable reposts itself every 1000 ms only while the service reports isPlaying.
			// Once playback stops it stops on its own, and it must be posted again to resume. A
			// position of -1 means no position, so the label shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					
					// If it's still playing, post again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Builds a PendingIntent that starts AudioService on the given track. Callers pass a fresh
	 * IdGenerator.nextId() as requestCode, so separate requests get separate PendingIntents; with
	 * the same code and an equal intent, the system would return the existing one, because extras
	 * are not compared.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
            Playlist playlist,
            int trackIndex,
            String name,
            int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, name), 0);
	}
	
	/**
	 * Besides the track index and player type, the intent carries the playlist id, the playlist
	 * manager's action prefix, an optional title, and a nested PendingIntent that starts the
	 * manager's load of Podcast38385_playlist.json.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String name) {
		// Tell the service to start playing the given track.
		Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
				context, AudioService.class);

		playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		
		if (playlist != null) {
			playIntent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		}
		
		playIntent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast38385_PlaylistManager.getActionPrefix());

		// Also include the item title.
		if (name != null && ! name.isEmpty()) {
			playIntent.putExtra("com.callara.extra.TITLE", name);
		}
		
		// Also include the intent for loading the playlist.
		Intent loadIntent = Podcast38385_PlaylistManager.createLoadIntent(
				context, "Podcast38385_playlist.json");
		playIntent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
		
		return playIntent;
	}
	
	/**
	 * Builds the share text as the title, then an optional parenthesised artist/album/date part,
	 * then the URI, all passed into the listening_to string. For example, title "Ep 1" with artist
	 * "A", album "B", no year and uri "u" gives "Ep 1 (A, B) u". A year is parsed with DateParser
	 * and formatted as an abbreviated date. With no title only the URI is used, and with neither
	 * the format gets an empty string.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String trackTitle = "";
		
		if (item != null) {
			String trackName = item.title;
			
			if (trackName != null && trackName.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
			
				if (hasArtist || hasAlbum || hasYear) {
					Date trackDate;
					
					// The parentheses are only added when at least one of artist, album or year is
					// non-empty. Inside them the present parts are joined with ", " in the order
					// artist, album, date.
					trackName += " (";
					if (hasArtist) {
						trackName += trackArtist;
						if (hasAlbum) {
							trackName += ", ";
							trackName += trackAlbum;
						}
						if (hasYear) {
							trackDate = DateParser.parse(trackYear);
							trackName += ", ";
							trackName += DateUtils.formatDateTime(this, trackDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum) {
						trackName += trackAlbum;
						if (hasYear) {
							trackDate = DateParser.parse(trackYear);
							trackName += ", ";
							trackName += DateUtils.formatDateTime(this, trackDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear) {
						trackDate = DateParser.parse(trackYear);
						trackName += DateUtils.formatDateTime(this, trackDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					
					trackName += ")";
				}
				
				trackTitle = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
		
		// The result is always the formatted listening_to string, so it is never empty even when
		// trackTitle is.
		return getString(R.string.listening_to, trackTitle);
	}
	
	/**
	 * Stores the action and position first so that they survive the asynchronous permission flow.
	 * Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog or requests the permission
	 * directly, using the action code as the request code, which onRequestPermissionsResult maps
	 * back to a ringtone type. With the permission already granted it acts at once and clears the
	 * pending values.
	 */
	private void setRingtoneWithPermission(int type, int index)
	{
		pendingRequestGroup = type;
		pendingItemId = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String requestString = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored action code, so a grant reaches
								// the matching case 1, 2 or 3 in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Podcast38385.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancelled
								pendingRequestGroup = -1;
							 	pendingItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelled
						pendingRequestGroup = -1;
						pendingItemId = -1;
					}
				};
				showPermissionDialog(requestString, clickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		
		// The permission is already present. Just do the action.
		switch (type) {
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestGroup = -1;
		pendingItemId = -1;
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, with maxAgeMillis passed
	 * through. The outcome arrives in PlaylistManagerReceiver: PLAYLIST_LOADED adopts the playlist
	 * and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Loads our saved playlist.
		Intent loadIntent = new Intent("com.callara.Podcast38385.PlaylistManager.action.LOAD", null,
			    this, Podcast38385_PlaylistManager.class);
		
		loadIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38385_playlist.json");
		loadIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(loadIntent);
	}
	
	/**
	 * May be called from a download callback, so the pending task and item are cleared right away
	 * and the UI work is posted to the handler. There the progress dialog (id 3) is removed, the
	 * info fields are filled, the scroll is reset, and the info dialog (id 2) is shown.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Podcast38385.this.removeDialog(3);
					setTrackInfo(item, info);
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then saves its enum name under
	 * REPEAT_MODE. commit writes synchronously. The single reused Toast means rapid taps replace
	 * the message instead of queueing several toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save to shared preferences
		SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Fills the fields that onPrepareDialog shows. With stream info present, the song title is
	 * appended after a blank line and a status block lists online state, listeners, peak, maximum
	 * and bitrate. A null info, or the StreamInfo.empty() object, gives just the item title.
	 * Artist, album and year are cleared so that their rows are hidden.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Both buttons share one click listener that tells them apart by `which`. The cancel listener
	 * covers dismissal by back press or an outside touch, so every path out of the dialog reaches
	 * one of the two.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
	
	// Checks whether the cached file with the given name exists.
	private boolean cacheFileExists(AudioCacheService cacheService, String fileName) {
		// False for a null cache service or an empty file name; otherwise it checks that the file
		// at the service's path for that name exists.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	// Returns true if the given address is not the one that last failed.
	private boolean isNewHtml(String html) {
		// A null address gives false, so no status page is requested for it.
		return html != null && ! html.equals(lastBadHtml);
	}
	
	/**
	 * Shows a rationale and, on OK, opens the system write-settings screen with request code 50.
	 * onActivityResult then re-checks canWriteSettings and, if write access is now allowed,
	 * resumes the stored action.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingRequestGroup = type;
		pendingItemId = index;
		
		String requestString = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names the package whose write-settings toggle the screen
						// shows.
						intent.setData(Uri.parse("package:com.callara"));
						Podcast38385.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancelled
						pendingRequestGroup = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelled
				pendingRequestGroup = -1;
				pendingItemId = -1;
			}
		};
		showPermissionDialog(requestString, clickListener, cancelListener);
	}
	
	// Hands the given playlist to the audio service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (! servicePlaylist.isEqualTo((Object) playlist)) {
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied whenever the service has a playlist, including when
				// the index carry-over was skipped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * The text is kept in a field so that onSaveInstanceState can save it and onCreate can reapply
	 * it after recreation.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}
	
	/**
	 * The index is applied to the local playlist, but the item is read from the adapter, so
	 * nothing plays without an adapter or a bound service. The service is started rather than only
	 * bound, so playback can continue after this activity unbinds, and it is also bound if it is
	 * not bound yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		else {
			item = null;
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			
			Intent audioIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			audioIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);

			if (audioCacheService != null) {
				// Resume from the position saved in the audio cache, if any.
				int seekPos = audioCacheService.getPosition(item.uri);
				// A negative value means the cache has no saved position, so no SEEK_TO extra is
				// added. A value of 0 or more is passed through unchanged.
				if (seekPos >= 0) {
					audioIntent.putExtra("com.callara.extra.SEEK_TO", seekPos);
				}
			}

			startService(audioIntent);
			// Cleared so that the next setStatusText looks the view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the item is not a live stream, and, for ringtones, that the device has
	 * telephony. The first failing check shows a toast. Otherwise SetRingtoneService does the work
	 * with the item, its folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int itemIndex, int type)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live stream -- unable to set
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// This device can't use ringtones
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// Set it in the background.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// No external storage mounted
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int typeId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeId);
	}
	
	private static String getAnalyticsEventName() {
		// Evaluates to "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * Before starting EXPAND, a playlist shell with no tracks and the same id, source, modes and
	 * item class as onCreate's build is registered through setLoadedPlaylist. The intent names the
	 * resource arrays to expand and asks the manager to save afterwards. The refresh spinner runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.callara.Podcast38385.PlaylistManager.action.EXPAND", null,
				    getApplicationContext(), Podcast38385_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast38385/podcast_playlist_40";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.callara.Podcast38385_Episode";
		Podcast38385_PlaylistManager.setLoadedPlaylist(builder.build());
		
		expandIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
								R.array.Podcast38385_track_files);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
								R.array.Podcast38385_track_titles);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								R.array.Podcast38385_track_descriptions);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								R.array.Podcast38385_track_types);
		
		expandIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38385_playlist.json");

		expandIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist and cache, then
	 * restores the saved scroll position. Pending autoplay only starts a track when the service is
	 * stopped, or paused on a different playlist, so an ongoing session is not interrupted. A
	 * requested track is consumed either way. If the service is not bound yet, the request stays
	 * pending for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		// Set the initial list.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38385));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		} 	

		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && ! playingSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a specific track or a first-track request there is nothing to play, so
				// the method ends here.
				if (! autoPlayPending) {
					return;
				}
				// Autoplay the first track unless we're already playing a track.
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && ! playingSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Returns the shuffle mode applied to playlists that this activity builds or loads; as
	 * written, it yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Reads the listIndex written by savePlaybackState from this activity's private preferences,
	 * defaulting to 0, and scrolls the list there.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Set the list back to the last position.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}
	
	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (as on an empty list),
	 * together with the playlist's state name and current index. It runs from onPause and before a
	 * refresh, so refreshList can restore the position afterwards.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
	    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

	    	if (listIndex == -1) {
	    		listIndex = 0;
	    	}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service is bound and plays the same playlist this activity shows.
	 */
	private boolean isPlayingCurrentPlaylist() {
    	return audioService != null
	    		&& playlist != null
	    		&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Before API 23, write-settings access is granted at install, so only newer releases need the
	 * runtime check.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Each call starts a new CacheSyncTask. The field keeps only the latest one, which onStop
	 * cancels.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}
	
	private boolean hasTelephony() {
		TelephonyManager tman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a PHONE_TYPE_NONE report
		// blocks ringtones.
		return tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * If the refresh menu item exists, its action view is expanded to show progress. Otherwise the
	 * request is remembered, and onCreateOptionsMenu starts the animation once the item is built.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else {
			pending = true;
		}
		refreshSpinnerPending = pending;
	}
	
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinnerPending = false;
	}
	
	/**
	 * The intent carries only the file name; the playlist itself is passed through
	 * setLoadedPlaylist just before the SAVE action starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.callara.Podcast38385.PlaylistManager.action.SAVE", null,
			    this, Podcast38385_PlaylistManager.class);
		
		saveIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38385_playlist.json");
		
		Podcast38385_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

    /**
     * Negative positions are ignored. The episode screen receives the position as TRACK_INDEX and
     * the playlist through setLoadedPlaylist, and it is opened through AdLoader so that an
     * interstitial can come first.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        // Open the episode view
        Intent episodeIntent = new Intent(this, Podcast38385_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);

        Podcast38385_PlaylistManager.setLoadedPlaylist(playlist);

        // Launch it through an interstitial ad if appropriate
        AdLoader.showInterstitial(this, new ActivityLauncher(this, episodeIntent));
    }

    /**
     * Each entry's group id is an action code and its item id is the list position. The codes are
     * 4 share, 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16
     * pause, 17 stop, 18 rewind and 19 delete. Remote, non-live, not-yet-downloaded items get
     * options based on their cache state. All other items get play controls driven by the
     * playlist's playback state.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.type.isLiveStream() && ! audioCacheService.isDownloaded(item.uri)) {
                    if (offlineDownloadsEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing. "Download and play" is also hidden while the item
                        // is streaming.
                        boolean canDownload = (downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri)
                                    != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING);
                    if (canStream) {
                        menu.add(14, position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    boolean hasCurrentTrack = (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentTrack = (hasCurrentTrack
                            && playlist.isCurrentIndex(position));
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind apply only to the track the service is on. Any other row
                    // offers rewind only when the cache holds a saved position above 0.
                    if (isCurrentTrack && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getPosition(item.uri) > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				}
				else {
					// Local, live or already downloaded items: play, pause and stop follow
					// playlist.playbackState rather than a fresh query to the service.
					boolean hasCurrentTrack = (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isCurrentTrack = (hasCurrentTrack
							&& playlist.isCurrentIndex(position));
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered on every row except the current track while it is Playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0,
                                R.string.audio_context_menu_play);
                    }
					if (isCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing
							|| state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getPosition(item.uri) > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the cache service reports the item as downloaded.
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, position, 0,
								R.string.audio_context_menu_delete);
					}
                }
            }
			// Share is added for any valid position, whether or not the cache service is bound.
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
            }
        }
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38385_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request code 50 comes from requestWriteSettingsPermission. The result code is not consulted;
	 * the capability is checked directly. A grant resumes the stored action, which may then ask
	 * for storage permission too, and a refusal clears the pending values.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The permission has just been granted.
				if (pendingRequestGroup != -1 && pendingItemId != -1) {
					setRingtoneWithPermission(pendingRequestGroup, pendingItemId);
				}
			}
			else {
				// Cancelled
				pendingRequestGroup = -1;
				pendingItemId = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
	
	/**
	 * Play sends the play action for the playlist's current index, or 0 without a playlist. Prev
	 * and next go to the service when it plays this playlist; otherwise they move the local
	 * current index and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
				return;
			}
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			getString(R.string.audio_shuffle_is_off);
		}
		else if (id == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF, so the first tap switches to
			// ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	// Context menu handling
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no list position and goes to the superclass. Group 6 shows the
		// progress dialog (id 3), and onPrepareDialog then starts the track info lookup for
		// pendingItem. The other group ids are the action codes added by populateContextMenu and
		// by the ringtone entries 1 to 3.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// More info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					pendingItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		}
		
		Intent intent = null;
		switch (groupId) {
		case 1:
			if (ringtoneAllowed) {
				// Write-settings access is confirmed first; the storage permission check follows
				// inside setRingtoneWithPermission.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				// Send an intent to share something
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						String description = buildTrackDescription(selectedItem);
						// Falls back to a listening_to text built from ResourceLookup.getName when
						// the description comes back empty.
						if (description.length() == 0) {
							description = getString(R.string.listening_to, ResourceLookup.getName(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isRemote() && ! selectedItem.type.isLiveStream()) {
					// A fresh request code gives this download its own play PendingIntent, which
					// is handed to the cache service as the autoplay target.
					int requestCode = IdGenerator.nextId();
					PendingIntent playPending = createPlayPendingIntent(this, playlist, itemId, selectedItem.title, requestCode);
					if (playPending != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.uri, false, true, playPending);
						}
						else {
							// Start the cache service with the download and autoplay request
							intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.callara.extra.AUTOPLAY", true);
							intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playPending);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isRemote() && ! selectedItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						// Start the cache service with the download request
						intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.callara.extra.AUTOPLAY", false);
						startService(intent);
					}
					else {
						audioCacheService.download(selectedItem.uri, false);
					}
				}
			}
			break;
		case 13:
			// Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			// Stream or play
			playTrack(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop act only when the row is the current track of the playlist the
			// service plays. A stale menu entry for another row is ignored.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				// Pause
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				// Stop
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				// For the playing track, the service seeks to 0 and the cache level is reset. For
				// any other row, only the cache service's saved level is reset to 0.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					// Rewind track
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						// Save in cache
						audioCacheService.setLevel(playlist.getUri(itemId), 0);
					}
					rewound = true;
				}
				else if (audioCacheService != null) {
					// The list is redrawn afterwards so that the row's saved-position display
					// updates.
					audioCacheService.setLevel(playlist.getUri(itemId), 0);
					rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					if (audioCacheService == null) {
						// Start the cache service with the delete request
						intent = new Intent("com.callara.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
					else {
						audioCacheService.deleteDownload(selectedItem.uri);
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
	 * After setting up the list, saved state is restored and the start intent is read. The
	 * playlist is then prepared: if the manager is already loading, the expandable flag is
	 * recomputed only on a fresh start and the spinner shown while expanding. Otherwise an
	 * expandable playlist is loaded, and a plain one is built from resource arrays and shown at
	 * once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the toolbar.
		setToolbarTitle(R.string.Podcast38385_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			// -1 marks the accent colour as not yet resolved.
			accentColor = ResourceLookup.getId(this);
		}
		
		boolean hasTrackInfo;
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasTrackInfo;
			
			// The bundle keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// A restored pendingItem means a lookup was in flight, so it counts as having track
			// info.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hasTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			
			refreshSpinnerPending
				= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			// Restore whether playlist is expandable or not.
			playlistExpandable
				= savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			hasTrackInfo = false;
		}
		
		// Process the start intent, if any.
		Intent startIntent = getIntent();
		// Read only on a fresh start, so recreation after rotation does not replay the autoplay
		// track; -1 means none.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		
		// First-track autoplay is never requested here; only an explicit AutoPlayTrack starts
		// playback.
		autoPlayPending = false;
		
		if (! Podcast38385_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38385_track_types,
					R.array.Podcast38385_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. 0 is passed instead when track info is showing or was
				// being fetched before recreation.
				loadPlaylist(! showingTrackInfo && ! hasTrackInfo
						? 86400000L // 24 hours
						: 0L);
			}
			else {
				// Build the playlist from the resources.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast38385/podcast_playlist_40";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Podcast38385_track_files,
						R.array.Podcast38385_track_titles,
						R.array.Podcast38385_track_descriptions,
						R.array.Podcast38385_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = getPlaybackOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.itemClassName = "com.callara.Podcast38385_Episode";
				playlist = trackBuilder.build();

				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start the expandable result sets both flags, which decide whether the
				// refresh action appears.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast38385_track_types, R.array.Podcast38385_track_files);
			}
			if (Podcast38385_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Set up volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set up banner ad
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation at creation is kept in lastRotation.
			lastRotation = display.getRotation();
		}
	}
	
	/**
	 * Id 2 is the track info dialog, whose inflated view is kept in trackInfoView for
	 * onPrepareDialog to fill. Id 3 is an indeterminate progress dialog; cancelling it aborts
	 * pendingTask and removes the dialog so the next showDialog(3) creates a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				// Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling does nothing when no task is running.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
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
	
	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		}
		else {
			// Disable share.
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
            menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Set up banner ad
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any track info lookup still running; the services themselves were already unbound in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Actions that do nothing here set menuSet to false so that the superclass can handle the
	 * item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuSet = true;
        Intent intent;

        switch (item.getItemId()) {
          case R.id.goto_current_track:
          	// The episode screen opens only when the service plays this playlist and a current
          	// index exists; otherwise a toast says there is no current track.
          	if (playlist != null && audioService != null) {
          		boolean trackActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (trackActive && trackIndex != -1) {
					intent = new Intent(this, Podcast38385_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);

					Podcast38385_PlaylistManager.setLoadedPlaylist(playlist);
					
					startActivity(intent);
					break;
				}
          	}
          	
          	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          	break;

          case R.id.preferences:
            // Display the preferences activity.
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;

          case R.id.refresh:
            // Save current list position.
            savePlaybackState();
            
            expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
            break;

	      case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				menuSet = false;
			}
			break;

		  case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				menuSet = false;
			}
			break;

		  case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				menuSet = false;
			}
			break;

          case R.id.share:
            // Create an intent to share the current track.
            String description = "";
			// The service's now-playing text is preferred, unless it is the no_track placeholder,
			// with the URI appended after a space. Without an active service track, the local
			// current item's description is used, and an empty result falls back to the app-name
			// text.
			if (audioService != null && audioService.hasActiveTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
				    && ! trackTitle.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, trackTitle);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null) {
					if (description.length() > 0) {
						description += " ";
					}
					description += trackItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = buildTrackDescription(playlist.getCurrentItem());
			}
            if (description.length() == 0) {
            	description = getString(R.string.listening_to, ResourceLookup.getName(this, accentColor));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            break;

          case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				menuSet = false;
				break;
          	}

          case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				menuSet = false;
				break;
          	}
            
		  case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

          default:
          	menuSet = false;
			break;
        }
        
		return menuSet || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the list position and playback state each time the activity leaves the foreground.
		savePlaybackState();
		
		retainingInstance = false;
	}

	/**
	 * For id 2, each optional section (artist, album, year, shoutcast and description) shows its
	 * heading, divider and text only when its field is non-empty, and is set to GONE otherwise.
	 * For id 3, the lookup for pendingItem starts: Downloader for a live stream's status page,
	 * AssetInfoTask for a bundled file, or StreamInfoTask for anything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// Shows the track_has_no_title string when the title is null or empty.
					textView.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeadingView != null) {
						descHeadingView.setVisibility(View.VISIBLE);
					}
					if (descLineView != null) {
						descLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Restore the scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text is laid out, when
							// the scrollable height is known.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				}
				else {
					if (descHeadingView != null) {
						descHeadingView.setVisibility(View.GONE);
					}
					if (descLineView != null) {
						descLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Getting track info
			final AudioItem pendingItemCopy = pendingItem;
			if (pendingItemCopy != null) {
				if (pendingItemCopy.type.isLiveStream()) {
					// A stream whose status page failed last time is not requested again; it goes
					// straight to the plain info.
					if (isNewHtml(pendingItemCopy.uri)) {
						// Request the stream's status page
						pendingItem = pendingItemCopy;
						Downloader.DownloadListener listener = new Downloader.DownloadListener() {
							@Override
							public void onStreamInfo(StreamInfo result) {
								showTrackInfo(pendingItemCopy, result);
							}
							@Override
							public void onError(String url, int errorCode) {
								// Remember the address so its status page is not requested again;
								// onStreamInfo follows with StreamInfo.empty().
								lastBadHtml = pendingItemCopy.uri;
							}
						};
						Downloader task = new Downloader(listener);
						pendingTask = task;
						task.execute(new String[] { pendingItemCopy.uri });
						return;
					}
					showTrackInfo(pendingItemCopy, StreamInfo.empty());
					return;
				}
				
				pendingItem = pendingItemCopy;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo result) {
						// The pending task and item are cleared on the callback's thread; the
						// dialog work is posted to the handler.
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Podcast38385.this.removeDialog(3);
									trackInfoTitle = pendingItemCopy.title;
									trackInfoShoutcast = "";
									// A null result leaves artist, album and year empty, so their
									// rows are hidden.
									trackInfoArtist = result != null ? result.artist : "";
									trackInfoAlbum = result != null ? result.album : "";
									trackInfoYear = result != null ? result.year : "";
									trackInfoDescription = pendingItemCopy.description;
									scrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				if (pendingItemCopy.isAsset()) {
					// Local file
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try {
						String filename = pendingItemCopy.uri;
						String folderPath = playlist != null ? playlist.folder : null;
						// For example, folder "audio" and file "ep1.mp3" open "audio/ep1.mp3"; a
						// null or empty folder opens "ep1.mp3".
						String completePath = folderPath != null && ! "".equals(folderPath)
								? folderPath + "/" + filename : filename;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(completePath) });
						return;
					}
					catch (IOException ioe) {
						// If the asset cannot be opened, the dialog falls back to what the
						// playlist item itself holds.
						ioe.printStackTrace();

						pendingTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Show what the playlist knows about the track.
									removeDialog(3);
									setTrackInfo(pendingItemCopy, null);
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				
				// Remote file
				StreamInfoTask task = new StreamInfoTask(listener);
				pendingTask = task;
				task.execute(new String[] { pendingItemCopy.uri });
				return;
			}
			
			// With nothing to look up, the progress dialog is removed on the handler's thread.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show "go to current track" only if there is a current track.
		MenuItem ctOption = menu.findItem(R.id.goto_current_track);

		// The "go to current track" option is visible only when the service plays this playlist
		// and it has a current index.
		if (ctOption != null) {
			boolean trackSelected = false;
			if (playlist != null && audioService != null) {
				boolean trackActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex(); 
				if (trackActive && trackIndex != -1) {
					trackSelected = true;
				}
			}
			ctOption.setVisible(trackSelected);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1 to 3 are the action codes used by setRingtoneWithPermission, and a denial
	 * does nothing. The pending values are cleared after every result, including codes passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestGroup = -1;
	 	pendingItemId = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed. EXPANDED status re-expands, SAVED reloads with
		// a 24-hour maximum age, and other statuses do nothing.
		if (playlistExpandable) {
			// Expand or reload the playlist.
			AdLoader.reset();
			PlaylistStatus status = Podcast38385_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // 24 hours
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
    
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The activity is about to be destroyed due to a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match the reads in onCreate. pendingItem is written only when a lookup is in
		// flight, which onCreate treats as a reason to reopen track info.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the track info scroll position
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		// Save whether playlist is expandable or not.
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * The two flags per service prevent a second bind while one is bound or still binding. An
	 * already-bound cache service just reselects its files. Each receiver is registered only when
	 * its field is null, and onStop sets these fields back to null when it unregisters them.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
        // Get the default player mode
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
			Intent audioIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		
		if (!audioCacheBound && !audioCacheBinding) {
        	// Start our service, so it continues to run even when unbound.
        	audioCacheBinding = true;
			Intent cacheServiceIntent = new Intent("com.callara.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			// BIND_IMPORTANT is added to the cache binding alongside BIND_AUTO_CREATE.
			bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null) {
        	audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38385_cache.dat");
        }
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");
			filter.addAction("com.callara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.Podcast38385.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callara.Podcast38385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callara.Podcast38385.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callara.Podcast38385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callara.Podcast38385.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && ! Podcast38385_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			// The audio connection is released even while its bind request is still outstanding.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Free the adapter's cache source.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((CacheSnapshot) null);
		}
		
		// Save the download cache.
		AudioCacheService.saveCache(this, audioCacheService);
		
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped; setStatusText and setTimeText look them up again when
		// needed.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
		// If we got a valid swatch from the toolbar, keep its color.
		if (color != -1) {
			// A colour of -1 is ignored, so the previous toolbar colour stays.
			toolbarColor = color;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (! "com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.callara.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * On LOADED or EXPANDED, the manager's playlist is adopted, the repeat and shuffle modes that
	 * are not saved in the file are reapplied, the playlist is synced to the service, and the list
	 * redraws. NOT_LOADED starts an expansion. An ERROR carrying ERROR_EXPANDING stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.callara.Podcast38385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist file has been loaded.
				boolean wasPlaying = (audioService != null
						? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist savedPlaylist = Podcast38385_PlaylistManager.getLoadedPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					
					// Add attributes that we don't save:
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					refreshList();

					// Write it back to the playlist file.
					savePlaylist();
					
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				
					// Invalidate the options menu because we now know the service state, which might change the menu.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.callara.Podcast38385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.callara.Podcast38385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = (audioService != null
						? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist savedPlaylist = Podcast38385_PlaylistManager.getLoadedPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					
					// Add attributes that we don't save:
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();

					// No save follows here, because expandPlaylist asked the manager to save after
					// expanding.
					if (wasPlaying) {
						// Load the expanded playlist into the service.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				
					// Invalidate the options menu because we now know the service state, which might change the menu.
					supportInvalidateOptionsMenu();
				}
				
				stopRefreshAnimation();
			}
			else if (! "com.callara.Podcast38385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.callara.Podcast38385.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum valueOf throws IllegalArgumentException for a name that matches no
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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
	 * STATUS_CHANGE redraws the rows. DELETED shows a toast when the URI belongs to this playlist.
	 * LOADED for either cache file triggers a sync and a redraw. ERROR shows the message it
	 * carries, if any.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0
						&& playlist != null && playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast38385.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast38385_cache.dat"))) {
					// The cache just got loaded; sync the playlist with it.
					startCacheSync();
	
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if (! "com.callara.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
	
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast38385.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Ignores every broadcast unless the service plays this activity's playlist. STATE_CHANGED
	 * redraws the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the
	 * message as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (! isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.callara.extra.STATE");
				intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra defaults to position 0.
					int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if (! "com.callara.broadcast.TRACK_CHANGED".equals(action)
					&& "com.callara.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}
	
	// Brings the cache entries in line with the playlist and the playback state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
	    }
		
		/**
		 * Runs off the main thread. For each playlist item with a cache entry, it clears the
		 * downloaded flag when storage or the file is gone, promotes a DOWNLOADED state to the
		 * flag when the file exists (and resets it to NONE otherwise), retries QUEUED downloads
		 * when downloads are allowed, and resets a PLAYING or STREAMING entry to STOPPED if it is
		 * not the current item. The current item then gets STREAMING, PLAYING or PAUSED from the
		 * service. Without a bound audio service, only the flag and file checks run.
		 */
		@Override
		protected Boolean doInBackground(Void... args)
		{
			// The service is read once, because onStop may clear the field while this runs.
			final AudioCacheService audioCacheService = Podcast38385.this.audioCacheService;
			final Playlist playlist = Podcast38385.this.playlist;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean externalStorageWritable = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean inSync = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays a different playlist, AudioItem.empty() is compared
					// instead, and the inSync checks below keep every row from being treated as
					// current.
					AudioItem currentItem = (inSync ? audioService.getCurrentItem() : AudioItem.empty());
					int listSize = playlist.size();
					// isCancelled is checked on each pass, so onStop's cancel(true) ends the loop
					// between items.
					for (int i = 0; i < listSize && ! isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (audioCacheService.containsEntry(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);

								if (cacheItem.downloaded) {
									if (! (externalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName))) {
										// The cached file can no longer be used.
										audioCacheService.setFlag(fromUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (externalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setFlag(fromUri, true);
									}
									else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (externalStorageWritable && cacheState == CacheItem.CacheState.QUEUED) {
									// Retry the queued download.
									if (item.isRemote() && ! item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
											|| cacheState == CacheItem.CacheState.STREAMING)
										&& (! inSync || ! isCurrentItem)) {
									// No longer the current item, so reset it to stopped.
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (inSync && isCurrentItem) {
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									state = (audioService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);
								}
								else {
									if (! audioService.isPaused()) {
										// A current item that is neither playing nor paused keeps
										// whatever status was set above.
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setStatus(fromUri, state);
								changed = true;
							}
						}
					}
				}
				else {
					int listSize = playlist.size();
					for (int i = 0; i < listSize && ! isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (audioCacheService.containsEntry(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									if (externalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setFlag(fromUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (externalStorageAvailable && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setFlag(fromUri, true);
									}
									else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
			
			return changed;
		}

		@Override
		protected void onCancelled() {
		}
		
		/**
		 * Runs on the main thread and redraws the list only when something changed and the task
		 * was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			if (! isCancelled() && changed && recyclerView != null) {
				// Something changed -- re-display.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
