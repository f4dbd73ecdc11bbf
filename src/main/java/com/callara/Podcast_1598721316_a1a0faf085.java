/*
 * Runs a podcast episode list: it builds a playlist straight from track resource arrays, or has a
 * playlist manager service load or expand one, and shows it in a RecyclerView. onStart binds an
 * audio player service and a download cache service and registers four local broadcast receivers;
 * onStop saves, unbinds and unregisters them again. The connection callbacks hand the playlist to
 * the player, start a background sync of per-item cache states and run any pending auto-play. Menu
 * actions become intents to those services, and the receivers push their events back into the
 * rows, seek bar, status text and refresh spinner.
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
 * Registers itself as the click listener for the transport buttons and as the adapter's
 * episode-click and context-menu callback, so every list interaction comes back into this class.
 */
public class Podcast_1598721316_a1a0faf085 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	// Dialog ids
	//
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids given to showDialog and removeDialog; onCreateDialog builds the dialog for each id and
	 * onPrepareDialog fills it or starts its work every time it is shown.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	// Context menu groups; the first three are also used as permission request codes
	//
	private static final int RINGTONE_GROUP = 1;
	/**
	 * Groups 1 to 3 are also the permission request codes, so onRequestPermissionsResult can map a
	 * grant back to a sound type; 50, the write-settings request code, must stay clear of them.
	 */
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	/**
	 * Every context menu entry has one of these groups as its group id and the playlist index as
	 * its item id, so onContextItemSelected reads the action from the group and the track from the
	 * item id.
	 */
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int DOWNLOAD_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int STREAM_GROUP = 14;
	private static final int PLAY_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int REWIND_GROUP = 18;
	private static final int DELETE_GROUP = 19;

	/**
	 * Starts at -1 meaning unset; onCreate fills it from ResourceLookup, and the share actions
	 * pass it back to ResourceLookup to get a fallback name.
	 */
	int colorSwatch = -1;
	private int displayRotation = -1;
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra, -1 meaning none; refreshList
	 * or the audio service connection plays it and resets it to -1 so it runs once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Hold the ringtone group and playlist index across the permission or settings round trip,
	 * which leaves and re-enters the activity; both go back to -1 once the request is handled,
	 * declined or cancelled.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int lastSeekPosition = -536870913;
	private int lastDuration = -536870913;
	/**
	 * Each bound/binding pair stops onStart from binding a second time while a bind is still in
	 * flight; onStop clears both flags of a pair together.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean audioCacheBound = false;
	private boolean audioCacheBinding = false;
	/**
	 * The ringtone, notification and alarm actions do anything only while their flag is true;
	 * these start false, while sharing starts allowed.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean timeVisible = false;
	/**
	 * Created with the activity, on its thread; background callbacks post their dialog and view
	 * changes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text put in the title view, kept so onSaveInstanceState can store it and onCreate can
	 * show it again.
	 */
	private String statusText;

	// Player components
	//
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Holds only the most recent sync; startCacheSync replaces it without cancelling an earlier
	 * task, and onStop cancels only this one.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The playlist shown in the list; when the service already holds the same playlist, this field
	 * is switched to the service's instance, so later changes to one are seen through the other.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheStatusSource;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SeekBar seekBar;
	private TextView currentTimeView;

	// Track Info dialog state
	//
	private View trackInfoView;
	/**
	 * Track-info dialog contents, written by the fetch callbacks and setTrackInfo, saved in
	 * onSaveInstanceState and restored in onCreate, so the dialog comes back the same after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; set before the progress dialog is shown and cleared
	 * when a result, a cancel or an error ends the fetch.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata fetch failed; set from the downloader's error
	 * callback and checked by isNewHtml, so that URL is skipped on later requests.
	 */
	volatile String lastBadHtml;

	// UI State
	//
	private TextView trackTitleView;
	/**
	 * True when the track arrays describe a playlist that the manager service must load or expand,
	 * rather than one built directly; onCreate, onRestart and onStop choose their path by it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList or the audio service connection plays track 0 once both the list and
	 * the service are ready, then clears it.
	 */
	private boolean autoStartPending;
	/**
	 * Set while the activity hands over a retained instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, held only while the menu contains it; when it is null, a spinner request
	 * is kept in progressPending instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A refresh spinner asked for before the menu existed; onCreateOptionsMenu starts it once the
	 * item has been found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;

	// Toolbar state
	//
	boolean showingTrackInfo;
	private int toolbarColor;
	/**
	 * Shared by all instances and used only to decide whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// Options
	//
	private static boolean downloadAndPlayEnabled;

	/**
	 * Playlist handover on connect: a service that holds the same playlist keeps its own instance,
	 * which this screen and the adapter adopt; a service with no playlist, or an empty one, gets
	 * this screen's playlist. A service holding a different, non-empty playlist keeps it. Cache
	 * states are then resynced and any pending auto-play runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceBound goes true even when the reference yields no service; the test below
			// then skips all playlist work.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0) {
					if (playlist.isSamePlaylist(current)) {
						playlist = current;
						// Each path here that activates the service first sets player type 2, the
						// same value the play intents carry.
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(current);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Cache states depend on what the service is playing, so they are synced again now
				// that the service is known.
				startCacheSync();
				// An explicit launch track wins over the generic auto-start; both flags are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending) {
					playTrackAt(0);
					autoStartPending = false;
				}
			}
			// Whether "go to current track" is shown depends on the service, so the menu is
			// rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at the shared cache file, preloads this screen's own
	 * cache file, reactivates the player if it holds this playlist, gives the adapter the service
	 * for the download state of each row, then resyncs.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			// A LOADED broadcast naming either of these two files makes AudioCacheServiceReceiver
			// run another sync.
			audioCacheService.preloadFile("Podcast_1598721316_a1a0faf085_cache.dat");
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setActive(true);
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheService(audioCacheService);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing cacheStatusSource and the adapter's reference keeps the rows from asking a
			// service that is gone.
			audioCacheBound = false;
			cacheStatusSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheService(null);
		}
	};

	// Toggles the visibility of the current time
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// The flag flips after it has been applied, so runs alternate: with timeVisible
				// false the view turns invisible and the next run shows it again.
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 still goes to the seek bar, but the time text shows 0:00
					// instead of a formatted value.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself every 1000 ms only while playing, so it stops by itself on
					// pause or stop and has to be posted again to restart.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Wraps the play intent so it can be handed to a download as its autoplay callback; callers
	 * pass a fresh requestCode from IdGenerator so intents that differ only in extras still get
	 * separate PendingIntents.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int which, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, getPlayIntent(context, playlist, which, title), 0);
	}

	/**
	 * Builds a PLAY request for AudioService with the track index, player type 2, the playlist id
	 * and the manager's action prefix, plus a pending LOAD intent for this playlist's JSON file.
	 */
	private static Intent getPlayIntent(Context context, Playlist playlist, int which, String title) {
		Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.callara.extra.TRACK_INDEX", which);
		intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1598721316_a1a0faf085_PlaylistManager.getActionPrefix());
		// An empty title is left out rather than sent as an empty extra.
		if (title != null && !title.isEmpty())
			intent.putExtra("com.callara.extra.TITLE", title);
		Intent loadIntent = Podcast_1598721316_a1a0faf085_PlaylistManager.createLoadIntent(context, "Podcast_1598721316_a1a0faf085_playlist.json");
		// A new id for each call keeps every load PendingIntent separate.
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds the text for the listening-to string. With artist A, album B and a date: "T (A, B,
	 * <date>) <uri>"; with no artist: "T (B, <date>) <uri>" or "T (<date>) <uri>"; with a title
	 * only: "T <uri>". With no title the text is just the uri, or empty when there is none.
	 */
	private String getItemDescription(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String pubDate = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = pubDate != null && pubDate.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasDate) {
							Date date = DateParser.parse(pubDate);
							// The date is shown abbreviated and without a time, in the device's
							// locale.
							details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (!hasAlbum) {
						// In this branch the date is the only detail, since at least one of the
						// three is present, so it follows the parenthesis with no comma.
						if (hasDate) {
							Date date = DateParser.parse(pubDate);
							details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else {
						details += album;
						if (hasDate) {
							Date date = DateParser.parse(pubDate);
							details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title = details + ")";
				}
				// The item's uri always follows the title, separated by a space.
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request so a later callback can finish it. If write-external-storage is missing,
	 * it either explains first when the system asks for a rationale, or requests the permission
	 * directly, and returns; onRequestPermissionsResult then finishes. If the permission is
	 * already granted, it sets the sound type now and clears the pending state.
	 */
	private void handleStoragePermission(int request, int which) {
		pendingPermissionRequest = request;
		pendingPermissionItem = which;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showMessageDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code doubles as the permission request code,
								// so the result maps back to the same sound type.
								ActivityCompat.requestPermissions(Podcast_1598721316_a1a0faf085.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Any button other than OK drops the pending request.
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			return;
		}
		switch (request) {
			case RINGTONE_GROUP:
				setAsRingtoneOfType(which, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_GROUP:
				setAsRingtoneOfType(which, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_GROUP:
				setAsRingtoneOfType(which, RingtoneManager.TYPE_ALARM);
				break;
			// Other request codes do nothing, but the pending state is still cleared below.
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds: 86400000 (one day) normally, 0 when track info was showing.
	 * PlaylistManagerReceiver takes the outcome and expands from resources on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.action.LOAD", null, this, Podcast_1598721316_a1a0faf085_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1598721316_a1a0faf085_playlist.json");
		intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the task and item at once, then posts the dialog switch to the handler: the progress
	 * dialog is removed, the fields are filled, the scroll is reset to the top and the info dialog
	 * is shown.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A non-empty StreamInfo adds the stream title under the item title, separated by a blank
	 * line, plus a listener and bitrate summary. The empty result leaves the extra stream section
	 * blank so the dialog hides it.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo result) {
		String shoutcast;
		// The empty marker is compared by reference, not by content. With song title "X", the
		// title becomes the item title, a blank line and then "X".
		if (result != null && result != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
			// A status of 0 reads as offline and any other value as online; the five lines are
			// joined with the platform line separator.
			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream info has no artist, album or year, so those fields are blanked and
		// onPrepareDialog hides their sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the service and to the shown playlist, stores its enum name under
	 * REPEAT_MODE in a private preferences file with a synchronous commit, and shows message in a
	 * reused toast; a null or empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// A single toast is reused, so quick taps replace its text instead of queueing several
			// toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * OK and Cancel share one listener, so callers tell them apart by the button argument; back or
	 * a touch outside goes to cancelListener instead.
	 */
	private void showMessageDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True only with a given cache service, a non-empty name and the file actually present on
	 * disk.
	 */
	private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for null and for the URL whose last metadata fetch failed; any other URL, including
	 * one never tried, counts as new.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Stores the request, then asks the user for system-settings write access. OK opens the system
	 * screen for this package with request code 50, and onActivityResult checks again and
	 * continues with the storage step; Cancel or dismissing drops the request.
	 */
	private void requestWriteSettings(int request, int which) {
		pendingPermissionRequest = request;
		pendingPermissionItem = which;
		showMessageDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.callara"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	// Hands a newly loaded playlist to the audio service, keeping its current track
	private void updateServicePlaylist(Playlist expanded) {
		// Swaps a newly loaded list into the service. If the service holds another object with the
		// same playlist id, the current track is carried over to the new copy and the playback
		// state is copied; a service playing a different playlist keeps it. With no service
		// playlist, the new list is simply handed over.
		if (audioService != null && expanded != null) {
			Playlist global = audioService.getPlaylist();
			if (global != null) {
				if (!global.isEqualTo(playlist)) {
					// The service is on some other playlist, so it keeps that one and nothing is
					// handed over.
					if (!global.isSamePlaylist(expanded))
						return;
					int which = global.getCurrentIndex();
					// Example: the service's index is 4 but that slot no longer holds the playing
					// item; if the new list has the item at 6, 6 becomes current. If it can't be
					// found by item or by uri, -1 fails isValidIndex and the new list keeps its
					// own index.
					if (which == -1 || !AudioItem.areSame(global.getItem(which), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							which = expanded.indexOf(item);
							if (which == -1)
								which = expanded.indexOfUri(item.uri);
						}
						else
							which = -1;
					}
					if (expanded.isValidIndex(which))
						expanded.setCurrentIndex(which);
				}
				// Copies the service's playback state so the rows show it right after the swap.
				expanded.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(expanded);
			audioService.playerType = 2;
		}
	}

	/**
	 * Looks up the title view lazily and caches it; playTrackAt and onStop clear the cache so the
	 * next call finds the view again.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Makes which the current index, hands the playlist to the service and sends a PLAY intent for
	 * it. Nothing is sent when the adapter or the service is missing or the index has no item. If
	 * the service is not bound, the same intent also binds it.
	 */
	private void playTrackAt(int which) {
		if (playlist != null)
			playlist.setCurrentIndex(which);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null)
			item = adapter.getItem(which);
		else
			item = null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.callara.extra.TRACK_INDEX", which);
			if (audioCacheService != null) {
				int position = audioCacheService.getPosition(item.uri);
				// A negative cached position means none is stored, so no SEEK_TO is added and
				// playback starts at the beginning.
				if (position >= 0)
					intent.putExtra("com.callara.extra.SEEK_TO", position);
			}
			startService(intent);
			// Drops the cached title view so setStatusText looks it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid item, not a live stream and,
	 * for the call ringtone only, a phone radio; each failure shows its own toast and stops.
	 * Otherwise SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setAsRingtoneOfType(int which, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item;
		if (playlist.isValidIndex(which))
			item = playlist.getItem(which);
		else
			item = null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Notification and alarm sounds are allowed on devices without telephony; only the call
		// ringtone is refused.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts; any other type throws
	 * IllegalArgumentException, so only the three types used here may be passed.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Gives "podcast_event", the lower-cased prefix plus a suffix.
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Repeat mode put on every freshly loaded or expanded playlist, replacing the one saved with
	 * it.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Publishes a playlist template with no tracks (id, source, modes, item class) through the
	 * manager's static setCurrentPlaylist, then asks the manager service to fill it from the four
	 * track arrays and save it to the JSON file. The result comes back as PLAYLIST_EXPANDED or
	 * ERROR, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1598721316_a1a0faf085_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same id as the playlist onCreate builds directly from the arrays.
		builder.id = "Podcast_1598721316_a1a0faf085/podcast_playlist_7";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.callara.Podcast_1598721316_a1a0faf085_Episode";
		Podcast_1598721316_a1a0faf085_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1598721316_a1a0faf085_track_files);
		intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1598721316_a1a0faf085_track_titles);
		intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1598721316_a1a0faf085_track_descriptions);
		intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1598721316_a1a0faf085_track_types);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1598721316_a1a0faf085_playlist.json");
		intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call, or gives the existing one the current playlist and
	 * cache service; then restores the saved scroll index and runs at most one pending auto-play.
	 * It returns early when there is no RecyclerView.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1598721316_a1a0faf085));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheService(audioCacheService);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so a track plays if the service is stopped, or paused
				// on another playlist; paused on this playlist, the request is dropped and the
				// listener's place is kept.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				// Without a pending auto-start it returns before clearing anything.
				if (!autoStartPending)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrackAt(0);
			}
			autoStartPending = false;
		}
	}

	/**
	 * Shuffle mode put on each playlist built here and on every loaded or expanded one.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Reads the listIndex that saveScrollPosition writes to this activity's private preferences;
	 * 0, the top, when none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
	 * playlist's playback-state name and current index, in one synchronous commit. Nothing is
	 * saved before the layout manager exists.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below Android 6.0 (M) this access is granted at install, so the answer is true; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
	 * blocks the call ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view; before the menu exists the request is kept in
	 * progressPending for onCreateOptionsMenu.
	 */
	private void updateRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Collapses the view when there is one and always clears any kept request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	/**
	 * Publishes this screen's playlist through the manager's static slot, then asks the manager
	 * service to write it to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.action.SAVE", null, this, Podcast_1598721316_a1a0faf085_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1598721316_a1a0faf085_playlist.json");
		Podcast_1598721316_a1a0faf085_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Same lazy lookup and caching as setStatusText, for the current-time view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Each call starts a new task; only the newest is kept in cacheTask, so onStop can cancel only
	 * that one.
	 */
	private void startCacheSync() {
		cacheTask = new CacheSyncTask();
		if (cacheTask != null)
			cacheTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		switch(requestCode) {
			// WRITE_SETTINGS
			case 50:
				if (canWriteSettings()) {
					// The storage step continues only if both pending values are still set.
					if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
						handleStoragePermission(pendingPermissionRequest, pendingPermissionItem);
				}
				else {
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sends STOP, PAUSE, PLAY, previous or next actions to the audio service. Previous and next go
	 * to the service only when it holds this playlist; otherwise they just move this list's
	 * current index and redraw, so a track can be picked without playing it.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.stop: {
					if (audioService != null) {
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// PLAY resumes at the playlist's current index, or at 0 when there is no
						// playlist.
						int which = playlist != null ? playlist.getCurrentIndex() : 0;
						serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", which);
						serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
						startService(serviceIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.prev: {
					if (isPlayingCurrentPlaylist()) {
						Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if (isPlayingCurrentPlaylist()) {
						Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle: {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
					}
					else {
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						getString(R.string.audio_shuffle_is_off);
					}
					break;
				}
				// Cycles OFF, then one track, then all tracks, then OFF again, with a toast for
				// each; a missing playlist counts as OFF.
				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default:
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * The item id is the playlist index set in populateContextMenu; -1 and unknown groups go to
	 * the superclass. Every known group returns true even when it did nothing, for example a
	 * download request for a live stream.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int which = item.getItemId();
		if (which == -1)
			return super.onContextItemSelected(item);
		boolean handled = false;
		switch (item.getGroupId()) {
			// -------- Download start --------
			//
			case DOWNLOAD_AND_PLAY_GROUP: {
				// Download and play: for a remote, non-live item, the play PendingIntent goes to
				// the cache service as the autoplay callback; without a bound cache service the
				// same request is sent as an explicit DOWNLOAD intent with the same extras.
				if (playlist != null) {
					AudioItem dlItem = playlist.getItem(which);
					if (dlItem != null && dlItem.isRemote()) {
						if (!dlItem.type.isLiveStream()) {
							int id = IdGenerator.nextId();
							PendingIntent playIntent = getPlayPendingIntent(this, playlist, which, dlItem.title, id);
							if (playIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(dlItem.uri, false, true, playIntent);
								}
								else {
									Intent loadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									loadIntent.putExtra("com.callara.extra.FROM_URI", dlItem.uri);
									loadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
									loadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
									startService(loadIntent);
								}
								handled = true;
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case DOWNLOAD_GROUP: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(which);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Plain download with no autoplay; when the cache service is not bound it
						// is also started by intent.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri, false);
						else {
							Intent loadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							loadIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
							loadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
							startService(loadIntent);
						}
					}
				}
				break;
			}
			case CANCEL_DOWNLOAD_GROUP: {
				// Cancelling needs the bound service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem dlItem = playlist.getItem(which);
					if (dlItem != null)
						audioCacheService.cancelDownload(dlItem.uri);
				}
				break;
			}
			// -------- Download end --------
			// -------- Play start --------
			//
			case STREAM_GROUP:
			// Stream and play take the same path through playTrackAt.
			case PLAY_GROUP: {
				playTrackAt(which);
				handled = true;
				break;
			}
			case PAUSE_GROUP: {
				if (audioService != null && playlist != null) {
					// Pause and stop act only when this row is the current track of the playlist
					// the service holds; other rows are ignored.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case STOP_GROUP: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case REWIND_GROUP: {
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						// Seeks the player to 0 and sets the item's cached level to 0, then
						// redraws the rows.
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setLevel(playlist.getUri(which), 0);
						rewound = true;
					}
					else if  (audioCacheService != null) {
						audioCacheService.setLevel(playlist.getUri(which), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// -------- Play end --------
			//
			case DELETE_GROUP: {
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(which);
					if (deleteItem != null) {
						// Deletion also falls back to an explicit DELETE intent when the cache
						// service is not bound.
						if (audioCacheService != null)
							audioCacheService.deleteDownload(deleteItem.uri);
						else {
							Intent loadIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							loadIntent.putExtra("com.callara.extra.FROM_URI", deleteItem.uri);
							startService(loadIntent);
						}
					}
				}
				break;
			}
			case TRACK_INFO_GROUP: {
				if (playlist != null) {
					AudioItem itemTrackInfo = playlist.getItem(which);
					if (itemTrackInfo != null) {
						// Stores the item and shows the progress dialog; onPrepareDialog then
						// starts the real fetch.
						trackInfoItem = itemTrackInfo;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			}
			case SHARE_GROUP: {
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(which);
						if (shareItem != null) {
							String text = getItemDescription(shareItem);
							// Falls back to the name looked up from colorSwatch when the
							// description comes back empty.
							if (text.length() == 0) {
								String name = ResourceLookup.getName(this, colorSwatch);
								text = getString(R.string.listening_to, name);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			}
			case RINGTONE_GROUP: {
				// Each sound type needs its allowed flag, then write-settings access, then storage
				// permission, in that order; each missing step leaves the activity and resumes in
				// onActivityResult or onRequestPermissionsResult.
				if (ringtoneAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettings(RINGTONE_GROUP, which);
					}
					else {
						handleStoragePermission(RINGTONE_GROUP, which);
					}
				}
				break;
			}
			case NOTIFICATION_GROUP: {
				if (notificationAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettings(NOTIFICATION_GROUP, which);
					}
					else {
						handleStoragePermission(NOTIFICATION_GROUP, which);
					}
				}
				break;
			}
			case ALARM_GROUP: {
				if (alarmAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettings(ALARM_GROUP, which);
					}
					else {
						handleStoragePermission(ALARM_GROUP, which);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		if (handled) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The RecyclerView and its layout manager must exist before any path below calls
		// refreshList, and saved state is read before the load age is chosen.
		super.onCreate(savedInstanceState);
		boolean showingInfo = false;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1598721316_a1a0faf085_activity_title);

		// Get the RecyclerView and set its LayoutManager
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (colorSwatch == -1)
			colorSwatch = ResourceLookup.getId(this);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play track; the requested index plays later, in refreshList or on
			// service connect.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;

		// With the manager idle, an expandable playlist is loaded, with max age 0 when track info
		// was open or pending and 86400000 ms otherwise, while a fixed one is built from the four
		// arrays at once. When a load or expand is already running, its broadcast brings the
		// playlist, so only the refresh state is set up.
		if (!Podcast_1598721316_a1a0faf085_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1598721316_a1a0faf085_track_types, R.array.Podcast_1598721316_a1a0faf085_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || showingInfo ? 0L : 86400000L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast_1598721316_a1a0faf085/podcast_playlist_7";
				builder = builder.addTracks(this, R.array.Podcast_1598721316_a1a0faf085_track_files, R.array.Podcast_1598721316_a1a0faf085_track_titles, R.array.Podcast_1598721316_a1a0faf085_track_descriptions, R.array.Podcast_1598721316_a1a0faf085_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.callara.Podcast_1598721316_a1a0faf085_Episode";
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// After recreation the saved flags are kept; only a first start works them out again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1598721316_a1a0faf085_track_types, R.array.Podcast_1598721316_a1a0faf085_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast_1598721316_a1a0faf085_PlaylistManager.isExpanding(this))
				updateRefreshProgress();
		}

		// Set up for volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layoutAdBottom = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layoutAdBottom);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The display rotation is read once, when the activity is created.
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog;
		switch (which) {
			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface df, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						// Only an active fetch is cancelled; removeDialog also drops the cached
						// dialog, so the next showDialog builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(which);
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the bottom ad into the same container used in onCreate.
		super.onDelayedAdLoad();

		LinearLayout layoutAdBottom = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layoutAdBottom);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved first so refreshList can return to it when the
				// expanded list arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				Intent shareIntent = null;
				String text = "";
				if (audioService != null && audioService.hasActiveTrack()) {
					text = audioService.getNowPlayingText();
					// Uses the service's now-playing text unless it is empty or equals the
					// no-track string; for example "Episode 3" becomes the listening-to text, then
					// " <uri>" of the playing item is added.
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, text);
					else
						text = "";
					AudioItem shareItem = audioService.getCurrentItem();
					if (shareItem != null) {
						if (text.length() > 0)
							text += " ";
						text += shareItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getItemDescription(playlist.getCurrentItem());
				}
				// Neither the service nor the list gave text, so the name looked up from
				// colorSwatch fills the listening-to string.
				if (text.length() == 0) {
					String name = ResourceLookup.getName(this, colorSwatch);
					text = getString(R.string.listening_to, name);
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Intent intent = null;
				if (playlist != null && audioService != null) {
					boolean startOver = playlist.isSamePlaylist(audioService.getPlaylist());
					int which = playlist.getCurrentIndex();
					// Opens the episode screen only when the service holds this playlist and a
					// current index exists; otherwise a toast says there is no current track, and
					// the item still counts as handled.
					if (startOver && which != -1) {
						intent = new Intent(this, Podcast_1598721316_a1a0faf085_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", which);
						Podcast_1598721316_a1a0faf085_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
					}
				}
				if (!handled) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		// Items left unhandled go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);

		switch(which) {
			case TRACK_INFO_DIALOG: {
				// Nothing is filled unless the dialog is flagged as showing and its view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty title shows the no-title text instead.
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section shows its heading, divider and text together, or hides all
					// three with GONE so no empty gap is left.
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the new text is laid out;
								// an immediate scroll would be limited to the old content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			}
			case GETTING_TRACK_INFO_DIALOG: {
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A URL whose metadata fetch failed before is not tried again; the dialog
						// opens at once with no stream section.
						if (isNewHtml(item.uri)) {
							Downloader downloader = new Downloader(new Downloader.DownloadListener() {
								@Override
								public void onError(String url, int errorCode) {
									// A failed fetch marks the URL as bad. It is then never fetched
									// again this session, and the dialog shows empty metadata.
									lastBadHtml = url;
								}

								@Override
								public void onStreamInfo(StreamInfo result) {
									showTrackInfo(item, result);
								}
							});
							// Stored so the progress dialog's cancel and onDestroy can cancel it.
							trackInfoTask = downloader;
							downloader.execute(item.uri);
						}
						else {
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else {
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								// Tags read from a file fill artist, album and year; when none could be read
								// (null), those are left empty, as for a stream without metadata.
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											trackInfoTitle = item.title;
											trackInfoShoutcast = "";
											trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
											trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
											trackInfoYear = trackInfo != null ? trackInfo.year : "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						};

						// Asset paths are resolved under the playlist folder when it is non-empty:
						// folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String filePath = item.uri;
								String folderName = playlist.folder;
								if (folderName != null && !"".equals(folderName))
									filePath = folderName + "/" + filePath;
								AssetFileDescriptor afd = getAssets().openFd(filePath);
								assetTask.execute(afd);
							}
							catch (IOException e) {
								// An asset that can't be opened closes the progress dialog and
								// shows the generic selection error.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											Toast.makeText(Podcast_1598721316_a1a0faf085.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
							}
						}
						else {
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				}
				else {
					// With no pending item the dialog closes itself on the next handler pass and
					// shows an error toast.
					final Runnable run = new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							Toast.makeText(Podcast_1598721316_a1a0faf085.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					};
					if (handler != null)
						handler.post(run);
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean startOver = playlist.isSamePlaylist(audioService.getPlaylist());
				int which = playlist.getCurrentIndex();
				if (startOver && which != -1)
					visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
		switch (requestCode) {
			case RINGTONE_GROUP: {
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATION_GROUP: {
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARM_GROUP: {
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, results);
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast_1598721316_a1a0faf085_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// none is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);
			bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast_1598721316_a1a0faf085_cache.dat");
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");
			filter.addAction("com.callara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast_1598721316_a1a0faf085_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheService(null);

		// Runs before the unbind below sets audioCacheService to null, so the service is still
		// passed in.
		AudioCacheService.saveCache(this, audioCacheService);
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int r, int g) {
		if (r != -1)
			toolbarColor = r;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1598721316_a1a0faf085_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int which) {
		if (playlist != null && playlist.isValidIndex(which)) {
			AudioItem contextItem = playlist.getItem(which);
			if (contextItem != null)
				menu.setHeaderTitle(contextItem.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null) {
				boolean audioFocus = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playing = audioFocus && playlist.isCurrentIndex(which);

				if (contextItem != null && contextItem.isRemote() && !contextItem.isLocalFile() && !audioCacheService.isDownloaded(contextItem.uri)) {
					if (downloadAndPlayEnabled) {
						CacheItem.CacheState state = CacheItem.CacheState.NONE;
						// Download entries need the item to be neither queued, downloading,
						// downloaded nor playing; download-and-play is also hidden while
						// streaming, so a STREAMING item shows only the plain download entry.
						boolean allowed = audioCacheService != null && ((state = audioCacheService.getStatus(contextItem.uri)) != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
						if (allowed) {
							if (audioCacheService.getStatus(contextItem.uri) != CacheItem.CacheState.STREAMING)
								menu.add(DOWNLOAD_AND_PLAY_GROUP, which, 0, R.string.audio_context_menu_download_and_play);
							menu.add(DOWNLOAD_GROUP, which, 0, R.string.audio_context_menu_download);
						}
					}
					boolean canCancel = audioCacheService != null && audioCacheService.getStatus(contextItem.uri) == CacheItem.CacheState.DOWNLOADING;
					if (canCancel)
						menu.add(CANCEL_DOWNLOAD_GROUP, which, 0, R.string.audio_context_menu_cancel_download);
					CacheItem.CacheState state = CacheItem.CacheState.NONE;
					// Stream is hidden once the item is streaming, downloading, downloaded or
					// playing.
					boolean allowed = audioCacheService != null && ((state = audioCacheService.getStatus(contextItem.uri)) != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
					if (allowed)
						menu.add(STREAM_GROUP, which, 0, R.string.audio_context_menu_stream);
					if (playing && audioService.isPlaying())
						menu.add(PAUSE_GROUP, which, 0, R.string.audio_context_menu_pause);
					// For the playing row, rewind depends on the live player position; for any
					// other row, on the item's cached position.
					if (playing && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(STOP_GROUP, which, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(REWIND_GROUP, which, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getPosition(contextItem.uri) > 0)
						menu.add(REWIND_GROUP, which, 0, R.string.audio_context_menu_rewind);
				}
				else {
					AudioService.PlaybackState playbackState = playlist.playbackState;
					// Play is offered unless this row is the current track and the list's state is
					// Playing.
					if (!playing || playbackState != AudioService.PlaybackState.Playing)
						menu.add(PLAY_GROUP, which, 0, R.string.audio_context_menu_play);
					if (playing) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
							menu.add(PAUSE_GROUP, which, 0, R.string.audio_context_menu_pause);
						if (playbackState != AudioService.PlaybackState.Stopped)
							menu.add(STOP_GROUP, which, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(REWIND_GROUP, which, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getPosition(contextItem.uri) > 0)
						menu.add(REWIND_GROUP, which, 0, R.string.audio_context_menu_rewind);
					if (contextItem != null && audioCacheService.isDownloaded(contextItem.uri))
						menu.add(DELETE_GROUP, which, 0, R.string.audio_context_menu_delete);
				}
			}
			if (shareAllowed)
				menu.add(SHARE_GROUP, which, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onEpisodeClick(int which) {
		if (which < 0)
			return;
		Intent intent = new Intent(this, Podcast_1598721316_a1a0faf085_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", which);
		Podcast_1598721316_a1a0faf085_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... args) {
			boolean refresh = false;
			// Both fields are read once into locals, so the loop works on one playlist and one
			// cache service even if the fields change meanwhile.
			Playlist playlist = Podcast_1598721316_a1a0faf085.this.playlist;
			AudioCacheService audioCacheService = Podcast_1598721316_a1a0faf085.this.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				boolean storage = StorageUtils.isExternalStorageAvailable();
				boolean writable = StorageUtils.isDownloadAllowed();
				// With the player known, each item also gets its live playing, streaming or paused
				// state; without it only the download flags are checked.
				if (audioService != null) {
					boolean audioFocus = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem audioItem = audioFocus ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentFile = item.isSameAs(audioItem);
							if (audioCacheService.containsEntry(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A file flagged as downloaded that is missing, or whose storage
								// is unavailable, loses the flag.
								if (cacheItem.downloaded) {
									boolean valid = storage && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
									if (!valid) {
										audioCacheService.setFlag(url, false);
										refresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = storage && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
									if (valid) {
										audioCacheService.setFlag(url, true);
									}
									else {
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// When downloads are allowed, queued remote items that are not
								// live streams start downloading again.
								if (writable && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream())
										audioCacheService.download(item.uri, false);
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on anything but the service's
									// current item in this playlist is out of date and becomes
									// STOPPED.
									if (!audioFocus || !currentFile) {
										audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										refresh = true;
									}
								}
							}
							// The current item is then stamped from the player: STREAMING while
							// streaming, PLAYING while playing from a file, PAUSED when paused; a
							// stopped player leaves the entry as it is.
							if (audioFocus && currentFile) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									refresh = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				}
				else {
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (audioCacheService.containsEntry(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// In this branch a valid downloaded file skips to the next item
								// without asking for a refresh.
								if (cacheItem.downloaded) {
									boolean valid = storage && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
									if (valid)
										continue;
									audioCacheService.setFlag(url, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = storage && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
									if (valid)
										audioCacheService.setFlag(url, true);
									else
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								else
									continue;
								refresh = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return refresh;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task does not touch the list; true means at least one state changed, and
			// the rows are redrawn.
			if (!isCancelled()) {
				if (result && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Redraws the rows on status changes, shows a toast when a deleted file belongs to this
	 * playlist, resyncs after either cache file loads, and shows cache error messages in a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null)
					playlist.indexOfUri(url);
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null) {
					int which = playlist.indexOfUri(url);
					if (which != -1) {
						Toast.makeText(Podcast_1598721316_a1a0faf085.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				// Only the shared cache file and this screen's own cache file trigger a resync.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1598721316_a1a0faf085_cache.dat"))) {
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0)
					Toast.makeText(Podcast_1598721316_a1a0faf085.this, error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist; then state changes redraw
	 * the rows, position changes move the seek bar and time, and errors replace the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.callara.extra.STATE");
				int playerType =  intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar and time stay unchanged until seekBar is set; onStop clears it.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(formatTime(pos));
				}
			}
			else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.callara.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (message != null)
					setStatusText(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with the default repeat mode and the
	 * current shuffle mode, pass it to the service while keeping its track, and redraw. LOADED
	 * also saves it again; EXPANDED stops the spinner. NOT_LOADED falls back to expanding from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so the service is compared with the old
				// list: a service with no playlist or the same one gets the new list, while one on
				// another playlist is left alone.
				boolean play = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode defaultRepeat = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Podcast_1598721316_a1a0faf085_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = defaultRepeat;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (play) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean play = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode defaultRepeat = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Podcast_1598721316_a1a0faf085_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = defaultRepeat;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					if (play) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			}
			else if ("com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.callara.Podcast_1598721316_a1a0faf085.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status string that names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						// Only a failed expand stops the refresh spinner; other error statuses
						// leave it running.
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
}
