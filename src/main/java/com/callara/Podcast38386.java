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

public class Podcast38386 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of this activity; isParentReachable is its only use here.
	 */
	private static AndromoActivity.NavigationHelper sActivityHelper = new AndromoActivity.NavigationHelper();

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * Last status or error text shown in the track title view; saved under "StatusText" and shown
	 * again in onCreate after recreation.
	 */
	private String statusText;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Set when the service connects; it stays set after a disconnect and is only cleared in
	 * onDestroy.
	 */
	private AudioService audioService;
	private boolean audioServiceBound = false;
	/**
	 * True from the moment bindService is called until onStop, so onStart does not issue a second
	 * bind while the first connection is still pending.
	 */
	private boolean audioServiceStarting = false;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioCacheBound;
	/**
	 * Marks that onStart has already started and bound the cache service; onStop resets it only
	 * when the binding actually completed.
	 */
	private boolean audioCacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private CacheSnapshot cacheItemTracker;
	private PlayerType preferredPlayerType = PlayerType.STREAM;
	/**
	 * -1 means not resolved yet; onCreate fills it from ResourceLookup.getId, and the share
	 * actions pass it to ResourceLookup.getName for a fallback title.
	 */
	int listFilterIndex = -1;

	private LocalBroadcastManager localBroadcastManager;

	private boolean canSetAlarm = false;
	private boolean canSetNotification = false;
	private boolean canSetRingtone = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DESCRIPTION_DIALOG = 2;
	private static final int GETTING_TRACK_INFO = 3;
	/**
	 * Gates the download and download-and-play entries in populateContextMenu.
	 */
	private static boolean downloadMenuEnabled;

	/**
	 * Only one refresh task is kept; startCacheRefresh cancels the old one before replacing it,
	 * and onStop cancels it before the services are unbound.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * True when the track resources need expansion by the playlist manager; it decides the load
	 * paths in onCreate and onRestart and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the service and the playlist exist; it is cleared after
	 * the first playTrack it triggers.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Inflated by onCreateDialog for DESCRIPTION_DIALOG and reused by onPrepareDialog and
	 * onSaveInstanceState to find its text and scroll views.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Contents of the track-info dialog, filled by showTrackInfo and saved and restored with the
	 * instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle, trackInfoAlbum,
			trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null while GETTING_TRACK_INFO is in progress and
	 * is saved as a parcelable so a restored activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Restored from and saved to instance state; onPrepareDialog compares a live stream's URI with
	 * it through isNewBadHtml and, on a match, shows empty stream info without starting a
	 * download.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of the description dialog; onPrepareDialog scrolls back to it, and
	 * showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that showRefreshAction was called before the refresh menu item existed, so
	 * onCreateOptionsMenu can expand it once the menu is built.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a sound request waiting
	 * on a permission; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestCode2 = -1;

	/**
	 * Reused by setRepeatMode so repeated taps change the text of one toast instead of queueing
	 * several.
	 */
	private Toast toast = null;

	/**
	 * Distinct from the request codes 1 to 3 used for the storage permission, so onActivityResult
	 * and onRequestPermissionsResult cannot confuse the two flows.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	private int ringtoneNoneColor = 0xdfffffff;
	private int ringtoneNoneColor2 = 0xdfffffff;

	/**
	 * Last toolbar colour reported by onToolbarSwatchReady; a reported -1 leaves the previous
	 * value.
	 */
	private int toolbarSwatch;

	/**
	 * Blink phase for the current-time view, flipped by uiUpdater on each run.
	 */
	private boolean timeVisible = false;

	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected or refreshAdapter sees it first consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created with the no-argument constructor while the activity is constructed, so it posts to
	 * the main thread's looper; task callbacks use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object; the result is checked for null
			// before it is used below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;
			// Reconciles this playlist with whatever the service already holds: if the service has
			// a non-empty playlist it is left alone unless it is the same playlist, and an empty
			// or missing one is replaced with this activity's.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance keeps its current index and playback
						// state, so the rows show the track the service is really on.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// The service is now known, so cache states can be matched against its current
				// item.
				startCacheRefresh();
				// An explicit track from the intent wins over the generic autoPlayPending request;
				// both are cleared so playback starts at most once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so goto_current_track visibility reflects the newly bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; onStop checks it to decide whether to unbind.
			audioServiceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			// Selects the shared cache file and loads this podcast's own cache file; onStart
			// repeats these two calls when it finds the service already bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38386_cache.dat");
			// Reactivates the audio service only when it is already playing this same playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			// Lets the rows read download state directly from the cache service.
			if (adapter != null) adapter.setCacheService(audioCacheService);
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter loses its cache reference so rows stop querying a service that is gone.
			audioCacheBound = false;
			cacheItemTracker = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheService(null);
		}
	};

	/**
	 * Each run shows or hides the current-time view according to timeVisible and then inverts the
	 * flag, so successive runs make the time blink.
	 */
	private BlinkTimer uiUpdater = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service for the playback position and updates the seek bar and time label.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				// -1 from getCurrentPosition means there is no position; the label then shows
				// "0:00".
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					// The time view is looked up lazily because onStop and other paths may leave
					// the field null.
					if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null) {
						String positionText = TimeFormatter.formatTime(seekPosition);
						currentTimeView.setText(positionText);
					}
				} else {
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null) {
						String positionText = "0:00";
						currentTimeView.setText(positionText);
					}
				}
				// Reschedules itself one second later only while the service is playing, so the
				// loop ends by itself when playback pauses or stops.
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Request code 0 for the flags means a PendingIntent with an equal intent and request code is
	 * reused, so callers pass a fresh code from IdGenerator.nextId().
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackInfo, int requestCode) {
		// Flags 0 means no FLAG_UPDATE_CURRENT or FLAG_ONE_SHOT, so the returned PendingIntent
		// carries whatever extras were stored when the matching intent was first registered.
		Intent i = buildPlayIntent(context, playlist, trackIndex, trackInfo);
		return PendingIntent.getService(context, requestCode, i, 0);
	}

	/**
	 * Builds a PLAY intent aimed at AudioService carrying track index, player type 2, playlist id,
	 * the playlist manager's preferences name and, when non-empty, a title.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackInfo) {
		Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		if (playlist != null) intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38386_PlaylistManager.getPreferencesName());
		if (trackInfo != null && !trackInfo.isEmpty()) intent.putExtra("com.callara.extra.TITLE", trackInfo);
		// Each call registers a fresh load PendingIntent for Podcast38386_playlist.json under a
		// new IdGenerator.nextId() request code, so requests for different tracks do not collapse
		// into one PendingIntent.
		Intent loadIntent = Podcast38386_PlaylistManager.createLoadIntent(context, "Podcast38386_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	/**
	 * Builds the share text as "title (artist, album, date) uri", dropping missing parts; for
	 * example title "Intro", no artist, album "Show", no date gives "Intro (Show) " followed by
	 * the item's URI.
	 */
	private String buildListeningToText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			// Without a title the text is just the URI, and with neither it is empty, which is
			// still wrapped in R.string.listening_to.
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasDate) {
							// Dates are parsed by DateParser and formatted as an abbreviated date
							// for the current locale.
							Date published = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasDate) {
							Date published = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date published = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, published.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// The title is non-empty at this point, so a space always separates it from the
				// URI.
				if (title.length() > 0) title += " ";
				result = title + item.uri;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					result = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Last step of the sound request chain: if storage write permission is missing, asks for it,
	 * and if granted, dispatches straight to setAsSound.
	 */
	private void checkPermissionAndSetSound(int soundType, int trackIndex) {
		// Store this in case we have to display a UI to request permission.
		pendingRequestCode = soundType;
		// Stored before any UI appears so the dialog callbacks and onRequestPermissionsResult can
		// finish the request later.
		pendingRequestCode2 = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale is due, an explanation dialog comes first and OK then
			// requests the permission with the sound type as request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast38386.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing abandons the request by resetting both
								// pending values to -1.
								pendingRequestCode = -1;
								pendingRequestCode2 = -1;
								break;

						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestCode2 = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				// The sound type doubles as the permission request code, which
				// onRequestPermissionsResult maps back to a ringtone type.
				int requestCode = soundType;
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Maps the sound type to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm;
			// any other value does nothing.
			switch (soundType) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// The request is finished, so nothing is left pending.
			pendingRequestCode = -1;
			pendingRequestCode2 = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; the result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent intent = new Intent("com.callara.Podcast38386.PlaylistManager.action.LOAD", null, this, Podcast38386_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38386_playlist.json");
		// onCreate passes 0 when it is restoring track-info state and 86400000 ms (one day)
		// otherwise; onRestart passes one day.
		intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestCode2 != -1) {
						checkPermissionAndSetSound(pendingRequestCode, pendingRequestCode2);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestCode2 = -1;
				}
				break;

			default:
				break;
		}

		// Always forwarded so the base class sees results for other request codes.
		super.onActivityResult(requestCode, resultCode, data);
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
					// The service receives this activity's playlist before play, so pressing play
					// also switches the service to this podcast.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					startService(intent);
					logPlayEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only when it is playing this playlist; otherwise
				// the local current index moves and the rows are redrawn without starting
				// playback.
				boolean sameAudioServicePlaylist = isPlayingCurrentPlaylist();
				if (sameAudioServicePlaylist) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// The service plays another playlist, so move within this one locally.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				boolean sameAudioServicePlaylist = isPlayingCurrentPlaylist();
				if (sameAudioServicePlaylist) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				String shuffleMessage;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					shuffleMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					shuffleMessage = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// The next mode follows the playlist's current repeat mode.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a playlist
				// in ONE_TRACK becomes ALL_TRACKS and a toast reads repeating_all_songs.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int playlistIndex = item.getItemId();
		if (playlistIndex != -1) {
			// Groups 1 to 3 set a sound; writing system settings must be allowed first, else the
			// settings screen is requested and the flow resumes in onActivityResult.
			switch (groupId) {
				case 1:
					if (canSetRingtone) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(1, playlistIndex);
						} else {
							requestWriteSettingsPermission(1, playlistIndex);
						}
					}
					break;

				case 2:
					if (canSetNotification) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(2, playlistIndex);
						} else {
							requestWriteSettingsPermission(2, playlistIndex);
						}
					}
					break;

				case 3:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							checkPermissionAndSetSound(3, playlistIndex);
						} else {
							requestWriteSettingsPermission(3, playlistIndex);
						}
					}
					break;

				// Stores the item and shows the progress dialog; onPrepareDialog then starts the
				// matching info task.
				case 6: {
					if (playlist != null) {
						AudioItem pendingTrackItem = playlist.getItem(playlistIndex);
						if (pendingTrackItem != null) {
							this.pendingTrackItem = pendingTrackItem;
							showDialog(GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case 4: {
					// Shares text built from the item; a missing playlist or item shows an error
					// toast instead of starting the share sheet.
					if (canShare) {
						Intent intent = null;
						String listeningToText = "";
						int loadErrorResource;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(playlistIndex);
							if (selectedItem != null) {
								listeningToText = buildListeningToText(selectedItem);
								if (listeningToText.length() == 0) {
									String fallbackTitle = ResourceLookup.getName(this, listFilterIndex);
									listeningToText = getString(R.string.listening_to, fallbackTitle);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
							} else {
								loadErrorResource = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, loadErrorResource, Toast.LENGTH_LONG).show();
							}
						} else {
							loadErrorResource = R.string.error_no_playlist;
							Toast.makeText(this, loadErrorResource, Toast.LENGTH_LONG).show();
						}
						if (intent != null) startActivity(intent);
					}
					break;
				}

				// Download and play: only remote, non-live items; the play PendingIntent is handed
				// to the cache so playback can start once the download allows it.
				case 11: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(playlistIndex);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
							// A fresh request code keeps this PendingIntent separate from ones
							// built for other tracks.
							int requestCode = IdGenerator.nextId();
							PendingIntent intent = buildPlayPendingIntent(this, playlist, playlistIndex, selectedItem.title, requestCode);
							if (intent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(selectedItem.uri, false, true, intent);
								} else {
									Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", intent);
									startService(downloadIntent);
								}
								logPlayEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 12: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(playlistIndex);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
							// Download only, with the same bound-service or intent fallback as
							// above and autoplay off.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false);
							} else {
								Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.callara.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case 13: {
					// Cancelling needs the bound service; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(playlistIndex);
						if (selectedItem != null) audioCacheService.cancelDownload(selectedItem.uri);
					}
					break;
				}

				// Stream (14) and play (15) take the same path.
				case 14:
				case 15:
					playTrack(playlistIndex);
					logPlayEvent();
					getActivityTitleForAnalytics();
					break;

				// Pause applies only when this index is the service's current track on this same
				// playlist.
				case 16: {
					boolean itemIsCurrent = false;
					if (audioService != null && playlist != null) {
						boolean sameAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (sameAudioServicePlaylist) itemIsCurrent = playlist.isCurrentIndex(playlistIndex);
						if (itemIsCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				// Stop follows the same current-track rule as pause.
				case 17: {
					boolean itemIsCurrent = false;
					if (audioService != null && playlist != null) {
						boolean sameAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (sameAudioServicePlaylist) itemIsCurrent = playlist.isCurrentIndex(playlistIndex);
						if (itemIsCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				// Rewind: for the playing track it seeks to 0, and in every case with a cache
				// service it calls setLevel with 0 for the track's URI; rows are redrawn only if
				// something changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean itemIsCurrent = false;
						boolean sameAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (sameAudioServicePlaylist) itemIsCurrent = playlist.isCurrentIndex(playlistIndex);
						boolean updateList = false;
						if (itemIsCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) audioCacheService.setLevel(playlist.getUri(playlistIndex), 0);
							updateList = true;
						} else if (audioCacheService != null) {
							audioCacheService.setLevel(playlist.getUri(playlistIndex), 0);
							updateList = true;
						}
						if (updateList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				// Delete the downloaded file, by direct call or by a DELETE intent when the cache
				// service is not bound.
				case 19: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(playlistIndex);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteDownload(selectedItem.uri);
							} else {
								Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);

			}
		} else {
			return super.onContextItemSelected(item);
		}

		// Every recognised group reports the event as handled, even when its guards skipped the
		// action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38386_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once, while the field still holds its -1 initial value.
		if (listFilterIndex == -1) listFilterIndex = ResourceLookup.getId(this);

		boolean needsPlaylistService = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A visible info dialog or an info fetch in progress means the playlist must be
			// reloaded fresh, which selects a max age of 0 below.
			needsPlaylistService = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				needsPlaylistService = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Redisplays a saved status message in the track title view.
			if (statusText != null) showStatusText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		// Auto-play extras are honoured only on a fresh launch, so recreation after rotation does
		// not start playback again.
		if (i != null && savedInstanceState == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every create; only an explicit AutoPlayTrack extra can start playback.
		autoPlayPending = false;

		boolean loadingOrExpanding = Podcast38386_PlaylistManager.isLoadingOrExpanding(this);
		// When the manager is idle, an expandable playlist is loaded through it, while a plain one
		// is built synchronously from the resource arrays and shown at once.
		if (!loadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38386_track_types, R.array.Podcast38386_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean isViewingContent = showingTrackInfo || needsPlaylistService;
				long maxAgeMillis = isViewingContent ? 0L : 86400000L;
				loadPlaylistService(maxAgeMillis);
			} else {
				// The id and item class must match the ones used in loadPlaylistFromResources so
				// isSamePlaylist treats both sources as one playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast38386/podcast_playlist_42";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast38386_track_files, R.array.Podcast38386_track_titles, R.array.Podcast38386_track_descriptions, R.array.Podcast38386_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.callara.Podcast38386_Episode";
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// The manager is already busy, so its broadcast will deliver the playlist; only a
			// fresh launch recomputes expandability, since restored state already holds it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38386_track_types, R.array.Podcast38386_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh progress while an expansion runs, matching hideRefreshAction on
			// PLAYLIST_EXPANDED or an expansion error.
			if (Podcast38386_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Stores the current display rotation in lastRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DESCRIPTION_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder fragmentBuilder = new AlertDialog.Builder(this);
				AlertDialog fragmentDialog = fragmentBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both dismissal paths clear showingTrackInfo so onSaveInstanceState stops
						// restoring the dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				dialog = fragmentDialog;
				break;

			case GETTING_TRACK_INFO:
				ProgressDialog p = new ProgressDialog(this);
				dialog = p;
				p.setMessage(getString(R.string.getting_track_info));
				p.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the cached dialog, so
				// the next request builds a fresh one.
				p.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});
				break;


			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts the refresh progress that showRefreshAction asked for before this menu item
			// existed.
			if (startProgressWhenReady) showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent newActivityIntent = null;
		boolean startingActivity = true;
		boolean setRepeatMode = false;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		int menuItemId = item.getItemId();
		switch (menuItemId) {
			case R.id.repeat_mode_off:
				// Repeat items are handled only with a playlist; the mode is applied after the
				// switch through setRepeatMode with no toast.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode = true;
				} else {
					startingActivity = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode = true;
				} else {
					startingActivity = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode = true;
				} else {
					startingActivity = false;
				}
				break;

			case R.id.shuffle_mode_on:
				// Shuffle items are left unhandled, so the base class receives them.
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				startingActivity = false;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				startingActivity = false;
				break;

			case R.id.preferences:
				newActivityIntent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.goto_current_track:
				// Opens the episode screen at the current track only when the service is playing
				// this playlist; the playlist is passed through the manager's static slot rather
				// than the intent.
				if (playlist != null && audioService != null) {
					boolean sameAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (sameAudioServicePlaylist && currentIndex != -1) {
						newActivityIntent = new Intent(this, Podcast38386_Episode.class);
						newActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						newActivityIntent.putExtra("TRACK_INDEX", currentIndex);
						Podcast38386_PlaylistManager.setCurrentPlaylist(playlist);
						// Breaking here skips the "no current track" toast below.
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// Saves the scroll position first, since the expansion replaces the list content.
				saveListPosition();
				loadPlaylistFromResources();
				logPlayEvent();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.share:
				String listeningToText = "";
				// Prefers the service's now-playing text plus the item URI; the placeholder
				// no_track text is not shared.
				if (audioService != null && audioService.hasActiveTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						listeningToText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (listeningToText.length() > 0) listeningToText += " ";
						listeningToText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningToText = buildListeningToText(playlist.getCurrentItem());
				}
				// Falls back to the screen's resource name so the share text is never empty.
				if (listeningToText.length() == 0) {
					String fallbackTitle = ResourceLookup.getName(this, listFilterIndex);
					listeningToText = getString(R.string.listening_to, fallbackTitle);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(intent);
				break;

			default:
				startingActivity = false;
				break;

		}

		if (setRepeatMode) setRepeatMode(repeatMode, null);

		if (newActivityIntent != null) startActivity(newActivityIntent);

		// The base class is consulted only for items not handled above.
		return startingActivity || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DESCRIPTION_DIALOG:
				// Each section (artist, album, year, stream info, description) shows its heading,
				// divider line and text only when its value is non-empty, and hides all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView, itemView;

					titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String trackTitle = trackInfoTitle;
						if (trackTitle == null || trackTitle.length() == 0) trackTitle = getString(R.string.track_has_no_title);
						titleView.setText(trackTitle);
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
						if (itemView != null) {
							itemView.setText(trackInfoArtist);
							itemView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (itemView != null) itemView.setVisibility(View.GONE);
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
						if (itemView != null) {
							itemView.setText(trackInfoAlbum);
							itemView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (itemView != null) itemView.setVisibility(View.GONE);
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (itemView != null) {
							itemView.setText(trackInfoYear);
							itemView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (itemView != null) itemView.setVisibility(View.GONE);
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (itemView != null) {
							itemView.setText(trackInfoShoutcast);
							itemView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (itemView != null) itemView.setVisibility(View.GONE);
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
						if (itemView != null) {
							itemView.setText(trackInfoDescription);
							itemView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out;
								// scrolling immediately would be clamped to the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
						if (itemView != null) itemView.setVisibility(View.GONE);
					}
				}
				break;

			case GETTING_TRACK_INFO:
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// Live streams are fetched with Downloader unless their URI equals
					// lastBadHtml, in which case empty stream info is shown without a request.
					if (trackItem.type.isLiveStream()) {
						boolean isNewBadHtml = isNewBadHtml(trackItem.uri);
						if (isNewBadHtml) {
							pendingTrackItem = trackItem;
							StreamTaskListener listener = new StreamTaskListener(this, trackItem);
							Downloader task = new Downloader(listener);
							pendingTask = task;
							task.execute(trackItem.uri);
						} else {
							StreamInfo badStreamInfo = StreamInfo.empty();
							showTrackInfo(trackItem, badStreamInfo);
						}
					} else {
						pendingTrackItem = trackItem;
						AssetTaskListener listener = new AssetTaskListener(this, trackItem);
						// Asset items are read through a file descriptor from the app's assets,
						// prefixed by the playlist folder; for example folder "audio" and uri
						// "ep1.mp3" open "audio/ep1.mp3", while a null or empty folder opens
						// "ep1.mp3".
						if (trackItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try {
								String assetPath = trackItem.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !("".equals(audioFolder))) {
									assetPath = audioFolder + "/" + assetPath;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
								assetTask.execute(assetFileDescriptor);
							} catch (IOException e) {
								// On failure the pending fetch is cleared and the dialog removal
								// is posted, so it runs after this prepare call returns.
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO);
											String loadErrorMessage = getString(R.string.error_could_not_get_track_info, trackItem.uri);
											Toast.makeText(Podcast38386.this, loadErrorMessage, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							// Other items, neither live streams nor assets, go to StreamInfoTask
							// with the item's URI.
							StreamInfoTask task = new StreamInfoTask(listener);
							pendingTask = task;
							task.execute(trackItem.uri);
						}
					}
				} else {
					// No pending item, for example after a restore with nothing saved, gives an
					// error toast instead of a fetch.
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO);
								String loadErrorMessage = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(Podcast38386.this, loadErrorMessage, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;

			default:
				break;

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackMenuItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean sameAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (sameAudioServicePlaylist && currentIndex != -1) enabled = true;
			}
			currentTrackMenuItem.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestCode2, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestCode2, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestCode2, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}

		// Pending values are cleared for every result, granted or not, including codes passed to
		// the base class.
		pendingRequestCode = -1;
		pendingRequestCode2 = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Podcast38386_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no key is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reads the default play mode preference into preferredPlayerType on each start.
		preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);

		// Both flags are checked so a bind still waiting for its callback is not repeated.
		if (!audioServiceBound && !audioServiceStarting) {
			audioServiceStarting = true;
			Intent i = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent i = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			startService(i);
			bindService(i, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38386_cache.dat");
		}

		// Receivers are created only when the field is null; onStop nulls them after
		// unregistering, so each start registers them exactly once.
		if (audioCacheServiceReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			statusFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			statusFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			statusFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			statusFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			statusFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			statusFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) localBroadcastManager.registerReceiver(audioCacheServiceReceiver, statusFilter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			statusFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			statusFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			statusFilter.addAction("com.callara.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.Podcast38386.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callara.Podcast38386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callara.Podcast38386.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callara.Podcast38386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callara.Podcast38386.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Skips saving while the manager is already saving or expanding, so two writes of the
			// same JSON file do not overlap.
			boolean isSaving = Podcast38386_PlaylistManager.isSavingOrExpanding(this);
			if (!isSaving) {
				savePlaylist();
			}
		}

		// Cancelled before unbinding because the task reads the service fields from its background
		// thread.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (audioServiceBound || audioServiceStarting) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService(null);
		}
		// Saved while audioCacheService still refers to the bound service, before the field is
		// cleared below.
		AudioCacheService.saveCache(this, audioCacheService);

		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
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

		// Cleared so the views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh progress and forgets any deferred start.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED; setAsSound needs it.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True only when both services are known and the service's playlist is this one; it routes
	 * prev and next and filters AudioServiceReceiver broadcasts.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean sameAudioServicePlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return sameAudioServicePlaylist;
	}

	/**
	 * False for a null URI or one equal to lastBadHtml, true otherwise.
	 */
	private boolean isNewBadHtml(String badHtml) {
		boolean result = badHtml != null && !badHtml.equals(lastBadHtml);
		return result;
	}

	private static String logPlayEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Each call cancels the previous task before replacing the field with a new one.
	 */
	private void startCacheRefresh() {
		// cancel(true) interrupts the old task; its loops also poll isCancelled, and onPostExecute
		// skips the redraw for a cancelled task.
		if (cacheRefreshTask != null) cacheRefreshTask.cancel(true);
		cacheRefreshTask = new CacheRefreshTask();
		if (cacheRefreshTask != null) cacheRefreshTask.execute();
	}

	// Hands the newly loaded playlist to the audio service, keeping the service's current track position.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// In the playlist manager receiver's calls the playlist field already holds
				// newPlaylist; when the service's playlist is not equal to it, the index is
				// reconciled, and a different playlist id returns without touching the service.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Keeps the service's index when it still points at the service's current
					// item; otherwise the current item is looked up in the new playlist, first by
					// item and then by URI. For example, if the playing episode moved from index 3
					// to 5 after a refresh, indexOf yields 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached whether or not the service had a playlist, so the service always ends up
			// holding the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's id, modes and item class,
	 * then asks it to expand the resource arrays and save the result to JSON.
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent("com.callara.Podcast38386.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38386_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast38386/podcast_playlist_42";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.callara.Podcast38386_Episode";
		Podcast38386_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38386_track_files);
		intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38386_track_titles);
		intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38386_track_descriptions);
		intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38386_track_types);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38386_playlist.json");
		intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
		// it.
		showRefreshAction();
	}

	/**
	 * Binds the current playlist to the list, creating the adapter on the first call, then
	 * restores the scroll position and handles any pending auto-play.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) return;
		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38386);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) adapter.setCacheService(audioCacheService);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused on a different playlist; for example, a service
				// paused on this same playlist is not restarted, though the request is still
				// consumed.
				if (audioService.isStopped() || audioService.isPaused() && !sameAudioServicePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayPending) {

				boolean sameAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAudioServicePlaylist)
					playTrack(0);
			} else {
				// No auto-play request, so the flags are left as they are.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Reads the index saved by saveListPosition from this activity's private preferences,
	 * defaulting to the top of the list.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Also stores the playback state name and the current track; commit writes
						// synchronously.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}

	/**
	 * Makes the index current and asks the service to play it, resuming from a saved cache
	 * position when one is 0 or more.
	 */
	private void playTrack(int index) {

		// The local index changes even when the service is not bound and nothing is played.
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) item = adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.callara.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int position = audioCacheService.getPosition(item.uri);
				if (position >= 0) {
					intent.putExtra("com.callara.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			trackTitleView = null;
			// Binds with the play intent when no binding exists, so the connection callback later
			// picks up this service.
			if (!audioServiceBound) {
				audioServiceStarting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, and the only callers pass the three types from the sound request
	 * flow.
	 */
	private String soundTypeName(int type) {
		int result;

		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				result = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				result = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				result = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(result);
	}

	/**
	 * First step of the sound request chain: parks the request and explains why the app needs to
	 * modify system settings.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestCode2 = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system page for this package; the answer returns to
						// onActivityResult as REQUEST_MANAGE_WRITE_SETTINGS.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.callara"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestCode2 = -1;
						break;

				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestCode2 = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android M there is no runtime write-settings permission, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Completes an info fetch: clears the pending fetch, then on the main thread swaps the
	 * progress dialog for the description dialog.
	 */
	void showTrackInfo(AudioItem item, StreamInfo shoutcast) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			final AudioItem trackItem = item;
			final StreamInfo shoutcastInfo = shoutcast;
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO);
					String shoutcastText;
					// Stream info other than the shared empty() instance adds the station name and
					// listener stats; empty() leaves only the item title.
					if (shoutcastInfo != null && shoutcastInfo != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");
						String name = shoutcastInfo.getSongTitle();
						if (name.length() > 0) {
							// A non-empty song title goes under the station title after a blank
							// line, for example "Station", separator, separator, "Song".
							trackInfoTitle = trackItem.title + separator + separator + name;
						} else {
							trackInfoTitle = trackItem.title;
						}

						// A non-zero status reads as online, zero as offline.
						int statusId = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						shoutcastText = getString(statusId)
								+ separator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
								+ separator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
								+ separator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
								+ separator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					// Only stream info and description are filled here; the other sections are
					// emptied so the dialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DESCRIPTION_DIALOG);
					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Sends the item to SetRingtoneService after checking, in order, external storage, playlist,
	 * valid index, non-live item and phone support; each failure shows its own toast.
	 */
	private void setAsSound(int trackIndex, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed on devices without phone service.
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts from SEQUENTIAL and consults the playlist or the service only when that starting
	 * value is null.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the playlist and persists it under REPEAT_MODE in the
	 * shared "com.callara.SoundBoardActivity" preferences; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences sharedPreferences = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside taps go to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		AlertDialog permissionExplanationDialog = alertDialogBuilder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		permissionExplanationDialog.show();
	}

	/**
	 * The playlist travels to the manager through the static setCurrentPlaylist slot rather than
	 * inside the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.callara.Podcast38386.PlaylistManager.action.SAVE", null, this, Podcast38386_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38386_playlist.json");
		Podcast38386_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean hasPhoneService() {
		boolean hasPhoneService = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as none.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasPhoneService = true;
		}
		return hasPhoneService;
	}

	/**
	 * Remembers the text so onSaveInstanceState keeps it, and looks up the title view lazily.
	 */
	private void showStatusText(String loadErrorMessage) {
		statusText = loadErrorMessage;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(loadErrorMessage);
	}

	/**
	 * If the refresh menu item does not exist yet, the start is deferred and onCreateOptionsMenu
	 * performs it.
	 */
	private void showRefreshAction() {
		boolean deferStart = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			deferStart = false;
		}
		startProgressWhenReady = deferStart;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Opens the episode screen for the tapped index after an interstitial, passing the playlist
	 * through the manager's static slot; negative indexes are ignored.
	 */
	@Override
	public void onEpisodeClick(int episodeIndex) {
		if (episodeIndex >= 0) {
			Intent intent = new Intent(Podcast38386.this, Podcast38386_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			int trackIndex = episodeIndex;
			intent.putExtra("TRACK_INDEX", trackIndex);
			Podcast38386_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityLauncher launcher = new ActivityLauncher(Podcast38386.this, intent);
			AdLoader.showInterstitial(Podcast38386.this, launcher);
		}
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int groupId) {
		// Check to see whether this item supports an actions menu
		if (playlist == null || !playlist.isValidIndex(groupId)) return;
		AudioItem item = playlist.getItem(groupId);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		boolean itemIsCurrent = false;
		// Without a bound cache service only the share entry is offered.
		if (audioCacheService != null) {
			if (item != null && item.isRemote() && !item.isLocalFile()
					&& !audioCacheService.isDownloaded(item.uri)) {

				if (downloadMenuEnabled) {
					String key = item.uri;
					boolean canDownload = false;
					CacheItem.CacheState state;
					if (audioCacheService != null) {
						state = audioCacheService.getStatus(key);
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing, and download-and-play is also hidden while it streams.
						canDownload = state != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
					}

					if (canDownload) {
						CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
						if (cacheState != CacheItem.CacheState.STREAMING) {
							menu.add(11, groupId, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, groupId, 0, R.string.audio_context_menu_download);
					}
				}

				boolean isDownloading = false;
				if (audioCacheService != null) {
					String key = item.uri;
					isDownloading = audioCacheService.getStatus(key) == CacheItem.CacheState.DOWNLOADING;
				}
				if (isDownloading) {
					menu.add(13, groupId, 0, R.string.audio_context_menu_cancel_download);
				}

				boolean canStream = false;
				if (audioCacheService != null) {
					String key = item.uri;
					CacheItem.CacheState state = audioCacheService.getStatus(key);
					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing.
					canStream = state != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
				}
				if (canStream) {
					menu.add(14, groupId, 0, R.string.audio_context_menu_stream);
				}

				itemIsCurrent = false;
				boolean sameAudioServicePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				if (sameAudioServicePlaylist) itemIsCurrent = playlist.isCurrentIndex(groupId);
				if (itemIsCurrent && audioService.isPlaying()) {
					menu.add(16, groupId, 0, R.string.audio_context_menu_pause);
				}
				// Rewind uses the live position for the current track and the cache's stored
				// position for any other track.
				if (itemIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, groupId, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, groupId, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (audioCacheService.getPosition(item.uri) > 0) {
						menu.add(18, groupId, 0, R.string.audio_context_menu_rewind);
					}
				}
			} else {
				// Local, asset or downloaded items use the playlist's recorded playback state
				// rather than live service queries.
				itemIsCurrent = false;
				boolean sameAudioServicePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				if (sameAudioServicePlaylist) itemIsCurrent = playlist.isCurrentIndex(groupId);
				AudioService.PlaybackState playbackState = playlist.playbackState;
				boolean isPlaying = itemIsCurrent && playbackState == AudioService.PlaybackState.Playing;
				if (!isPlaying) {
					menu.add(15, groupId, 0, R.string.audio_context_menu_play);
				}
				if (itemIsCurrent) {
					if (playbackState == AudioService.PlaybackState.Playing
							|| playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(16, groupId, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(17, groupId, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, groupId, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getPosition(item.uri) > 0) {
					menu.add(18, groupId, 0, R.string.audio_context_menu_rewind);
				}

				// Delete appears only for items the cache reports as downloaded.
				if (item != null && audioCacheService.isDownloaded(item.uri)) {
					menu.add(19, groupId, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (canShare) {
			menu.add(4, groupId, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String result = getString(R.string.Podcast38386_activity_title);
		return result;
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
		// Asks the shared navigation helper whether the parent is reachable, passing "material".
		boolean canReachParent = sActivityHelper.isReachable(this, "material");
		return canReachParent;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		int layoutId = R.layout.audio_main;
		setContentView(layoutId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.callara.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results by adopting its playlist, falling back to
	 * expansion, or stopping the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.callara.Podcast38386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked against the old playlist before it is replaced: with no service, or a
				// service on a different playlist, the service is not updated below.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The loaded playlist comes from the manager's static slot; its repeat mode is
				// reset to OFF and its shuffle mode set from currentShuffleMode before it is used.
				Playlist loadedPlaylist = Podcast38386_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// The loaded playlist is written back to JSON straight away.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			}
			// No saved playlist, so the resources are expanded instead, which ends in
			// PLAYLIST_EXPANDED.
			if ("com.callara.Podcast38386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadPlaylistFromResources();
				return;
			}
			if ("com.callara.Podcast38386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast38386_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Same adoption as for a loaded playlist, without the save, since the
					// expansion was requested with SAVE_AFTER_EXPANDING.
					refreshAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
				return;
			}
			if (!"com.callara.Podcast38386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.callara.Podcast38386.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must be a PlaylistStatus name; any other string makes
					// valueOf throw IllegalArgumentException.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the list when cache entries change state, when a cache file finishes loading, and on
	 * deletions and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String key = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (key != null && key.length() > 0 && playlist != null) {
					playlist.indexOfUri(key);
				}
			} else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				String key = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// The deletion toast appears only when the deleted URI belongs to this
					// playlist.
					boolean isPlaylistTrack = playlist != null && playlist.indexOfUri(key) != -1;
					if (isPlaylistTrack) {
						Toast.makeText(Podcast38386.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files chosen in onStart and in the cache connection
					// trigger a refresh.
					boolean cacheLoaded = filename.equals("audio_cache.dat") || filename.equals("Podcast38386_cache.dat");
					if (cacheLoaded) {
						startCacheRefresh();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast38386.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	/**
	 * Mirrors playback broadcasts into the list, seek bar and status line, ignoring all of them
	 * unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean sameAudioServicePlaylist = isPlayingCurrentPlaylist();
			if (!sameAudioServicePlaylist) return;
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.callara.extra.STATE");
				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					// Uses the position carried by the broadcast, 0 if the extra is missing.
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null) {
						String positionText = TimeFormatter.formatTime(seekPosition);
						currentTimeView.setText(positionText);
					}
				}
			} else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.callara.broadcast.ERROR".equals(action)) {
				String loadErrorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (loadErrorMessage != null) {
					// Playback errors appear in the track title line and are kept for
					// instance-state restore.
					showStatusText(loadErrorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the live player
	 * state, returning whether any entry changed so the list is redrawn only when needed.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

		public CacheRefreshTask() {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Skipped when cancelled, since a newer task or onStop has taken over.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// Read once, because onStop may clear the field while this runs.
			final AudioCacheService audioCacheService = Podcast38386.this.audioCacheService;
			final Playlist playlist = Podcast38386.this.playlist;
			if (playlist != null && audioCacheService != null) {
				boolean cacheAllowed = StorageUtils.isExternalStorageAvailable();
				boolean autoDownloadEnabled = StorageUtils.isDownloadAllowed();
				// With a playback service, cache states are also aligned with what is playing;
				// without one, only the file checks in the second loop run.
				if (audioService != null) {
					boolean sameAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					AudioItem currentItem;
					if (sameAudioServicePlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						// For a foreign playlist an empty item stands as the current item when
						// matching each row.
						currentItem = AudioItem.empty();
					}
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String key = item.uri;
						boolean itemIsCurrent = item.isSameAs(currentItem);
						if (audioCacheService.containsEntry(key)) {
							CacheItem playerItem = audioCacheService.getItem(key);

							// An entry flagged as downloaded whose file no longer exists loses its
							// flag; for example fileName "x.mp3" with no such file in the cache
							// path gives setFlag false and changed true.
							if (playerItem.downloaded) {
								boolean fileExists = cacheAllowed
										&& audioCacheService != null
										&& playerItem.fileName != null
										&& playerItem.fileName.length() > 0
										&& new File(audioCacheService.getFilePath(playerItem.fileName)).exists();

								if (!fileExists) {
									audioCacheService.setFlag(key, false);
									changed = true;
								}
							} else if (playerItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = cacheAllowed
										&& audioCacheService != null
										&& playerItem.fileName != null
										&& playerItem.fileName.length() > 0
										&& (new File(audioCacheService.getFilePath(playerItem.fileName)).exists());
								if (fileExists) {
									audioCacheService.setFlag(key, true);
								} else {
									audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = playerItem.state;
							// Queued remote, non-live items start downloading only when automatic
							// downloads are allowed.
							if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream())
									audioCacheService.download(item.uri, false);
							} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								// A stale PLAYING or STREAMING mark on any item that is not the
								// current track of this playlist becomes STOPPED.
								if (!sameAudioServicePlaylist || !itemIsCurrent) {
									audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current track takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED when paused, and no change when stopped.
						if (sameAudioServicePlaylist && itemIsCurrent) {
							CacheItem.CacheState newState;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else if (audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}

							audioCacheService.setStatus(key, newState);
							changed = true;
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String key = item.uri;
						if (audioCacheService.containsEntry(key)) {
							CacheItem playerItem = audioCacheService.getItem(key);
							if (playerItem.downloaded) {
								boolean fileExists = cacheAllowed
										&& audioCacheService != null
										&& playerItem.fileName != null
										&& playerItem.fileName.length() > 0
										&& (new File(audioCacheService.getFilePath(playerItem.fileName)).exists());
								// Consistent entries are skipped, so only actual corrections set
								// changed.
								if (fileExists) continue;
								audioCacheService.setFlag(key, false);
							} else if (playerItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = cacheAllowed
										&& audioCacheService != null
										&& playerItem.fileName != null
										&& playerItem.fileName.length() > 0
										&& (new File(audioCacheService.getFilePath(playerItem.fileName)).exists());

								if (fileExists) {
									audioCacheService.setFlag(key, true);
								} else {
									audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}

							changed = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return changed;
		}
	}

}
