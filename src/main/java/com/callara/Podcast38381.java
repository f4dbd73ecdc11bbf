/*
 * Runs a podcast episode list screen: it builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and passes user actions to a bound AudioService for playback and a
 * bound AudioCacheService for downloads. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves the playlist, cancels the cache sync, unbinds and
 * unregisters them, so the two methods mirror each other. Expandable playlists are built or
 * reloaded by Podcast38381_PlaylistManager through intents, and its broadcasts hand the result
 * back through that manager's static current-playlist slot. A CacheSyncTask matches cache entries
 * against files on disk and the player's state whenever a service connects or a cache file loads.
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

import com.callara.AudioService.PlaybackState;
import com.callara.CacheItem.CacheState;
import com.callara.Playlist.AdvanceReason;
import com.callara.Playlist.PlaylistBuilder;
import com.callara.Playlist.RepeatMode;
import com.callara.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity that owns the episode list, its context menu, options menu and dialogs. It is its own
 * click, episode-click and context-menu listener, so the adapter calls back into onClick,
 * onEpisodeClick and populateContextMenu.
 */
public class Podcast38381 extends AndromoActivity
						   implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
						   PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the legacy managed dialogs. onCreateDialog builds each one once, onPrepareDialog
	 * refreshes it before every showDialog, and removeDialog discards the progress dialog so the
	 * next request builds a fresh one.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Context menu group ids. populateContextMenu puts the row position in each item's id, and
	 * onContextItemSelected switches on the group to choose the action and reads the id back as
	 * the track index.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_STREAM = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Request codes for the three sound types. They serve as runtime-permission request codes and
	 * are kept in pendingRequestCode, so onRequestPermissionsResult and onActivityResult can map a
	 * result back to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * Gates the download and download-and-play entries that populateContextMenu adds. Being
	 * static, one value is shared by every instance of this activity.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached, passing
	 * the literal "material".
	 */
	private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private String statusText;

	private Toast toast = null;

	/**
	 * Playback service taken from the binder in playerConnection. It is cleared only in onDestroy,
	 * so code that runs after onStop still checks it for null.
	 */
	private AudioService audioService;
	private int seekPositionCache = -1 ^ 0x20000000;
	private int seekPositionPlayer = -1 ^ 0x20000000;
	/**
	 * audioServiceBindRequested is set as soon as bindService is called, before the connection
	 * callback arrives. onStart and playTrack check both flags so they don't bind twice, and
	 * onStop unbinds if either is set.
	 */
	private boolean audioServiceConnected = false;
	private boolean audioServiceBindRequested = false;

	/**
	 * Cache service from cacheConnection. onStop saves its state and then sets it to null, so
	 * adapters and tasks must tolerate a null here.
	 */
	private AudioCacheService cacheService;
	private CacheSnapshot cacheSnapshot;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;

	/**
	 * Local broadcast receivers. Each is created and registered in onStart only while the field is
	 * null, and unregistered and nulled in onStop, so one start/stop pair registers each receiver
	 * once.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Latest cache reconciliation task. A new one replaces this field whenever either service
	 * connects or a cache file finishes loading, and onStop cancels only the task held here.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog. It is inflated once in onCreateDialog and read again
	 * by onPrepareDialog to fill the fields and by onSaveInstanceState to capture the scroll
	 * offset.
	 */
	private View trackInfoView;
	/**
	 * Track info dialog contents. They are written into the saved-state bundle and read back in
	 * onCreate, so an open dialog shows the same text and scroll position after the activity is
	 * recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up. It is saved as a
	 * Parcelable, so a recreated activity repeats the lookup when the managed dialog is restored.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info download reported an error. isNewBadHtml compares
	 * against it so the same stream is not fetched again, and the dialog opens at once with empty
	 * stream info.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager service instead of being built
	 * directly from resource arrays. It decides whether onStop saves the playlist and whether
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that track 0 start once both the playlist and the audio service are ready. It is
	 * consumed by onServiceConnected or refreshList.
	 */
	private boolean autoPlayPending;
	private MenuItem refreshMenuItem;
	/**
	 * refreshAnimating records that the refresh animation was requested before the refresh menu
	 * item existed. onCreateOptionsMenu starts it once the item is created.
	 */
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. It is cleared by the dialog's OK and cancel
	 * listeners.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Gate the ringtone, notification and alarm groups in onContextItemSelected. Those cases do
	 * nothing while the matching flag is false.
	 */
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
	 * consumed and reset by whichever of onServiceConnected or refreshList runs first with a bound
	 * service.
	 */
	private int autoPlayTrack = -1;

	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private boolean timeVisible = false;
	/**
	 * Handler created with the activity on the main thread. Background callbacks post their dialog
	 * work through it.
	 */
	private final Handler handler = new Handler();

	private TextView trackTitleView;

	private int toolbarColor;
	int themeIndex = -1;

	/**
	 * Sound request waiting for a permission answer: the request code and the track index to use.
	 * Both are -1 when nothing is pending and are reset on every cancel, refusal or completion.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Default play mode read from preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int displayRotation = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean configChanging;

	/**
	 * Connection to AudioService. On connect it decides which playlist instance both sides share,
	 * starts a cache sync, and fires any pending autoplay.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className,
											 IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceConnected = true;

			// connect the audio service and the playlist
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(serviceList)) {
					// the service already has this playlist, so use its instance
					playlist = serviceList;
					audioService.playerType = 2;
					audioService.setActive(true);
					// update the playlist in the adapter
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// The sync reads both service fields, so starting it here lets it see the player's
				// current item as soon as the player is bound.
				cacheSyncTask = new CacheSyncTask();
				if (null != cacheSyncTask) {
					cacheSyncTask.execute();
				}

				// An explicit AutoPlayTrack takes precedence over autoPlayPending. Both are
				// cleared after one play, so rebinding does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show or hide "go to current
			// track" now that the service's playlist is known.
			supportInvalidateOptionsMenu();
		}

		public final void onServiceDisconnected(ComponentName className) {
			audioServiceConnected = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it reloads the cache state files, gives the
	 * service to the adapter so rows can show download status, and starts a sync.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className,
											 IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			// read in state of cached files
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38381_cache.dat");

			// The player is marked active only when it already holds this screen's playlist.
			if (null != audioService) {
				if (null != playlist && playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(cacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (null != cacheSyncTask) {
				cacheSyncTask.execute();
			}
		}

		// Drops the cache reference from the adapter as well, so rows stop querying a disconnected
		// service.
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((CacheSnapshot) null);
			}
		}
	};

	/**
	 * Each run flips timeVisible after applying it, so successive runs alternate the time label
	 * between visible and invisible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the player position into the seek bar and the time label. It reposts itself every 1000
	 * ms only while the service reports playing, so the loop ends on its own once playback stops.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					// A position of -1 is still passed to the seek bar, but the label shows 0:00
					// instead of a formatted time.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every service-to-activity broadcast in this class goes through this local manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38381_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeIndex is resolved once. It picks the name used by ResourceLookup.getName when share
		// text falls back to the app name.
		if (themeIndex == -1) {
			themeIndex = ResourceLookup.getId(this);
		}

		boolean gettingTrackInfo = false;
		autoPlayPending = false;

		// Restores state written by onSaveInstanceState. The keys must match that method exactly,
		// including the "LastBad7Html" spelling.
		if (null != savedInstanceState) {
			// Restore the track info dialog state and the status text.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// gettingTrackInfo becomes true if either dialog was up. It then forces the playlist
			// load below to use a max age of 0.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingItem) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				// Restoring the status text goes through setStatusText, so the track title view
				// shows it right away.
				setStatusText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// Extras are read only on a fresh start, so a configuration change does not replay an
		// autoplay request.
		if (null != startIntent && null == savedInstanceState) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// expand the playlist
		if (!Podcast38381_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast38381_track_types, R.array.Podcast38381_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age passed to the manager's load. For example, on a normal launch it is
				// 86400000 ms (one day); after recreation with a track info dialog up it is 0.
				long maxAge = (showingTrackInfo || gettingTrackInfo ? 0 : 86400000);
				loadPlaylist(maxAge);
			} else { // not expandable
				// Non-expandable playlists are built here directly from the four resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistBuilder playlistBuilder =
						new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same playlist id for the manager-built playlist.
				playlistBuilder.id = "Podcast38381/podcast_playlist_34";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
						R.array.Podcast38381_track_files, R.array.Podcast38381_track_titles,
						R.array.Podcast38381_track_descriptions, R.array.Podcast38381_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
				tracksBuilder.shuffleMode = getPlayMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.itemClassName = "com.callara.Podcast38381_Episode";
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else { // loading or expanding - refresh the ui
			// On a fresh start the expandable flags are worked out again here; after recreation
			// they keep the values restored from the bundle.
			if (null == savedInstanceState) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast38381_track_types, R.array.Podcast38381_track_files);
			}
			// Resumes the refresh indicator for an expansion still in progress. If the menu item
			// does not exist yet, startRefreshAnimation only records the request.
			if (Podcast38381_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// add app install ad, if appropriate
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// save the original orientation of the display
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38381_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A value of -1 is ignored, so toolbarColor keeps its previous value.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int swatch) {
		if (rgb != -1) {
			toolbarColor = rgb;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The check is delegated to the shared static helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] result = getResources().getStringArray(R.array.activity_000_classes);
		return result;
	}

	/**
	 * Inflates the audio_main layout, which holds the recycler, ad container, track title and time
	 * views looked up later.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Repeats the content ad load into the same container that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track info lookup and drops the pending item. The audio service
	 * reference is cleared after the service was already unbound in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, so it does not
		// start another write to the JSON file at the same time.
		if (playlistExpandable && !Podcast38381_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds if a bind was only requested and never connected too, so a pending bind does not
		// outlive the activity.
		if (audioServiceConnected || audioServiceBindRequested) {
			unbindService(playerConnection);
			audioServiceConnected = false;
			audioServiceBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (null != adapter) {
			adapter.setCacheService((CacheSnapshot) null);
		}

		AudioCacheService.saveCache(this, cacheService);

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are cleared so setStatusText and the progress code look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;

		this.stopRefreshAnimation();
	}

	/**
	 * Saves the scroll position, playback state and current track to the activity's preferences,
	 * then clears the configuration-change marker set by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListState();
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds each managed dialog the first time it is shown. The track info dialog is created
	 * empty here, and onPrepareDialog fills it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// use custom layout
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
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
						})
						.create();
				break;
			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog, so a
				// later request builds a fresh dialog instead of reusing a cancelled one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							Podcast38381.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			// Each section below shows its heading, divider line and text when the value is
			// non-empty and hides all three with GONE otherwise, so empty sections take no space.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				// display title
				if (textView != null) {
					// A null or empty title shows the track_has_no_title string instead.
					textView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
							getString(R.string.track_has_no_title) : trackInfoTitle);
				}
				// display artist
				View trackInfoLabel = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoLabel != null) {
						trackInfoLabel.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoLabel != null) {
						trackInfoLabel.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// display album
				trackInfoLabel = trackInfoView.findViewById(R.id.album_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoLabel != null) {
						trackInfoLabel.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoLabel != null) {
						trackInfoLabel.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// display year
				trackInfoLabel = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoLabel != null) {
						trackInfoLabel.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoLabel != null) {
						trackInfoLabel.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// display Shoutcast info
				trackInfoLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoLabel != null) {
						trackInfoLabel.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoLabel != null) {
						trackInfoLabel.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// display description
				trackInfoLabel = trackInfoView.findViewById(R.id.description_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoLabel != null) {
						trackInfoLabel.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the newly set description has
							// been laid out; a direct scrollTo could be clamped to the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackInfoLabel != null) {
						trackInfoLabel.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			// A null pendingItem here, for example after a cancelled lookup, skips to the end,
			// where the progress dialog is simply removed.
			final AudioItem trackItem = pendingItem;
			if (trackItem != null) {
				Downloader.DownloadListener callback;
				// Live streams get server info from a Downloader. A stream whose last download
				// failed skips the fetch and shows the dialog with empty info.
				if (trackItem.type.isLiveStream()) {	// streaming link
					if (isNewBadHtml(trackItem.uri)) {
						pendingItem = trackItem;
						// display the Shoutcast or web page info
						callback = new Downloader.DownloadListener() {
							public final void onStreamInfo(StreamInfo info) {
								final AudioItem theItem;
								final StreamInfo theInfo;
								theItem = trackItem;
								theInfo = info;
								if (null != handler) {
									// The result is posted to the main-thread handler before
									// showTrackInfoDialog runs.
									handler.post(new Runnable() {
										public final void run() {
											showTrackInfoDialog(theItem, theInfo);
										}
									});
								}
							}

							public final void onError(String url, int errorCode) {
								// Remembering the failed URI makes the next info request for this
								// stream go straight to the empty-info dialog.
								lastBadHtml = trackItem.uri;
							}
						};
						Downloader downloader = new Downloader(callback);
						trackInfoTask = downloader;
						downloader.execute(new String[]{trackItem.uri});
						return;
					}
					showTrackInfoDialog(trackItem, StreamInfo.empty());
					return;
				}
				pendingItem = trackItem;
				// Shared callback for asset and remote-file tag reads. Artist, album and year come
				// from the tag info, or empty strings when it is null, and the title and
				// description always come from the playlist item.
				final TrackInfoListener tagCallback = new TrackInfoListener() {
					public final void onTrackInfo(final TrackInfo info) {
						trackInfoTask = null;
						pendingItem = null;
						if (null != handler) {
							handler.post(new Runnable() {
								public final void run() {
									Podcast38381.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
									trackInfoTitle = trackItem.title;
									trackInfoShoutcast = "";
									trackInfoArtist = null != info ? info.artist : "";
									trackInfoAlbum = null != info ? info.album : "";
									trackInfoYear = null != info ? info.year : "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									Podcast38381.this.showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
					}
				};
				if (trackItem.isAsset()) {
					// display track info
					AssetInfoTask assetInfoTask = new AssetInfoTask(tagCallback);
					trackInfoTask = assetInfoTask;
					try {
						// get the audio file asset descriptor
						String assetFilename = trackItem.uri;
						// Builds the asset path from the playlist folder. For example, folder
						// "audio" and uri "ep1.mp3" give "audio/ep1.mp3", while a null or empty
						// folder leaves "ep1.mp3".
						String assetFolder = null != playlist ? playlist.folder : null;
						String assetPath = assetFolder != null && !"".equals(assetFolder)
								? assetFolder + "/" + assetFilename : assetFilename;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException caught) {
						caught.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (null != handler) {
							handler.post(new Runnable() {
								public final void run() {
									showTrackInfoDialog(trackItem, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				// display the Shoutcast or web page info
				StreamInfoTask streamInfoTask = new StreamInfoTask(tagCallback);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[]{trackItem.uri});
				return;
			}
			if (null != handler) {
				handler.post(new Runnable() {
					public final void run() {
						Podcast38381.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				});
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Refreshes the default play mode from preferences on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bind audio service: calls onServiceConnected()
		if (!audioServiceConnected && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.callara.audio.action.START", null,
					this, AudioService.class);
			// Player type 2 is also the value this class assigns to audioService.playerType
			// everywhere.
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// bind audio cache service: calls onServiceConnected()
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.callara.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it. BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && null != cacheService) {
			// Already bound, for example when onStop ran without the unbind: the cache files are
			// just pointed at and reloaded again.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38381_cache.dat");
		}

		// setup filter for a service (cache) local broadcast receiver
		if (null == cacheReceiver) {
			IntentFilter cacheFilter;
			cacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			// Local broadcasts must carry the default category to match, as the other three
			// filters also require.
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (null != cacheReceiver) {
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// setup filter for a service (audio) local broadcast receiver
		if (null == audioServiceReceiver) {
			IntentFilter playerFilter;
			playerFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.callara.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
			}
		}

		// setup filter for a service (ringtone) local broadcast receiver
		if (null == ringtoneReceiver) {
			IntentFilter ringtoneFilter;
			ringtoneFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.callara.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// setup filter for a service (playlist) local broadcast receiver
		if (null == playlistReceiver) {
			IntentFilter playlistFilter;
			playlistFilter = new IntentFilter("com.callara.Podcast38381.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.callara.Podcast38381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.callara.Podcast38381.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.callara.Podcast38381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.callara.Podcast38381.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Podcast38381_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000; // milliseconds in one day
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != pendingItem) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Lowercases the type name, giving "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * One listener serves both buttons, so callers tell OK from Cancel by the which argument.
	 * Dismissing the dialog another way goes to onCancel.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
									  DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * From Android 6.0 (API 23) writing system settings needs an explicit user grant; below that
	 * it is treated as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean canWrite = Settings.System.canWrite(this);
			return canWrite;
		}
		return true;
	}

	/**
	 * Records what to retry, then asks the user to open the system write-settings screen. Only the
	 * OK path keeps the pending values; onActivityResult continues with request code 50.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int ringtonePosition) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtonePosition;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings page for this app's own
								// package.
								permissionIntent.setData(Uri.parse("package:com.callara"));
								Podcast38381.this.startActivityForResult(permissionIntent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	/**
	 * Second permission step: external storage write access. If granted, it sets the sound at once
	 * and clears the pending state. Otherwise it requests the permission, showing a rationale
	 * dialog first when the platform suggests one, and the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void checkStoragePermissionAndSetRingtone(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The request code is read from pendingRequestCode when
										// the button is pressed; it still holds this call's value
										// unless another request replaced it.
										ActivityCompat.requestPermissions(Podcast38381.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									}
									default: {
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// For example, REQUEST_NOTIFICATION (2) sets the track as the notification sound.
			switch (requestCode) {
				case REQUEST_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the write-settings screen. The permission is checked again with
		// canWriteSettings rather than from resultCode; if granted, the flow goes on to the
		// storage permission step with the saved values.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					checkStoragePermissionAndSetRingtone(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts the device as having telephony unless it reports PHONE_TYPE_NONE. A missing
	 * TelephonyManager also counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean result;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		if (null != v) {
			int id = v.getId();
			if (id == R.id.play) {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts at the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.callara.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, prev/next go to the player. Otherwise only
				// the list's current index moves and the rows are redrawn; nothing starts playing.
				if (this.isCurrentPlaylistPlaying()) {
					// user is working with the current playing list, so change tracks
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isCurrentPlaylistPlaying()) {
					// user is working with the current playing list, so change tracks
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (null != playlist) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getPlayMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					String toastMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					String toastMessage = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// toggle repeat mode
				RepeatMode repeatMode = (null != playlist && null != playlist.repeatMode)
						? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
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
				}
			}
		}
	}

	@Override
	public final void onEpisodeClick(int position) {
		if (position < 0) {
			return;
		}

		// launch the Episode activity
		Intent intent = new Intent(this, Podcast38381_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast38381_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (null == playlist || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem trackItem = playlist.getItem(position);
		if (null != trackItem) {
			menu.setHeaderTitle(trackItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (null != cacheService) {
			// isPlaying means this row is the service's current track in this playlist, whether it
			// is playing, paused or stopped.
			boolean isCurrent = (null != audioService && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isPlaying = (isCurrent && playlist.isCurrentIndex(position));
			if (null != trackItem && trackItem.isRemote() && !trackItem.isLocalFile() &&
					!cacheService.isDownloaded(trackItem.uri)) {
				if (downloadsEnabled) {
					CacheState state = cacheService.getStatus(trackItem.uri);
					// Download choices appear only when the item is not already queued,
					// downloading, downloaded or playing. Download-and-play is also hidden while
					// it is streaming.
					if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
							state != CacheState.DOWNLOADED && state != CacheState.PLAYING) {
						if (cacheService.getStatus(trackItem.uri) != CacheState.STREAMING) {
							menu.add(MENU_GROUP_DOWNLOAD_AND_STREAM, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}
				if (cacheService.getStatus(trackItem.uri) == CacheState.DOWNLOADING) {
					menu.add(MENU_GROUP_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheState streamState = cacheService.getStatus(trackItem.uri);
				// Stream is offered unless the file is already streaming, downloading, downloaded
				// or playing.
				if (streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING &&
						streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING) {
					menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
				}
				if (isPlaying && audioService.isPlaying()) {
					menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
				if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					if ((null != audioService) && (audioService.getCurrentPosition() > 0)) {
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getPosition(trackItem.uri) > 0) {
					menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				PlaybackState playbackState = playlist.playbackState;
				// Play is offered for any row except the current one while it is actually playing.
				if (!isPlaying || playbackState != PlaybackState.Playing) {
					menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				if (isPlaying) {
					if (playbackState == PlaybackState.Playing ||
							playbackState == PlaybackState.Preparing) {
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != PlaybackState.Stopped) {
						menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					if ((null != audioService) && (audioService.getCurrentPosition() > 0)) {
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getPosition(trackItem.uri) > 0) {
					menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
				if (null != trackItem && cacheService.isDownloaded(trackItem.uri)) {
					menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_GROUP_TRACK_INFO: {
				if (null != playlist) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						pendingItem = trackItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			}
			case MENU_GROUP_RINGTONE:
				// The write-settings check comes first. If that is already allowed, the flow goes
				// straight to the storage permission step; otherwise it detours through the system
				// settings screen.
				if (ringtonePermitted) {
					if (canWriteSettings()) {
						this.checkStoragePermissionAndSetRingtone(REQUEST_RINGTONE, id);
					} else {
						this.requestWriteSettingsPermission(REQUEST_RINGTONE, id);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationPermitted) {
					if (canWriteSettings()) {
						this.checkStoragePermissionAndSetRingtone(REQUEST_NOTIFICATION, id);
					} else {
						this.requestWriteSettingsPermission(REQUEST_NOTIFICATION, id);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmPermitted) {
					if (canWriteSettings()) {
						this.checkStoragePermissionAndSetRingtone(REQUEST_ALARM, id);
					} else {
						this.requestWriteSettingsPermission(REQUEST_ALARM, id);
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD: {
				// download the track
				if (null != playlist) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						// Only remote tracks that are not live streams can be downloaded. Without
						// a bound cache service the request goes out as a service intent instead
						// of a direct call.
						if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.callara.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.callara.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.download(trackItem.uri, false);
							}
						}
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD_AND_STREAM: {
				// download the track, then play it
				if (null != playlist) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							// A fresh request code from IdGenerator keeps this PendingIntent from
							// matching and replacing one made for an earlier track, since the
							// platform treats PendingIntents with equal intents and request codes
							// as the same.
							int requestCode = IdGenerator.nextId();
							PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist, id, trackItem.title,
									requestCode);
							// If the autoplay PendingIntent cannot be created, nothing is
							// downloaded and an error toast is shown.
							if (null != autoplayIntent) {
								if (null != cacheService) {
									cacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
								} else {
									Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.callara.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.callara.extra.AUTOPLAY", true);
									intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			case MENU_GROUP_PLAY:
			case MENU_GROUP_STREAM: {
				this.playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_GROUP_PAUSE: {
				if (null != audioService && null != playlist) {
					// Pause and stop act only if this row is the current track of the playlist
					// held by the service; otherwise the choice does nothing.
					if (this.isCurrentPlaylistPlaying() && playlist.isCurrentIndex(id)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_STOP: {
				if (null != audioService && null != playlist) {
					if (this.isCurrentPlaylistPlaying() && playlist.isCurrentIndex(id)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_REWIND: {
				if (null != audioService && null != playlist) {
					boolean refreshList = false;
					// For the current track the player seeks to 0 and the cache level is set to 0.
					// For any other track only the cache level is reset. Rows are redrawn when
					// either happens.
					if (this.isCurrentPlaylistPlaying() && playlist.isCurrentIndex(id)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (null != cacheService) {
							cacheService.setLevel(playlist.getUri(id), 0);
						}
						refreshList = true;
					} else if (null != cacheService) {
						cacheService.setLevel(playlist.getUri(id), 0);
						refreshList = true;
					}
					if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_GROUP_CANCEL: {
				// cancel the download
				if (null != playlist && null != cacheService) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			case MENU_GROUP_DELETE: {
				// delete the downloaded track
				if (null != playlist) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", trackItem.uri);
							startService(intent);
						} else {
							cacheService.deleteDownload(trackItem.uri);
						}
					}
				}
				break;
			}
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					String trackDescription;
					Intent intent = null;
					if (null != playlist) {
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null) {
							// An empty description falls back to the listening_to text with the
							// app name from themeIndex.
							trackDescription = buildTrackDescription(trackItem);
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to,
										ResourceLookup.getName(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// add share menu item
		if (shareMenuVisible) {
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
			if (refreshAnimating) {
				this.startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(menuInflater, menu, true);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentItem;
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean enable = false;
			if (null != playlist) {
				if (null != audioService) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isCurrent && currentIndex != -1) {
						enable = true;
					}
				}
			}
			gotoCurrentItem.setVisible(enable);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		Intent requestIntent = null;
		RepeatMode repeatMode;
		int id = item.getItemId();
		if (id == R.id.shuffle_mode_on) {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
		} else if (id == R.id.shuffle_mode_off) {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		} else if (id == R.id.repeat_mode_off) {
			if (null != playlist) {
				repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (null != playlist) {
				repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (null != playlist) {
				repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			// Share text comes from three sources in turn: the player's now-playing text plus the
			// item URI, then the list's current item, then the app name fallback.
			String trackDescription = "";
			if (null != audioService && audioService.hasActiveTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				// The no_track placeholder string is not treated as real now-playing text.
				if (null != nowPlaying && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
					trackDescription = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (null != trackItem) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += trackItem.uri;
				}
			} else if (null != playlist && playlist.getCurrentIndex() != -1) {
				AudioItem trackItem = playlist.getCurrentItem();
				trackDescription = buildTrackDescription(trackItem);
			}

			if (trackDescription.length() == 0) {
				trackDescription = getString(R.string.listening_to,
						ResourceLookup.getName(this, themeIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.goto_current_track) {
			boolean isCurrent = false;
			int currentIndex = -1;
			if (null != playlist && null != audioService) {
				isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				currentIndex = playlist.getCurrentIndex();
			}
			if (isCurrent && currentIndex != -1) {
				requestIntent = new Intent(this, Podcast38381_Episode.class);
				requestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				requestIntent.putExtra("TRACK_INDEX", currentIndex);
				Podcast38381_PlaylistManager.setCurrentPlaylist(playlist);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved before the playlist is rebuilt, so refreshList can
			// restore it afterwards.
			this.saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.stop) {
			if (null != audioService) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.preferences) {
			requestIntent = new Intent(this, PodcastPreferences.class);
		}

		if (null != requestIntent) {
			startActivity(requestIntent);
			handled = true;
		} else if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Gives the manager an empty playlist with this screen's id and modes through its static slot,
	 * then asks it to fill the list from the four resource arrays and save it to the JSON file.
	 * The result comes back as PLAYLIST_EXPANDED to PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.callara.Podcast38381.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Podcast38381_PlaylistManager.class);
		PlaylistBuilder playlistBuilder =
				new PlaylistBuilder(this);
		playlistBuilder.id = "Podcast38381/podcast_playlist_34";
		playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
		playlistBuilder.shuffleMode = getPlayMode();
		playlistBuilder.repeatMode = RepeatMode.OFF;
		playlistBuilder.itemClassName = "com.callara.Podcast38381_Episode";
		Podcast38381_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast38381_track_files);
		intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast38381_track_titles);
		intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast38381_track_descriptions);
		intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast38381_track_types);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
				"Podcast38381_playlist.json");
		intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved JSON playlist with the given max age. A
	 * PLAYLIST_NOT_LOADED answer makes the receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.callara.Podcast38381.PlaylistManager.action.LOAD",
				null, this, Podcast38381_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
				"Podcast38381_playlist.json");
		intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist to save is put in the manager's
	 * static slot first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.callara.Podcast38381.PlaylistManager.action.SAVE",
				null, this, Podcast38381_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
				"Podcast38381_playlist.json");
		Podcast38381_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Background task that matches cache entries with real files and with the player's state. It
	 * returns whether anything changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
			super();
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task or an unchanged cache leaves the list as it is.
			Boolean changedCaches = (Boolean) result;
			if (!isCancelled() && changedCaches &&
					recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist playlist = Podcast38381.this.playlist;
			AudioCacheService cacheService = Podcast38381.this.cacheService;
			boolean changedCaches = false;
			if (null != playlist && null != cacheService) {
				boolean canRead = StorageUtils.isExternalStorageAvailable();
				boolean downloads = StorageUtils.isDownloadAllowed();
				if (null != audioService) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the player holds another playlist, AudioItem.empty() stands in for its
					// current item, so no row matches as current.
					AudioItem audioItem = (isCurrent ? audioService.getCurrentItem() : AudioItem.empty());
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (null != item) {
							String audioFilename = item.uri;
							boolean isItemCurrent = item.isSameAs(audioItem);
							if (cacheService.containsEntry(audioFilename)) {
								CacheItem cacheItem = cacheService.getItem(audioFilename);
								boolean exists;
								// An entry flagged as downloaded whose file is missing, or
								// unreadable because storage is unavailable, loses its downloaded
								// flag.
								if (cacheItem.downloaded) {
									exists = false;
									if (canRead && null != cacheService &&
											null != cacheItem.fileName &&
											cacheItem.fileName.length() > 0) {
										String cacheFadn =
												cacheService.getFilePath(cacheItem.fileName);
										File file = new File(cacheFadn);
										exists = file.exists();
									}
									if (!exists) {
										cacheService.setFlag(audioFilename, false);
										changedCaches = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									exists = false;
									if (canRead && null != cacheService &&
											null != cacheItem.fileName &&
											cacheItem.fileName.length() > 0) {
										String cacheFadn =
												cacheService.getFilePath(cacheItem.fileName);
										File file = new File(cacheFadn);
										exists = file.exists();
									}
									if (exists) {
										cacheService.setFlag(audioFilename, true);
									} else {
										cacheService.setStatus(audioFilename, CacheState.NONE);
									}
									changedCaches = true;
								}
								CacheState state = cacheItem.state;
								// Queued downloads are started again when downloads are allowed,
								// but only for remote tracks that are not live streams.
								if (downloads && state == CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if (state == CacheState.PLAYING ||
										state == CacheState.STREAMING) {
									if (!isCurrent || !isItemCurrent) {
										cacheService.setStatus(audioFilename, CacheState.STOPPED);
										changedCaches = true;
									}
								}
							}
							// The player's current track takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused. When
							// neither applies the entry is left as it is.
							if (isCurrent && isItemCurrent) {
								CacheState cacheState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheState = CacheState.STREAMING;
									} else {
										cacheState = CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									cacheState = CacheState.PAUSED;
								} else {
									continue;
								}
								cacheService.setStatus(audioFilename, cacheState);
								changedCaches = true;
							}
						}
					}
				} else { // audio service isn't bound
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (null != item) {
							String audioFilename = item.uri;
							if (cacheService.containsEntry(audioFilename)) {
								CacheItem cacheItem = cacheService.getItem(audioFilename);
								boolean exists;
								if (cacheItem.downloaded) {
									exists = false;
									if (canRead && null != cacheService &&
											null != cacheItem.fileName &&
											cacheItem.fileName.length() > 0) {
										String cacheFadn =
												cacheService.getFilePath(cacheItem.fileName);
										File file = new File(cacheFadn);
										exists = file.exists();
									}
									if (!exists) {
										cacheService.setFlag(audioFilename, false);
										changedCaches = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									exists = false;
									if (canRead && null != cacheService &&
											null != cacheItem.fileName &&
											cacheItem.fileName.length() > 0) {
										String cacheFadn =
												cacheService.getFilePath(cacheItem.fileName);
										File file = new File(cacheFadn);
										exists = file.exists();
									}
									if (exists) {
										cacheService.setFlag(audioFilename, true);
									} else {
										cacheService.setStatus(audioFilename, CacheState.NONE);
									}
									changedCaches = true;
								}
							}
						}
					}
				}
			} else if (null != playlist) {
				AudioCacheService service = cacheService;
			}
			return changedCaches;
		}
	}

	/**
	 * Receives the result broadcasts sent after a sound is set through SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/*
		Process updates about cache file status.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri = null;
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0 && null != playlist) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0 &&
						null != playlist && playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast38381.this, getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				// Only the two cache files this screen loads trigger a new sync; loads of other
				// files are ignored.
				if (null != filename &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast38381_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (null != cacheSyncTask) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (null != error && error.length() > 0) {
					Toast.makeText(Podcast38381.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/*
		Process updates about the current audio file.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean isActivePlaylist = isCurrentPlaylistPlaying();
			if (!isActivePlaylist) {
				return;
			}

			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.callara.extra.STATE");
				intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					// Moves the seek bar and time label to the broadcast position, with 0 when the
					// extra is missing.
					int seekPosition = intent.getIntExtra(
							"com.callara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.callara.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (null != error) {
					setStatusText(error);
				}
			}
		}
	}

	/*
		Process updates about the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.callara.Podcast38381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// update the ui with the playlist
				boolean restartPlayer = audioService == null ? false : true;
				if (restartPlayer) {
					// keep the player's playlist unless it matches this one
					Playlist playerList = audioService.getPlaylist();
					if (playerList != null && !playerList.isSamePlaylist(playlist)) {
						restartPlayer = false;
					}
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlayMode();

				// The loaded playlist comes from the manager's static slot, not the intent. A null
				// slot leaves the current list unchanged.
				Playlist currentPlaylist = Podcast38381_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					// Repeat and shuffle are reset to this screen's defaults on every load,
					// replacing any values stored in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					// Saved again right after loading, with the reset modes.
					savePlaylist();
					if (restartPlayer) {
						// if the service playlist is the same, update it
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.callara.Podcast38381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.callara.Podcast38381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// update the ui with the playlist
				boolean restartPlayer = audioService == null ? false : true;
				if (restartPlayer) {
					// keep the player's playlist unless it matches this one
					Playlist playerList = audioService.getPlaylist();
					if (playerList != null && !playerList.isSamePlaylist(playlist)) {
						restartPlayer = false;
					}
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlayMode();

				Playlist currentPlaylist = Podcast38381_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Unlike the load path there is no savePlaylist here, since expandPlaylist
					// already asked the manager to save after expanding.
					attachPlaylistToService(playlist);
					refreshList();
					if (restartPlayer) {
						// if the service playlist is the same, update it
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.callara.Podcast38381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.callara.Podcast38381.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (null != statusName) {
					// The status extra must be an exact PlaylistStatus constant name for valueOf
					// to accept it. Only ERROR_EXPANDING gets any handling.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a new playlist to the player while keeping its place. If the player holds a different
	 * playlist, it is left untouched. If it holds another instance of the same playlist, the new
	 * instance gets the player's current index and playback state before replacing it.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (null != audioService && null != newPlaylist) {
			Playlist serviceList = audioService.getPlaylist();
			if (null != serviceList) {
				// This compares with the playlist field, which callers set to newPlaylist
				// beforehand.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// reference matches but instances don't match,
					// so find the service's current song in the new list
					int currentIndexInList = serviceList.getCurrentIndex();
					// The service's stored index is kept only when it still points at the item the
					// player is on. Otherwise the item is looked up in the new list, first as an
					// item and then by URI, and -1 means no match.
					if (currentIndexInList == -1 ||
							!AudioItem.areSame(serviceList.getItem(currentIndexInList),
									audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (null != serviceItem) {
							// try matching song reference among playlist
							currentIndexInList = newPlaylist.indexOf(serviceItem);
							if (currentIndexInList == -1) {
								// try matching song filename among playlist
								currentIndexInList = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentIndexInList = -1;
						}
					}
					// An index that is not valid in the new list leaves its current index as it
					// was.
					if (newPlaylist.isValidIndex(currentIndexInList)) {
						// remember which song is current in playlist
						newPlaylist.setCurrentIndex(currentIndexInList);
					}
				}
				// set the playlist's now playing
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Applies the mode to the player and the playlist and writes it to the
	 * "com.callara.SoundBoardActivity" preferences under REPEAT_MODE. The toast is reused, so
	 * rapid taps replace its text instead of queueing several toasts; a null or empty message
	 * shows none.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = this.getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (null != toastMessage && toastMessage.length() > 0 &&
				null != toastMessage && toastMessage.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Clears the lookup state at once, then on the main thread replaces the progress dialog with
	 * the info dialog scrolled to the top.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				public final void run() {
					Podcast38381.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Podcast38381.this.showDialog(TRACK_INFO_DIALOG_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for stream info. StreamInfo.empty() is recognised by reference, so
	 * only that exact instance takes the plain branch. For example, item "Live" with song "Song A"
	 * gives a title of "Live", two line separators, then "Song A", followed by the listener and
	 * bitrate lines; an empty song title gives "Live" alone.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// The status line reads online for any non-zero status and offline for 0.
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
		} else {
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
	 * Builds share text from the title, optional details and URI, wrapped in the listening_to
	 * string. For example, title "Intro", artist "Host", no album and a date give "Intro (Host,
	 * <date>) <uri>"; with only an album it becomes "Intro (<album>) <uri>". A missing title
	 * leaves just the URI.
	 */
	private String buildTrackDescription(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					Date parsedDate;
					if (hasArtist) {
						details = details + artist;
						details = hasAlbum ? details + ", " + album : details;
						if (hasDate) {
							// Dates are parsed with DateParser and shown abbreviated, with the
							// date only and no time.
							parsedDate = DateParser.parse(date);
							details = details + ", "
									+ DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (!hasAlbum) {
						if (hasDate) {
							parsedDate = DateParser.parse(date);
							details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						details = details + album;
						if (hasDate) {
							parsedDate = DateParser.parse(date);
							details = details + ", "
									+ DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title = details + ")";
				}
				description = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * True for any non-null URL other than the last failed one; a null URL gives false.
	 */
	private boolean isNewBadHtml(String url) {
		boolean isNew = false;
		if (null != url && !url.equals(lastBadHtml)) {
			isNew = true;
		}
		return isNew;
	}

	/**
	 * Stores the text so onSaveInstanceState can keep it. The title view is looked up on first use
	 * after onStop nulls it.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the current playlist and cache,
	 * then restores the saved scroll position and handles a pending autoplay.
	 */
	private void refreshList() {
		if (null == recyclerView) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// specify an adapter
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast38381);

			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
				if (null != cacheService) {
					playlistAdapter.setCacheService(cacheService);
				}
			}
		}

		this.restoreListPosition();

		if (null != playlist && null != audioService) {
			// Autoplay starts only when the player is stopped, or paused on a different playlist,
			// so playback already under way is never interrupted. For example, with autoPlayTrack
			// 3 and the player paused on this list, nothing plays and the request is dropped.
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrent)) {
					this.playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrent)) {
					this.playTrack(0);
				}
			} else {
				// Pending autoplay stays pending when neither request is set or the player is not
				// bound yet.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isActivePlaylist =
				(null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
		return isActivePlaylist;
	}

	private void saveListState() {
		// Stores the first fully visible row, or 0 when none is, along with playback state and
		// current track, in this activity's private preferences.
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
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
	 * Only the list index is read back; the saved playback state and track are not used here.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Wraps createPlayIntent for the cache service's download-then-play path. The caller supplies
	 * a unique request code so separate tracks get separate PendingIntents.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
												 int trackIndex, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
				intent, 0);
		return pendingIntent;
	}

	/**
	 * Builds a play intent that carries everything needed to identify the playlist: its id, the
	 * manager's action prefix, an optional title, and a nested PendingIntent for the manager's
	 * load action on the saved JSON file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist,
										   int trackIndex, String title) {
		Intent intent = new Intent("com.callara.audio.action.PLAY",
				null, context, AudioService.class);
		intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		if (null != playlist) {
			intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast38381_PlaylistManager.getActionPrefix());
		if (null != title && !title.isEmpty()) {
			intent.putExtra("com.callara.extra.TITLE", title);
		}
		Intent loadIntent = Podcast38381_PlaylistManager.createLoadIntent(context,
				"Podcast38381_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(),
				loadIntent, 0);
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	/**
	 * Moves the playlist to the track and tells the service to play it, resuming at the position
	 * the cache saved for it. The track comes from the adapter, so nothing plays before
	 * refreshList has created one.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(trackIndex);
		}
		if (null != track && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
			if (null != cacheService) {
				int seekToPosition = cacheService.getPosition(track.uri);
				// A cached position of 0 or more is sent as SEEK_TO; a negative position leaves
				// the extra out.
				if (seekToPosition >= 0) {
					intent.putExtra("com.callara.extra.SEEK_TO", seekToPosition);
				}
			}
			startService(intent);
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is also used to bind so the
			// activity connects to it.
			if (!audioServiceConnected) {
				audioServiceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
	 * phone for ringtones only. Any failure shows a toast; otherwise SetRingtoneService gets the
	 * item, folder and sound type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (null != playlist) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (null != item) {
				if (item.type.isLiveStream()) { // streaming
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent;
				intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the localized name of a sound type for error messages. Types other than the three
	 * RingtoneManager constants throw IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	/**
	 * Supplies the shuffle mode given to every playlist this activity builds or adopts; the result
	 * is SEQUENTIAL.
	 */
	private ShuffleMode getPlayMode() {
		ShuffleMode result = ShuffleMode.SEQUENTIAL;
		if (null == result) {
			if (null != playlist) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Expands the refresh item's action view if the item exists. If not, it sets refreshAnimating
	 * so onCreateOptionsMenu starts it once the item is created.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Collapses the action view if present and clears the deferred request, so a later menu
	 * rebuild won't restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

}
