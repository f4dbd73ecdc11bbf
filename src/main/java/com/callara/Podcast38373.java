package com.callara;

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

/**
 * Implements the adapter's click and context-menu callbacks, so PlaylistAdapter reports a row's
 * track index to onEpisodeClick and populateContextMenu, and the chosen entry comes back to
 * onContextItemSelected with that index as its item id.
 */
public class Podcast38373 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	/**
	 * Holds -1 until onCreate fills it from ResourceLookup.getId; the looked-up value is passed to
	 * ResourceLookup.getName to build the fallback share text when an item has no description.
	 */
	int themeIndex = -1;
	private Playlist playlist;
	private CacheSnapshot cacheListener;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	/**
	 * Created on first use in setRepeatMode and reused afterwards, with only its text replaced, so
	 * quick repeated taps update one toast rather than stacking new ones.
	 */
	private Toast toast = null;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the pending ringtone request once the user returns.
	 */
	private final static int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
	/**
	 * The ringtone request code (1, 2 or 3) and track index waiting on a permission dialog, the
	 * settings screen or a permission result; -1 in both means nothing is pending, and each
	 * outcome path resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * True while the track info dialog is meant to be visible; saved in onSaveInstanceState, read
	 * back in onCreate, and cleared by the dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched, set from the track-info menu choice and cleared
	 * when the result arrives or the fetch is cancelled; it is saved with the instance state so a
	 * recreated activity still knows a fetch was requested.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds and
	 * onPrepareDialog fills the dialog for each id.
	 */
	private static final int MSG_GETTING_TRACK_INFO = 3;
	private static final int MSG_SHOW_TRACK_INFO = 2;
	/**
	 * Uri of the last live stream whose info came back as StreamInfo.empty();
	 * isDifferentFromLastHtml compares against it so onPrepareDialog shows empty info for that
	 * stream without fetching it again.
	 */
	volatile String lastBadHtml;

	/**
	 * When false, populateContextMenu adds neither the download-and-play entry (group 11) nor the
	 * plain download entry (group 12).
	 */
	private static boolean downloadActionsEnabled;

	/**
	 * True when the playlist comes from the playlist manager instead of being built directly; it
	 * enables saving in onStop and the reload or re-expand in onRestart.
	 */
	private boolean playlistExpandable;
	private CacheStatusTask cacheStatusTask;
	/**
	 * When true, track 0 is played as soon as both the service and the playlist are available, in
	 * the service connection or in refreshAdapter; both places clear it after use.
	 */
	private boolean playFirstPending;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Saved under StartProgressWhenActionReady: true when a refresh animation was asked for before
	 * the refresh menu item existed, so onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists only.
	 */
	private boolean needRefreshAction;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Used both as context-menu group ids and as permission request codes; ensureStoragePermission
	 * and onRequestPermissionsResult map them to setAsRingtone types 1, 2 and 4.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;

	private AudioCacheService audioCacheService;
	/**
	 * Together these keep the audio service from being bound twice: onStart binds only when both
	 * are false, and playTrack binds only when serviceBound is false.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * Each flag gates its ringtone menu group in onContextItemSelected; while it is false,
	 * choosing that group does nothing but still returns true.
	 */
	private boolean ringtonePermissionGranted = false;
	private boolean notificationPermissionGranted = false;
	private boolean alarmPermissionGranted = false;

	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private boolean titleVisible = false;

	/**
	 * The same bound and binding pair for the cache service, checked in onStart and cleared in
	 * onStop after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;

	/**
	 * Created with the activity, so its looper is the main one and runnables posted from task
	 * callbacks do their dialog and view work on the main thread.
	 */
	private final Handler handler = new Handler();
	private int screenRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of the
	 * service connection and refreshAdapter finds both playlist and service first plays it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private String statusText;
	private int toolbarColor;

	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	private int unusedFlagX = -536870913;
	private int unusedFlagY = -536870913;

	/**
	 * On connect this aligns the activity's playlist with the service's, starts a cache
	 * reconciliation pass and carries out any pending auto-play; on disconnect only the bound flag
	 * is cleared.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Takes the service object held by the returned ServiceBinder; the following steps
			// check audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			hasPlayerControls();
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service that already has a non-empty playlist keeps it: if it is the same
				// playlist, the activity adopts the service's copy so its current index and state
				// show in the list; a different one is left alone. An empty or missing service
				// playlist is replaced by the activity's.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setActive(isAudioCacheEnabled());
						isAudioCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isAudioCacheEnabled());
				}
				isAudioCacheEnabled();
				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null) {
					cacheStatusTask.execute(new Void[0]);
				}
				// Auto-play from the intent takes precedence over playFirstPending; both are
				// cleared after one use, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
			// Rebuilds the options menu, since goto_current_track visibility in
			// onPrepareOptionsMenu depends on the now-bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * On connect this wires the cache service into the service, adapter and reconciliation task;
	 * on disconnect it detaches the adapter from it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Points the cache service at the shared cache file and preloads this screen's own
			// cache file; onStart repeats both calls when the service is already bound. A LOADED
			// broadcast for either name later triggers another CacheStatusTask.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38373_cache.dat");
			isAudioCacheEnabled();
			// Marks the audio service active only when it already holds this playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// Gives the adapter the cache service so rows can show each track's cache state.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}
			// Runs a reconciliation pass now that the cache service is available; its result is
			// applied on the main thread in onPostExecute.
			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null) {
				cacheStatusTask.execute(new Void[0]);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
			isAudioCacheEnabled();
			// Detaches the adapter from the disconnected service so the adapter holds no reference
			// to it.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(null);
			}
		}
	};

	// Toggles the visibility of the elapsed time text on each tick.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// Each tick flips titleVisible, so the elapsed time alternates between VISIBLE and
			// INVISIBLE rather than GONE, keeping the layout from shifting.
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	// Updates the seek bar once per second while the service is playing.
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means there is no current position: the bar still receives
					// -1 and the time text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Re-posts itself on the seek bar only while the service is playing, so the
					// loop ends by itself once playback pauses or stops and must be posted again
					// to resume.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast38373.this.progressUpdater, 1000L);
					}
					return;
				}
				hasPlayerControls();
			}
		}
	};

	/**
	 * Wraps buildPlayIntent in a service PendingIntent with flags 0. PendingIntents that differ
	 * only in extras match an existing one with the same request code and get its old extras, so
	 * each caller must pass a fresh requestCode, as onContextItemSelected does with
	 * IdGenerator.nextId().
	 */
	static PendingIntent buildPlayPendingIntent(Context context,
			Playlist playlist, int trackIndex, String playlistTitle,
			int requestCode) {
		PendingIntent pendingIntent;
		Intent intent = buildPlayIntent(context, playlist, trackIndex,
				playlistTitle);
		pendingIntent = PendingIntent.getService(context, requestCode, intent,
				0);
		return pendingIntent;
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
	 * id when there is a playlist, the playlist manager's action prefix and an optional title. It
	 * also nests a PendingIntent that starts the playlist manager's load of the saved JSON file
	 * under PLAYLIST_LOAD_INTENT.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
			int trackIndex, String playlistTitle) {
		Class<?> serviceClass = AudioService.class;
		Intent intent = new Intent("com.callara.audio.action.PLAY", null, context,
				serviceClass);
		intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast38373_PlaylistManager.getActionPrefix());
		// The title extra is omitted for a null or empty title.
		if (playlistTitle != null && !playlistTitle.isEmpty()) {
			intent.putExtra("com.callara.extra.TITLE", playlistTitle);
		}
		Intent loadIntent = Podcast38373_PlaylistManager.createLoadIntent(context,
				"Podcast38373_playlist.json");
		// A fresh request code here too, so the nested load PendingIntent is not matched to an
		// earlier one.
		PendingIntent loadPendingIntent = PendingIntent.getService(context,
				IdGenerator.nextId(), loadIntent, 0);
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	/**
	 * Builds the share text for an item: the title with artist, album and formatted year in
	 * parentheses, then the uri, all placed into the listening_to string. Example: title Intro, no
	 * artist, album Show, no year gives Intro (Show) followed by one space and the item's uri.
	 * Without a title the uri alone is used, or an empty text when there is no uri.
	 */
	private String getItemDescription(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Parentheses appear only when at least one of artist, album or year is
					// present; a comma and space go between parts after the first one present.
					title += " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							// The year text is parsed into a date and shown through DateUtils.
							Date date = DateParser.parse(year);
							title = title + ", "
									+ DateUtils.formatDateTime(this,
											date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title = title + ", "
									+ DateUtils.formatDateTime(this,
											date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						title = title
								+ DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = title + ")";
				}
				// In this branch the title is non-empty, so one space separates it from the uri.
				description = title.length() > 0 ? title + " " : title;
				description = description + item.uri;
			} else {
				// No title: the description falls back to the uri alone, or stays empty when the
				// item has no uri.
				String streamUrl = item.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Records the pending request before anything else so later callbacks can continue it. With
	 * storage write access already granted it sets the ringtone at once, mapping request 1 to type
	 * 1, 2 to 2 and 3 to 4. Otherwise it either explains the need in a dialog first or requests
	 * the permission directly, and the outcome arrives in onRequestPermissionsResult under the
	 * same request code.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		int permissionStatus = ContextCompat
				.checkSelfPermission(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A value other than PERMISSION_GRANTED means storage write access is missing.
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog,
									int id) {
								switch (id) {
								// Any choice other than the positive button clears the pending
								// request.
								case DialogInterface.BUTTON_POSITIVE:
									// Requests with pendingRequestCode so
									// onRequestPermissionsResult lands on the case for the
									// ringtone type that was chosen.
									ActivityCompat
											.requestPermissions(
													Podcast38373.this,
													new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									return;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// No rationale is needed, so the system permission prompt is shown directly.
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		} else {
			// The request code is turned into the ringtone type that setAsRingtone and
			// getRingtoneTypeName expect: 1, 2 or 4.
			switch (requestCode) {
			case RINGTONE_REQUEST:
				setAsRingtone(trackIndex, 1);
				break;
			case NOTIFICATION_REQUEST:
				setAsRingtone(trackIndex, 2);
				break;
			case ALARM_REQUEST:
				setAsRingtone(trackIndex, 4);
				break;
			}
			// The request has been handled synchronously, so nothing stays pending.
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing maxAge in
	 * milliseconds as an extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver; the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.callara.Podcast38373.PlaylistManager.action.LOAD", null, this,
				Podcast38373_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38373_playlist.json");
		intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track-info fields from a live stream's info and opens the info dialog. The task
	 * and item fields are cleared at once, while the dialog work is posted to the main-thread
	 * handler because the stream-info callback calls this method directly.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(MSG_GETTING_TRACK_INFO);
					// StreamInfo.empty() is compared by identity and treated like null: only the
					// item title is shown and the status text stays empty, so onPrepareDialog
					// hides that section.
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System
								.getProperty("line.separator");
						// The stream's song title goes under the item title after a blank line.
						// Example: item title Radio X and song title Song give Radio X, a blank
						// line, then Song.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title
								+ lineSeparator
								+ lineSeparator
								+ info.getSongTitle()
								: item.title;
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										info.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared because stream info carries none of them,
					// so their sections are hidden in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(MSG_SHOW_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The same click listener serves both buttons, so callers tell OK from Cancel by the which
	 * argument; the cancel listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create();
		dialog.show();
	}

	// Fixed feature switches of this screen.
	private static boolean hasPlayerControls() {
		return false;
	}

	private static boolean hasNowPlayingText() {
		return false;
	}

	private static boolean isAutoPlayEnabled() {
		return false;
	}

	private static boolean isAudioCacheEnabled() {
		return true;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Uses the currently bound cache service; CacheStatusTask calls the two-argument form with its
	 * own local copy instead.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheFileExists(audioCacheService, fileName);
	}

	/**
	 * False for a null service or a null or empty file name; otherwise true only when the file at
	 * the path the service gives for that name exists.
	 */
	private boolean cacheFileExists(AudioCacheService service, String fileName) {
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri never counts as different, and any uri equal to the last failed one does not
	 * either.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the text so onSaveInstanceState keeps it, and looks the view up again when needed
	 * because playTrack and onStop drop the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Looks the view up lazily; when the layout has no time_current view the text is dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * From Android M on, setting a ringtone also needs the write-settings permission, which is
	 * granted on a system settings page instead of in a runtime prompt. This records the pending
	 * request, explains it in a dialog, and on OK opens that page; onActivityResult then continues
	 * with the storage permission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri selects this app's own entry on the write-settings
							// page.
							intent.setData(Uri.parse("package:com.callara"));
							startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Carries the service's current track and state over to a reloaded playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only when it still points at the item the
					// service is playing. Example: the service reports index 3 but plays another
					// item that now sits at 5 in newPlaylist, so 5 is found by item match, or
					// failing that by uri.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in
	 * private preferences, and shows message as a short toast when it is non-empty; the
	 * options-menu choices pass null to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						mode.name());
				// commit writes synchronously on the calling thread, so the preference is on disk
				// before the toast appears.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null
				&& message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the playlist's current index and, when the adapter has an item there and the service is
	 * bound, hands the playlist to the service and sends a play intent. A stored cache position
	 * for the uri is sent as SEEK_TO. Without a service only the index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter
				.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
				int seekTo = -1;
				if (audioCacheService != null) {
					// A negative value from getPosition means nothing is stored, in which case no
					// SEEK_TO extra is added.
					int pos = audioCacheService.getPosition(item.uri);
					if (pos >= 0) {
						seekTo = pos;
					}
				}
				if (seekTo >= 0) {
					intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
				}
				startService(intent);
				// Drops the cached title view so setStatusText looks it up again.
				titleView = null;
				// Binds with the same play intent when the service is not yet bound; the
				// connection callback then finishes setting up the playlist.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index holds an
	 * item, the item is not a live stream, and, for a ringtone only, that the device has
	 * telephony. It then starts SetRingtoneService with the item, folder and type. Each failed
	 * check shows a long toast and stops.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					} else if (hasTelephony() || type != 1) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.callara.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.callara.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
						return;
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		} else {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(this, message, duration).show();
			return;
		}
	}

	/**
	 * Maps types 1, 2 and 4 to their display names; any other value throws
	 * IllegalArgumentException. Request code 3 must therefore be turned into type 4 before
	 * reaching here, as ensureStoragePermission and onRequestPermissionsResult do.
	 */
	private String getRingtoneTypeName(int type) {
		int typeStringId;
		switch (type) {
		case 1:
			typeStringId = R.string.ringtone;
			break;
		case 2:
			typeStringId = R.string.notification_sound;
			break;
		case 4:
			typeStringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(typeStringId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. getPhoneType() of
		// PHONE_TYPE_NONE means the device has no telephony.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public final void onEpisodeClick(int trackIndex) {
		if (trackIndex >= 0) {
			Intent intent = new Intent(this, Podcast38373_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			Podcast38373_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityLauncher(
					this, intent));
		}
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Remote, not a local file and not downloaded: download, cancel, stream and
				// playback-control entries are considered.
				if (item != null && item.isRemote() && !item.isLocalFile()
						&& !audioCacheService.isDownloaded(item.uri)) {
					if (downloadActionsEnabled) {
						CacheItem.CacheState state;
						// Download needs a state other than QUEUED, DOWNLOADING, DOWNLOADED or
						// PLAYING; download-and-play is additionally left out while STREAMING,
						// though plain download is still offered then.
						boolean canDownload = audioCacheService != null
								&& (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService
									.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, trackIndex, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0,
									R.string.audio_context_menu_download);
						}
					}
					boolean downloading = audioCacheService != null
							&& audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (downloading) {
						menu.add(13, trackIndex, 0,
								R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing; a QUEUED or PAUSED item still gets it.
					boolean canStream = audioCacheService != null
							&& (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, trackIndex, 0,
								R.string.audio_context_menu_stream);
					}
					// This test checks that the service holds this playlist and the index is
					// valid; it does not check that this row is the service's current track.
					boolean playing = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isValidIndex(trackIndex);
					if (playing && audioService.isPlaying()) {
						menu.add(16, trackIndex, 0,
								R.string.audio_context_menu_pause);
					}
					if (playing && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getCurrentPosition() > 0) {
							menu.add(18, trackIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService
							.getPosition(item.uri) > 0) {
						menu.add(18, trackIndex, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					// Local or downloaded items: the choices follow the playlist's own
					// playbackState rather than live service calls.
					boolean playing = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isValidIndex(trackIndex);
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is hidden only when the service holds this playlist and its state is
					// Playing.
					if (!playing || state != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, 0,
								R.string.audio_context_menu_play);
					}
					if (playing) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null
								&& audioService.getCurrentPosition() > 0) {
							menu.add(18, trackIndex, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService
							.getPosition(item.uri) > 0) {
						menu.add(18, trackIndex, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items the cache service reports as downloaded.
					if (item != null && audioCacheService
							.isDownloaded(item.uri)) {
						menu.add(19, trackIndex, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for any valid index, whether or not a cache service is bound.
			if (shareEnabled) {
				menu.add(4, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38373_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.callara.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					startService(intent);

					String event = getAnalyticsEventName();
					String title = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is unbound or holds another playlist, previous changes only the
				// local current index.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves the playlist's current mode on: off, one track, all tracks, off.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnValue;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case RINGTONE_REQUEST:
				if (ringtonePermissionGranted) {
					boolean writeSettings = false;
					// Settings.System.canWrite exists from Android M on; when it reports false,
					// the write-settings page is requested first and the storage permission
					// follows from onActivityResult. Below M only the storage permission is
					// checked.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (!Settings.System.canWrite(this)) {
							writeSettings = true;
						}
					}
					if (!writeSettings) {
						ensureStoragePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case NOTIFICATION_REQUEST:
				if (notificationPermissionGranted) {
					boolean writeSettings = false;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (!Settings.System.canWrite(this)) {
							writeSettings = true;
						}
					}
					if (!writeSettings) {
						ensureStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case ALARM_REQUEST:
				if (alarmPermissionGranted) {
					boolean writeSettings = false;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (!Settings.System.canWrite(this)) {
							writeSettings = true;
						}
					}
					if (!writeSettings) {
						ensureStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				// Builds a plain-text ACTION_SEND intent from the item's description; a missing
				// item or playlist shows a toast instead and nothing is sent.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String description = getItemDescription(audioItem);
							// An empty description is replaced by the listening_to text built from
							// the name looked up for themeIndex.
							if (0 == description.length()) {
								description = getString(R.string.listening_to,
										ResourceLookup.getName(this,
												themeIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									description);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// Download-and-play skips items that are not remote or are live streams. A
				// PendingIntent that plays this track is handed to the cache service with the
				// download, with autoplay requested; without a bound service the same request goes
				// out as a DOWNLOAD intent with AUTOPLAY true.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem == null || !audioItem.isRemote()
							|| audioItem.type.isLiveStream()) {
						break;
					}
					String audioTitle = audioItem.title;
					// A fresh request code keeps this PendingIntent from being matched to one
					// built earlier for another track, since matching ignores extras.
					int requestCode = IdGenerator.nextId();
					PendingIntent pendingIntent = buildPlayPendingIntent(this,
							playlist, trackIndex, audioTitle, requestCode);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri,
									false, true, pendingIntent);
						} else {
							Intent intent = new Intent(
									"com.callara.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.callara.extra.AUTOPLAY", true);
							intent.putExtra("com.callara.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
						String event = getAnalyticsEventName();
						String title = getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem == null || !audioItem.isRemote()
							|| audioItem.type.isLiveStream()) {
						break;
					}
					if (audioCacheService != null) {
						// Without a bound cache service the download is requested through a
						// DOWNLOAD intent with AUTOPLAY false.
						audioCacheService.download(audioItem.uri, false);
					} else {
						Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.callara.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			// Stream and Play both go through playTrack, which also passes any stored cache
			// position as the seek target.
			case 15:
				playTrack(trackIndex);
				String event = getAnalyticsEventName();
				String title = getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the service holds this playlist; they act on
				// whatever the service is playing, with the row's index checked only for validity.
				if (audioService != null && playlist != null) {
					boolean isMatch = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (isMatch && playlist.isValidIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isMatch = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (isMatch && playlist.isValidIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Rewind seeks the service to 0 when it holds this playlist, and in every case
				// with a bound cache service resets the cache service's stored value for the
				// track's uri to 0 with setLevel; the list is redrawn only when one of these
				// happened.
				if (audioService != null && playlist != null) {
					boolean songRewound = false;
					boolean isMatch = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (isMatch && playlist.isValidIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setLevel(
									playlist.getUri(trackIndex), 0);
						}
						songRewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setLevel(playlist.getUri(trackIndex),
								0);
						songRewound = true;
					}
					if (songRewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService
									.deleteDownload(audioItem.uri);
						} else {
							Intent intent = new Intent("com.callara.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case 6:
				// Records the item and shows the progress dialog; onPrepareDialog for
				// MSG_GETTING_TRACK_INFO then starts the fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(MSG_GETTING_TRACK_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			returnValue = true;
		} else {
			returnValue = super.onContextItemSelected(item);
		}
		return returnValue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
		setToolbarTitle(R.string.Podcast38373_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = ResourceLookup.getId(this);
		}
		boolean wasTrackInfoRequested = false;
		// A saved GettingTrackInfo item means a fetch was in progress, so wasTrackInfoRequested is
		// set as if the dialog were showing.
		if (savedInstanceState != null) {
			wasTrackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasTrackInfoRequested;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				wasTrackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Auto-play is read only when there is no saved state, so a recreated activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;
		if (!Podcast38373_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast38373_track_types,
					R.array.Podcast38373_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000), sent as the load's maximum age; 0
				// is sent instead when the track-info dialog is showing or was requested.
				loadPlaylist(!showingTrackInfo && !wasTrackInfoRequested ? 86400000L
						: 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				// The same id, source, shuffle, repeat and item class are used by expandPlaylist's
				// template playlist.
				builder.id = "Podcast38373/podcast_playlist_26";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Podcast38373_track_files,
						R.array.Podcast38373_track_titles,
						R.array.Podcast38373_track_descriptions,
						R.array.Podcast38373_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.callara.Podcast38373_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast38373_track_types,
						R.array.Podcast38373_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast38373_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys adjust media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Keeps the display rotation at creation time in screenRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case MSG_SHOW_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			View inflatedView = inflater.inflate(
					R.layout.audio_track_info, null);
			trackInfoView = inflatedView;
			dialog = new AlertDialog.Builder(this)
					.setView(inflatedView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case MSG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog stops a running fetch and clears the
							// item, and removeDialog discards the dialog so the next request
							// builds a fresh one.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(MSG_GETTING_TRACK_INFO);
							}
						}
					});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// Kept so startRefreshAnimation and stopRefreshAnimation can expand and collapse its
			// action view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running metadata fetch and drops the item and service references before the
		// activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (playlistMatches && currentIndex != -1) {
					Intent intent = new Intent(this, Podcast38373_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast38373_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			String event = getAnalyticsEventName();
			String title = getActivityTitleForAnalytics();
			return true;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;
		case R.id.share: {
			String text = "";
			// Share text order: the service's now-playing text, unless it equals the no_track
			// string, followed by the current item's uri; otherwise the description of the
			// playlist's current item; otherwise the listening_to text with the looked-up name.
			if (audioService != null && audioService.hasActiveTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getItemDescription(playlist.getCurrentItem());
			}
			String shareText = text.length() == 0
					? getString(R.string.listening_to,
							ResourceLookup.getName(this, themeIndex)) : text;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			return true;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == MSG_SHOW_TRACK_INFO) {
			// Each metadata section is shown only when it has text; otherwise its heading, line
			// and text are set to GONE.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Posting defers scrollTo until the view has been laid out with the new
						// text, so the saved trackInfoScrollY offset is applied to real content.
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == MSG_GETTING_TRACK_INFO) {
			final AudioItem trackItem = this.gettingTrackInfoItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isDifferentFromLastHtml(trackItem.uri)) {
						this.gettingTrackInfoItem = trackItem;
						Downloader.DownloadListener streamInfoListener = new Downloader.DownloadListener() {

							@Override
							public void onStreamInfo(StreamInfo info) {
								if (info == StreamInfo.empty()) {
									// remember the page that failed so it is not requested again
									lastBadHtml = trackItem.uri;
								}
								showTrackInfo(trackItem, info);
							}

							@Override
							public void onError(String url, int errorCode) {
							}
						};
						Downloader streamInfoTask = new Downloader(streamInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
						return;
					}
					// A live stream that failed last time gets empty info straight away, which
					// shows only its title.
					showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}
				this.gettingTrackInfoItem = trackItem;
				TrackInfoListener metadataListener = new TrackInfoListener() {

					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null info is treated as all fields null. The task and item are cleared
						// right away, and the dialog work is posted to the main-thread handler.
						final String title = (info != null) ? info.title : null;
						final String album = (info != null) ? info.album : null;
						final String artist = (info != null) ? info.artist : null;
						final String year = (info != null) ? info.year : null;
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public final void run() {
									removeDialog(MSG_GETTING_TRACK_INFO);
									// An empty or missing metadata title falls back to the item's
									// own title.
									trackInfoTitle = title != null && title.length() > 0 ? title
											: trackItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(MSG_SHOW_TRACK_INFO);
								}
							});
						}
					}
				};
				if (trackItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
					trackInfoTask = assetInfoTask;
					try {
						String url = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are joined with the playlist folder when it is non-empty.
						// Example: folder audio and uri ep1.mp3 give audio/ep1.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public final void run() {
									showTrackInfo(trackItem, null);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask urlInfoTask = new StreamInfoTask(metadataListener);
				trackInfoTask = urlInfoTask;
				urlInfoTask.execute(new String[] { trackItem.uri });
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(MSG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		boolean hasCurrentTrack = false;
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (playlistMatches && currentIndex != -1) {
					hasCurrentTrack = true;
				}
			}
			gotoCurrentItem.setVisible(hasCurrentTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, 1);
			}
			break;
		case NOTIFICATION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, 2);
			}
			break;
		case ALARM_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast38373_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView
						.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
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
			Intent playIntent = new Intent("com.callara.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheIntent = new Intent("com.callara.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding it keeps it running after onStop
			// unbinds, until it is stopped.
			startService(cacheIntent);
			// BIND_IMPORTANT asks the system to raise the cache service to the client's importance
			// while this activity is in the foreground.
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38373_cache.dat");
		}
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						cacheServiceReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");
			filter.addAction("com.callara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.Podcast38373.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callara.Podcast38373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callara.Podcast38373.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callara.Podcast38373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callara.Podcast38373.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast38373_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			adapter.setCacheService(null);
		}
		// The cache is saved before unbinding because audioCacheService is set to null just below.
		AudioCacheService.saveCache(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes redraw the
	 * list, position changes move the seek bar and time text, and errors go to the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.callara.extra.STATE");
				intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent
							.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
					return;
				}
				hasPlayerControls();
				return;
			}
			if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				hasNowPlayingText();
				return;
			}
			// Only the ERROR action reaches the message handling; TRACK_CHANGED falls through with
			// no effect.
			if (!"com.callara.broadcast.TRACK_CHANGED".equals(action)
					&& "com.callara.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	// Reconciles the cache entries with the files on storage and the player's state.
	final class CacheStatusTask extends AsyncTask {
		public CacheStatusTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// This runs on a worker thread, so the fields that the main thread may change, such
			// as playlist and audioCacheService, are read once into locals.
			Playlist playlist = Podcast38373.this.playlist;
			AudioCacheService audioCacheService = Podcast38373.this.audioCacheService;
			AudioService audioService = Podcast38373.this.audioService;
			Playlist currentPlaylist = playlist;
			boolean changed = false;
			if (currentPlaylist != null && audioCacheService != null) {
				boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem playingItem = playlistMatches ? audioService
							.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String streamUrl = item.uri;
							boolean matchesPlayingItem = item
									.isSameAs(playingItem);
							if (audioCacheService.containsEntry(streamUrl)) {
								CacheItem cacheItem = audioCacheService
										.getItem(streamUrl);
								if (cacheItem.downloaded) {
									// A downloaded flag whose file is gone, or whose storage is
									// unavailable, is cleared.
									if (!(cacheEnabled && cacheFileExists(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setFlag(
												streamUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setFlag(
												streamUrl, true);
									} else {
										audioCacheService.setStatus(
												streamUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()
											&& !item.type
													.isLiveStream()) {
										audioCacheService.download(
												item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playlistMatches || !matchesPlayingItem)) {
									audioCacheService.setStatus(
											streamUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// or PAUSED when paused; when it is neither, its cache state is left
							// as it is.
							if (playlistMatches && matchesPlayingItem) {
								CacheItem.CacheState cacheState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									cacheState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setStatus(
										streamUrl, cacheState);
								changed = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (audioCacheService.containsEntry(url)) {
								CacheItem cacheItem = audioCacheService
										.getItem(url);
								if (cacheItem.downloaded) {
									if (cacheEnabled && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setFlag(url,
											false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setFlag(url,
												true);
									} else {
										audioCacheService.setStatus(
												url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean hasChanges = ((Boolean) result).booleanValue();
			if (!isCancelled() && hasChanges && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the list, DELETED shows a toast when the uri is in this playlist,
	 * LOADED for either of this screen's cache files reruns reconciliation and redraws, and ERROR
	 * shows a non-empty message as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isAudioCacheEnabled();
			String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String url = intent
						.getStringExtra("com.callara.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null) {
					int trackIndex = playlist.indexOfUri(url);
				}
			} else if ("com.callara.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String url = intent
						.getStringExtra("com.callara.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null) {
					int trackIndex = playlist.indexOfUri(url);
					if (trackIndex != -1) {
						Toast.makeText(Podcast38373.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String fileName = intent
						.getStringExtra("com.callara.extra.FILENAME");
				// Only the two file names set on the cache service by this screen start a new
				// reconciliation pass.
				if (fileName != null
						&& (fileName.equals("audio_cache.dat") || fileName
								.equals("Podcast38373_cache.dat"))) {
					cacheStatusTask = new CacheStatusTask();
					if (cacheStatusTask != null) {
						cacheStatusTask.execute(new Void[0]);
					}
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
			} else if ("com.callara.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast38373.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist with the default repeat (OFF) and
	 * shuffle modes, sync it with the service and refresh the adapter; LOADED also saves it back.
	 * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.Podcast38373.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old playlist; a service holding no playlist also counts as a match.
				boolean playlistMatches = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist newPlaylist = Podcast38373_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					// savePlaylist republishes this playlist as the manager's current one before
					// sending SAVE.
					savePlaylist();
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoPlayEnabled();
					hasPlayerControls();
					isAudioCacheEnabled();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.callara.Podcast38373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.callara.Podcast38373.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playlistMatches = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist newPlaylist = Podcast38373_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAudioCacheEnabled();
					supportInvalidateOptionsMenu();
				}
				// The animation stops whether or not a playlist arrived.
				stopRefreshAnimation();
			} else if ("com.callara.Podcast38373.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.callara.Podcast38373.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.callara.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.callara.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int paletteId) {
		// -1 means no color, so the previous toolbarColor is kept.
		if (color != -1) {
			this.toolbarColor = color;
		}
	}

	private static String getAnalyticsEventName() {
		// Lower-cases the prefix and appends _event, giving podcast_event.
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * playback state name and current index in this activity's preferences; restoreScrollPosition
	 * reads listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int currentPosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (currentPosition == -1) {
				currentPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentPosition);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Publishes an empty template playlist with this screen's id and settings as the manager's
	 * current playlist, then sends the resource array ids so the manager can build the items and
	 * save them after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
	 * animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.callara.Podcast38373.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast38373_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast38373/podcast_playlist_26";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.callara.Podcast38373_Episode";
		Podcast38373_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast38373_track_files);
		intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast38373_track_titles);
		intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast38373_track_descriptions);
		intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast38373_track_types);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38373_playlist.json");
		intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist to save is published through the
	 * manager's static current playlist first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.callara.Podcast38373.PlaylistManager.action.SAVE", null, this,
				Podcast38373_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38373_playlist.json");
		Podcast38373_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Returns SEQUENTIAL, the value assigned at the start; it is used as the shuffle mode for
	 * built, loaded and expanded playlists.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playbackOrder = audioService.getShuffleMode();
			} else {
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	/**
	 * True when the service is bound and holds the same playlist, whatever its playing state.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService
						.getPlaylist());
	}

	/**
	 * Scrolls to the row saved by savePlaybackState, or row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Creates the adapter on first use with the current playlist and cache service, which may
	 * still be null, and afterwards only updates them. It then restores the scroll position and
	 * handles pending auto-play the same way the service connection does, so whichever of the two
	 * comes second starts playback.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this,
						this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast38373);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheService(audioCacheService);
					}
				}
			}
			restoreScrollPosition();
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isMatch = playlist
							.isSamePlaylist(audioService.getPlaylist());
					// Auto-play starts when the service is stopped, or when it is paused on a
					// different playlist.
					if (audioService.isStopped()
							|| audioService.isPaused() && !isMatch) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (playFirstPending) {
					boolean isMatch = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| audioService.isPaused() && !isMatch) {
						playTrack(0);
					}
				} else {
					// With nothing pending there is nothing to clear.
					return;
				}
				// playFirstPending is cleared even when playback did not start because the service
				// was busy with this playlist.
				playFirstPending = false;
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Without the menu item yet, the progress is started once the action is ready.
	private void startRefreshAnimation() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		refreshAnimating = startWhenReady;
	}

	/**
	 * Also clears the deferred-start flag so a later onCreateOptionsMenu does not restart the
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below Android M there is no write-settings permission to check, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean writeSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				writeSettings = false;
			}
		}
		return writeSettings;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
