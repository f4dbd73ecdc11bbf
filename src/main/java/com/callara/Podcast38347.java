/*
 * Shows a podcast episode list in a RecyclerView and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onCreate either asks
 * Podcast38347_PlaylistManager to load or expand the playlist or builds it from resource arrays.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves,
 * unbinds and unregisters them in reverse. Playlist results arrive through
 * PlaylistManagerReceiver, which replaces the playlist, merges it with the service's copy and
 * refreshes the adapter. The fields playlist, audioService and audioCacheService are shared by the
 * receivers, the menus and CacheSyncTask, which reconciles cache entries with files on storage.
 */
package com.callara;

import android.Manifest;
import android.app.Activity;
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

import com.callara.AudioService.PlaybackState;
import com.callara.CacheItem.CacheState;
import com.callara.Playlist.AdvanceReason;
import com.callara.Playlist.PlaylistSource;
import com.callara.Playlist.RepeatMode;
import com.callara.Playlist.ShuffleMode;
import com.callara.PlaylistAdapter.ContextMenuListener;
import com.callara.PlaylistAdapter.EpisodeClickListener;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements three listener interfaces: view clicks drive the transport buttons, episode clicks
 * open the episode screen, and the context-menu callback fills each row's menu by playlist index.
 */
public class Podcast38347 extends AndromoActivity implements View.OnClickListener,
		EpisodeClickListener, ContextMenuListener {

	// Icicle keys
	private static final String ICICLE_KEY_REFRESH_ANIMATING = "StartProgressWhenActionReady";
	/**
	 * These keys and the refresh-animating key above are written in onSaveInstanceState and read
	 * back in onCreate only when a saved bundle exists. Changing a string value strands any state
	 * that was saved under the old key.
	 */
	private static final String ICICLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String ICICLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String ICICLE_KEY_STATUS_TEXT = "StatusText";
	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Passed to showDialog and removeDialog. TrackInfoFailedRunnable uses the literals 3 and 2 for
	 * this dialog and DIALOG_TRACK_INFO, so those literals must change together with these
	 * constants.
	 */
	private static final int DIALOG_LOADING_TRACK_INFO = 3;

	// Context menu groups
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	/**
	 * A context menu item's group id selects the action in onContextItemSelected, while its item
	 * id carries the playlist index. The group values only need to be distinct from one another.
	 */
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND_TO_START = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * -1 means not looked up yet. onCreate fills it once from ResourceLookup, and the share
	 * actions use its name as the fallback text.
	 */
	int themeId = -1;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Together these stop onStart from binding twice: serviceBinding is set before bindService,
	 * serviceBound is set in onServiceConnected, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * These work like the playback pair: audioCacheBinding is set before binding, audioCacheBound
	 * is set on connect, and onStop clears both along with the service reference.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Holds the most recently started sync. Each connection and each matching LOADED broadcast
	 * starts a new task and overwrites this field, and onStop cancels only the task that is
	 * referenced here.
	 */
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The same file name is passed to the manager for load, save and expand requests and inside
	 * play intents. All of these must agree on it for a saved list to be found again.
	 */
	private static final String playlistFileName = "Podcast38347_playlist.json";

	/**
	 * Computed from the track type and file arrays. It decides whether the list goes through the
	 * manager service (load, expand, save on stop) or is built locally in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * Replaced as a whole by PlaylistManagerReceiver, or by the service's copy in
	 * onServiceConnected. The adapter keeps its own reference, so every replacement is followed by
	 * setPlaylist or refreshAdapter.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	/**
	 * Overwritten from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	private Toast toast = null;
	private int swatchTopColor = -536870913;
	private int swatchBottomColor = -536870913;
	private int toolbarColor;

	// Flag to indicate if we need to start the progress indicator, and save it
	// for recreating if needed
	private boolean refreshAnimating;

	// Flag to indicate if we need to set the refresh menu action
	private boolean needRefreshAction;

	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise.
	 * startRefreshAnimation and stopRefreshAnimation test it before touching the action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * autoPlayTrack is read from the launching intent's AutoPlayTrack extra only on a fresh
	 * create. Whichever of onServiceConnected or refreshAdapter first has both a playlist and a
	 * service consumes it and resets it to -1.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private boolean shareEnabled = true;

	/**
	 * These flags gate the three set-as-sound groups in onContextItemSelected. While a flag is
	 * false, the matching choice does nothing.
	 */
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;

	/**
	 * They remember which sound type and which row are waiting on a permission decision across a
	 * dialog, a system permission prompt or the settings screen. -1 means nothing is pending, and
	 * every outcome path resets both.
	 */
	private int pendingPermissionPosition = -1;
	private int pendingPermissionType = -1;
	/**
	 * The three sound codes are also the permission request codes handed to requestPermissions,
	 * and onRequestPermissionsResult switches on them. REQUEST_CODE_WRITE_SETTINGS is matched in
	 * onActivityResult instead.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private boolean shareMenuVisible = true;

	/**
	 * Kept in the bundle so that an error shown in the track title view survives recreation.
	 */
	private String statusText;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private boolean timeVisible = false;
	/**
	 * Created when the activity is constructed, so runnables posted from track-info callbacks run
	 * on that thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * The track-info dialog state. These fields are saved in onSaveInstanceState and restored in
	 * onCreate so the dialog can be rebuilt with the same text and scroll offset after rotation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * pendingAudioItem is the item whose info is being fetched, and pendingLoadTask is the running
	 * lookup. Both are cleared when the result is shown, when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask pendingLoadTask;
	/**
	 * Declared volatile so that a write from TrackDownloadListener.onError on any thread is
	 * visible to isNewBadHtml. It is also carried through the saved-state bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;

	/**
	 * Static, so the value is shared by every instance. It decides whether the download entries
	 * appear in populateContextMenu.
	 */
	private static boolean downloadEnabled;


	/**
	 * Creates a PendingIntent that plays a track in AudioService.
	 *
	 * @param activityContext
	 *            The context of the creating Activity.
	 * @param playlist
	 *            The playlist to load into AudioService (optional).
	 * @param trackIndex
	 *            The index of the track to play.
	 * @param nowPlayingText
	 *            The title passed to AudioService (optional).
	 * @param notificationId
	 *            The PendingIntent request code.
	 * @return A PendingIntent.
	 */
	static PendingIntent createPlayPendingIntent(Context activityContext,
			Playlist playlist, int trackIndex, String nowPlayingText,
			int notificationId) {
		// With flags 0, PendingIntent.getService returns an existing matching PendingIntent and
		// keeps its old extras, because intent equality ignores extras. Callers therefore pass a
		// fresh request code, as onContextItemSelected does through IdGenerator.nextId().
		Intent intent = buildPlayIntent(activityContext, playlist, trackIndex,
				nowPlayingText);
		return PendingIntent.getService(activityContext, notificationId,
				intent, 0);
	}

	/**
	 * Builds a PLAY intent with the track index, player type, playlist id and manager action
	 * prefix. It also carries a nested PendingIntent wrapping the manager's load intent for
	 * playlistFileName, so the receiving service can trigger that load itself.
	 */
	private static Intent buildPlayIntent(Context activityContext,
			Playlist playlist, int trackIndex, String nowPlayingText) {
		Intent i = new Intent("com.callara.audio.action.PLAY", null, activityContext,
				AudioService.class);
		i.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
		i.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			i.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		}
		i.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast38347_PlaylistManager.getActionPrefix());
		// The title extra is left out when the title is null or empty, so the receiver sees no
		// TITLE key rather than a blank value.
		if (nowPlayingText != null && !nowPlayingText.isEmpty()) {
			i.putExtra("com.callara.extra.TITLE", nowPlayingText);
		}
		Intent loadIntent = Podcast38347_PlaylistManager
				.createLoadIntent(activityContext, playlistFileName);
		PendingIntent loadPendingIntent = PendingIntent.getService(
				activityContext, IdGenerator.nextId(), loadIntent, 0);
		i.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return i;
	}

	/**
	 * On connect, the activity adopts the service's playlist when it is the same list, so the
	 * shown index and state match playback. If the service holds no list or an empty one, ours is
	 * pushed to the service. If the service holds a different non-empty list, neither list is
	 * changed. A cache sync and any pending auto-play follow.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder boundService) {

			// If this yields null, the whole playlist block below is skipped and only the options
			// menu is invalidated.
			audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				// See if the service's playlist matches
				// the one we want to load. If so, use the service's playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				// Our freshly loaded copy is dropped in favour of the service's instance. The
				// adapter is repointed too, or the rows would keep showing the discarded copy.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView
								.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Didn't find a playlist in the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// An explicit track from the launching intent wins over the generic pending flag.
				// Both are cleared here so that refreshAdapter does not start the same track a
				// second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// This runs even without a playlist, so goto_current_track visibility is recomputed in
			// onPrepareOptionsMenu once the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. serviceBinding stays true, so onStart does not
			// rebind until onStop resets it, and audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at its shared file and preloads this list's cache
	 * file. The connection then reactivates playback if the service is on our list, attaches the
	 * cache to the adapter and starts a sync. On disconnect, the adapter is detached so rows stop
	 * reading the lost service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder boundService) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
			audioCacheBound = true;
			// These two file names are repeated in onStart for the already-bound case and in the
			// LOADED filter of AudioCacheServiceReceiver, so they must stay identical in all three
			// places.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38347_cache.dat");
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// Associate the adapter with the service
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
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
			audioCacheBound = false;
			cacheSnapshot = null;
			// Disassociate the adapter from the service
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(null);
			}
		}
	};

	/**
	 * Restores track-info and refresh state from the bundle and reads an auto-play request only on
	 * a fresh launch. It then chooses how to get the list: if the manager is already busy, it only
	 * mirrors that state; if the list is expandable, it sends a load; otherwise it builds the list
	 * in place and shows it at once. The services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Get a reference to the local broadcast manager.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38347_activity_title);

		// getting the recyclerview
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that its own size does not depend on adapter content, so data
		// changes skip a full relayout of the view itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ResourceLookup.getId(this);
		}

		boolean gettingTrackInfo = false;
		if (icicle != null) {
			// gettingTrackInfo ends up true when the dialog was showing or a lookup item was
			// saved. It feeds the max-age choice in the loadPlaylist call below.
			gettingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;

			// This key must match the one written in onSaveInstanceState exactly.
			this.lastBadHtml = icicle.getString("LastBad7Html");

			pendingAudioItem = icicle.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			statusText = icicle.getString(ICICLE_KEY_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshAnimating = icicle
					.getBoolean(ICICLE_KEY_REFRESH_ANIMATING);
			needRefreshAction = icicle
					.getBoolean(ICICLE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = icicle
					.getBoolean(ICICLE_KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// Determine if we should auto-play a track.
		Intent i = getIntent();
		// Checked only when icicle is null, so a rotation or process restore does not replay the
		// auto-play request.
		if (i != null && icicle == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading or expanding, no second request is sent. The result
		// reaches PlaylistManagerReceiver once onStart registers it. On a fresh create,
		// expandability and the refresh action are still computed so the menu shows the refresh
		// item.
		if (Podcast38347_PlaylistManager.isLoadingOrExpanding(this)) {
			// A load or expand is already in progress.
			if (icicle == null) {
				// The chained assignment gives needRefreshAction and playlistExpandable the same
				// value.
				needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38347_track_types, R.array.Podcast38347_track_files);
			}

			if (Podcast38347_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38347_track_types, R.array.Podcast38347_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// if the dialog is currently being shown
				// or being reloaded after a restart, don't reload the
				// playlist (the '0'). Otherwise, reload it when list
				// is more than one day old (the '86400000').
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Playlist not expandable; build it from the resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This id has to equal the one used in expandPlaylist; Playlist.isSamePlaylist is used
				// throughout to decide whether the service is playing this list.
				builder.id = "Podcast38347/podcast_playlist_19";
				// The same four arrays are sent to the manager in expandPlaylist, so both paths
				// build the list from one set of resources.
				builder = builder.addTracks(this, R.array.Podcast38347_track_files, R.array.Podcast38347_track_titles, R.array.Podcast38347_track_descriptions, R.array.Podcast38347_track_types);
				builder.source = PlaylistSource.MANUAL;
				builder.shuffleMode = getPlayMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.itemClassName = "com.callara.Podcast38347_Episode";

				// The adapter is created here while audioCacheService is still null, because
				// binding happens in onStart. cacheConnection attaches the cache later.
				playlist = builder.build();
				refreshAdapter();
			}
		}

		// Adjust for media button volume knob
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad repeats this same call into the same container.
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * When the activity comes back from being stopped, an expandable list is refreshed according
	 * to the manager's saved status. EXPANDED triggers a new expand, and SAVED a load with the
	 * same one-day limit as onCreate. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-expand or reload the playlist if it is expandable
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast38347_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves the track-info fields, the refresh state and the status text. The scroll offset is
	 * read from the live dialog only while it is showing; otherwise no offset is written and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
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
		outState.putBoolean(ICICLE_KEY_REFRESH_ANIMATING, refreshAnimating);
		outState.putBoolean(ICICLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(ICICLE_KEY_PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);

		outState.putString(ICICLE_KEY_STATUS_TEXT, statusText);

	}

	/**
	 * Binds the playback service with a START intent but does not start it, so its lifetime
	 * follows the binding. The cache service is started before it is bound so it keeps running
	 * after onStop unbinds. The receivers are registered only while their fields are null, which
	 * pairs with onStop nulling them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get the player type from preferences

		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the AudioService, start if needed
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.callara.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the AudioCacheService, start if needed
		if (!audioCacheBound && !audioCacheBinding) {
			// The else branch covers an onStart while the cache service is still bound. The
			// service is re-pointed at this screen's files, because another screen may have
			// changed them.
			audioCacheBinding = true;
			// Start the service, then bind to it
			Intent i = new Intent("com.callara.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// A started service keeps running until it is stopped, so downloads continue after
			// this activity unbinds.
			startService(i);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38347_cache.dat");
		}

		// Register broadcast receivers
		if (audioCacheReceiver == null) {
			// All four receivers are registered with LocalBroadcastManager, so they only receive
			// broadcasts sent inside this process through that manager.
			IntentFilter filter = new IntentFilter(
					"com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.callara.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.callara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.callara.Podcast38347.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callara.Podcast38347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callara.Podcast38347.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callara.Podcast38347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callara.Podcast38347.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves the list scroll position and playback state on every pause, so restoreScrollPosition
	 * can find them after any replacement of the list.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The order matters here. The list is saved, the sync is cancelled and playback is unbound,
	 * and then the cache is saved while audioCacheService still holds its reference, which is
	 * cleared right after the unbind. Receivers are unregistered last, so no broadcast reaches a
	 * half-torn-down activity.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Save the playlist unless the manager is already saving or expanding it
			if (!Podcast38347_PlaylistManager.isSavingOrExpanding(this)) {
				// Skipped while the manager is saving or expanding. An expand sent with
				// SAVE_AFTER_EXPANDING writes the file itself.
				savePlaylist();
			}
		}
		// cancel(true) makes isCancelled() return true, which the loops in doInBackground test on
		// each item. AsyncTask then calls onCancelled instead of onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Disassociate the adapter from the service
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService(null);
		}

		// Save the cache before unbinding from it
		AudioCacheService.saveCache(this, audioCacheService);

		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		// Unregister broadcast receivers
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

		// Clear references
		trackTitleView = null;
		// Dropping these references makes setStatusText and other lookups find the views again on
		// the next use.
		seekBar = null;

		// Stop the refresh animation
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels an in-flight track-info lookup and drops its item so neither is held past
		// destruction.
		if (pendingLoadTask != null) {
			pendingLoadTask.cancel(true);
			pendingLoadTask = null;
		}
		pendingAudioItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Marks that a configuration change is retaining this instance. onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Each handled case sets consumed, and any Intent assigned to i is started after the switch.
	 * Unhandled items fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		Intent i = null;
		switch (item.getItemId()) {
		case R.id.preferences:
			i = new Intent(this, PodcastPreferences.class);
			consumed = true;
			break;
		case R.id.refresh:
			// The list position and playback state are saved first, because the expand result
			// replaces the list and refreshAdapter restores the scroll position from those
			// preferences.
			savePlaybackState();
			expandPlaylist();
			consumed = true;
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.shuffle_mode_off: {
			ShuffleMode mode = ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.shuffle_mode_on: {
			ShuffleMode mode = ShuffleMode.SHUFFLE;
			break;
		}
		// Sends the service's own stop action as a start command. Without a bound service, the
		// item is still reported as consumed.
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			consumed = true;
			break;
		// Builds share text from the live service when it has an active track: the now-playing
		// text, unless it equals no_track, followed by the item uri. Otherwise it uses
		// describeTrack on the list's current item. For example, title "Ep 5" and uri "ep5.mp3"
		// give listening_to("Ep 5") + " ep5.mp3". If nothing is found, the text falls back to the
		// theme name.
		case R.id.share:
			String trackInfo = "";
			if (audioService != null && audioService.hasActiveTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, title);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (trackInfo.length() > 0)
						trackInfo += " ";
					trackInfo += currentItem.uri;
				}
			} else {
				if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					trackInfo = describeTrack(playlist.getCurrentItem());
				}
			}
			String text = trackInfo;
			if (text.length() == 0) {
				String theme = ResourceLookup.getName(this, themeId);
				text = getString(R.string.listening_to, theme);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			consumed = true;
			break;
		// Enabled only when the service holds this same list and the list has a current index,
		// which is the same test onPrepareOptionsMenu uses for visibility. The list is published
		// through the manager's static slot so the episode screen can read it.
		case R.id.goto_current_track:
			boolean ok = false;
			int trackIndex = -1;
			if (playlist != null && audioService != null) {
				ok = playlist.isSamePlaylist(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			if (ok && trackIndex != -1) {
				i = new Intent(this, Podcast38347_Episode.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("TRACK_INDEX", trackIndex);
				Podcast38347_PlaylistManager.setCurrentPlaylist(playlist);
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			consumed = true;
			break;

		default:
			consumed = false;
			break;
		}
		if (i != null) {
			startActivity(i);
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.callara.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}

	}

	// Handles broadcast events from the download service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * STATUS_CHANGE redraws every row. DELETED shows a toast only when the deleted uri belongs
		 * to this playlist. LOADED starts a new sync, but only for this screen's two cache files.
		 * ERROR shows the message when it is non-empty.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("com.callara.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						int trackIndex = playlist.indexOfUri(fromUri);
						if (trackIndex != -1) {
							Toast.makeText(Podcast38347.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.callara.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String fileName = intent
						.getStringExtra("com.callara.extra.FILENAME");
				// The file-name check stops cache loads for other screens' files from triggering a
				// sync and a redraw here.
				if (fileName != null
						&& (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38347_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.CANCELLED"
					.equals(action)) {

			} else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast38347.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	// Handles broadcast events from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every event unless the service's list is this same playlist, so playback started
		 * from another screen leaves this list untouched. STATE_CHANGED redraws the rows,
		 * POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message in the
		 * title view.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				// Don't respond to audio service events if we aren't
				// playing the current playlist
				return;
			}

			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent
						.getStringExtra("com.callara.extra.STATE");
				int playerType = intent
						.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.callara.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Position updates are dropped while no seek bar is held. The time view is looked
				// up once and then cached in currentTimeView.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.callara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter
								.formatTime(position));
					}
				}
			} else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

			} else if ("com.callara.broadcast.TRACK_CHANGED"
					.equals(action)) {

			} else if ("com.callara.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED take the manager's current playlist, force repeat off, apply the shuffle
	 * mode, merge the list with the service and refresh the adapter. LOADED also writes the list
	 * back to file, and EXPANDED stops the refresh spinner. NOT_LOADED falls back to an expand.
	 * ERROR stops the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.callara.Podcast38347.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// playNow is computed before the field is replaced, so it compares the service
				// with the list being replaced. A service with no list gives true, and a service
				// on another podcast gives false, which leaves that playback alone.
				boolean playNow = (audioService != null && (audioService
						.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlayMode();
				Playlist p = Podcast38347_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The merge moves the new list's current index onto the service's playing
					// track and copies its playback state, so the adapter then shows the right row
					// as current.
					mergePlaylistWithService(playlist);
					refreshAdapter();
					// Saving also publishes the list through setCurrentPlaylist, so the file and
					// the manager's slot hold the same list.
					savePlaylist();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.callara.Podcast38347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.callara.Podcast38347.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playNow = (audioService != null && (audioService
						.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlayMode();
				Playlist p = Podcast38347_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistWithService(playlist);
					refreshAdapter();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.callara.Podcast38347.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.callara.Podcast38347.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (errorMessage != null) {
					// Enum.valueOf throws IllegalArgumentException for an unknown name, so the
					// STATUS extra must be the exact name of a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus
							.valueOf(errorMessage);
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
	 * Runs in the background and returns whether any cache entry was changed. onPostExecute then
	 * redraws the rows on the main thread only when something did change.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		public CacheSyncTask() {
		}

		@Override
		protected Object doInBackground(Object... parameters) {
			boolean changed = false;
			// The three fields are copied into locals once, so a reassignment on the main thread
			// during the loop cannot switch the list or services halfway through.
			final Playlist playlist = Podcast38347.this.playlist;
			final AudioCacheService audioCacheService = Podcast38347.this.audioCacheService;
			final AudioService audioService = Podcast38347.this.audioService;
			if (playlist != null && audioCacheService != null) {
				// When external storage is unavailable, hasSD is false and every file check below
				// reports a missing file. Downloaded entries are then cleared or reset to NONE.
				boolean hasSD = StorageUtils.isExternalStorageAvailable();
				boolean downloadInBackground = StorageUtils
						.isDownloadAllowed();

				if (audioService != null) {
					// Get the currently playing item (if its on the current
					// playlist)
					final boolean audioServiceOnCurrentPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() is the comparison
					// target for isSameAs.
					AudioItem currentPlayingTrack = audioServiceOnCurrentPlaylist ? audioService
							.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// Synchronize the playlist items with the cache
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						boolean itemIsCurrentlyPlaying = item
								.isSameAs(currentPlayingTrack);
						if (audioCacheService.containsEntry(key)) {
							CacheItem cacheItem = audioCacheService
									.getItem(key);
							// A set downloaded flag whose file is missing is cleared. An entry
							// whose state is DOWNLOADED without the flag gets the flag when the
							// file exists, and otherwise is reset to NONE. For example, a
							// downloaded episode whose file was removed loses its flag and marks
							// the pass as changed.
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (hasSD
										&& audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
									String filePath = audioCacheService
											.getFilePath(cacheItem.fileName);
									fileExists = new File(filePath)
											.exists();
								}
								if (!fileExists) {
									// Don't have the file on the SD card -
									// remove
									// from the cache
									audioCacheService.setFlag(key,
											false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (hasSD
										&& audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
									String filePath = audioCacheService
											.getFilePath(cacheItem.fileName);
									fileExists = new File(filePath)
											.exists();
								}
								if (fileExists) {
									audioCacheService.setFlag(key,
											true);
								} else {
									// Don't have the file on the SD card -
									// remove
									// from the cache
									audioCacheService.setStatus(
											key, CacheState.NONE);
								}
								changed = true;
							}

							final CacheState status = cacheItem.state;
							// A QUEUED entry starts a background download only when downloads are
							// allowed and the item is remote and not a live stream. A PLAYING or
							// STREAMING status on any item that is not the current track is stale
							// and becomes STOPPED.
							if (downloadInBackground
									&& status == CacheState.QUEUED) {
								// Queued - download it in the background
								// (unless it is a live stream)
								if (item.isRemote()) {
									boolean streamOnly = item.type.isLiveStream();
									if (!streamOnly) {
										audioCacheService.download(
												item.uri, false);
									}
								}
							} else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
									&& (!audioServiceOnCurrentPlaylist || !itemIsCurrentlyPlaying)) {
								// Update stale status
								audioCacheService.setStatus(
										key, CacheState.STOPPED);
								changed = true;
							}
						}
						// Runs even for items with no cache entry, writing the live state of the
						// track now playing. When the service is neither playing nor paused, the
						// entry is left as it is.
						if (audioServiceOnCurrentPlaylist
								&& itemIsCurrentlyPlaying) {
							// Update the cache status of the current item
							CacheState state;
							if (audioService.isPlaying()) {
								state = audioService.isStreaming() ? CacheState.STREAMING
										: CacheState.PLAYING;
							} else {
								if (!audioService.isPaused()) {
									continue;
								}
								state = CacheState.PAUSED;
							}
							audioCacheService.setStatus(key, state);
							changed = true;
						}
					}
				} else {
					// audio service is not bound
					int count = playlist.size();
					// Synchronize the playlist items with the cache
					for (int i = 0; i < count; i++) {
						// The same file checks run without a bound player, but no playback status
						// is written. The continue statements skip items that need no write, so
						// changed is set only after a flag or status update.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						if (audioCacheService.containsEntry(key)) {
							CacheItem cacheItem = audioCacheService
									.getItem(key);
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (hasSD
										&& audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
									String filePath = audioCacheService
											.getFilePath(cacheItem.fileName);
									fileExists = new File(filePath)
											.exists();
								}
								if (fileExists) {
									continue;
								}
								// Don't have the file on the SD card -
								// remove from the cache
								audioCacheService.setFlag(key,
										false);
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (hasSD
										&& audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
									String filePath = audioCacheService
											.getFilePath(cacheItem.fileName);
									fileExists = new File(filePath)
											.exists();
								}
								if (fileExists) {
									audioCacheService.setFlag(key,
											true);
								} else {
									// Don't have the file on the SD card -
									// remove from the cache
									audioCacheService.setStatus(
											key, CacheState.NONE);
								}
							} else {
								continue;
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a boxed boolean, so this cast holds.
			boolean changed = (Boolean) result;
			// A task cancelled after finishing its work still skips the redraw.
			if (!isCancelled()) {
				if (changed) {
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

	/**
	 * Builds "title (album, artist, date) uri", leaving out any missing part, and wraps it in the
	 * listening_to string. For example, title "Ep 5", artist "Host", no album, no date and uri
	 * "ep5.mp3" give "Ep 5 (Host) ep5.mp3". With no title, only the uri is used; with neither, the
	 * inner text is empty.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null) {
			String id = item.uri;
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String dateString = item.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (dateString != null && dateString.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							Date date = DateParser.parse(dateString);
							title += ", "
									+ DateUtils
											.formatDateTime(
													this,
													date.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							Date date = DateParser.parse(dateString);
							title += ", "
									+ DateUtils
											.formatDateTime(
													this,
													date.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(dateString);
						title += DateUtils
								.formatDateTime(
										this,
										date.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// A space goes between the title part and the uri, which is appended even when it
				// is null.
				result = (title.length() > 0) ? (title + " ") : title;
				result += id;
			} else if (id != null && id.length() > 0) {
				result = id;
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Stores the pending type and row first. Without storage write permission, it either shows a
	 * rationale dialog and then requests, or requests at once, using the type as request code;
	 * onRequestPermissionsResult then finishes the job using pendingPermissionPosition. With
	 * permission already granted, it sets the sound immediately and clears the pending state.
	 */
	private void requestStorageForRingtone(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is read from pendingPermissionType when OK is
							// pressed, not from the parameter captured earlier.
							ActivityCompat.requestPermissions(
									Podcast38347.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Podcast38347.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			switch (type) {
			case REQUEST_CODE_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_NOTIFICATION:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ALARM:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * One listener handles both buttons and switches on the button value. Dismissing by back or by
	 * tapping outside goes to dlgCancel instead.
	 */
	private void showPermissionDialog(String message,
			android.content.DialogInterface.OnClickListener dlgClick,
			android.content.DialogInterface.OnCancelListener dlgCancel) {
		android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok,
						dlgClick).setNegativeButton(android.R.string.cancel, dlgClick).setOnCancelListener(dlgCancel);
		dlg.create().show();
	}

	// Returns true if the given stream url differs from the last bad one.
	private boolean isNewBadHtml(String shoutcastHtml) {
		// A null input gives false. For example, with lastBadHtml null and an input "s", the
		// result is true. onPrepareDialog uses this to decide whether to fetch stream information.
		boolean result = false;
		if (shoutcastHtml != null && !shoutcastHtml.equals(lastBadHtml)) {
			result = true;
		}
		return result;
	}

	/**
	 * Dialogs here are managed, so onCreateDialog runs once per id until removeDialog is called.
	 * The track-info layout is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can reach its views.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);

			// Inflate the dialog's contents from an XML layout resource.
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			// Both OK and cancel clear showingTrackInfo, so a closed dialog is not reopened after
			// recreation.
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					this);
			// Set the content view
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_LOADING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// removeDialog discards the managed progress dialog, so the next
							// showDialog builds it again through onCreateDialog and runs
							// onPrepareDialog's lookup afresh.
							if (pendingLoadTask != null) {
								pendingLoadTask.cancel(true);
								pendingLoadTask = null;
								pendingAudioItem = null;
								removeDialog(DIALOG_LOADING_TRACK_INFO);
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

	/**
	 * The pending lookup is cleared at once, and the display work is posted to handler so the
	 * dialogs are touched on its thread, whichever thread delivered the result. Artist, album and
	 * year are reset to empty, so those sections are hidden in onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo shoutcastInfo
			) {
		pendingLoadTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_LOADING_TRACK_INFO);

					trackInfoArtist = "";

					trackInfoAlbum = "";

					trackInfoYear = "";

					if (shoutcastInfo != null) {
						// This is a reference comparison, so only the same instance that
						// StreamInfo.empty() returns counts as empty; any other instance goes down
						// the statistics path.
						if (shoutcastInfo != StreamInfo.empty()) {
							String lineSeparator = System
									.getProperty("line.separator");
							if (shoutcastInfo.getSongTitle().length() > 0) {
								trackInfoTitle = item.title
										+ lineSeparator
										+ lineSeparator
										+ shoutcastInfo
												.getSongTitle();
							} else {
								trackInfoTitle = item.title;
							}

							// A status of 0 selects the offline string, and any other value the
							// online one. The listener, peak, maximum and bitrate lines then go
							// into the stream statistics field, one per line.
							String status = getString(shoutcastInfo.status == 0 ? R.string.metadata_status_offline
									: R.string.metadata_status_online);
							String listeners = getString(
									R.string.metadata_current_listeners,
									shoutcastInfo.currentListeners,
									shoutcastInfo.uniqueListeners);
							String peakListeners = getString(
									R.string.metadata_peak_listeners,
									shoutcastInfo.peakListeners);
							String maxListeners = getString(
									R.string.metadata_max_listeners,
									shoutcastInfo.maxListeners);
							String bitrate = getString(
									R.string.metadata_bitrate,
									shoutcastInfo.bitrate);
							String shoutcast = status + lineSeparator
									+ listeners + lineSeparator
									+ peakListeners + lineSeparator
									+ maxListeners + lineSeparator
									+ bitrate;
							trackInfoShoutcast = shoutcast;

						} else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// The scroll offset is reset to 0 so the new content opens at the top before
					// DIALOG_TRACK_INFO is shown.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Asks the user to allow modifying system settings for this app.
	private void requestWriteSettingsPermission(int type, int position) {
		// Remembers the pending type and row, then asks whether to open the system write-settings
		// screen for this app's package. onActivityResult with REQUEST_CODE_WRITE_SETTINGS
		// re-checks the permission and continues with requestStorageForRingtone. Declining or
		// cancelling clears the pending state.
		pendingPermissionType = type;
		pendingPermissionPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.callara"));
					startActivityForResult(
							intent,
							REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		});
	}

	/**
	 * The track title view is looked up once and cached. onStop and playTrack null the cache so
	 * the next call finds the view again.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and to the list, and then saves its name under REPEAT_MODE
	 * in a named preferences file, separate from the activity preferences used by
	 * savePlaybackState. The options menu passes no toast text, so only the indicator button shows
	 * one.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences(
				"com.callara.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				// A single Toast is reused, so rapid taps replace its text instead of queuing new
				// toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream and, for TYPE_RINGTONE only, that the device has a phone radio. It then
	 * passes the item, folder and type to SetRingtoneService. Any failure ends in a single toast;
	 * for example, a device without telephony can still set a notification sound.
	 */
	private void setAsRingtone(int position, int type) {
		String errorMessage = null;
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					boolean streamOnly = item.type.isLiveStream();
					if (!streamOnly) {
						boolean hasTelephony = hasTelephony();
						if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Podcast38347.this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.callara.SetRingtoneService.AUDIO_ITEM",
									item);
							String filename = playlist.folder;
							intent.putExtra(
									"com.callara.SetRingtoneService.AUDIO_FOLDER",
									filename);
							intent.putExtra(
									"com.callara.SetRingtoneService.RINGTONE_TYPE",
									type);

							startService(intent);
						} else {
							errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
						}
					} else {
						errorMessage = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type));
					}
				} else {
					errorMessage = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				errorMessage = getString(R.string.error_no_playlist);
			}
		} else {
			errorMessage = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));
		}
		if (errorMessage != null) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any value other than the three RingtoneManager types,
	 * which are the only ones setAsRingtone is given here.
	 */
	private String getSoundTypeName(int type) {
		int id = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * When share is visible, it is forced into the action bar with an explicit icon. The refresh
	 * item is kept only when needRefreshAction is true, and a spinner that was requested before
	 * this menu existed is started now that refreshMenuItem is set.
	 */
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
					// action bar doesn't use theme, so use explicit icon
					int id = R.drawable.ic_share_black_24dp;
					item.setIcon(id);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is shown only when the service holds this same list and the list has
		// a current index, which matches the check in onOptionsItemSelected.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enable = false;
			if (playlist != null && audioService != null) {
				boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (ok && trackIndex != -1) {
					enable = true;
				}
			}
			item.setVisible(enable);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Merges the passed-in playlist with the one
	// retained by the AudioService and hands it to the service.
	private void mergePlaylistWithService(Playlist targetPlaylist) {
		// If the service holds a list that is neither equal to the field nor the same list, it
		// returns without touching the service. If the service has no list, the target is
		// installed directly. Otherwise the target's current index is moved to the service's
		// track, its playback state is copied, and the target is installed.
		if (audioService != null && targetPlaylist != null) {
			Playlist servicePlaylist = audioService
					.getPlaylist();
			if (servicePlaylist != null) {
				// The comparison is with the field playlist, which both receiver callers have just
				// set to targetPlaylist.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
						return;
					}
					// See if the current track is the same
					int serviceTrackIndex = servicePlaylist
							.getCurrentIndex();
					// The service's index is kept only if it still points at the service's current
					// item. Otherwise that item is found in the target by value, then by uri. For
					// example, with a service index of -1 and its current item at position 5 of
					// the target, the target's current index becomes 5.
					if (serviceTrackIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(serviceTrackIndex),
							audioService
									.getCurrentItem())) {
						// Get the current track in the service and
						// find its location in the target playlist
						AudioItem currentTrackInService = audioService
								.getCurrentItem();
						if (currentTrackInService != null) {
							serviceTrackIndex = targetPlaylist
									.indexOf(currentTrackInService);
							if (serviceTrackIndex == -1) {
								// Didn't find by checking values.
								// Check the uri only.
								serviceTrackIndex = targetPlaylist
										.indexOfUri(currentTrackInService.uri);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					// An index that was not found stays -1, fails this check, and leaves the
					// target's current index unchanged.
					if (targetPlaylist.isValidIndex(serviceTrackIndex)) {
						targetPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				targetPlaylist
						.playbackState = audioService
						.getPlaybackState();
			}
			audioService.setPlaylist(targetPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * For the track-info dialog, each section's heading, line and text are shown when the field is
	 * non-empty and hidden otherwise. For the loading dialog, a lookup is started on every
	 * showDialog: stream info for live streams, an asset task for bundled files, or a stream info
	 * task for anything else. Each lookup is recorded in pendingLoadTask so cancelling can stop
	 * it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Without the inflated view from onCreateDialog, nothing is filled in, and the dialog
			// shows the layout as inflated.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					String trackTitle;
					if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0) {
						trackTitle = trackInfoTitle;
					} else {
						trackTitle = getString(R.string.track_has_no_title);
					}
					titleText.setText(trackTitle);
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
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
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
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
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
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

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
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

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the new text has been laid out, so
							// the offset restored from the bundle has content to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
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
			}
		} else if (id == DIALOG_LOADING_TRACK_INFO) {
			// pendingAudioItem is set by the track-info menu action or restored from the bundle.
			// When it is null, ClearDialogRunnable is posted instead of starting a lookup.
			AudioItem item = pendingAudioItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// When isNewBadHtml is false, no download is made and the dialog shows with
					// StreamInfo.empty(), which leaves the statistics section empty.
					boolean getStreamInfo = isNewBadHtml(item.uri);
					if (getStreamInfo) {
						// Get the metadata
						pendingAudioItem = item;
						TrackDownloadListener streamListener = new TrackDownloadListener(
								this, item);
						Downloader downloader = new Downloader(
								streamListener);
						pendingLoadTask = downloader;
						downloader.execute(item.uri);
					} else {
						// No new stream info to get,
						// just display an empty dialog
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingAudioItem = item;

					TrackInfoCallback resultListener = new TrackInfoCallback(
							this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(
								resultListener);
						pendingLoadTask = assetTask;
						AssetFileDescriptor fd = null;
						try {
							String fileName = item.uri;
							String path = playlist != null ? playlist.folder : null;
							// The asset path joins the playlist folder and the item uri. For
							// example, folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3",
							// while a null or empty folder leaves just "ep1.mp3".
							if (path != null && !"".equals(path)) {
								fileName = path + "/" + fileName;
							}
							// AssetManager.openFd throws when the asset is missing or stored
							// compressed. That failure takes the catch path below.
							fd = getAssets().openFd(fileName);
							assetTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingLoadTask = null;
							pendingAudioItem = null;
							// On failure, the dialog still opens, filled with the item's own title
							// and description by TrackInfoFailedRunnable.
							if (handler != null) {
								handler.post(new TrackInfoFailedRunnable(this,
										item));
							}
						}
					} else {
						StreamInfoTask shoutcastInfoTask = new StreamInfoTask(
								resultListener);
						pendingLoadTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(item.uri);
					}

				}
			} else {
				if (handler != null) {
					handler.post(new ClearDialogRunnable(this));
				}
			}
		}
	}

	/**
	 * Each sound request code maps to its RingtoneManager type. When permission is granted, the
	 * row remembered in pendingPermissionPosition is used. Other codes go to the superclass, and
	 * the pending state is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionPosition,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionPosition,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * canWriteSettings is checked again because the settings screen's result code says nothing
	 * about the permission. When the permission is still missing, the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1
						&& pendingPermissionPosition != -1) {
					requestStorageForRingtone(pendingPermissionType,
							pendingPermissionPosition);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Supplies the layout that contains the recycler, ad container and player views found in
	 * onCreate and the click handlers.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38347_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Called when the toolbar colors are known; keeps the top color.
	 *
	 * @param topColor
	 *            The toolbar top color, or -1.
	 * @param bottomColor
	 *            The toolbar bottom color.
	 */
	@Override
	protected void onToolbarSwatchReady(int topColor, int bottomColor) {
		if (topColor != -1) {
			toolbarColor = topColor;
		}
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/*
	 * ContextMenuListener interface callbacks
	 */

	@Override
	public void populateContextMenu(ContextMenu menu, int index) {
		// Every item added carries the row index as its id and the action as its group. Remote,
		// non-local items that are not downloaded get download, cancel and stream choices. Local
		// or downloaded items get play, pause, stop and delete. Without a cache service, only the
		// header and share are added.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// For example, a remote episode whose status is NONE and whose cached position is
				// above 0 gets Download and play, Download, Stream and Rewind.
				if (item != null && item.isRemote() && !item.isLocalFile()
						&& !audioCacheService.isDownloaded(item.uri)) {
					if (downloadEnabled) {
						// Add "download and play", if it can be downloaded,
						// it isn't downloaded.
						boolean canDownload = false;
						String uri = item.uri;
						CacheState status = audioCacheService != null ? audioCacheService
								.getStatus(uri) : CacheState.QUEUED;
						if (status == CacheState.QUEUED
								|| status == CacheState.DOWNLOADING
								|| status == CacheState.DOWNLOADED
								|| status == CacheState.PLAYING) {
							canDownload = false;
						} else {
							canDownload = true;
						}
						// Download and play is also left out while the item is streaming, but
						// plain Download stays available.
						if (canDownload) {
							// Add "download and play"
							if (audioCacheService
									.getStatus(item.uri) != CacheState.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY,
										index, Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							}
							// Add "download"
							menu.add(MENU_GROUP_DOWNLOAD, index,
									Menu.NONE,
									R.string.audio_context_menu_download);
						}
					}

					// Add "cancel download" if its downloading
					boolean downloading = false;
					String uri = item.uri;
					CacheState status = audioCacheService != null ? audioCacheService
							.getStatus(uri) : CacheState.QUEUED;
					if (status == CacheState.DOWNLOADING) {
						downloading = true;
					} else {
						downloading = false;
					}
					if (downloading) {
						menu.add(MENU_GROUP_CANCEL, index, Menu.NONE,
								R.string.audio_context_menu_cancel_download);
					}
					// Add "stream" if its idle
					boolean idle = false;
					uri = item.uri;
					status = audioCacheService != null ? audioCacheService
							.getStatus(uri) : CacheState.STREAMING;
					if (status == CacheState.STREAMING
							|| status == CacheState.DOWNLOADING
							|| status == CacheState.DOWNLOADED
							|| status == CacheState.PLAYING) {
						idle = false;
					} else {
						idle = true;
					}
					if (idle) {
						menu.add(MENU_GROUP_STREAM, index, Menu.NONE,
								R.string.audio_context_menu_stream);
					}

					// The pause, stop and rewind choices apply only to the row that is current in
					// the service's copy of this same list.
					boolean currentTrack = false;
					if (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())) {
						currentTrack = playlist
								.isCurrentIndex(index);
					}

					// Add "pause"
					if (currentTrack
							&& audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE, index, Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					// Add "stop"
					if (currentTrack
							&& (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_STOP, index, Menu.NONE,
								R.string.audio_context_menu_stop);
						// Add "jump to start"
						if (audioService != null
								&& audioService.getCurrentPosition() > 0) {
							menu.add(MENU_GROUP_REWIND_TO_START, index,
									Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else {
						String itemUri = item.uri;
						int position = audioCacheService
								.getPosition(itemUri);
						if (position > 0) {
							menu.add(MENU_GROUP_REWIND_TO_START, index,
									Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// Add "play"

					boolean currentTrack = false;
					if (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())) {
						currentTrack = playlist
								.isCurrentIndex(index);
					}
					// This reads the list's stored playback state, which mergePlaylistWithService
					// copies from the service, rather than asking the service directly.
					PlaybackState state = playlist.playbackState;

					if (!currentTrack
							|| state != PlaybackState.Playing) {
						menu.add(MENU_GROUP_PLAY, index, Menu.NONE,
								R.string.audio_context_menu_play);
					}

					// Add "pause"
					if (currentTrack) {
						if (state == PlaybackState.Playing
								|| state == PlaybackState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, index, Menu.NONE,
									R.string.audio_context_menu_pause);
						}
						// Add "stop"
						if (state != PlaybackState.Stopped) {
							menu.add(MENU_GROUP_STOP, index, Menu.NONE,
									R.string.audio_context_menu_stop);
						}
						// Add "rewind to start"
						if (audioService != null
								&& audioService.getCurrentPosition() > 0) {
							menu.add(MENU_GROUP_REWIND_TO_START, index,
									Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else {
						// Add jump to start if the cache has a stored
						// position for this file
						String uri = item.uri;
						int position = audioCacheService
								.getPosition(uri);
						if (position > 0) {
							menu.add(MENU_GROUP_REWIND_TO_START, index,
									Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					}

					// Add "delete from cache"
					if (item != null
							&& audioCacheService.isDownloaded(item.uri)) {
						// Delete appears for any downloaded item, including local files.
						menu.add(MENU_GROUP_DELETE, index, Menu.NONE,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, index, Menu.NONE,
						R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * The item id is the playlist index written by populateContextMenu, and -1 is passed to the
	 * superclass. Each group acts through the bound service where it can, or otherwise through a
	 * start intent to the cache service. Stop, pause and rewind act on the player only when the
	 * row is the service's current track on this same list.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = false;
		int position = item.getItemId();
		if (position != -1) {
			consumed = true;
			int groupId = item.getGroupId();
			switch (groupId) {
			case MENU_GROUP_PLAY:
			case MENU_GROUP_STREAM:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote()) {
						boolean streamOnly = audioItem.type.isLiveStream();
						if (!streamOnly) {
							// Download the file
							if (audioCacheService != null) {
								// The second argument is false for a plain download, and the
								// fallback intent carries AUTOPLAY false to match.
								audioCacheService.download(audioItem.uri, false);
							} else {
								// No audio cache service,
								// send intent to start the service
								Intent downloadIntent = new Intent(
										"com.callara.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent
										.putExtra(
												"com.callara.extra.FROM_URI",
												audioItem.uri);
								// Don't autoplay.
								downloadIntent.putExtra(
										"com.callara.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;

			case MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Delete the file
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(audioItem.uri);
						} else {
							// No cache service -
							// send an intent to delete the file
							Intent removeIntent = new Intent(
									"com.callara.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							removeIntent.putExtra(
									"com.callara.extra.FROM_URI",
									audioItem.uri);
							startService(removeIntent);
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote()) {
						boolean streamOnly = audioItem.type.isLiveStream();
						if (!streamOnly) {
							// Create a PendingIntent to
							// play the file after downloading
							PendingIntent autoPlayIntent = null;
							int intentId;
							// A fresh request code keeps this PendingIntent distinct, since
							// getService with flags 0 would otherwise return an earlier one with
							// its old extras. The cache service fires it when the download
							// completes, which plays that row.
							intentId = IdGenerator.nextId();
							PendingIntent pendingIntent = createPlayPendingIntent(
									this, playlist, position, audioItem.title, intentId);
							autoPlayIntent = pendingIntent;

							if (autoPlayIntent != null) {
								// Download the file, autoplay when it completes
								if (audioCacheService != null) {
									audioCacheService.startDownload(
											audioItem.uri, false, true,
											autoPlayIntent);
								} else {
									// No audio cache service,
									// send intent to start
									Intent downloadIntent = new Intent(
											"com.callara.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									downloadIntent
											.putExtra(
													"com.callara.extra.FROM_URI",
													audioItem.uri);
									// Autoplay
									downloadIntent.putExtra(
											"com.callara.extra.AUTOPLAY",
											true);
									downloadIntent
											.putExtra(
													"com.callara.extra.AUTOPLAY_INTENT",
													autoPlayIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								// Alert user that the audio service couldn't be started.
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Reactivates the service and then sends its own stop action, only when the row is its
			// current track.
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean ok = playlist.isSamePlaylist(audioService
							.getPlaylist()) && playlist.isCurrentIndex(position);
					if (ok) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean ok = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (ok) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			// A null item or null playlist shows an error toast instead of sharing. The text comes
			// from describeTrack, just as for the options-menu share.
			case MENU_GROUP_SHARE: {
				Intent shareIntent = null;
				if (shareEnabled) {
					String errorMessage = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String trackInfo = describeTrack(audioItem);
							String text = trackInfo;
							if (text.length() == 0) {
								String theme = ResourceLookup.getName(this,
										themeId);
								text = getString(R.string.listening_to, theme);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							errorMessage = getString(R.string.error_could_not_get_selected_item);
						}
					} else {
						errorMessage = getString(R.string.error_no_playlist);
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					} else if (errorMessage != null) {
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
				break;
			// Storing the item before showDialog lets onPrepareDialog pick it up and start the
			// lookup.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					// Show track information
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingAudioItem = audioItem;
						showDialog(DIALOG_LOADING_TRACK_INFO);
					}
				}
				break;
			case MENU_GROUP_REWIND_TO_START: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean ok = playlist.isSamePlaylist(audioService
							.getPlaylist()) && playlist.isCurrentIndex(position);
					// For the current track, the player seeks to 0 and the cached position is
					// reset. For any other row, only the cached position becomes 0, so the next
					// playTrack starts from the beginning.
					if (ok) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						final int cachePosition = 0;
						if (audioCacheService != null) {
							String uri = playlist.getUri(position);
							audioCacheService.setLevel(uri,
									cachePosition);
						}
						changed = true;
					} else if (audioCacheService != null) {
						String uri = playlist.getUri(position);
						audioCacheService.setLevel(uri, 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Each sound choice first needs the write-settings permission and then the storage
			// permission, asking for whichever is missing, in that order.
			case MENU_GROUP_SET_RINGTONE:
				if (ringtonePermitted) {
					if (canWriteSettings()) {
						requestStorageForRingtone(REQUEST_CODE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
					}
				}
				break;

			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (notificationPermitted) {
					if (canWriteSettings()) {
						requestStorageForRingtone(REQUEST_CODE_NOTIFICATION,
								position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
					}
				}
				break;
			case MENU_GROUP_SET_ALARM_SOUND:
				if (alarmPermitted) {
					if (canWriteSettings()) {
						requestStorageForRingtone(REQUEST_CODE_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_ALARM,
								position);
					}
				}
				break;
			default:
				consumed = super.onContextItemSelected(item);
			}
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	/*
	 * EpisodeClickListener interface callback
	 */
	@Override
	public void onEpisodeClick(int trackIndex) {
		// Open Episode Activity
		Intent intent;

		// Negative indices are ignored.
		if (trackIndex < 0)
			return;
		intent = new Intent(this, Podcast38347_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX",
				trackIndex);
		// The list is published through the manager's static slot so the episode screen reads this
		// same list by TRACK_INDEX.
		Podcast38347_PlaylistManager.setCurrentPlaylist(playlist);

		final Activity activity = this;

		// The launch is handed to AdLoader together with an ActivityLauncher for the intent.
		AdLoader.showInterstitial(activity,
				new ActivityLauncher(activity,
						intent));
	}

	/*
	 * OnClickListener interface callbacks
	 */
	@Override
	public void onClick(View v) {
		// Play hands the list to the service and plays its current index, or 0 without a list.
		// Pause and stop send the service's own actions. Prev and next drive the service only when
		// it holds this same list; otherwise they move this list's cursor and redraw. The repeat
		// indicator cycles through its modes with a toast.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playIntent
							.putExtra(
									"com.callara.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.callara.extra.PLAYER_TYPE",
							2);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// For a list the service does not hold, previous() and next() change only the
				// highlighted row; nothing is played.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						// Move to the previous track in the loaded playlist
						playlist.previous();
						// Notify the adapter that the current track changed
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						// Move to the next track in the loaded playlist
						playlist.next(AdvanceReason.MANUAL);
						// Notify the adapter that the current track changed
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				String strMessage;
				ShuffleMode mode = getPlayMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					strMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = ShuffleMode.SEQUENTIAL;
					strMessage = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// The cycle runs OFF to ONE_TRACK, to ALL_TRACKS, and back to OFF. A null playlist
				// counts as OFF, so the first tap selects ONE_TRACK.
				RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	// Save the list position and playlist state to the preferences.
	private void savePlaybackState() {
		// When no row is fully visible, for example in an empty list, the index -1 is stored as 0.
		// The state name and current index are written only when a playlist exists.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					// Save the index of the list to return to
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.playbackState
										.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}

	/**
	 * Called from refreshAdapter after every change of list, so the list returns to the row saved
	 * by savePlaybackState, or to 0 if none was saved.
	 */
	private void restoreScrollPosition() {
		int listIndex = 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * True whenever the service holds this same list, whatever its play state; it also covers a
	 * paused or stopped service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = (audioService != null && playlist != null) ? playlist
				.isSamePlaylist(audioService.getPlaylist())
				: false;
		return result;
	}

	/**
	 * Asks the manager to read playlistFileName with the given maximum age. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent("com.callara.Podcast38347.PlaylistManager.action.LOAD", null,
				this, Podcast38347_PlaylistManager.class);
		i.putExtra("com.callara.PlaylistManager.extra.FILENAME", playlistFileName);
		i.putExtra(
				"com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(i);
	}

	/**
	 * Creates the adapter the first time and afterwards swaps in the current list and cache. It
	 * then restores the scroll position and consumes any auto-play request.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			// Call after playlist is loaded/expanded
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, audioCacheService,
						R.layout.podcast_list_row_podcast38347));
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
				// An auto-play request plays only when the service is stopped, or paused on a
				// different list, so running playback is not interrupted. For example, a service
				// paused on this list skips the play, and the request is still cleared.
				if (autoPlayTrack >= 0) {
					boolean ok = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(autoPlayTrack);
					} else if (audioService.isPaused() && !ok) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean ok = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(0);
					} else if (audioService.isPaused() && !ok) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The result sets the shuffle mode of built, loaded and expanded playlists, and the shuffle
	 * indicator reads it too.
	 */
	private ShuffleMode getPlayMode() {
		ShuffleMode playMode = ShuffleMode.SEQUENTIAL;
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playMode = audioService.getShuffleMode();
			} else {
				playMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return playMode;
	}

	/**
	 * Sets the list's index, takes the item from the adapter, hands the list to the service and
	 * sends PLAY with a resume position from the cache. Without an adapter item or a service, only
	 * the index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// Set the new track index
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService
					.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra(
					"com.callara.extra.TRACK_INDEX",
					trackIndex);
			if (audioCacheService != null) {
				String uri = item.uri;
				int cacheLevel = audioCacheService.getPosition(uri);
				// Any position of 0 or above is sent, so a stored 42000 resumes there and a stored
				// 0 restarts the track.
				if (cacheLevel >= 0) {
					// Seek to the position stored in the cache for uri
					playIntent.putExtra("com.callara.extra.SEEK_TO",
							cacheLevel);
				}
			}
			startService(playIntent);
			trackTitleView = null;
			// Rebinding with the play intent after a lost connection runs onServiceConnected
			// again, which re-syncs the cache and re-applies the list.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Settings.System.canWrite exists from API 23 on. Older versions grant the permission at
		// install, so the result there stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			// PHONE_TYPE_NONE means no voice radio. When no TelephonyManager is available, the
			// result stays true.
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * Only MEDIA_MOUNTED passes, so read-only media counts as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		return android.os.Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Without a menu item yet, the request is stored in refreshAnimating, which
	 * onCreateOptionsMenu checks and which is also saved in the bundle.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			// Hasn't been set yet, we need to start it when it is set
			refreshAnimating = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not start
	 * the spinner again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * The SAVE intent carries only the file name, so the list itself is handed over through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.callara.Podcast38347.PlaylistManager.action.SAVE", null,
				this, Podcast38347_PlaylistManager.class);
		i.putExtra("com.callara.PlaylistManager.extra.FILENAME", playlistFileName);
		Podcast38347_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Publishes an empty list with the same id and settings as the local build in onCreate, so
	 * isSamePlaylist keeps matching the service's copy. It then sends EXPAND with the four
	 * resource arrays and asks the manager to save afterwards, and the spinner runs until EXPANDED
	 * or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.callara.Podcast38347.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast38347_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast38347/podcast_playlist_19";
		builder.source = PlaylistSource.MANUAL;
		builder.shuffleMode = this.getPlayMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.itemClassName = "com.callara.Podcast38347_Episode";

		Podcast38347_PlaylistManager.setCurrentPlaylist(builder.build());

		i.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast38347_track_files);
		i.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast38347_track_titles);
		i.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast38347_track_descriptions);
		i.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast38347_track_types);
		i.putExtra("com.callara.PlaylistManager.extra.FILENAME",
				playlistFileName);
		i.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);
		startRefreshAnimation();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Copies the service position to the seek bar and time label, and re-posts itself every 1000
	 * ms while the service is playing. It stops by itself once playback ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				final int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter
								.formatTime(position));
					}
				} else {
					// ProgressBar.setProgress clamps the value into its range, so -1 shows as 0,
					// matching the "0:00" label.
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					// check again in a second
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Each run applies the current flag and then flips it, so the time label alternates: the first
	 * run hides it, and the next shows it.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Listener receiving the download result for the track info of an audio item.
	 */
	static final class TrackDownloadListener implements Downloader.DownloadListener {

		/**
		 * The parent activity.
		 */
		final Podcast38347 owner;
		/**
		 * The item whose track info is requested.
		 */
		final AudioItem item;

		/**
		 * Carries the activity and the item so the stream result can be routed back into
		 * showTrackInfo for that item.
		 */
		TrackDownloadListener(Podcast38347 aCallaRa, AudioItem anItem) {

			owner = aCallaRa;

			item = anItem;
		}

		/*
		 * (non-Javadoc)
		 * @see com.callara.Downloader$DownloadListener#onStreamInfo(com.callara.StreamInfo)
		 */
		@Override
		public final void onStreamInfo(StreamInfo result) {
			// Pass the result to the activity.
			owner.showTrackInfo(item, result);
		}

		/**
		 * Records the error message in the activity for error codes -3 and -1.
		 *
		 * @param err    the error message string
		 * @param errNum the error type code.
		 */
		@Override
		public final void onError(String err, int errNum) {

			// Only error codes -3 and -1 record the message, which isNewBadHtml compares against
			// on the next lookup.
			if (errNum == -3
					|| errNum == -1) {

				owner.lastBadHtml = err;
			}
		}
	}

	/**
	 * Runnable that shows the track info dialog with the item's own title and description only.
	 * <p/>
	 */
	static final class TrackInfoFailedRunnable implements Runnable {

		/**
		 * The parent activity.
		 */
		final Podcast38347 owner;
		/**
		 * The item whose track info is shown.
		 */
		final AudioItem item;

		/**
		 * Posted when an asset cannot be opened, so the dialog still appears with the item's own
		 * text.
		 */
		TrackInfoFailedRunnable(Podcast38347 aCallaRa, AudioItem anItem) {

			owner = aCallaRa;

			item = anItem;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public final void run() {

			// Remove the track info progress dialog.
			owner.removeDialog(3);

			// Artist, album, year and stream fields are cleared so their sections hide. Unlike
			// showTrackInfo, trackInfoScrollY is not reset here, so the dialog keeps the previous
			// offset.
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			// Flag the state to reopen track info.
			owner.showingTrackInfo = true;

			// Show the track info dialog.
			owner.showDialog(2);
		}

	}
}
