/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop unbinds the services and unregisters the receivers. The
 * playlist is either built from resource arrays in onCreate or, when expandable, requested from
 * Podcast38366_PlaylistManager with a LOAD or EXPAND service intent. That result comes back as a
 * broadcast to PlaylistManagerReceiver, which adopts it and hands it to the service. Context menu
 * entries carry the action in their group id and the track index in their item id, and
 * onContextItemSelected dispatches on both. CacheSyncTask brings the cache states of the rows in
 * line with the player and the stored files whenever a service connects or a cache file finishes
 * loading.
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

public class Podcast38366 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Gates the download and download-and-play entries that populateContextMenu offers for remote
	 * items not yet downloaded; being static, its value is shared by every instance of this
	 * activity.
	 */
	private static boolean downloadEnabled;

	/**
	 * Static helper shared by all instances; isParentReachable asks it whether the parent screen
	 * can be reached for the "material" style.
	 */
	private static AndromoActivity.NavigationHelper navChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and set back to null in onStop, so a start after a stop registers it again
	 * exactly once.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView trackList;

	/**
	 * Holds the primary toolbar colour reported through onToolbarSwatchReady; a reported -1 leaves
	 * the previous value in place.
	 */
	private int toolbarSwatch;

	private TextView titleView;
	private String statusText;
	private SeekBar progressBar;
	private TextView currentTimeView;

	/**
	 * -1 means not yet resolved; onCreate fills it from ResourceLookup.getId, and the share paths
	 * use its name as fallback text when no item can be described.
	 */
	int defaultTitleId = -1;
	/**
	 * The pair records which ringtone kind (1 ringtone, 2 notification, 3 alarm) and which track
	 * wait for a permission; -1 in either means nothing is pending, and onActivityResult resumes
	 * only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Playlist playlist;
	private int unsetMaskPrimary = ~0x20000000;
	private int unsetMaskSecondary = ~0x20000000;
	/**
	 * serviceBound turns true only inside onServiceConnected. serviceBindRequested stops onStart
	 * from issuing a second bindService while a bind is still in flight. onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * When the service connects, adopts the service's playlist if it is the same playlist and has
	 * items, or hands this activity's playlist to the service if the service has none. It then
	 * starts a cache sync and consumes any pending autoplay request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service instance is reached through a reference held by the binder; the steps
			// below test it for null before using it.
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is not the same playlist is left untouched
				// here, so the service keeps playing its own list and this screen keeps its own.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Switching to the service's instance makes this screen and the service
						// share one current index and playback state, and the adapter is pointed
						// at that instance too.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					// Reached when the service's playlist is null or empty, so the service starts
					// out with this activity's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Playback state is now known, so row states can be reconciled; onStop cancels
				// whichever task this field holds at that time.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) cacheSyncTask.execute();

				// autoPlayTrack comes from the "AutoPlayTrack" intent extra, with -1 meaning none.
				// It is consumed once, either here or in updateTrackList, depending on which of
				// them first sees both a playlist and the service.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate the
			// go-to-current-track item now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private AudioService audioService;
	private boolean cacheStarted;
	private boolean cacheBound;
	/**
	 * Connection to the cache service: it selects the cache files, hands the cache to the adapter
	 * so rows can show download state, and starts a sync. On disconnect the adapter stops querying
	 * the cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCache = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;

			// The same two calls run in onStart when the cache is still bound;
			// AudioCacheServiceReceiver starts a new sync whenever a LOADED broadcast names either
			// of these file names.
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.preloadFile("Podcast38366_cache.dat");

			// Marks the service active again only when it is playing this screen's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) adapter.setCacheService(audioCache);

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The adapter is also detached below, so no row keeps asking a cache service that has
			// gone away.
			cacheStatusSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) adapter.setCacheService(null);
		}
	};
	private CacheSnapshot cacheStatusSource;
	private AudioCacheService audioCache;
	/**
	 * These flags gate context groups 1, 2 and 3 in onContextItemSelected; while a flag is false,
	 * selecting that group is still reported as handled but does nothing.
	 */
	private boolean ringtonePermissionPending = false;
	private boolean notificationPermissionPending = false;
	private boolean alarmPermissionPending = false;
	/**
	 * shareEnabled controls the per-row share entry (group 4) and its handling; shareMenuEnabled
	 * decides whether the toolbar share item is kept in onCreateOptionsMenu.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * refreshMenuItem stays null until onCreateOptionsMenu finds the refresh item.
	 * refreshAnimating records a requested animation that could not start yet. needsRefresh
	 * decides whether the refresh item is kept at all. The last three fields are saved and
	 * restored through the instance-state bundle.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needsRefresh;
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
	private CacheSyncTask cacheSyncTask;

	// toggles the visibility of the current time text
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				// Flipping after each use makes successive runs alternate: starting from false,
				// the first run hides the time, the second shows it, and so on.
				titleVisible = !titleVisible;
			}
		}
	});
	private boolean titleVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it, such as those in
	 * showTrackInfo, touch views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Writes the service's position into the seek bar and time label, then reschedules itself
	 * every 1000 ms while the service reports playing. The first run after playback stops
	 * therefore ends the chain. A position of -1 resets the label to "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						progressBar.setProgress(currentPosition);

						// The time view is looked up lazily and cached; onStop does not clear it,
						// unlike titleView and progressBar.
						if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
						if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatTime(currentPosition));
					}
					else {
						progressBar.setProgress(currentPosition);
						if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
						if (currentTimeView != null) currentTimeView.setText("0:00");
					}

					if (audioService.isPlaying()) progressBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	/**
	 * One toast is reused, so repeated repeat-mode taps replace the visible message instead of
	 * queueing a new toast for each tap.
	 */
	private Toast statusToast = null;
	/**
	 * Rotation of the default display as captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	private LocalBroadcastManager broadcastManager;
	private int autoPlayTrack = -1;
	private boolean pendingAutoPlay;

	/**
	 * A zero flag with a fixed request id returns the PendingIntent already registered for that
	 * id. Callers pass a fresh IdGenerator.nextId() so that each item keeps its own extras.
	 */
	static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex,
												 final String title, final int requestId) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestId, intent, 0);
	}

	/**
	 * Builds an explicit PLAY intent for AudioService carrying the track index, the playlist id
	 * when a playlist is given, the manager's action prefix and an optional title. It also carries
	 * a PendingIntent that starts a load of the saved playlist JSON through the playlist manager.
	 */
	private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex,
										  final String title) {
		Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		if (playlist != null) intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38366_PlaylistManager.getActionPrefix());

		// A null or empty title adds no TITLE extra at all, rather than an empty one.
		if (title != null && !title.isEmpty()) intent.putExtra("com.callara.extra.TITLE", title);

		Intent loadIntent = Podcast38366_PlaylistManager.createLoadIntent(context, "Podcast38366_playlist.json");
		// A fresh request id each call keeps this load PendingIntent from being matched to one
		// created earlier with an identical intent, for the reason given on
		// createPlayPendingIntent.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	/**
	 * Builds share text as title, then a parenthesised list of the non-empty album, artist and
	 * formatted year, then the uri. Example: title "Intro", album "Show", artist "Ann" and no year
	 * give "Intro (Show, Ann) " followed by the uri. With no title the uri stands alone; with
	 * neither, an empty string is wrapped.
	 */
	private String describeItem(final AudioItem audioItem) {
		String listeningTo = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String albumName = audioItem.album;
				String artistName = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += albumName;
						if (hasArtist) title += ", " + artistName;
						// The year text is parsed by DateParser and rendered as an abbreviated
						// date, so what is shown depends on the device locale.
						if (hasYear) title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					else if (hasArtist) {
						title += artistName;
						if (hasYear) title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					else if (hasYear) title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
							DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					title += ")";
				}
				// The title is non-empty on this path, so a single space always separates the
				// description from the uri.
				if (title.length() > 0) title += " ";
				title += audioItem.uri;
				listeningTo = title;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Second step of the ringtone flow, after the WRITE_SETTINGS check in onContextItemSelected.
	 * It records the request, then needs WRITE_EXTERNAL_STORAGE. If that is missing it shows a
	 * rationale or requests it directly, and onRequestPermissionsResult finishes with the same
	 * code 1, 2 or 3. If it is granted it sets the sound at once and clears the pending pair.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// The dialog answers later, so the request code is read
										// from the field rather than the parameter.
										ActivityCompat.requestPermissions(Podcast38366.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										// Declining clears the pending pair so a later activity
										// result cannot resume this request.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
			// sets nothing but still clears the pending pair.
			switch (requestCode) {
				default:
					break;
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, with maxAge passed as the
	 * MAX_AGE_MILLISECS extra. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which makes PlaylistManagerReceiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent intent = new Intent("com.callara.Podcast38366.PlaylistManager.action.LOAD", null, this,
				Podcast38366_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38366_playlist.json");
		intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Snapshot shown by the track info dialog (id 2). onSaveInstanceState stores it and onCreate
	 * restores it, so an open dialog keeps its contents across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * pendingItem is the item whose info is being fetched behind the progress dialog (id 3), and
	 * pendingTask is that fetch. The fetch is cancelled when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose stream info came back empty; onPrepareDialog skips a fresh
	 * fetch for that same uri and shows the item without stream details.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the pending fetch, then on the handler closes the progress dialog, fills the snapshot
	 * fields and opens the info dialog. Artist, album and year are emptied, so onPrepareDialog
	 * hides those sections for this path.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String metadataText = "";
					// Null or the empty marker leaves only the item title and no stream section.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String eol = System.getProperty("line.separator");

						// When the stream reports a song, the dialog title is the item title, a
						// blank line, then the song title.
						if (streamInfo.getSongTitle().length() > 0) trackTitle = item.title + eol + eol + streamInfo.getSongTitle();
						else trackTitle = item.title;
						// A non-zero status selects the online text; the following lines list
						// current and unique listeners, peak, maximum and bitrate, one per line.
						metadataText = getString(streamInfo.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else trackTitle = item.title;
					trackShoutcast = metadataText;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then persists its enum name under
	 * REPEAT_MODE in the "com.callara.SoundBoardActivity" preferences with a synchronous commit.
	 * The toast appears only for a non-empty message, so the options-menu paths, which pass null,
	 * change the mode silently.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);

		if (playlist != null) playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (statusToast != null) {
					statusToast.setText(message);
					statusToast.show();
				}
			}
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id; dismissing
	 * by back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * True for any non-null url other than the last recorded empty-info stream. With lastBadHtml
	 * null, every non-null url counts as new; a null url never does.
	 */
	private boolean isNewBadHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}


	// remember the text from the "status" field,
	// so it can be restored on configuration change

	private void showStatusText(final String text) {
		statusText = text;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Explains the need for the system write-settings permission and, on OK, opens that settings
	 * screen for this package with request code 50. onActivityResult then rechecks the permission
	 * and resumes the pending ringtone request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.callara"));
								startActivityForResult(intent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands a freshly loaded playlist to the service without losing the service's current track.
	 * The callers in PlaylistManagerReceiver have already stored newPlaylist in activity.playlist
	 * before calling. If the service holds another list that is neither equal to that field nor
	 * the same playlist as the new one, nothing changes. A null service playlist lets the new list
	 * through as it is.
	 */
	static void setCurrentPlaylist(final Podcast38366 activity, final Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item is the service's current
					// item. Otherwise the current item is looked up in the new list by identity,
					// then by uri. Example: if it is found at neither, the index is -1,
					// isValidIndex rejects it, and the new list keeps its own index.
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
							activity.audioService.getCurrentItem())) {
						AudioItem current = activity.audioService.getCurrentItem();
						if (current != null) {
							currentTrack = newPlaylist.indexOf(current);
							if (currentTrack == -1) currentTrack = newPlaylist.indexOfUri(current.uri);
						}
						else currentTrack = -1;
					}
					if (newPlaylist.isValidIndex(currentTrack)) newPlaylist.setCurrentIndex(currentTrack);
				}
				// The playback state is copied whenever the service has a playlist, including when
				// its list equals activity.playlist and no index mapping was needed.
				newPlaylist.playbackState = activity.audioService.getPlaybackState();
			}

			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.playerType = 2;
		}
	}

	/**
	 * Plays a row by making it current, handing the playlist to the service and sending the
	 * service's play action with the index. A stored cache position of 0 or more is added as
	 * SEEK_TO so playback resumes where it stopped. Nothing happens when the adapter has no item
	 * at that index or the service is not connected.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) audioItem = adapter.getItem(trackIndex);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
			if (audioCache != null) {
				int seekPosition = audioCache.getPosition(audioItem.uri);
				if (seekPosition >= 0) serviceIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
			}

			startService(serviceIntent);
			// Dropping the cached title view makes the next showStatusText look the view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				// Binds only if no connection exists yet; onServiceConnected will then sync
				// playlists with the service.
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, an item at the index, not a live
	 * stream, and, for the ringtone type only, a phone radio. Any failure shows a toast; otherwise
	 * SetRingtoneService is started with the item, folder and type. Its RINGTONE_SET or ERROR
	 * broadcast goes to SetRingtoneReceiver.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else {
						// Devices without telephony are refused only the ringtone type;
						// notification and alarm sounds still proceed.
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(
					this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels for toast text; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String ringtoneLabel(final int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Lower-casing "Podcast" gives the key "podcast_event".
	 */
	private static String podcastEventKey() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Publishes an empty playlist carrying the id, modes and item class to the manager, then asks
	 * it to expand the four resource arrays into that playlist and save the result to the JSON
	 * file. PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, ends the refresh animation
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.callara.Podcast38366.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast38366_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast38366/podcast_playlist_14";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.callara.Podcast38366_Episode";
		Podcast38366_PlaylistManager.setCurrentPlaylist(builder.build());

		int filesArray = R.array.Podcast38366_track_files;
		int titlesArray = R.array.Podcast38366_track_titles;
		int descArray = R.array.Podcast38366_track_descriptions;
		int typesArray = R.array.Podcast38366_track_types;

		intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", filesArray);
		intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", titlesArray);
		intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descArray);
		intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesArray);

		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38366_playlist.json");
		intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once, with this activity as both the episode-click and the context-menu
	 * listener; later calls only refresh the adapter's playlist and cache. It then restores the
	 * saved scroll position and consumes any autoplay request.
	 */
	private void updateTrackList() {
		if (trackList == null) {
			return;
		}

		RecyclerView.Adapter trackListAdapter = trackList.getAdapter();
		if (trackListAdapter == null) {
			trackListAdapter = new PlaylistAdapter(this, this, this,
					playlist, audioCache, R.layout.podcast_list_row_podcast38366);
			trackList.setAdapter(trackListAdapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackListAdapter;
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCache != null) adapter.setCacheService(audioCache);
			}
		}

		restoreListPosition();

		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// Reads as stopped, or else paused on a different playlist. Example: if the service is
			// paused on this same playlist, nothing plays, yet the request is still cleared.
			if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) playTrack(autoPlayTrack);
			autoPlayTrack = -1;
			pendingAutoPlay = false;
		}
		else {
			if (pendingAutoPlay) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) playTrack(0);
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Supplies the shuffle mode given to every playlist built in onCreate and expandPlaylist and
	 * to each playlist adopted by PlaylistManagerReceiver.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Reads the index from this activity's own preferences, defaulting to the top row when none
	 * was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int itemIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) layoutManager.scrollToPosition(itemIndex);
		}
	}

	/**
	 * Stores the first fully visible row, falling back to 0 when none is fully visible, for
	 * example an empty list. With a playlist it also stores the playback state name and current
	 * index. Called from onPause and before a manual refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) itemIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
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
	 * True only when the service is connected and playing the same playlist as this screen;
	 * callers rely on it to guarantee audioService is non-null.
	 */
	private boolean isPlayingCurrent() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * systems need the runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		else return Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager is treated as phone-capable; only an explicit PHONE_TYPE_NONE
	 * counts as no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	// --- refresh animation on action bar ---
	private void startRefreshAnimation() {
		// With the menu item present, the animation starts now and nothing is left pending.
		// Otherwise the request is kept in refreshAnimating, which onCreateOptionsMenu checks and
		// onSaveInstanceState preserves.
		boolean startWhenReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		refreshAnimating = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshAnimating = false;
	}


	/**
	 * Publishes the current playlist to the manager, then asks it to write the JSON file; onStop
	 * and PLAYLIST_LOADED both call this.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.callara.Podcast38366.PlaylistManager.action.SAVE", null, this,
				Podcast38366_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38366_playlist.json");
		Podcast38366_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Negative indices are ignored. CLEAR_TOP brings back an existing episode screen instead of
	 * stacking another, and the playlist is published to the manager before an interstitial ad
	 * launches the episode screen.
	 */
	@Override
	public final void onEpisodeClick(final int trackIndex) {
		if (trackIndex < 0) return;
		Intent intent = new Intent(this, Podcast38366_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast38366_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds a row's menu with the action in the group id and the position in the item id. Remote
	 * items not yet downloaded get download, cancel, stream and cache-based controls. All other
	 * items get play, pause, stop and rewind from the playlist's playback state, plus delete when
	 * downloaded. Those controls need a bound cache; share is added either way.
	 */
	@Override
	public final void populateContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) menu.setHeaderTitle(audioItem.title);
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null) {
				boolean isCurrentPlaylist = false;
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
						&& !audioCache.isDownloaded(audioItem.uri)) {
					if (downloadEnabled) {
						String audioUri = audioItem.uri;
						boolean isQueueable = false;
						if (audioCache != null) {
							CacheItem.CacheState itemState = audioCache.getStatus(audioUri);
							// Download entries appear only when the item is not already queued,
							// downloading, downloaded or playing. Example: a STREAMING item gets
							// "download" (12) but not "download and play" (11).
							isQueueable = itemState != CacheItem.CacheState.QUEUED &&
									itemState != CacheItem.CacheState.DOWNLOADING &&
									itemState != CacheItem.CacheState.DOWNLOADED &&
									itemState != CacheItem.CacheState.PLAYING;
						}
						if (isQueueable) {
							if (audioCache.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					String audioUri = audioItem.uri;
					boolean isCacheDownloading = false;
					if (audioCache != null) {
						CacheItem.CacheState itemState = audioCache.getStatus(audioUri);
						if (itemState == CacheItem.CacheState.DOWNLOADING) isCacheDownloading = true;
					}
					if (isCacheDownloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					String streamUri = audioItem.uri;
					boolean isStreamable = false;
					if (audioCache != null) {
						CacheItem.CacheState itemState = audioCache.getStatus(streamUri);
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						isStreamable = itemState != CacheItem.CacheState.STREAMING &&
								itemState != CacheItem.CacheState.DOWNLOADING &&
								itemState != CacheItem.CacheState.DOWNLOADED &&
								itemState != CacheItem.CacheState.PLAYING;
					}
					if (isStreamable) menu.add(14, position, 0, R.string.audio_context_menu_stream);
					// A row counts as current only when the service plays this playlist and this
					// row is its current index.
					if ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
							playlist.isCurrentIndex(position)) isCurrentPlaylist = true;
					if (isCurrentPlaylist && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						// Rewind appears for the current row only once playback has moved past 0;
						// for other rows, a stored cache position above 0 offers it instead.
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCache.getPosition(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
							playlist.isCurrentIndex(position)) isCurrentPlaylist = true;
					AudioService.PlaybackState playbackState = playlist.playbackState;
					// Play is offered on every row except the current one while it is Playing.
					if (!isCurrentPlaylist || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentPlaylist) {
						if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCache.getPosition(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if (audioItem != null && audioCache.isDownloaded(audioItem.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38366_activity_title);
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
		// Delegates to the shared static helper with the "material" argument.
		return navChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If the permission was granted and
	 * a request is pending, setRingtoneWithPermission resumes at the storage-permission step;
	 * otherwise the pending pair is dropped. The superclass always receives the result as well.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the service is asked for track 0.
					serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);

					podcastEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service.
				// Otherwise only this screen's playlist cursor moves and the rows are redrawn to
				// show it.
				if (isPlayingCurrent()) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrent()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = currentShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The mode starts from the playlist's current mode, so each tap moves to the next one.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track index set in populateContextMenu, and -1 skips dispatch. Groups 1
	 * to 3 check the write-settings permission first, then go through setRingtoneWithPermission
	 * for storage. Unknown groups fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		boolean menuHandled = false;
		int itemIndex = menuItem.getItemId();
		if (itemIndex != -1) {
			menuHandled = true;
			switch (menuItem.getGroupId()) {
				case 1:
					if (ringtonePermissionPending) {
						if (canWriteSettings()) setRingtoneWithPermission(1, itemIndex);
						else requestWriteSettingsPermission(1, itemIndex);
					}
					break;
				case 2:
					if (notificationPermissionPending) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, itemIndex);
						}
						else {
							requestWriteSettingsPermission(2, itemIndex);
						}
					}
					break;
				case 3:
					if (alarmPermissionPending) {
						if (canWriteSettings()) setRingtoneWithPermission(3, itemIndex);
						else requestWriteSettingsPermission(3, itemIndex);
					}
					break;
				case 4:
					if (shareEnabled) {
						// The share intent is started only when an item was found; every other
						// path ends with an error toast.
						Intent intent = null;
						int text;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String shareText = describeItem(audioItem);
								// Falls back to the default activity name when the description
								// comes back empty.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											ResourceLookup.getName(this, defaultTitleId));
								}
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
								intent = sendIntent;
							}
							else {
								text = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, text, Toast.LENGTH_LONG).show();
							}
						}
						else {
							text = R.string.error_no_playlist;
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						}
						if (intent != null) startActivity(intent);
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							// Setting pendingItem before showDialog lets onPrepareDialog pick the
							// item up and start the fetch.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// A fresh request id gives this item its own play PendingIntent, so
							// its track index is kept, as described on createPlayPendingIntent.
							int requestId = IdGenerator.nextId();
							PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, itemIndex, audioItem.title, requestId);
							if (playPendingIntent != null) {
								// With the cache bound, the download is started directly with the
								// play PendingIntent. Otherwise the same request goes to
								// AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
								if (audioCache != null) audioCache.startDownload(audioItem.uri, false, true, playPendingIntent);
								else {
									Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								podcastEventKey();
								getActivityTitleForAnalytics();
							}
							else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Plain download without autoplay, either through the bound cache or
							// as a DOWNLOAD intent with AUTOPLAY false.
							if (audioCache != null) audioCache.download(audioItem.uri, false);
							else {
								Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache; there is no intent fallback here, so
					// nothing happens without it.
					if (playlist != null && audioCache != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) audioCache.cancelDownload(audioItem.uri);
					}
					break;
				case 14:
				case 15:
					// Streaming and playing share playTrack, which resumes from any stored cache
					// position.
					playTrack(itemIndex);
					podcastEventKey();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause, like stop below, acts only on the row that is the service's
						// current track in this playlist; other rows are ignored.
						boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
						if (isPlayingCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
						if (isPlayingCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean updated = false;
						// For the current row, rewind seeks the service to 0 and zeroes the
						// cache's stored level for the uri. For other rows, only the stored level
						// is zeroed, so the next play starts from the beginning.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCache != null) audioCache.setLevel(playlist.getUri(itemIndex), 0);
							updated = true;
						}
						else if (audioCache != null) {
							audioCache.setLevel(playlist.getUri(itemIndex), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioCache != null) audioCache.deleteDownload(audioItem.uri);
							else {
								Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					menuHandled = false;
			}
		}
		// Groups 1 to 3 count as handled even when their permission flag is false, so they never
		// reach the superclass.
		if (!menuHandled) menuHandled = super.onContextItemSelected(menuItem);
		return menuHandled;
	}

	/**
	 * Sets up the list, restores track-info and refresh state, reads any autoplay index, then
	 * picks the playlist source. If the manager is not already loading, an expandable playlist is
	 * loaded from JSON; otherwise one is built from the resource arrays and shown at once. If a
	 * load is under way, this only resumes the refresh animation, and the broadcast delivers the
	 * playlist later.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38366_activity_title);

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(this.layoutManager);

		// Resolved only once, so a value set earlier in this instance is kept.
		if (defaultTitleId == -1) defaultTitleId = ResourceLookup.getId(this);

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) gettingTrackInfo = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the status text into the title view straight away.
			if (statusText != null) showStatusText(statusText);

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check for a track to autoplay
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of track 0 is off here; only an explicit AutoPlayTrack index can start
		// playback.
		pendingAutoPlay = false;

		if (!Podcast38366_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38366_track_types, R.array.Podcast38366_track_files);

			if (playlistExpandable) {
				needsRefresh = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits an int before widening.
				long maxPlaylistAge = 24 * 60 * 60 * 1000;
				// A max age of 0 is passed while track info is shown or being fetched.
				if (showingTrackInfo || gettingTrackInfo) maxPlaylistAge = 0;
				loadPlaylist(maxPlaylistAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast38366/podcast_playlist_14";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast38366_track_files,
						R.array.Podcast38366_track_titles, R.array.Podcast38366_track_descriptions,
						R.array.Podcast38366_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.callara.Podcast38366_Episode";
				playlist = resourceBuilder.build();
				updateTrackList();
			}
		}
		else {
			// On a fresh start the flags come from the resource arrays; after recreation the
			// restored bundle values are kept.
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38366_track_types,
						R.array.Podcast38366_track_files);
			}
			if (Podcast38366_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Records the default display's rotation at creation.
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) displayRotation = d.getRotation();
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running fetch and
	 * removes the dialog. Dialog 2 inflates the track info layout into trackInfoView, which
	 * onPrepareDialog fills and onSaveInstanceState reads. Closing it clears showingTrackInfo so
	 * recreation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				dialog = alertDialog;
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		// The refresh item exists only for expandable playlists. A request made before the menu
		// existed is started here, and in the other case the cached item is cleared so animation
		// calls do nothing.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean handled = super.onCreateOptionsMenu(inflater, menu, true);
		return handled;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels an outstanding fetch so its result is not delivered to a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles go-to-current-track, repeat modes, refresh, preferences, stop and share; anything
	 * left unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean menuHandled = false;
		switch (menuItem.getItemId()) {
			default:
				break;
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					// Same test as onPrepareOptionsMenu, which hides this item when the test
					// fails; a toast covers a stale menu, and the item always counts as handled.
					if (isPlayingCurrent && currentTrack != -1) {
						menuHandled = true;

						Intent intent = new Intent(this, Podcast38366_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast38366_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				if (!menuHandled) Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				menuHandled = true;
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					menuHandled = true;
					// Passing null as the message makes setRepeatMode skip the toast.
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					menuHandled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					menuHandled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.refresh:
				menuHandled = true;
				// The scroll position is saved first so it can be restored when updateTrackList
				// redraws the expanded list.
				saveListPosition();
				expandPlaylist();
				podcastEventKey();
				getActivityTitleForAnalytics();
				break;
			case R.id.preferences:
				menuHandled = true;
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				menuHandled = true;
				break;
			case R.id.share:
				String listeningTo = "";
				// With no active service track, the playlist's current item is described.
				// Otherwise the service's now-playing text is used, unless it is the "no track"
				// text, followed by the current item's uri. Empty text falls back to the default
				// activity name.
				if (audioService == null || !audioService.hasActiveTrack()) {
					if (playlist != null && playlist.getCurrentIndex() != -1) listeningTo = describeItem(playlist.getCurrentItem());
				}
				else {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (listeningTo.length() > 0) listeningTo += " ";
						listeningTo += currentItem.uri;
					}
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, ResourceLookup.getName(this, defaultTitleId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(sendIntent);
				menuHandled = true;
				break;
		}
		if (!menuHandled) {
			menuHandled = super.onOptionsItemSelected(menuItem);
		}
		return menuHandled;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Persisting here covers every way of leaving the screen, because onPause runs before
		// onStop and before the activity is destroyed.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Dialog 2 fills title, artist, album, year, stream and description sections. Each section's
	 * heading, divider and text are shown only when its value is non-empty and are GONE otherwise.
	 * Dialog 3 starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			default:
				break;
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String v = trackTitle != null && trackTitle.length() > 0 ?
								trackTitle : getString(R.string.track_has_no_title);
						titleText.setText(v);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoText != null) {
							infoText.setText(trackArtist);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoText != null) {
							infoText.setText(trackAlbum);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoText != null) {
							infoText.setText(trackYear);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoText != null) {
							infoText.setText(trackShoutcast);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (infoText != null) {
							infoText.setText(trackDescription);
							infoText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Posted so the scroll runs after the new text is laid out, restoring
							// the position captured in onSaveInstanceState.
							if (scrollView != null) scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (infoText != null) infoText.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams fetch stream info with Downloader, unless this uri last came
					// back empty, in which case the dialog shows the item alone. An empty result
					// records the uri so the next request skips the fetch.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							final AudioItem finalTempFileName = item;
							Downloader.DownloadListener tempTaskListener =
									new Downloader.DownloadListener() {
										@Override
										public final void onStreamInfo(final StreamInfo streamInfo) {
													if (streamInfo != StreamInfo.empty()) {
														lastBadHtml = null;
														showTrackInfo(finalTempFileName, streamInfo);
													}
													else {
														lastBadHtml = finalTempFileName.uri;
														showTrackInfo(finalTempFileName, StreamInfo.empty());
													}
										}

										@Override
										public final void onError(final String url, final int errorCode) {
										}
									};
							Downloader downloader = new Downloader(tempTaskListener);
							pendingTask = downloader;
							downloader.execute(new String[]{ item.uri });
						}
						else showTrackInfo(item, StreamInfo.empty());
					}
					else {
						pendingItem = item;
						final AudioItem finalTempFileName = item;
						TrackInfoListener tempTrackInfoTaskListener =
								new TrackInfoListener() {
									@Override
									public final void onTrackInfo(final TrackInfo songInfo) {
										pendingTask = null;
										pendingItem = null;
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public final void run() {
													removeDialog(3);
													trackTitle = finalTempFileName.title;
													trackShoutcast = "";
													trackArtist = songInfo != null ? songInfo.artist : "";
													trackAlbum = songInfo != null ? songInfo.album : "";
													trackYear = songInfo != null ? songInfo.year : "";
													trackDescription = finalTempFileName.description;
													trackInfoScrollY = 0;

													showingTrackInfo = true;
													showDialog(2);
												}
											});
										}
									}
								};

						// Assets are opened from the playlist folder when one is set. Example:
						// folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3". If opening fails,
						// the item is shown without tag data.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(tempTrackInfoTaskListener);
							pendingTask = assetTask;
							try {
								String audioUri = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									audioUri = audioFolder + "/" + audioUri;
								}
								AssetFileDescriptor afd = getAssets().openFd(audioUri);
								assetTask.execute(new AssetFileDescriptor[]{ afd });
							}
							catch (IOException iox) {
								iox.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						}
						else {
							// Any other item has its uri read by StreamInfoTask; both task kinds
							// report through the same listener, which fills artist, album and
							// year.
							StreamInfoTask streamInfoTask = new StreamInfoTask(tempTrackInfoTaskListener);
							pendingTask = streamInfoTask;
							streamInfoTask.execute(new String[]{ item.uri });
						}
					}
				}
				else if (handler != null) {
					// With no item pending, for example after recreation with nothing in flight,
					// the progress dialog is simply removed.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem itemView = menu.findItem(R.id.goto_current_track);
		if (itemView != null) {
			boolean foundViewable = false;
			if (playlist != null && audioService != null) {
				boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isPlayingCurrent && currentTrack != -1) foundViewable = true;
			}
			// Hidden unless the service plays this playlist and it has a current index.
			itemView.setVisible(foundViewable);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission; an empty grantResults array, as with an
	 * interrupted request, is treated as a denial. The pending pair is cleared afterwards for
	 * every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists, the manager's stored status decides what happens: EXPANDED
		// expands again, and SAVED reloads the JSON with a one-day max age.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus state = Podcast38366_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (state == PlaylistStatus.SAVED) {
				long maxPlaylistAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxPlaylistAge);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read live from the open dialog so the restore in
				// onPrepareDialog lands on the same spot.
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);

		bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", needsRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service without starting it. The cache service is both started and bound, so
	 * under standard service rules it keeps running after onStop unbinds it. The cache binding
	 * uses BIND_ADJUST_WITH_ACTIVITY so its importance follows this activity's. If the cache is
	 * still bound, only its files are reselected. Each receiver is registered once for this start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent cacheServiceIntent = new Intent("com.callara.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		}
		else if (cacheBound && audioCache != null) {
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.preloadFile("Podcast38366_cache.dat");
		}

		IntentFilter filter = null;
		if (cacheReceiver == null) {
			filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");
			filter.addAction("com.callara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.callara.Podcast38366.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callara.Podcast38366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callara.Podcast38366.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callara.Podcast38366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callara.Podcast38366.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving one.
		if (playlistExpandable && !Podcast38366_PlaylistManager.isSaving(this)) savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter lets go of the cache before the cache is saved and audioCache is cleared, so
		// no row draws from a released service.
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null) adapter.setCacheService(null);

		AudioCacheService.saveCache(this, audioCache);
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCache = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int primary, final int accent) {
		if (primary != -1) {
			toolbarSwatch = primary;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// brings the cache states of the playlist items in line with the player and the stored files
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		/**
		 * Takes the three fields once into locals so main-thread changes during the loop cannot
		 * swap objects mid-pass. It returns whether any cache entry was changed, and onPostExecute
		 * refreshes the rows only in that case.
		 */
		@Override
		protected final Object doInBackground(final Object[] args) {
			boolean updated = false;
			final Playlist playlist = Podcast38366.this.playlist;
			final AudioCacheService audioCache = Podcast38366.this.audioCache;
			final AudioService audioService = Podcast38366.this.audioService;
			if (playlist != null && audioCache != null) {
				boolean storageMounted = StorageUtils.isExternalStorageAvailable();
				boolean autoCache = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// This item is consulted only when isPlayingCurrent holds; otherwise every
					// PLAYING or STREAMING entry is reset to STOPPED below.
					AudioItem currentItem = isPlayingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = playlist.size();
					for (int index = 0; index < numTracks && !isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (audioCache.containsEntry(audioUri)) {
								CacheItem cacheItem = audioCache.getItem(audioUri);
								// A downloaded flag whose file is gone, or whose storage is
								// unmounted, is cleared. A DOWNLOADED state without the flag is
								// set to downloaded when the file exists and reset to NONE when it
								// does not.
								if (cacheItem.downloaded) {
									boolean isCacheAvailable = false;
									if (storageMounted && audioCache != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										File file = new File(audioCache.getFilePath(cacheItem.fileName));
										if (file.exists()) isCacheAvailable = true;
									}
									if (!isCacheAvailable) {
										audioCache.setFlag(audioUri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCacheAvailable = false;
									if (storageMounted && audioCache != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										File file = new File(audioCache.getFilePath(cacheItem.fileName));
										if (file.exists()) isCacheAvailable = true;
									}
									if (isCacheAvailable) audioCache.setFlag(audioUri, true);
									else audioCache.setStatus(audioUri, CacheItem.CacheState.NONE);
									updated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is remote and not a live stream.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCache.download(audioItem.uri, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingCurrent) {
										audioCache.setStatus(audioUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
									else if (!isCurrentItem) {
										audioCache.setStatus(audioUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current item is marked STREAMING or PLAYING while playing, or
							// PAUSED while paused, and updated is set each time, so every sync
							// during playback redraws the rows.
							if (isPlayingCurrent && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCache.setStatus(audioUri, CacheItem.CacheState.STREAMING);
									}
									else audioCache.setStatus(audioUri, CacheItem.CacheState.PLAYING);
									updated = true;
								}
								else if (audioService.isPaused()) {
									audioCache.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the file checks run. The continue statements skip
					// items whose entries needed no change, so updated stays false when every file
					// matches its flag.
					int numTracks = playlist.size();
					for (int index = 0; index < numTracks && !isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							if (audioCache.containsEntry(audioUri)) {
								CacheItem cacheItem = audioCache.getItem(audioUri);
								if (cacheItem.downloaded) {
									boolean isCacheAvailable = false;
									if (storageMounted && audioCache != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										File file = new File(audioCache.getFilePath(cacheItem.fileName));
										if (file.exists()) {
											isCacheAvailable = true;
										}
									}
									if (!isCacheAvailable) {
										audioCache.setFlag(audioUri, false);
									}
									else continue;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCacheAvailable = false;
									if (storageMounted && audioCache != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										File file = new File(audioCache.getFilePath(cacheItem.fileName));
										if (file.exists()) isCacheAvailable = true;
									}
									if (isCacheAvailable) audioCache.setFlag(audioUri, true);
									else audioCache.setStatus(audioUri, CacheItem.CacheState.NONE);
								}
								else continue;
								updated = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService save = audioCache;
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			Boolean status = (Boolean) o;
			// Rows are redrawn only for a task that finished uncancelled and reported a change.
			if (!isCancelled() && status) {
				if (trackList != null) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the rows. LOADED for either cache file starts a fresh sync and
	 * redraws. DELETED for a uri in this playlist shows a toast. ERROR shows its message when it
	 * is non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String audioUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(audioUri);
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				String audioUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0 && playlist != null) {
					if (playlist.indexOfUri(audioUri) != -1) {
						Toast.makeText(Podcast38366.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if (filename != null && filename.equals("audio_cache.dat") ||
						filename != null && filename.equals("Podcast38366_cache.dat")) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) cacheSyncTask.execute();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String txt = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (txt != null && txt.length() > 0) {
					Toast.makeText(Podcast38366.this, txt, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED redraws the
	 * rows, POSITION_CHANGED updates the seek bar and time label when the bar exists, and ERROR
	 * puts the message into the status text, which onSaveInstanceState keeps.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrent()) {
				return;
			}
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.callara.extra.STATE");
				intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.callara.broadcast.ERROR".equals(action)) {
				String txt = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (txt != null) {
					showStatusText(txt);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context content, final Intent intent) {
				String action = intent.getAction();
				if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
				}
				else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist with repeat OFF and the
	 * current shuffle mode, sync it to the service, redraw the list and the menu; only LOADED
	 * saves it again. PLAYLIST_NOT_LOADED falls back to expanding from resources, and an ERROR
	 * carrying ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.callara.Podcast38366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the playlist that was on screen; a service with no playlist counts as current.
				boolean isCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newList = Podcast38366_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// setCurrentPlaylist runs with the new list already in the field, which
					// preserves the service's current track in it.
					setCurrentPlaylist(Podcast38366.this, playlist);
					updateTrackList();
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.callara.Podcast38366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.callara.Podcast38366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newList = Podcast38366_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylist(Podcast38366.this, playlist);
					updateTrackList();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if ("com.callara.Podcast38366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.callara.Podcast38366.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra is the name of a PlaylistStatus constant and is turned back
					// into the enum for the switch.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
}
