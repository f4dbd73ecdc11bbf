/*
 * Presents a podcast episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting for it through two bound services: AudioService plays tracks, and AudioCacheService
 * tracks downloaded files, cache states and saved positions. The playlist either comes straight
 * from resource arrays in onCreate or is loaded and expanded by Podcast38349_PlaylistManager. The
 * manager's local broadcasts replace the playlist field, hand it to the audio service and rebuild
 * the adapter. onStart binds both services and registers four broadcast receivers, and onStop
 * saves the playlist and cache, unbinds and unregisters in turn. Buttons and menus become intents
 * to, or direct calls on, the bound services, and CacheSyncTask reconciles cache entries with
 * files on disk and the player's state.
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
import java.util.Date;

/**
 * Acts as the click listener for the player buttons and, through the PlaylistAdapter built in
 * refreshAdapter with this activity passed three times, as the row click and context menu
 * callback. Every handler reads the shared playlist, audioService and audioCacheService fields,
 * any of which may still be null before binding or loading finishes.
 */
public class Podcast38349 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Asks for track 0 to be played once both the audio service and the playlist exist. Whichever
	 * of onServiceConnected or refreshAdapter sees both first consumes it and resets it to false,
	 * so playback starts only once.
	 */
	private boolean autoPlayPending;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	/**
	 * Uri of the last live stream whose info download reported an error, so isNewHtml can skip
	 * fetching it again. It is volatile so a write from the download callback, which may run on
	 * another thread, is seen by the UI thread, and it is kept in the saved instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Refresh item captured in onCreateOptionsMenu; null while the menu is not built or when the
	 * refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation asked for before refreshMenuItem existed, so onCreateOptionsMenu
	 * can start it later; it is also saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
	 * be expanded by the manager.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist resources allow expansion through the manager; it gates the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * True while the track info dialog is up. OK or cancel clears it, it is saved across
	 * recreation, and onPrepareDialog checks it before filling the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text put in the track title view by showStatusText, saved and re-applied on recreation.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Set true when the system asks for a non-configuration instance, and back to false in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Cleared together with the adapter's cache link when the cache service connection is lost.
	 */
	private CacheSnapshot cacheSnapshot;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarSwatch;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Resource id from ResourceLookup.getId, looked up once in onCreate. Its name is the fallback
	 * subject of share texts when no track can be described.
	 */
	int defaultTitleId = -1;
	/**
	 * Together with the field below, carries one ringtone request across the settings screen, the
	 * rationale dialog and the permission prompt: a request code of 1, 2 or 3 and a list position.
	 * A value of -1 in both means none is pending, and every exit path resets them.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemPosition = -1;
	/**
	 * The requested flag stops onStart from binding a second time while a bind is in flight. The
	 * bound flag is set only once onServiceConnected runs, and onStop resets both after unbinding.
	 */
	private boolean cacheServiceBindRequested;
	private boolean cacheServiceBound;
	private Toast toast = null;
	private CacheSyncTask cacheSyncTask;
	/**
	 * This scroll offset and the six strings below hold the track info dialog's content. They let
	 * onPrepareDialog fill the dialog and let onSaveInstanceState carry it through recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is under way. It is saved in the
	 * instance state so onCreate knows info is to be shown again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running fetch behind the progress dialog, cancelled when that dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;

	private int sentinelA = -536870913;
	private int sentinelB = -536870913;
	/**
	 * serviceBound is true between onServiceConnected and either onStop or a lost connection.
	 * serviceBindRequested stops onStart from binding twice before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Ids of the managed dialogs: the info dialog itself and the progress dialog shown while its
	 * data is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Permission request codes, one per ringtone type
	private static final int REQUEST_PERMISSION_WRITE_EXT_STORAGE_RT = 1;
	private static final int REQUEST_PERMISSION_WRITE_EXT_STORAGE_NT = 2;
	private static final int REQUEST_PERMISSION_WRITE_EXT_STORAGE_AT = 3;

	// Ringtone types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * These values, 1, 2 and 4, differ from the request codes 1, 2 and 3 above, so
	 * handleRingtoneRequest and onRequestPermissionsResult translate code 3 to type 4.
	 * getRingtoneTypeName accepts only these three.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	// Context menu groups
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	/**
	 * The groups from here on are the ones populateContextMenu offers. Each added item carries the
	 * row position as its item id, which onContextItemSelected reads back while switching on the
	 * group.
	 */
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_STREAM = 14;
	private static final int CONTEXT_GROUP_PLAY = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_REWIND = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	/**
	 * 86400000 ms is 24 hours. It is the maximum age handed to the manager for ordinary loads,
	 * while onCreate passes 0 when track info is on screen.
	 */
	private static final long PLAYLIST_MAXIMUM_AGE = 86400000L;
	/**
	 * Id given to every playlist built in this class; createPlayIntent forwards a playlist's id to
	 * the audio service.
	 */
	private static final String PLAYLIST_NAME = "Podcast38349/podcast_playlist_55";
	/**
	 * Playlist file the manager loads, saves and expands into; the same name travels in the load
	 * PendingIntent built by createPlayIntent.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast38349_playlist.json";
	/**
	 * Both cache filenames are passed to the cache service on each connect and onStart, and a
	 * LOADED broadcast naming either of them triggers a new CacheSyncTask.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_FILENAME = "Podcast38349_cache.dat";

	/**
	 * Keys for the instance state Bundle, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TITLE = "TrackInfoTitle";
	private static final String KEY_ALBUM = "TrackInfoAlbum";
	private static final String KEY_ARTIST = "TrackInfoArtist";
	private static final String KEY_YEAR = "TrackInfoYear";
	private static final String KEY_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Launch intent extras; AutoPlayTrack names a track index to start playing once the service
	 * and playlist are ready.
	 */
	private static final String PARAM_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String PARAM_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Feature switches: ringtone, notification and alarm actions run only when their flag is true.
	 * shareEnabled controls the share row in the context menu, and shareMenuEnabled controls the
	 * share action in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Gates the two download rows of the context menu; as a static boolean it starts out false.
	 */
	private static boolean downloadEnabled;

	/**
	 * Keys in the activity's private preferences from getPreferences, written by saveListPosition;
	 * REPEAT_MODE goes instead into the named preferences file used in setRepeatMode.
	 */
	private static final String PREFKEY_LIST_INDEX = "listIndex";
	private static final String PREFKEY_PLAYER_STATE = "playerState";
	private static final String PREFKEY_CURRENT_TRACK = "currentTrack";
	private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Next visibility that blinkTask gives the time label. Each run applies it and then flips it,
	 * so the label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Static helper used by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Created with no Looper argument while the activity is constructed on the main thread.
	 * Runnables posted from background task callbacks therefore run on the UI thread, where
	 * dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is read only on a
	 * fresh start, so recreation does not replay it, and it is cleared once used.
	 */
	private int autoPlayTrack = -1;

	// Stream whose volume the hardware volume keys control in this activity.
	private static final int MEDIA_VOLUME_STREAM = AudioManager.STREAM_MUSIC;

	/**
	 * Blink step driven by BlinkTimer; it does nothing until the time label has been looked up.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time label from the service position, then re-posts itself on the
	 * seek bar every 1000 ms while the service reports playing. Once playback stops the chain
	 * ends, and the runnable has to be posted again to resume. Nothing happens while the service
	 * or the seek bar is missing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Current playback position, or -1 if there is none
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						// The label is looked up lazily and cached; onStop clears seekBar but
						// keeps this reference.
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(position));
						}
					}
					else {
						// With no position the label resets to 0:00, and the bar is given the -1
						// as its progress.
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						// Schedule the next update while playing
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Bind callbacks for AudioService. On connect they merge the activity's playlist with the
	 * service's, start a cache sync and run any pending auto play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				// An empty service takes this activity's playlist. A service already holding the
				// same playlist keeps its own instance, which replaces ours and goes to the
				// adapter, so the current index and state come from the service. A service on a
				// different playlist is left alone.
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (playlist.isSamePlaylist(pl)) {
					playlist = pl;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(pl);
					}
				}
				// A fresh sync, now that the audio service is known, lets CacheSyncTask mark the
				// playing item and reset stale PLAYING or STREAMING entries.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// An explicit track index wins over the generic auto-play request. Both are
				// cleared, so the start happens once even if refreshAdapter runs later.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so the visibility of goto_current_track reflects the new
			// service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// this is called when the service unexpectedly stops running
			serviceBound = false;
		}
	};
	/**
	 * Bind callbacks for AudioCacheService. On connect they name the cache files, wire the adapter
	 * to the service and start a cache sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			audioCacheService.preloadFile(CACHE_FILENAME);
			// When the audio service already plays this playlist, it is marked active again.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			// The adapter may not exist yet while the playlist is still loading; refreshAdapter
			// passes the cache service on when it creates the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been unexpectedly disconnected -- that is,
			// its process crashed.
			cacheServiceBound = false;
			// Drops the snapshot and unhooks the adapter from the cache, so rows stop reading
			// cache state from the lost service.
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Wraps createPlayIntent in a service PendingIntent. onContextItemSelected gives it to the
	 * cache service as the action to run once a download finishes.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
		// Flags 0 means a PendingIntent that already exists for the same request code and intent
		// is reused. Callers pass a fresh code from IdGenerator.nextId() to get a separate one.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
	 * playlist id, the manager's action prefix and any non-empty title. It also carries a
	 * PendingIntent asking the manager to load PLAYLIST_FILENAME, so whoever runs the play intent
	 * can get the saved playlist loaded. The nested PendingIntent takes a fresh IdGenerator id as
	 * its request code, so it is not merged with an earlier one.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast38349_PlaylistManager.getActionPrefix());
		if (trackTitle != null && ! trackTitle.isEmpty()) {
			intent.putExtra("com.callara.extra.TITLE", trackTitle);
		}

		Intent playlistIntent = Podcast38349_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		PendingIntent loadIntent = PendingIntent.getService(context, IdGenerator.nextId(), playlistIntent, 0);
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadIntent);
		return intent;
	}

	/**
	 * Builds the share line for one track: the title, then album, artist and formatted date in
	 * parentheses when present, then a space and the track uri, all inside the listening_to
	 * string. With title "Ep 1", no album, artist "Ann", no date and uri "a.mp3", the inserted
	 * part is "Ep 1 (Ann) a.mp3". With no title only the uri is used, and with neither an empty
	 * string is inserted.
	 */
	private String describeTrack(AudioItem track) {
		String trackName = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String albumName = track.album;
				String artistName = track.artist;
				String yearStr = track.date;

				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasYear = yearStr != null && yearStr.length() > 0;
				// A comma goes before each part except the first one present, so a track without
				// an album opens the bracket with the artist, and a date-only track opens it with
				// the date.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += albumName;
						if (hasArtist) {
							title += ", " + artistName;
						}
						if (hasYear) {
							// DateParser turns the stored date text into a Date, which DateUtils
							// shows as an abbreviated date in the device's locale.
							Date date = DateParser.parse(yearStr);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist) {
						title += artistName;
						if (hasYear) {
							Date date = DateParser.parse(yearStr);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear) {
						Date date = DateParser.parse(yearStr);
						title += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// The title is non-empty at this point, so a single space always separates it from
				// the uri.
				if (title.length() > 0) {
					title += " ";
				}
				trackName = title + track.uri;
			}
			else {
				String name = track.uri;
				if (name != null && name.length() > 0) {
					trackName = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Runs a ringtone request once storage permission is held; newType is one of the request codes
	 * 1 to 3, not a ringtone type. With permission granted, it maps the code to a type, sets the
	 * ringtone and clears the pending fields. Otherwise it keeps the fields and either shows a
	 * rationale dialog whose OK asks again or asks at once, using the code as the request code.
	 * onRequestPermissionsResult then continues from the saved position.
	 */
	private void handleRingtoneRequest(int newType, int position) {
		pendingRingtoneType = newType;
		pendingItemPosition = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED) {
			switch (newType) {
				case REQUEST_PERMISSION_WRITE_EXT_STORAGE_RT:
					setItemAsRingtone(position, RINGTONE_TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_WRITE_EXT_STORAGE_NT:
					setItemAsRingtone(position, RINGTONE_TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_WRITE_EXT_STORAGE_AT:
					setItemAsRingtone(position, RINGTONE_TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingItemPosition = -1;
		}
		else {
			// Permission has not been granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user. This would happen if the user denied the
				// permission previously, but didn't check the "don't ask again" box.
				DialogInterface.OnClickListener okClickListener
						= new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only OK goes on to the system prompt; Cancel and any other button end
						// the request and clear the pending fields.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast38349.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// fall through
							default:
								pendingRingtoneType = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				};
				// Backing out of the dialog counts as a refusal.
				DialogInterface.OnCancelListener cancelListener
						= new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemPosition = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), okClickListener, cancelListener);
			}
			else {
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, newType);
			}
		}
	}

	/**
	 * Sends a LOAD request for PLAYLIST_FILENAME to the manager service with the given maximum
	 * age. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled
	 * by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.callara.Podcast38349.PlaylistManager.action.LOAD", null, this,
				Podcast38349_PlaylistManager.class);
		loadIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills and opens the info dialog for a live stream. Because it may be called from a download
	 * callback, the dialog work is posted to the UI thread handler. The task and pending item are
	 * cleared first, so the progress dialog's cancel handler and onSaveInstanceState no longer see
	 * a fetch in progress.
	 */
	private void showTrackInfo(final AudioItem track, final StreamInfo si) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String shoutcastStatus;
					// StreamInfo.empty() is compared by reference and handled like null: only the
					// track title is shown, and the stream status section stays hidden.
					if (si != null && si != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");
						// A non-empty song title goes under the track title after a blank line.
						// The status block then lists online state, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						trackInfoTitle = si.getSongTitle().length() > 0
								? track.title + separator + separator + si.getSongTitle() : track.title;
						shoutcastStatus = getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								separator +
								getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) +
								separator +
								getString(R.string.metadata_peak_listeners, si.peakListeners) +
								separator +
								getString(R.string.metadata_max_listeners, si.maxListeners) +
								separator +
								getString(R.string.metadata_bitrate, si.bitrate);
					}
					else {
						trackInfoTitle = track.title;
						shoutcastStatus = "";
					}
					trackInfoShoutcast = shoutcastStatus;
					// Live streams get no artist, album or year here, so those sections are
					// emptied and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Shows a two-button message box. OK and Cancel share one listener that tells them apart by
	 * its which argument, and backing out goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okClickListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True only when the service, a non-empty file name and an existing file at the service's path
	 * for that name all check out.
	 */
	private boolean cachedFileExists(AudioCacheService service, String fileName) {
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * False for null and for the uri that last failed, so that stream is not queried again; any
	 * other uri gives true.
	 */
	private boolean isNewHtml(String content) {
		return content != null && ! content.equals(lastBadHtml);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, then stores its enum name under
	 * REPEAT_MODE with a synchronous commit. When a message is given, it is shown through one
	 * reused Toast, so rapid taps replace the text instead of queuing toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences appPreferences = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString(PREFKEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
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
	 * Before storage is asked for, a ringtone needs permission to write system settings, which on
	 * API 23 and later is granted in a system screen. OK opens that screen for this package, and
	 * onActivityResult resumes the request from the pending fields when it returns.
	 */
	private void requestWriteSettingsForRingtone(int newType, int position) {
		pendingRingtoneType = newType;
		pendingItemPosition = position;
		DialogInterface.OnClickListener okClickListener
				= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.callara"));
						startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// fall through
					default:
						pendingRingtoneType = -1;
						pendingItemPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener
				= new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemPosition = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), okClickListener, cancelListener);
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected in it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The service keeps its own list when that list is not equal to the field and not the same
		// playlist as the new one. Otherwise, when not equal, the service's current index is kept
		// if its item still matches the playing item; failing that, the playing item is found in
		// the new list by identity, then by uri. A valid result becomes the new current index.
		// Callers set the field to the new list first, so an equal service list skips this search.
		// A service with any list then has its playback state copied over.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				if (! current.isEqualTo(playlist)) {
					if (! current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// For example, if index 3 of the service's list still holds the playing item,
					// 3 is carried over as is. If it does not, the playing item's position in the
					// new list is used, and -1 when the item is absent, which leaves the new
					// list's index unchanged.
					int index = current.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							index = newPlaylist.indexOf(nowPlaying);
							if (index == -1) {
								index = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Remembers the text for the instance state and shows it in the track title view. The view is
	 * looked up lazily because playTrackAt and onStop drop the cached reference.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Makes position the current track and asks the service to play it, adding the cache service's
	 * saved position as SEEK_TO when there is one, so a partly heard episode resumes. The item
	 * comes from the adapter, so nothing is played before the adapter exists or while the audio
	 * service is null. The service is bound again if its connection was reported lost.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				service.putExtra("com.callara.extra.TRACK_INDEX", position);
				if (audioCacheService != null) {
					int seekTo = audioCacheService.getPosition(item.uri);
					if (seekTo >= 0) {
						service.putExtra("com.callara.extra.SEEK_TO", seekTo);
					}
				}
				startService(service);
				trackTitleView = null;
				if (! serviceBound) {
					// Bind to the service if not bound yet
					serviceBindRequested = true;
					bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is
	 * valid, the item is not a live stream, and that a plain ringtone is not being set on a device
	 * without phone support. Each failure shows a toast. Then SetRingtoneService receives the
	 * item, the playlist folder and the type, and reports back by broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setItemAsRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					else if (! isPhoneCapable() && type == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a ringtone type to its display name; any value other than 1, 2 or 4 throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RINGTONE_TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
		}
		return getString(stringId);
	}

	/**
	 * True when the cache service is bound and the uri is not already queued, downloading,
	 * downloaded or playing; any other state, STREAMING included, can still be queued.
	 */
	private boolean canBeQueued(String uri) {
		CacheItem.CacheState status;
		return audioCacheService != null && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
				&& status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
	}

	private boolean isDownloading(String uri) {
		return audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Mirrors canBeQueued but excludes STREAMING instead of QUEUED, so a queued item can still be
	 * streamed.
	 */
	private boolean canBeStreamed(String uri) {
		CacheItem.CacheState status;
		return audioCacheService != null && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
				&& status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Opens the episode screen for a row; a negative id means no row and is ignored. The playlist
	 * is stored with setLoadedPlaylist before launch, and the launch goes through
	 * AdLoader.showInterstitial with an ActivityLauncher wrapping the intent.
	 */
	@Override
	public void onEpisodeClick(int id) {
		if (id < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast38349_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", id);
		Podcast38349_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds the long-press menu for one row, storing the position as each item's id; without a
	 * bound cache service only the header and share are added. Remote items not yet downloaded get
	 * download, cancel and stream entries from their cache state, plus controls based on the live
	 * service. Local or downloaded items get play, pause and stop based on playlist.playbackState,
	 * and delete when downloaded.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (audioCacheService != null) {
					// Add the menu items
					if (item != null && item.isRemote() && ! item.isLocalFile() && ! audioCacheService.isDownloaded(item.uri)) {
						if (downloadEnabled) {
							if (canBeQueued(item.uri)) {
								if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
									menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0,
											R.string.audio_context_menu_download_and_play);
								}
								menu.add(CONTEXT_GROUP_DOWNLOAD, position, 0,
										R.string.audio_context_menu_download);
							}
						}
						if (isDownloading(item.uri)) {
							menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0,
									R.string.audio_context_menu_cancel_download);
						}
						if (canBeStreamed(item.uri)) {
							menu.add(CONTEXT_GROUP_STREAM, position, 0,
									R.string.audio_context_menu_stream);
						}
						// A row counts as loaded in the player only when the service holds this
						// playlist and the row is its current index.
						boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isMediaPlayerCreated = isCurrentTrack && playlist.isCurrentIndex(position);
						if (isMediaPlayerCreated && audioService.isPlaying()) {
							menu.add(CONTEXT_GROUP_PAUSE, position, 0,
									R.string.audio_context_menu_pause);
						}
						if (isMediaPlayerCreated && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(CONTEXT_GROUP_STOP, position, 0,
									R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getCurrentPosition() > 0) {
								menu.add(CONTEXT_GROUP_REWIND, position, 0,
										R.string.audio_context_menu_rewind);
							}
						}
						else if (audioCacheService.getPosition(item.uri) > 0) {
							// A row not loaded in the player but with a saved cache position above
							// 0 still offers rewind, which clears that position.
							menu.add(CONTEXT_GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else {
						boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isMediaPlayerCreated = isCurrentTrack && playlist.isCurrentIndex(position);
						// playbackState is the copy that syncServicePlaylist takes from the
						// service, so these choices follow the last synced state rather than a
						// live query.
						AudioService.PlaybackState state = playlist.playbackState;
						if (! isMediaPlayerCreated || state != AudioService.PlaybackState.Playing) {
							menu.add(CONTEXT_GROUP_PLAY, position, 0,
									R.string.audio_context_menu_play);
						}
						if (isMediaPlayerCreated) {
							if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
								menu.add(CONTEXT_GROUP_PAUSE, position, 0,
										R.string.audio_context_menu_pause);
							}
							if (state != AudioService.PlaybackState.Stopped) {
								menu.add(CONTEXT_GROUP_STOP, position, 0,
										R.string.audio_context_menu_stop);
							}
							if (audioService != null && audioService.getCurrentPosition() > 0) {
								menu.add(CONTEXT_GROUP_REWIND, position, 0,
										R.string.audio_context_menu_rewind);
							}
						}
						else if (audioCacheService.getPosition(item.uri) > 0) {
							menu.add(CONTEXT_GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
						}
						if (item != null && audioCacheService.isDownloaded(item.uri)) {
							menu.add(CONTEXT_GROUP_DELETE, position, 0,
									R.string.audio_context_menu_delete);
						}
					}
				}
				// Share is added for any valid row, whether or not the cache service is bound.
				if (shareEnabled) {
					menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38349_activity_title);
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
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen: if permission is now granted and a request is
	 * pending, the storage permission step runs next, while a refusal drops the request. super
	 * runs for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
						handleRingtoneRequest(pendingRingtoneType, pendingItemPosition);
					}
				}
				else {
					pendingRingtoneType = -1;
					pendingItemPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player control buttons. Play hands this playlist to the service and plays its
	 * current index, or 0 without a playlist, while pause and stop go straight to the service.
	 * Previous and next go to the service while it holds this playlist; otherwise they move only
	 * the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					service.putExtra("com.callara.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					service.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					startService(service);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
			}
			else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(service);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(service);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// A missing playlist or mode counts as OFF, so the cycle runs OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF, with a toast at each step.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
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
	}

	/**
	 * Runs the action picked from populateContextMenu, where the item id is the row position and
	 * the group selects the action. Groups handled here return true, while unknown groups and an
	 * id of -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual fetch.
				case CONTEXT_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem selectedItem = null;
						selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							pendingTrackItem = selectedItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				// Each ringtone kind needs write-settings permission first and storage permission
				// second; the request code decides the ringtone type at the end.
				case CONTEXT_GROUP_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							handleRingtoneRequest(REQUEST_PERMISSION_WRITE_EXT_STORAGE_RT, position);
						}
						else {
							requestWriteSettingsForRingtone(REQUEST_PERMISSION_WRITE_EXT_STORAGE_RT, position);
						}
					}
					break;
				case CONTEXT_GROUP_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							handleRingtoneRequest(REQUEST_PERMISSION_WRITE_EXT_STORAGE_NT, position);
						}
						else {
							requestWriteSettingsForRingtone(REQUEST_PERMISSION_WRITE_EXT_STORAGE_NT, position);
						}
					}
					break;
				case CONTEXT_GROUP_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							handleRingtoneRequest(REQUEST_PERMISSION_WRITE_EXT_STORAGE_AT, position);
						}
						else {
							requestWriteSettingsForRingtone(REQUEST_PERMISSION_WRITE_EXT_STORAGE_AT, position);
						}
					}
					break;
				// Play and stream take the same path; playTrackAt passes any saved cache position
				// as the start point.
				case CONTEXT_GROUP_PLAY:
					// fall through
				case CONTEXT_GROUP_STREAM:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_GROUP_PAUSE:
					// Pause and stop act only on the row loaded in the player; for any other row
					// the selection is ignored.
					boolean isCurrentTrack = audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isMediaPlayerCreated = isCurrentTrack && playlist.isCurrentIndex(position);
					if (isMediaPlayerCreated) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(service);
					}
					break;
				case CONTEXT_GROUP_STOP:
					isCurrentTrack = audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
					isMediaPlayerCreated = isCurrentTrack && playlist.isCurrentIndex(position);
					if (isMediaPlayerCreated) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(service);
					}
					break;
				// The loaded row seeks to 0 and has its cached position reset, while any other row
				// only loses its cached position. The list is then redrawn so the row's progress
				// display updates.
				case CONTEXT_GROUP_REWIND:
					if (audioService != null && playlist != null) {
						isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
						isMediaPlayerCreated = isCurrentTrack && playlist.isCurrentIndex(position);
						boolean rewound = false;
						if (isMediaPlayerCreated) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setLevel(playlist.getUri(position), 0);
							}
							rewound = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setLevel(playlist.getUri(position), 0);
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
				// Download-then-play is allowed for remote items that are not live streams. The
				// play request travels as a PendingIntent with a fresh request code. It goes
				// either directly to the bound cache service or, when that is unbound, inside a
				// DOWNLOAD intent with AUTOPLAY set.
				case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isRemote() && ! selectedItem.type.isLiveStream()) {
							int requestCode = IdGenerator.nextId();
							PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position,
									selectedItem.title, requestCode);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
								}
								else {
									// Ask the cache service to download the item and play it afterwards
									Intent service = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									service.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
									service.putExtra("com.callara.extra.AUTOPLAY", true);
									service.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(service);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CONTEXT_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isRemote() && ! selectedItem.type.isLiveStream()) {
							// The bound service is called directly; otherwise a DOWNLOAD intent
							// with AUTOPLAY false starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false);
							}
							else {
								// Ask the cache service to download the item
								Intent service = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
								service.putExtra("com.callara.extra.AUTOPLAY", false);
								startService(service);
							}
						}
					}
					break;
				case CONTEXT_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound service; there is no intent fallback here.
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case CONTEXT_GROUP_DELETE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// Delete uses the bound service or, when it is unbound, a DELETE
							// intent.
							if (audioCacheService != null) {
								audioCacheService.deleteDownload(selectedItem.uri);
							}
							else {
								// Ask the cache service to delete the downloaded file
								Intent service = new Intent("com.callara.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
								startService(service);
							}
						}
					}
					break;
				case CONTEXT_GROUP_SHARE:
					Intent sendIntent = null;
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem selectedItem = null;
							selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								// describeTrack wraps its result in the listening_to string; an
								// empty result is replaced by the same string with the default
								// title's name.
								String messageText = describeTrack(selectedItem);
								if (messageText.length() == 0) {
									messageText = getString(R.string.listening_to,
											ResourceLookup.getName(this, defaultTitleId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores saved state and picks the playlist source. While the manager is
	 * busy, its broadcast will deliver the playlist; an expandable playlist is loaded through the
	 * manager; otherwise a fixed playlist is built from the resource arrays and shown at once.
	 * Services are bound later in onStart, so auto play is only recorded here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast38349_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes in content do not change the layout size
		// of the RecyclerView
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showInfo = false;
		if (defaultTitleId == -1) {
			defaultTitleId = ResourceLookup.getId(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A saved pending item means a track info fetch was under way, so info counts as
			// showing and a fresh playlist load is requested below.
			if (pendingTrackItem != null) {
				showInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// Restored status text goes back on screen right away.
			if (statusText != null) {
				showStatusText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so rotation does not restart auto play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(PARAM_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(PARAM_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;
		if (Podcast38349_PlaylistManager.isLoadingOrExpanding(this)) {
			// The manager is busy; its broadcast delivers the playlist.
			if (savedInstanceState == null) {
				// On recreation these flags come from the saved state instead.
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38349_track_types,
						R.array.Podcast38349_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast38349_PlaylistManager.isExpanding(this)) {
				// If the menu is not built yet, this only records the request in refreshAnimating.
				startRefreshAnimation();
			}
		}
		else {
			boolean everRead = Playlist.isExpandable(this, R.array.Podcast38349_track_types, R.array.Podcast38349_track_files);
			playlistExpandable = everRead;
			if (everRead) {
				needRefreshAction = true;
				// Try to load the playlist; a fresh copy is required while track info is being shown.
				long maxAge = (showingTrackInfo || showInfo) ? 0L : PLAYLIST_MAXIMUM_AGE;
				loadPlaylist(maxAge);
			}
			else {
				// A fixed playlist is built synchronously from the track resource arrays with
				// repeat off, so the adapter can be created immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_NAME;
				Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Podcast38349_track_files,
						R.array.Podcast38349_track_titles, R.array.Podcast38349_track_descriptions,
						R.array.Podcast38349_track_types);
				tracks.source = Playlist.PlaylistSource.MANUAL;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.itemClassName = Podcast38349_Episode.class.getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		}
		// Volume control that affects the audio service
		setVolumeControlStream(MEDIA_VOLUME_STREAM);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Creates the managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Closing it
	 * by OK or back clears showingTrackInfo so it is not shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			} break;
			// Indeterminate progress shown while track info is fetched. Cancelling it cancels the
			// running task and removes the dialog, but only when a task exists.
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
			} break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu. Share becomes an always-visible action when enabled and is
	 * removed otherwise. Refresh stays only when needRefreshAction is set, and a refresh animation
	 * requested before the item existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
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
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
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
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the pending item and service reference before the activity
	 * goes away.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; items handled here return true and everything else goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.preferences) {
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			handled = true;
		}
		else if (id == R.id.share) {
			String detail = "";
			Intent sendIntent = null;
			// While the service has an active track, the share text is its now-playing text inside
			// listening_to, unless that text is the no_track string, followed by the current
			// item's uri. Otherwise it is describeTrack of this playlist's current item. When both
			// give nothing, it is listening_to with the default title's name.
			if (audioService != null && audioService.hasActiveTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (! title.equals(getString(R.string.no_track))) {
						detail = getString(R.string.listening_to, title);
					}
				}
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null) {
					if (detail.length() > 0) {
						detail += " ";
					}
					detail += nowPlayingItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				detail = describeTrack(currentItem);
			}
			String messageText = detail.length() == 0 ? getString(R.string.listening_to,
					ResourceLookup.getName(this, defaultTitleId)) : detail;
			sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
			startActivity(sendIntent);
			handled = true;
		}
		else if (id == R.id.refresh) {
			// The scroll position is saved before the manager rebuilds the list, so refreshAdapter
			// can restore it afterwards.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
		}
		else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		}
		else if (id == R.id.goto_current_track) {
			// The episode screen opens only when the service holds this playlist and that playlist
			// has a current track; otherwise a toast says there is none.
			boolean opened = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentTrack && currentTrack != -1) {
					Intent intent = new Intent(this, Podcast38349_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast38349_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);
					opened = true;
				}
			}
			if (! opened) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
			handled = true;
		}
		boolean finalHandled = handled || super.onOptionsItemSelected(item);

		return finalHandled;
	}

	/**
	 * Scroll position, playback state and current index are saved on every pause, so
	 * restoreScrollPosition finds them after any return.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills a managed dialog before it is shown, including when the platform re-shows it after
	 * recreation. For the info dialog, each of the artist, album, year, stream and description
	 * sections shows its heading, divider and text only when its text is non-empty. For the
	 * progress dialog, it starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled once the dialog has been closed or before its view exists.
				if (! showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackInfoTitle;
					// An empty title falls back to the track_has_no_title text.
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}
				View line;
				View heading;
				TextView body;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				body = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (body != null) {
						body.setText(trackInfoArtist);
						body.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (body != null) {
						body.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				body = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (body != null) {
						body.setText(trackInfoAlbum);
						body.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (body != null) {
						body.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				body = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (body != null) {
						body.setText(trackInfoYear);
						body.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (body != null) {
						body.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				body = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (body != null) {
						body.setText(trackInfoShoutcast);
						body.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (body != null) {
						body.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				body = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (body != null) {
						body.setText(trackInfoDescription);
						body.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable so it runs after
						// the new text has been laid out.
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (body != null) {
						body.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				// A live stream not yet seen failing gets a Downloader fetch of its stream info,
				// and one that failed before is shown at once with empty info. Other items use a
				// TrackInfoListener, fed by AssetInfoTask for assets and by StreamInfoTask for
				// anything else. If the asset cannot be opened, the dialog is shown without info.
				// With no pending item, the progress dialog is just removed.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							Downloader task = new Downloader(new Downloader.DownloadListener() {
								@Override
								public void onError(String url, int errorCode) {
										// Remember the stream that gave no info
										lastBadHtml = item.uri;
									}

								@Override
								public void onStreamInfo(StreamInfo si) {
									// A null result becomes StreamInfo.empty(), which
									// showTrackInfo handles as no stream data.
									showTrackInfo(item, si != null ? si : StreamInfo.empty());
								}
							});
							trackInfoTask = task;
							task.execute(new String[]{ item.uri });
						}
						else {
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else {
						pendingTrackItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo ti) {
								// Listener results may arrive off the UI thread, so the fields are
								// cleared here and the dialog work is posted to the handler.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											// A title read from the file wins over the playlist
											// title when non-empty. Missing info leaves album,
											// artist and year empty, so their sections are hidden.
											trackInfoTitle = ti != null && ti.title != null && ti.title.length() > 0
													? ti.title : item.title;
											trackInfoAlbum = ti != null ? ti.album : "";
											trackInfoArtist = ti != null ? ti.artist : "";
											trackInfoYear = ti != null ? ti.year : "";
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
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String filename;
								filename = item.uri;
								// Asset paths are relative to the playlist folder when one is set;
								// for example, folder "sounds" and uri "a.mp3" open
								// "sounds/a.mp3".
								String relativePath = playlist != null ? playlist.folder : null;
								if (relativePath != null && ! "".equals(relativePath)) {
									filename = relativePath + "/" + filename;
								}
								AssetFileDescriptor assetDescriptor = getAssets().openFd(filename);
								task.execute(new AssetFileDescriptor[]{ assetDescriptor });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{ item.uri });
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * goto_current_track is visible only when the service holds this playlist and that playlist
	 * has a current index. The supportInvalidateOptionsMenu calls after a service connect or a
	 * playlist change rerun this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enable = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentTrack && currentTrack != -1) {
					enable = true;
				}
			}
			item.setVisible(enable);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code names the ringtone kind chosen earlier, and an empty result array means the
	 * prompt was dismissed. The pending fields are cleared afterwards whatever the outcome,
	 * including for unrelated codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_WRITE_EXT_STORAGE_RT:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingItemPosition, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case REQUEST_PERMISSION_WRITE_EXT_STORAGE_NT:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingItemPosition, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERMISSION_WRITE_EXT_STORAGE_AT:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingItemPosition, RINGTONE_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * When the activity returns from the stopped state, an expandable playlist is refreshed
	 * according to the manager's saved status. EXPANDED starts a new expansion, SAVED reloads with
	 * the 24-hour maximum age, and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus playlistStatus = Podcast38349_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAXIMUM_AGE);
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
		// Marks that an instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog state, refresh flags and status text. The info dialog's scroll offset is
	 * read from its live view only while the dialog is shown; otherwise no offset is written, and
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(KEY_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TITLE, trackInfoTitle);
		outState.putString(KEY_ALBUM, trackInfoAlbum);
		outState.putString(KEY_ARTIST, trackInfoArtist);
		outState.putString(KEY_YEAR, trackInfoYear);
		outState.putString(KEY_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds AudioService, and starts and binds AudioCacheService, unless each is already bound or
	 * pending, then registers each of the four local receivers once; onStop reverses all of it.
	 * Starting the cache service as well as binding it means it does not rely on this binding
	 * alone to keep running.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (! serviceBound && ! serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheServiceBound && ! cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			Intent intent = new Intent("com.callara.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null) {
			// When already connected, the cache files are named again, because the connect
			// callback does not run a second time.
			audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			audioCacheService.preloadFile(CACHE_FILENAME);
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and sets the field back to null, so the next onStart registers it again.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.Podcast38349.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callara.Podcast38349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callara.Podcast38349.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callara.Podcast38349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callara.Podcast38349.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding it, then cancels the
	 * cache sync and unbinds both services. It also detaches the adapter from the cache, saves the
	 * cache state and unregisters every receiver. saveCache runs before audioCacheService is set
	 * to null because it takes that instance.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast38349_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}

		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((CacheSnapshot) null);
		}
		AudioCacheService.saveCache(this, audioCacheService);
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int rgb) {
		// A swatch of -1 leaves the previous toolbar swatch in place.
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Gives "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save it to
	 * PLAYLIST_FILENAME. An empty playlist with this activity's id, modes and episode class is
	 * stored with setLoadedPlaylist first. The outcome arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.callara.Podcast38349.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast38349_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_NAME;
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = Podcast38349_Episode.class.getName();
		Podcast38349_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast38349_track_files);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast38349_track_titles);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast38349_track_descriptions);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast38349_track_types);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, or points the existing one at the new playlist and the
	 * bound cache service, then restores the scroll position. Pending auto play runs only when the
	 * service is stopped, or paused on another playlist, so an ongoing episode is not interrupted;
	 * the request is dropped either way.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			//set the adapter object to the Recyclerview
			PlaylistAdapter adapter;
			if (recyclerView.getAdapter() == null) {
				adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast38349);
				recyclerView.setAdapter(adapter);
			}
			else {
				adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && (! isCurrentTrack))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && (! isCurrentTrack))) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Supplies the shuffle mode set on playlists built in this class and on those received from
	 * the manager.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
	 * Scrolls to the row index stored by saveListPosition, or 0 when none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREFKEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's playback state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Get the list index based on the full visible extent. If there are no fully visible items, fall back to
			// just the top position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(PREFKEY_LIST_INDEX, listIndex);
					if (playlist != null) {
						ed.putString(PREFKEY_PLAYER_STATE, playlist.playbackState.name());
						ed.putInt(PREFKEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as this activity, whether it is playing,
	 * paused or stopped; the name does not imply active playback.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			if (isCurrentTrack) {
				result = true;
			}
		}
		return result;
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 onward; below that there is no runtime check
		// to make.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		else {
			// We already have permission to do it.
			return true;
		}
	}

	/**
	 * Devices reporting PHONE_TYPE_NONE, such as Wi-Fi-only tablets, cannot take a ringtone; a
	 * missing telephony service counts as capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * refreshAnimating so onCreateOptionsMenu can start the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}

	/**
	 * Collapses the action view if there is one, and always clears the pending flag.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Hands the current playlist to the manager with setLoadedPlaylist, then asks the manager to
	 * save it to PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.callara.Podcast38349.PlaylistManager.action.SAVE", null, this,
				Podcast38349_PlaylistManager.class);
		saveIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast38349_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getAction();
			if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(type)) {
			}
			else if ("com.callara.SetRingtoneService.ERROR".equals(type)) {
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the field with repeat
	 * OFF and the current shuffle mode, is synced with the service, shown in the list and pushed
	 * to the service; a loaded one is also saved. A missing saved playlist triggers an expansion,
	 * and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getAction();
			if ("com.callara.Podcast38349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(type)) {
				boolean updateService = true;
				// Because && binds tighter than ||, the service is updated unless it is absent or
				// holds a different playlist. This is decided against the old playlist, before the
				// field is replaced.
				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Podcast38349_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// Loaded lists are saved again. The expanded case needs no save here, because
					// expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.callara.Podcast38349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(type)) {
				expandPlaylist();
			}
			else if ("com.callara.Podcast38349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(type)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Podcast38349_PlaylistManager.getLoadedPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if (! "com.callara.Podcast38349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(type)
					&& "com.callara.Podcast38349.PlaylistManager.broadcast.ERROR".equals(type)) {
				// Only ERROR broadcasts reach this body; PLAYLIST_SAVED needs no handling.
				String status = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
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

	/**
	 * Reacts to cache service broadcasts. State changes redraw the list, and deleting one of this
	 * playlist's files shows a toast. A reload of either cache file reruns CacheSyncTask and
	 * redraws, and errors that carry a message are shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getAction();
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(type)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(type)
					|| "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(type)) {
				String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(filename);
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(type)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						int id = playlist.indexOfUri(fromUri);
						if (id != -1) {
							Toast.makeText(Podcast38349.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.LOADED".equals(type)) {
				String extra = intent.getStringExtra("com.callara.extra.FILENAME");
				if (extra != null) {
					if (extra.equals(AUDIO_CACHE_FILENAME) || extra.equals(CACHE_FILENAME)) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(type)) {
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(type)) {
				String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast38349.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. State changes redraw the
	 * list, position changes move the seek bar and time label, and errors go to the track title
	 * view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getAction();
			if (! isPlaylistPlaying()) {
				return;
			}
			if ("com.callara.broadcast.STATE_CHANGED".equals(type)) {
				intent.getStringExtra("com.callara.extra.STATE");
				intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.callara.broadcast.POSITION_CHANGED".equals(type)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			}
			else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(type)) {
			}
			else if ("com.callara.broadcast.TRACK_CHANGED".equals(type)) {
			}
			else if ("com.callara.broadcast.ERROR".equals(type)) {
				String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries for this playlist with the files on disk and with the
	 * player. The three fields are read once at the start, so the loop works on fixed references.
	 * The loop stops early when cancelled, and the result tells onPostExecute whether anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected final Boolean doInBackground(Void... param) {
			boolean wasSaved = false;
			Playlist playlist = Podcast38349.this.playlist;
			AudioCacheService audioCacheService = Podcast38349.this.audioCacheService;
			AudioService audioService = Podcast38349.this.audioService;
			if (playlist != null && audioCacheService != null) {
				// Without external storage, every downloaded entry fails the file check, so all of
				// them lose their downloaded flag.
				boolean verifyFileExistence = StorageUtils.isExternalStorageAvailable();
				boolean streamNewFiles = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another playlist, isCurrentTrack is false. Every
					// PLAYING or STREAMING entry is then reset to STOPPED, and none is marked as
					// playing.
					AudioItem currentItem = isCurrentTrack ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && ! isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.uri;
							boolean isCacheItem = audioItem.isSameAs(currentItem);
							// A downloaded entry whose file is gone loses its flag. An entry in
							// state DOWNLOADED without the flag gets it back when the file exists,
							// and otherwise falls to NONE.
							if (audioCacheService.containsEntry(path)) {
								CacheItem item = audioCacheService.getItem(path);
								if (item.downloaded) {
									// Check that the downloaded file still exists
									boolean flag = verifyFileExistence && cachedFileExists(audioCacheService, item.fileName);
									if (! flag) {
										audioCacheService.setFlag(path, false);
										wasSaved = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean flag = verifyFileExistence && cachedFileExists(audioCacheService, item.fileName);
									if (flag) {
										audioCacheService.setFlag(path, true);
									}
									else {
										audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									wasSaved = true;
								}
								CacheItem.CacheState status = item.state;
								// Queued remote, non-live items start downloading only when
								// StorageUtils allows downloads.
								if (streamNewFiles && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// PLAYING or STREAMING left on any item other than the
									// service's current one is reset to STOPPED.
									if (! isCurrentTrack || ! isCacheItem) {
										audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										wasSaved = true;
									}
								}
							}
							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped player leaves its state unchanged.
							if (isCurrentTrack && isCacheItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
									}
									wasSaved = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									wasSaved = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the file checks run, and play states stay
					// untouched.
					int count = playlist.size();
					for (int i = 0; i < count && ! isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String path = audioItem.uri;
							if (audioCacheService.containsEntry(path)) {
								CacheItem item = audioCacheService.getItem(path);
								if (item.downloaded) {
									// Check that the downloaded file still exists
									boolean flag = verifyFileExistence && cachedFileExists(audioCacheService, item.fileName);
									if (! flag) {
										audioCacheService.setFlag(path, false);
										wasSaved = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean flag = verifyFileExistence && cachedFileExists(audioCacheService, item.fileName);
									if (flag) {
										audioCacheService.setFlag(path, true);
									}
									else {
										audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									wasSaved = true;
								}
							}
						}
					}
				}
			}
			return wasSaved;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Redraws only when the sync changed something and was not cancelled.
			if (! isCancelled() && result.booleanValue()) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
