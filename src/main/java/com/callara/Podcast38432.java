/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting for it through two bound services and a playlist manager service. The playlist is either
 * built directly from resource arrays or, when expandable, loaded or expanded in the background by
 * Podcast38432_PlaylistManager. The manager's broadcasts return the result through a static slot
 * that PlaylistManagerReceiver reads. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop undoes all of it, so the service fields can
 * be null outside that window. CacheRefreshTask reconciles cache entries with files on disk and
 * with the player's state. Context menu entries carry the action in their group id and the list
 * position in their item id, and the ringtone entries pass through write-settings and storage
 * permission steps before SetRingtoneService is started.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class Podcast38432 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Intent extra that onCreate reads into autoPlayTrack: the index of a track to start once the
	 * audio service connects or the adapter is filled, or -1 when the extra is absent.
	 */
	static final String AUTO_PLAY_TRACK    = "AutoPlayTrack";

	// Context menu item groups
	static final int MENU_SET_AS_RINGTONE      = 1;
	/**
	 * Groups 1 to 3 also serve as request codes for the storage permission request in
	 * requestSavePermission, which lets onRequestPermissionsResult map a result back to a ringtone
	 * type, so they must stay distinct from other permission request codes used here.
	 */
	static final int MENU_SET_AS_NOTIFICATION  = 2;
	static final int MENU_SET_AS_ALARM         = 3;
	static final int MENU_SHARE                = 4;

	/**
	 * Groups name the action. populateContextMenu puts the list position into each entry's item
	 * id, and onContextItemSelected reads it back as the track index.
	 */
	static final int MENU_OPEN     = 6;
	static final int MENU_DOWNLOAD_AND_PLAY = 11;
	static final int MENU_DOWNLOAD = 12;
	static final int MENU_CANCEL_DOWNLOAD = 13;
	static final int MENU_STREAM = 14;
	static final int MENU_PLAY = 15;
	static final int MENU_PAUSE = 16;
	static final int MENU_STOP = 17;
	static final int MENU_REWIND = 18;
	static final int MENU_DELETE = 19;

	// Dialogs
	private static final int TRACK_INFO_DIALOG       = 2;
	/**
	 * Managed dialog ids passed to showDialog and removeDialog. The fetch dialog is a spinner
	 * shown while track details load, and the info dialog displays them. They share numbers with
	 * menu groups but are only passed to the dialog methods.
	 */
	private static final int TRACK_FETCH_DIALOG      = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Player type value that this activity assigns to AudioService.playerType and puts into play
	 * intents.
	 */
	private static final int PLAYER_TYPE_PODCAST = 2;

	/**
	 * Name of the shared preferences file where setRepeatMode stores the chosen repeat mode. The
	 * list position is kept separately, in this activity's own preferences.
	 */
	static final String KEY_SHARED_PREFS          = "com.callara.SoundBoardActivity";
	static final String KEY_LIST_INDEX            = "listIndex";

	/**
	 * Playlist file name sent to the manager for load, save and expand, and also used by the
	 * reload PendingIntent built in createPlayIntent.
	 */
	static final String PLAYLIST_FILENAME = "Podcast38432_playlist.json";
	static final String CACHE_ID          = "Podcast38432";
	/**
	 * Cache file the cache service is asked to preload. A LOADED broadcast for this name or for
	 * audio_cache.dat reruns the cache reconciliation.
	 */
	static final String CACHE_KEY         = CACHE_ID + "_cache.dat";
	/**
	 * Id assigned to every playlist built in onCreate and expandPlaylist.
	 */
	static final String PLAYLIST_KEY      = CACHE_ID + "/podcast_playlist_21";

	/**
	 * Static, so all instances share one helper. In this class it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private LocalBroadcastManager broadcastManager;
	/**
	 * Local receivers are created and registered in onStart, then unregistered and nulled in
	 * onStop. The null checks in onStart keep a receiver from being registered twice.
	 */
	private Podcast38432.AudioServiceReceiver audioReceiver;
	private Podcast38432.AudioCacheServiceReceiver cacheReceiver;
	private Podcast38432.SetRingtoneReceiver ringtoneReceiver;
	private Podcast38432.PlaylistManagerReceiver playlistReceiver;
	/**
	 * Latest cache reconciliation task. Each trigger replaces this reference with a new task, and
	 * onStop cancels only the one it still holds.
	 */
	private Podcast38432.CacheRefreshTask cacheRefreshTask;
	/**
	 * Running track-detail fetch: a Downloader, AssetInfoTask or StreamInfoTask. It is nulled when
	 * results arrive and cancelled by the fetch dialog's cancel listener or in onDestroy.
	 */
	TrackInfoTask trackFetchTask;
	/**
	 * Last status or error text written to the track title. It is saved in onSaveInstanceState and
	 * put back on screen in onCreate.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Content of the track info dialog. These fields are filled before
	 * showDialog(TRACK_INFO_DIALOG) and read in onPrepareDialog. The strings and the scroll offset
	 * survive recreation through the saved state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are wanted. While it is non-null, preparing the fetch dialog starts a
	 * fetch for it. It is saved across recreation only while set.
	 */
	AudioItem trackInfoItem;
	/**
	 * Uri for which a live stream fetch is skipped: isNewBadHtml returns false for it, so the info
	 * dialog shows empty stream details instead. It is cleared by ClearTrackInfoAction.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist resources describe an expandable playlist. It decides between manager
	 * loading and building from arrays, and whether onStop saves the playlist and onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist. It is consumed by the
	 * audio service connection or by updateRecyclerAdapter, whichever gets both first.
	 */
	private boolean playFirstTrack;
	/**
	 * Set while a configuration change retains this instance, and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Theme id from ResourceLookup, looked up once in onCreate; -1 means it is not known yet. It
	 * is used to get the app name for the fallback share text.
	 */
	int themeId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item from the options menu. It is null before the menu is built or when the
	 * menu drops the refresh item, and startRefreshAnimation then falls back to progressPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when the refresh spinner is requested before refreshMenuItem exists. onCreateOptionsMenu
	 * starts the spinner once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item. It is true for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog should be visible. The dialog's OK button or cancel clears
	 * it.
	 */
	boolean showingTrackInfo;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private CacheSnapshot cacheListener;
	/**
	 * Both are -1 when no ringtone request is waiting. Otherwise they hold the menu group (1 to 3)
	 * and list position of a request suspended on a permission step.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemPosition = -1;
	/**
	 * Default play mode from PodcastPreferences, read again on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;


	/**
	 * One Toast instance, created on first use and reused, so each repeat-mode message replaces
	 * its text.
	 */
	private Toast toast = null;
	private static boolean showDownloadOptions;
	/**
	 * The bound flags record that a connection callback has arrived. The requested flags record
	 * that bindService was already called, so onStart does not bind again while a connection is
	 * pending.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	private boolean blinkOn = false;

	private int defaultFlagsA = -536870913;
	private int defaultFlagsB = -536870913;

	/**
	 * Created during construction on the main thread. Fetch callbacks post through it so that
	 * dialogs and fields are touched on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Last toolbar swatch color received; it is left unchanged when the swatch reports -1.
	 */
	private int toolbarColor;
	private int autoPlayTrack = -1;

	@Nullable private SeekBar seekBar;
	@Nullable private TextView currentTimeView;
	@Nullable private TextView trackTitleView;

	/**
	 * Runs when AudioService binds. If the service has no playlist, it takes this one. If it
	 * already holds the same playlist, the activity adopts the service's copy so the list shows
	 * its current index and state. A different playlist is left alone. After that, cache state is
	 * refreshed and a requested track is played, with autoPlayTrack taking priority over
	 * playFirstTrack.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service comes from the binder's reference. If that yields null, the playlist
			// block below is skipped.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioBound = true;
			if ((playlist != null) && (audioService != null)) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if ((existingPlaylist == null) || (existingPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
				}
				else if (playlist.isSamePlaylist(existingPlaylist)) {
					// Use the service's own copy of the same playlist
					playlist = existingPlaylist;
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
					// Points the adapter at the adopted object so the list and the service work on
					// one playlist.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(existingPlaylist);
				}
				// Refreshes cache states now that the service can report which track is current
				// and whether it plays, streams or is paused.
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null) {
					cacheRefreshTask.execute();
				}
				// Both requests are consumed here so that updateRecyclerAdapter does not start
				// them a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}
			// Rebuilds the options menu so the visibility of goto_current_track reflects the new
			// service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;
		}
	};

	/**
	 * Runs when AudioCacheService binds. It points the service at its cache files, reactivates the
	 * audio service if it holds this playlist, gives the adapter the cache for per-row state, and
	 * reconciles cache entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// Same file setup as the already-bound branch of onStart, so both paths leave the
			// service with audio_cache.dat current and CACHE_KEY preloading.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile(CACHE_KEY);
			if (audioService != null) {
				if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheService(audioCacheService);

			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null) {
				cacheRefreshTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Detaches the cache from the adapter so rows stop reading state from a disconnected
			// service.
			cacheBound = false;
			cacheListener = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheService((CacheSnapshot)null);
		}
	};

	@NonNull
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service's position to the seek bar and time label, then reposts itself one second
	 * later while playback continues. A single post therefore starts a loop that ends when
	 * playback stops, or when the service or seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means none is available, and the label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							// The label is looked up lazily and cached for later ticks.
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(position));
						}
					}
					else {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	//----------------------------------
	// Nested classes
	//----------------------------------

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Reacts to cache service broadcasts. A status change redraws the list, and deleting a
		 * file from this playlist shows a toast. A LOADED broadcast for either cache file reruns
		 * the reconciliation task, and a non-empty error message is toasted.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = Podcast38432.this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					// indexOfUri returns -1 for uris outside this playlist, and those deletions
					// get no toast.
					if ((Podcast38432.this.playlist != null)
							&& (Podcast38432.this.playlist.indexOfUri(uri) != -1)) {
						Toast.makeText(Podcast38432.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				// Only the two cache files this activity asks for count; LOADED broadcasts for
				// other files are ignored.
				if ((filename != null)
						&& (filename.equals("audio_cache.dat")
								|| filename.equals(CACHE_KEY))) {
					cacheRefreshTask = new CacheRefreshTask();
					if (cacheRefreshTask != null) {
						cacheRefreshTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast38432.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast unless the bound service holds this playlist. That way playback
		 * from another list does not move this seek bar or redraw this list.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistPlaying()) return;

			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.callara.extra.STATE");
				intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = Podcast38432.this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position goes straight to the seek bar and label, formatted
					// the same way progressUpdater writes them.
					int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			}
			else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.callara.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (errorText != null) {
					// setTrackTitle also stores the text in statusText, so the error message
					// survives recreation.
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		/**
		 * Registered for the ringtone service's result and error broadcasts; neither one changes
		 * this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
			else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's results. LOADED and EXPANDED take the manager's static
		 * loaded playlist, reset repeat to OFF, apply the playback order, reconcile the list with
		 * the service and redraw it; only LOADED also saves it back. NOT_LOADED falls back to
		 * expanding from resources. An ERROR_EXPANDING status stops the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.callara.Podcast38432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced. The service is synced only if it
				// is bound and holds either nothing or the playlist about to be replaced, so
				// another list in the service is not swapped out.
				boolean syncServicePlaylist = false;
				if (audioService != null) {
					Playlist existingPlaylist = audioService.getPlaylist();
					syncServicePlaylist = (existingPlaylist == null) || existingPlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist loadedPlaylist = Podcast38432_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// The field is replaced before setSavedPlaylistOnService runs, so inside that
					// method playlist already refers to the loaded list.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setSavedPlaylistOnService(playlist);
					updateRecyclerAdapter();
					// Writes the loaded list back through the manager. savePlaylist also puts it
					// into the manager's static slot.
					savePlaylist();

					if (syncServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.callara.Podcast38432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Try to expand the playlist manually.
				expandPlaylist();
			}
			else if ("com.callara.Podcast38432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncServicePlaylist = false;
				if (audioService != null) {
					Playlist existingPlaylist = audioService.getPlaylist();
					syncServicePlaylist = (existingPlaylist == null) || existingPlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist expandedPlaylist = Podcast38432_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setSavedPlaylistOnService(playlist);
					updateRecyclerAdapter();

					if (syncServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}

					supportInvalidateOptionsMenu();
				}
				// Expansion has finished, so the spinner stops whether or not a playlist came
				// back.
				stopRefreshAnimation();
			}
			else if ("com.callara.Podcast38432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.callara.Podcast38432.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException if the extra is not the name of a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
	 * Reconciles this playlist's cache entries with files on disk and with the player's state in
	 * the background, then redraws the list if anything changed. Callers create a new instance for
	 * each run, since an AsyncTask can execute only once.
	 */
	final class CacheRefreshTask
		extends AsyncTask
	{
		public CacheRefreshTask() {}

		/**
		 * Returns whether any entry changed. For each track that has a cache entry, it makes the
		 * downloaded flag match the file on disk. With the audio service present it also restarts
		 * queued downloads and marks PLAYING or STREAMING entries as STOPPED unless they belong to
		 * the service's current track on this playlist. It then stamps that current track with its
		 * live state. The loop stops early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// Both fields are read once into locals, so one run works on a single playlist and
			// cache service.
			AudioCacheService audioCacheService = Podcast38432.this.audioCacheService;
			Playlist playlist = Podcast38432.this.playlist;
			if ((playlist != null) && (audioCacheService != null)) {
				// Without external storage every file counts as missing, so downloaded entries
				// lose their flag below.
				boolean withStorage        = StorageUtils.isExternalStorageAvailable();
				// Queued downloads are restarted only when StorageUtils allows downloading.
				boolean restartQueuedTasks = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrentAudioPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					// Process tracks on this playlist
					int size = playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (audioCacheService.containsEntry(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// The entry is flagged as downloaded but its file is gone, so the
								// flag is cleared.
								if (cacheItem.downloaded) {
									boolean fileExists = withStorage && isCachedFilePresent(audioCacheService, cacheItem.fileName);
									if (!fileExists) {
										// File was deleted without the app's knowledge: update state
										audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else {
									// Non-retained items are valid only when the file is still there
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// The state says DOWNLOADED but the flag is not set: the
										// flag is set if the file exists, otherwise the state is
										// reset to NONE. Either way the row changes.
										boolean fileExists = withStorage && isCachedFilePresent(audioCacheService, cacheItem.fileName);
										if (fileExists) {
											audioCacheService.setFlag(uri, true);
										}
										else {
											audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// An entry still QUEUED is handed to download again if downloading
								// is allowed and the item is remote and not a live stream.
								if (restartQueuedTasks && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING mark on anything other than the
									// service's current track on this playlist is out of date, so
									// it becomes STOPPED.
									if (!isCurrentAudioPlaylist || !isCurrentTrack) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Runs even without a cache entry, so the current track gets a state
							// as soon as the service plays or pauses it. A stopped service changes
							// nothing here.
							if (isCurrentAudioPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									audioCacheService.setStatus(uri, audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Process tracks on this playlist
					int size = playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.containsEntry(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = withStorage && isCachedFilePresent(audioCacheService, cacheItem.fileName);
									if (!fileExists) {
										// File was deleted without the app's knowledge: update state
										audioCacheService.setFlag(uri, false);
									}
									else {
										// The file is present and flagged, so nothing changed and
										// the changed marker below is skipped.
										continue;
									}
									changed = true;
								}
								else {
									// Non-retained items are valid only when the file is still there
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = withStorage && isCachedFilePresent(audioCacheService, cacheItem.fileName);
										if (fileExists) {
											audioCacheService.setFlag(uri, true);
										}
										else {
											audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			// Autoboxed to Boolean; onPostExecute unboxes it.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = (Boolean)result;

			// The list is redrawn only when an entry changed, which avoids a full refresh after a
			// run with no changes.
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Shows the track info once the stream details have been downloaded
	private static final class DownloadTrackInfoListener
		implements Downloader.DownloadListener
	{
		private final Podcast38432 activity;
		private final AudioItem item;

		DownloadTrackInfoListener(Podcast38432 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamInfo(StreamInfo streamInfo)
		{
			// Hands the stream details to showTrackInfo, which posts the switch from spinner to
			// info dialog onto the main thread.
			activity.showTrackInfo(item, streamInfo);
		}

		@Override
		public void onError(String url, int errorCode)
		{
		}
	}

	// Shows the track info once the track's metadata has been read
	private static final class StreamTrackInfoListener
		implements TrackInfoListener
	{
		private final Podcast38432 activity;
		private final AudioItem item;

		StreamTrackInfoListener(Podcast38432 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Clears the task and item at once, then posts the dialog switch through the handler. A
		 * null info leaves artist, album and year empty, and the shoutcast block is cleared for
		 * these tracks.
		 */
		@Override
		public void onTrackInfo(final TrackInfo info)
		{
			activity.trackFetchTask = null;
			activity.trackInfoItem = null;

			if (activity.handler != null) {
				activity.handler.post(new Runnable() {
					@Override
					public void run()
					{
						activity.removeDialog(TRACK_FETCH_DIALOG);
						activity.trackInfoTitle = item.title;
						activity.trackInfoShoutcast = "";
						activity.trackInfoArtist = (info != null) ? info.artist : "";
						activity.trackInfoAlbum = (info != null) ? info.album : "";
						activity.trackInfoYear = (info != null) ? info.year : "";
						activity.trackInfoDescription = item.description;
						// A newly fetched track's details start scrolled to the top.
						activity.trackInfoScrollY = 0;
						activity.showingTrackInfo = true;
						activity.showDialog(TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Posted when the asset cannot be opened. It only removes the spinner, so no info dialog
	 * follows.
	 */
	private static final class AssetTrackInfoFailure
		implements Runnable
	{
		private final Podcast38432 activity;
		private final AudioItem item;

		AssetTrackInfoFailure(Podcast38432 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			activity.removeDialog(TRACK_FETCH_DIALOG);
		}
	}

	/**
	 * Posted when the fetch dialog is prepared without an item to fetch. It dismisses the spinner
	 * and resets the track info flags.
	 */
	private class ClearTrackInfoAction
		implements Runnable
	{
		private Activity parent;

		public ClearTrackInfoAction(Activity activity) { parent = activity; }

		@Override
		public void run()
		{
			Activity activity = parent;
			if (activity instanceof Podcast38432) {
				Podcast38432 podcastActivity = (Podcast38432)activity;
				podcastActivity.dismissDialog(TRACK_FETCH_DIALOG);
				podcastActivity.lastBadHtml = null;
				podcastActivity.showingTrackInfo = false;
			}
		}
	}

	//----------------------------------
	// Static methods
	//----------------------------------

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String displayName, int requestCode)
	{
		// Wraps the play intent as a service PendingIntent. Callers pass a fresh IdGenerator id as
		// the request code, so PendingIntents for different tracks are not merged.
		Intent intent = createPlayIntent(context, playlist, position, displayName);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	private static Intent createPlayIntent(Context context, Playlist playlist, int position, String displayName)
	{
		// Builds a PLAY command for AudioService. It carries the track position, player type,
		// playlist id, the manager's action prefix, an optional title and a PendingIntent that
		// asks the manager to load PLAYLIST_FILENAME.
		Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);

		intent.putExtra("com.callara.extra.TRACK_INDEX", position);
		intent.putExtra("com.callara.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
		if (playlist != null) {
			intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38432_PlaylistManager.getActionPrefix());

		// The title is added only when it is non-null and non-empty.
		if ((displayName != null) && !displayName.isEmpty()) {
			intent.putExtra("com.callara.extra.TITLE", displayName);
		}

		Intent loadIntent = Podcast38432_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
		return intent;
	}


	//----------------------------------
	// Public methods
	//----------------------------------

	@Override
	public void onEpisodeClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0) return;

		// Opens the episode screen for the tapped row, clearing activities above an existing
		// instance. This playlist is left in the manager's static slot before the launch, which is
		// routed through AdLoader.showInterstitial.
		Intent intent = new Intent(Podcast38432.this, Podcast38432_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);

		Podcast38432_PlaylistManager.setLoadedPlaylist(playlist);

		AdLoader.showInterstitial(Podcast38432.this, new ActivityLauncher(Podcast38432.this, intent));
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int position)
	{
		// Builds the long-press menu for one row, with the action as group and the position as
		// item id for every entry. Without a bound cache service only Share can appear. Items
		// playable without a download get play, pause, stop, rewind and delete entries. Remote
		// items not yet downloaded get download, cancel and stream entries plus the playback ones.
		if ((playlist == null) || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) menu.setHeaderTitle(item.title);
		else menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null) {
			// This branch covers items that need no download: a null item, non-remote items, local
			// files and anything already downloaded.
			if ((item == null) || !item.isRemote() || item.isLocalFile() || audioCacheService.isDownloaded(item.uri)) {
				boolean isCurrentPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
				AudioService.PlaybackState playbackState = playlist.playbackState;
				// Play is offered unless this row is the current track and is playing.
				if (!isCurrentTrack || (playbackState != AudioService.PlaybackState.Playing)) {
					menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentTrack) {
					// Pause is offered while playing or still preparing, and stop in any state
					// except Stopped.
					if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
						menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					// Rewind is offered when the service has moved past the start. For other rows
					// it depends on whether the cache holds a saved position above zero.
					if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
						menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}            // Otherwise show "Rewind" if there is a saved playback position
				else if (audioCacheService.getPosition(item.uri) > 0) {
					menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
				if ((item != null) && (audioCacheService.isDownloaded(item.uri))) {
					menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
			else {
				boolean isCurrentPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
				// Download entries appear only when showDownloadOptions is set and the item is not
				// queued, downloading, downloaded or playing. Download-and-play is also hidden
				// while the item streams.
				if (showDownloadOptions) {
					String url = item.uri;
					CacheItem.CacheState downloadState;
					boolean canDownload = (audioCacheService != null)
							&& ((downloadState = audioCacheService.getStatus(url)) != CacheItem.CacheState.QUEUED)
							&& (downloadState != CacheItem.CacheState.DOWNLOADING)
							&& (downloadState != CacheItem.CacheState.DOWNLOADED)
							&& (downloadState != CacheItem.CacheState.PLAYING);
					if (canDownload) {
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}
				String url = item.uri;
				// Cancel is offered only during an active download.
				boolean cancelDownload = (audioCacheService != null)
						&& (audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
				if (cancelDownload) {
					menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}
				String streamUrl = item.uri;
				CacheItem.CacheState streamState;
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				boolean streamIt = (audioCacheService != null)
						&& ((streamState = audioCacheService.getStatus(streamUrl)) != CacheItem.CacheState.STREAMING)
						&& (streamState != CacheItem.CacheState.DOWNLOADING)
						&& (streamState != CacheItem.CacheState.DOWNLOADED)
						&& (streamState != CacheItem.CacheState.PLAYING);
				if (streamIt) {
					menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
				}
				// For the current track, pause needs a playing service, stop needs playing or
				// paused, and rewind also needs a position above zero. A current track that is
				// neither playing nor paused falls back to the saved cache position.
				if (isCurrentTrack) {
					if (audioService.isPlaying()) {
						menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (audioService.isPlaying() || audioService.isPaused()) {
						menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
							menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}            // Otherwise show "Rewind" if there is a saved playback position
					else if (audioCacheService.getPosition(item.uri) > 0) {
						menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}            // Otherwise show "Rewind" if there is a saved playback position
				else if (audioCacheService.getPosition(item.uri) > 0) {
					menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
			}
		}

		// Share is added after every other entry, whenever sharing is enabled.
		if (shareEnabled) {
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	//----------------------------------
	// Protected methods
	//----------------------------------

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38432_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared navigation helper whether the parent screen is reachable under the
		// material key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int request, int resultCode, Intent data)
	{
		// Return from the write-settings screen opened by requestWriteSettingsPermission. If
		// writing is now allowed and a request is pending, the flow continues to the storage
		// permission step; otherwise the pending request is dropped.
		if (request == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingItemPosition != -1)) {
					requestSavePermission(pendingRingtoneType, pendingItemPosition);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingItemPosition = -1;
			}
		}

		// Always forwarded to the superclass, including for the write-settings request code.
		super.onActivityResult(request, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();

			// Play forces this playlist onto the service and asks it to play the playlist's
			// current index, or index 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.callara.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {

				// With this playlist active in the service, previous and next go through the
				// service. Otherwise only the local index moves and the list redraws, without
				// starting playback.
				if (isPlaylistPlaying()) {

					Intent intent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else {
					// Manual navigation is always available, even when this playlist
					// isn't active.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else {
					// Manual navigation is always available, even when this playlist
					// isn't active.
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				boolean current = getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL;
				Playlist.ShuffleMode mode = (current
						? Playlist.ShuffleMode.SHUFFLE
								: Playlist.ShuffleMode.SEQUENTIAL);
				getString(current ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode;
				String msg;
				// current is the playlist's mode, so each tap selects the next one.
				Playlist.RepeatMode current = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Example: a playlist on ALL_TRACKS switches to OFF and shows repeat_is_off. A
				// null playlist counts as OFF, so the first tap then selects ONE_TRACK.
				switch (current) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						msg = getString(R.string.repeating_current_song);
						setRepeatMode(mode, msg);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, msg);
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						setRepeatMode(mode, msg);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the list position set by populateContextMenu; an id of -1 is left to the
		// superclass.
		int nIndex = menuItem.getItemId();
		if (nIndex == -1) return super.onContextItemSelected(menuItem);
		switch (menuItem.getGroupId()) {
			case MENU_SET_AS_NOTIFICATION:
				// Ringtone-type actions first need WRITE_SETTINGS (a check only from API 23) and
				// then storage permission. The first missing step records the request, and the
				// rest resumes from its callback.
				if (canSetNotification) {
					if (canWriteSettings()) {
						requestSavePermission(MENU_SET_AS_NOTIFICATION, nIndex);
					}
					else {
						requestWriteSettingsPermission(MENU_SET_AS_NOTIFICATION, nIndex);
					}
				}
				return true;

			case MENU_SET_AS_ALARM:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						requestSavePermission(MENU_SET_AS_ALARM, nIndex);
					}
					else {
						requestWriteSettingsPermission(MENU_SET_AS_ALARM, nIndex);
					}
				}
				return true;

			case MENU_SET_AS_RINGTONE:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestSavePermission(MENU_SET_AS_RINGTONE, nIndex);
					}
					else {
						requestWriteSettingsPermission(MENU_SET_AS_RINGTONE, nIndex);
					}
				}
				return true;

			case MENU_SHARE:
				// Share text comes from buildNowPlayingText for the chosen row, and the intent is
				// sent only when an item was found.
				String sText = "";
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(nIndex);
						if (item != null) {
							sText = buildNowPlayingText(item);
							if (sText.length() == 0) {
								sText = getString(R.string.listening_to, ResourceLookup.getName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;

			case MENU_OPEN:
				if (playlist != null) {
					// Storing the item and showing the fetch dialog starts the fetch, because
					// onPrepareDialog reads trackInfoItem.
					final AudioItem trackItem = playlist.getItem(nIndex);
					if (trackItem != null) {
						trackInfoItem = trackItem;
						showDialog(TRACK_FETCH_DIALOG);
					}
				}
				return true;

			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item = playlist.getItem(nIndex);
					if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
						// A fresh request code keeps this autoplay PendingIntent separate from
						// earlier ones.
						int requestCode = IdGenerator.nextId();
						PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, nIndex, item.title, requestCode);
						if (autoPlayIntent != null) {
							// With the cache service bound, the download starts directly.
							// Otherwise the same request goes out as a DOWNLOAD intent through
							// startService, carrying the autoplay flag and intent as extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
							}
							else {
								Intent cmdIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cmdIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
								cmdIntent.putExtra("com.callara.extra.AUTOPLAY", true);
								cmdIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cmdIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			case MENU_DOWNLOAD:
				if (playlist != null) {
					final AudioItem _item = playlist.getItem(nIndex);
					// Downloads apply only to remote, non-live items; other items are ignored
					// without a message.
					if ((_item != null) && _item.isRemote() && !_item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(_item.uri, false);
						}
						else {
							Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", _item.uri);
							intent.putExtra("com.callara.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			case MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound service, and there is no intent fallback.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item = playlist.getItem(nIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;

			// Stream and Play both call playTrack for the chosen index.
			case MENU_STREAM:
				playTrack(nIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case MENU_PAUSE:
				// Pause and Stop act only when the row is the service's current track on this
				// playlist, and they reactivate the service with this player type first.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(nIndex)) {
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				return true;

			case MENU_STOP:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(nIndex)) {
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				return true;

			case MENU_PLAY:
				playTrack(nIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case MENU_REWIND:    {
				boolean updated = false;
				// On the current track, the player seeks to 0 and the saved position is cleared.
				// On any other row only the saved position is cleared, which needs the cache
				// service. The list redraws after either change.
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(nIndex)) {
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setLevel(playlist.getUri(nIndex), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setLevel(playlist.getUri(nIndex), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter_ = recyclerView.getAdapter();
						if (adapter_ != null) adapter_.notifyDataSetChanged();
					}
				}
				return true;
			}

			case MENU_DELETE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(nIndex);
					if (item != null) {
						// Deletes through the bound service, or sends a DELETE intent when it is
						// not bound.
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(item.uri);
						}
						else {
							Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up the list, restores track-info and menu state from the saved bundle and reads the
	 * autoplay extra. It then obtains a playlist: loaded through the manager when expandable,
	 * built from resource arrays otherwise, or left to a manager job that is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast38432_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Looked up only once per instance.
		if (themeId == -1) themeId = ResourceLookup.getId(this);

		boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo  = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml       = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a fetch was in progress. It also decides the max age of the load
			// below.
			restoredTrackInfo = (trackInfoItem != null);
			trackInfoTitle               = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum               = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist              = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear                = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast           = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription         = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY             = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status text back into the title view.
			if (statusText != null) setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;

		// When the manager is already loading or expanding, no new request is sent, and the
		// playlist comes back through PlaylistManagerReceiver.
		if (!Podcast38432_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast38432_track_types,
					R.array.Podcast38432_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The max age is 86400000 ms (one day) normally, and 0 when a track info dialog is
				// showing or being fetched.
				loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L);
			}
			else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with the same id, source, order, repeat mode and item class that expandPlaylist
				// uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
								R.array.Podcast38432_track_files,
								R.array.Podcast38432_track_titles,
								R.array.Podcast38432_track_descriptions,
								R.array.Podcast38432_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.callara.Podcast38432_Episode";
				playlist = resourceBuilder.build();
				updateRecyclerAdapter();
			}
		}
		else {
			// Only a fresh start recomputes expandability; after recreation the saved flags are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast38432_track_types,
						R.array.Podcast38432_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Podcast38432_PlaylistManager.isExpanding(this)) {
				// Resumes the spinner for an expansion that is already under way.
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			// Spinner whose cancel stops the running fetch and removes the dialog, so the next
			// showDialog builds and prepares a fresh one.
			case TRACK_FETCH_DIALOG:
				ProgressDialog fetchProgressDlg = new ProgressDialog(this);
				dialog = fetchProgressDlg;
				fetchProgressDlg.setMessage(getString(R.string.getting_track_info));
				fetchProgressDlg.setIndeterminate(true);
				fetchProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackFetchTask != null) {
							trackFetchTask.cancel(true);
							trackFetchTask = null;
							trackInfoItem = null;
							removeDialog(TRACK_FETCH_DIALOG);
						}
					}
				});
				break;

			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With shareAsAction set, Share is pinned to the toolbar with its icon; otherwise the item
		// is removed.
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when refreshNeeded is set, and a spinner requested before
		// the menu existed starts now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running fetch and drops the pending item and the service reference.
		if (trackFetchTask != null) {
			trackFetchTask.cancel(true);
			trackFetchTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = true;
		switch (menuItem.getItemId()) {
			// Opens the episode screen for the current track, but only when the service holds this
			// playlist and it has a current index; otherwise a toast says there is none.
			// onPrepareOptionsMenu hides the item under the same test.
			case R.id.goto_current_track:    {
				boolean readyToLaunch = false;
				if ((playlist != null) && (audioService != null)) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isCurrentPlaylist && (currentIndex != -1)) {

						Intent intent = new Intent(this, Podcast38432_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast38432_PlaylistManager.setLoadedPlaylist(playlist);

						readyToLaunch = true;
						startActivity(intent);
					}
				}
				if (!readyToLaunch) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.preferences:
				Intent intent_ = new Intent(this, PodcastPreferences.class);
				startActivity(intent_);
				break;

			case R.id.refresh:
				// Saves the scroll position, then re-expands from resources. The spinner runs
				// until EXPANDED or ERROR_EXPANDING arrives.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:    {
				String sOut = "";
				// Prefers the service's now-playing text, ignoring the no_track string, with the
				// track uri appended. It falls back to the playlist's current item, and finally to
				// a generic line with the app name.
				if ((audioService != null) && audioService.hasActiveTrack()) {
					String sText = audioService.getNowPlayingText();
					if ((sText != null) && (sText.length() > 0)
							&& !sText.equals(getString(R.string.no_track))) {
						sOut = getString(R.string.listening_to, sText);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (sOut.length() > 0) sOut += " ";
						sOut += item.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					sOut = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (sOut.length() == 0) {
					sOut = getString(R.string.listening_to, ResourceLookup.getName(this, themeId));
				}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, sOut);
					startActivity(shareIntent);
					break;
			}

			case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
					break;

			case R.id.repeat_mode_off:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else handled = false;
				break;

			case R.id.shuffle_mode_off:    {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:    {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}

			default:
				handled = false;
				break;
		}
		// Anything not handled here goes to the superclass.
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause so that restoreListPosition can return to it.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fills the info dialog from the trackInfo fields, with the title falling back to
		// track_has_no_title. Artist, album, year, shoutcast and description are each a heading,
		// separator and text trio that is shown only when its text is non-empty.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String trackTitle = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							? trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(trackTitle);
				}

				// Show or hide the artist heading/separator/text block
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				}
				else {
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
				// Show or hide the album heading/separator/text block
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				}
				else {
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
				// Show or hide the year heading/separator/text block
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				}
				else {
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
				// Show or hide the shoutcast heading/separator/text block
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				}
				else {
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
				// Show or hide the description heading/separator/text block
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is applied in a posted runnable so it runs after the dialog
						// has laid out its text. trackInfoScrollY is either restored from saved
						// state or 0 for a newly fetched track.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
		}
		else if (id == TRACK_FETCH_DIALOG) {
			// Starts the fetch for trackInfoItem. Live streams download stream details unless
			// their uri equals lastBadHtml, assets are read through a file descriptor, and other
			// tracks go through StreamInfoTask. The paths end in showTrackInfo or
			// StreamTrackInfoListener, which replace this dialog with the info dialog.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						Downloader.DownloadListener listener = new DownloadTrackInfoListener(this, item);
						trackFetchTask = new Downloader(listener);
						trackFetchTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					trackInfoItem = item;
					TrackInfoListener listener = new StreamTrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackFetchTask = assetInfoTask;
						try {
							String asset_filename = item.uri;
							String folder = playlist.folder;
							// Example: folder podcast and uri ep1.mp3 give podcast/ep1.mp3, while
							// a null or empty folder leaves the uri as it is.
							String url = ((folder != null) && !"".equals(folder)) ? folder + "/" + asset_filename : asset_filename;
							assetInfoTask.execute(getAssets().openFd(url));
						}
						catch (IOException ex) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// spinner's removal is posted.
							ex.printStackTrace();
							trackFetchTask = null;
							trackInfoItem = null;
							if (handler != null) handler.post(new AssetTrackInfoFailure(this, item));
						}
					}
					else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackFetchTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
				}
			}
            else {
				// With no item to fetch, the spinner is dismissed and the info state is reset on
				// the main thread.
				if (handler != null) handler.post(new ClearTrackInfoAction(this));
            }
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Uses the same test as the goto_current_track handler, so the item is visible when it has
		// a track to open.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if ((playlist != null) && (audioService != null)) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				visible = same && (currentIndex != -1);
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void
	onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
		@NonNull int[] grantResults)
	{
		// Request codes 1 to 3 are the menu groups used by requestSavePermission. A grant runs
		// setAsRingtone for the stored position with the matching RingtoneManager type, and a
		// denial does nothing.
		switch (requestCode) {
			case MENU_SET_AS_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case MENU_SET_AS_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case MENU_SET_AS_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after any result, including unrelated codes passed to the
		// superclass.
		pendingRingtoneType = -1;
		pendingItemPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, the manager's stored status picks the next step on return:
		// EXPANDED re-expands, SAVED reloads with a one-day max age, and other statuses do
		// nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast38432_PlaylistManager.readStatus(this);
			switch (status) {
				case EXPANDED:
					expandPlaylist();
					break;

				case SAVED:
					loadPlaylist(86400000L);
					break;

				default:
					break;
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The item is saved only while a fetch is wanted. Its presence on restore makes onCreate
		// pass a max age of 0 and lets the fetch path run again.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Captures the current scroll offset of the info dialog so onPrepareDialog can restore it.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reads the default play mode again on each start, so preference changes apply on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds AudioService with a START intent. The requested flag prevents a second bind while
		// the connection is still pending.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.callara.audio.action.START", null,
									this, AudioService.class);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startIntent = new Intent("com.callara.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && (audioCacheService != null)) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile(CACHE_KEY);
		}

		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// it, so the next onStart registers a fresh one.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new Podcast38432.AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.callara.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Podcast38432.AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.callara.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Podcast38432.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.callara.Podcast38432.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.callara.Podcast38432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.callara.Podcast38432.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.callara.Podcast38432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.callara.Podcast38432.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Podcast38432.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the expandable playlist unless the manager is saving or expanding. The rest of
		// onStop cancels the refresh task, unbinds both services, saves the cache, unregisters
		// every receiver and drops cached views.
		if (playlistExpandable && !Podcast38432_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();  // Allowed only if not saving or expanding
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) adapter.setCacheService((CacheSnapshot)null);

		// Saved after the adapter lets go of the cache and before audioCacheService is cleared
		// below.
		AudioCacheService.saveCache(this, audioCacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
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

		// Both views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		// A swatch color of -1 means none, and the previous color is kept.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	//----------------------------------
	// Private helper methods
	//----------------------------------

	private static String getAnalyticsEventName()
	{
		// Returns podcast_event: the lowercased prefix followed by _event.
		String sPrefix = "Podcast";
		return sPrefix.toLowerCase() + "_event";
	}

	/**
	 * True whenever the bound service holds this playlist, in any playback state, including paused
	 * or stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null)
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// True when the cached file for the given path is present on disk
	private boolean isCachedFilePresent(AudioCacheService service, String path)
	{
		// False for a null service or a null or empty path; otherwise checks whether the file
		// exists at the cache service's path for that name.
		return (service != null) && (path != null) && (path.length() > 0)
				&& new File(service.getFilePath(path)).exists();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(int ringtoneTypeId)
	{
		int resourceId;
		switch (ringtoneTypeId) {
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneTypeId));
		}
		return getString(resourceId);
	}

	private boolean hasCellularRadio()
	{
		// Any phone type other than NONE counts as a cellular radio.
		boolean isPhone = false;
		TelephonyManager tman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tman != null) {
			isPhone = tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else { // Device doesn't return a TelephonyManager
			isPhone = true; // assume it has cellular radio to be on the safe side
		}

		return isPhone;
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the manager to load PLAYLIST_FILENAME, passing maxAge as the maximum age in
		// milliseconds. The result comes back as a LOADED or NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.callara.Podcast38432.PlaylistManager.action.LOAD",
				null, Podcast38432.this,
				Podcast38432_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		Podcast38432.this.startService(intent);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime check, so writing settings is treated as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	private void expandPlaylist()
	{
		// Seeds the manager's static slot with a playlist built without tracks but carrying this
		// list's id, order and item class. It then asks the manager to fill it from the four
		// resource arrays and to save it afterwards. The refresh spinner starts now and stops on
		// EXPANDED or ERROR_EXPANDING.
		Intent intent = new Intent("com.callara.Podcast38432.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast38432_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Podcast38432.this);
		playlistBuilder.id = PLAYLIST_KEY;
		playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
		playlistBuilder.shuffleMode = getPlaybackOrder();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.itemClassName = "com.callara.Podcast38432_Episode";
		Podcast38432_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

		intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38432_track_files);
		intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38432_track_titles);
		intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38432_track_descriptions);
		intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38432_track_types);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist and cache
	 * service. It then restores the saved scroll position and honours a pending autoplay. A
	 * requested track starts only when the service is stopped, or is paused on another playlist,
	 * because && binds tighter than ||. Example: paused on this playlist, nothing starts, yet
	 * autoPlayTrack is still consumed.
	 */
	private void updateRecyclerAdapter()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast38432));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) adapter.setCacheService(audioCacheService);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without an autoplay index, playFirstTrack decides whether track 0 starts under
				// the same condition.
				if (!playFirstTrack) return;
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
			}
			playFirstTrack = false;
		}
	}

	private void restoreListPosition()
	{
		// Reads this activity's own preferences, scrolling to 0 when nothing was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null) {
			// A value of -1 means no row is fully visible, and position 0 is stored instead.
			// Player state and current index go into the same preferences, written synchronously
			// with commit.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);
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
	 * Returns SEQUENTIAL. Every playlist built, loaded or expanded here takes its order from this
	 * method.
	 */
	@NonNull
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Formats an item for sharing. With a title, the text is the title, an optional parenthesised
	 * artist, album and formatted date, then the uri. Without a title, only the uri is used. The
	 * result is wrapped in listening_to. Example: title Ep 1, album B, no artist or date and uri u
	 * give listening_to of "Ep 1 (B) u".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String sTrackInfo = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				sTrackInfo = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.date;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum  = (album != null) && (album.length() > 0);
				boolean hasYear   = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					sTrackInfo += " (";
					if (hasArtist) {
						sTrackInfo += artist;
						if (hasAlbum)
							sTrackInfo += ", " + album;
						if (hasYear)
							sTrackInfo += ", " + DateUtils.formatDateTime(this,
							DateParser.parse(year).getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (!hasAlbum) {
						// With only a date, it is written with no leading comma.
						if (hasYear)
							sTrackInfo += DateUtils.formatDateTime(this,
							DateParser.parse(year).getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else {
						sTrackInfo += album;
						if (hasYear)
							sTrackInfo += ", " + DateUtils.formatDateTime(this,
							DateParser.parse(year).getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					sTrackInfo += ")";
				}
				// sTrackInfo holds at least the title here, so a space separates it from the uri.
				if (sTrackInfo.length() > 0) sTrackInfo += " ";
				sTrackInfo += item.uri;
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				sTrackInfo = item.uri;
			}
		}
		return getString(R.string.listening_to, sTrackInfo);
	}

	private void stopRefreshAnimation()
	{
		// Collapses the refresh action view and clears any spinner request still pending for a
		// menu not yet built.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void showPermissionRationale(@NonNull String rationale,
			@Nullable DialogInterface.OnClickListener onClickListener,
			@Nullable DialogInterface.OnCancelListener onCancelListener)
	{
		// The same click listener serves OK and Cancel and tells them apart by the button
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Records the pending request and explains why it is needed. On OK it opens the system
	 * write-settings screen, which returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
	 * Cancel, any other button or dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position)
	{
		pendingRingtoneType = ringtoneType;
		pendingItemPosition = position;
		String rationale = getString(R.string.write_settings_permission_request);
		showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlgInterface, int button)
			{
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Send user to the Settings screen, this ends up back at onActivityResult
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.callara"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRingtoneType = -1;
						pendingItemPosition = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlgInterface)
			{
				pendingRingtoneType = -1;
				pendingItemPosition = -1;
			}
		});
	}

	/**
	 * Second step for ringtone requests. With storage permission already granted, it maps the menu
	 * group to a RingtoneManager type and calls setAsRingtone at once. Otherwise it asks for the
	 * permission, after a rationale dialog if the system says one should be shown. The menu group
	 * is used as the request code (pendingRingtoneType holds the same value) so
	 * onRequestPermissionsResult can finish the job.
	 */
	private void requestSavePermission(int ringtoneType, int position)
	{
		pendingRingtoneType = ringtoneType;
		pendingItemPosition = position;

		// Check if we've already been granted the permission
		int hasSavePermission = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasSavePermission != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				String rationale = getString(R.string.file_save_permission_request);
				showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlgInterface, int button)
					{
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Request permission via system's permission dialog
								ActivityCompat.requestPermissions(
									Podcast38432.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Podcast38432.this.pendingRingtoneType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRingtoneType = -1;
								pendingItemPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlgInterface)
					{
						pendingRingtoneType = -1;
						pendingItemPosition = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else {
			switch (ringtoneType) {
				case MENU_SET_AS_RINGTONE:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_SET_AS_NOTIFICATION:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_SET_AS_ALARM:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// Cleared here only on the granted path; the other paths clear it in their callbacks.
			pendingRingtoneType = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Validates before starting SetRingtoneService: external storage must be mounted, the position
	 * valid and the item not a live stream, and a plain ringtone also needs a cellular radio. Each
	 * failure shows a toast, naming the sound type where relevant.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem trackItem = playlist.isValidIndex(position)
						? playlist.getItem(position) : null;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream,
											getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			String msg = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isNewBadHtml(String trackUrl)
	{
		// True for any non-null uri other than lastBadHtml. When lastBadHtml is null, every
		// non-null uri counts as new.
		return (trackUrl != null) && !trackUrl.equals(lastBadHtml);
	}

	// Fills the track info fields from the item and stream details, then shows the info dialog
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// Clears the fetch state, then on the main thread replaces the spinner with the info
		// dialog. When stream details are present, the shoutcast block lists status, current and
		// unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
		// blanked.
		trackFetchTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(TRACK_FETCH_DIALOG);
					boolean available = (streamInfo != null) && (streamInfo != StreamInfo.empty());
					String separator = System.getProperty("line.separator");
					// Example: title Show with current song Track X gives Show, a blank line, then
					// Track X, since two separators are inserted.
					trackInfoTitle = available && (streamInfo.getSongTitle().length() > 0)
							? item.title + separator + separator + streamInfo.getSongTitle()
							: item.title;
					trackInfoShoutcast = available
							? getString(streamInfo.status != 0
									  ? R.string.metadata_status_online
									  : R.string.metadata_status_offline)
								+ separator
							+ getString(R.string.metadata_current_listeners,
								streamInfo.currentListeners, streamInfo.uniqueListeners)
								+ separator
							+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
								+ separator
							+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
								+ separator
							+ getString(R.string.metadata_bitrate, streamInfo.bitrate)
							: "";
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Makes index current on the playlist even when nothing can play. If the adapter has that item
	 * and the service is bound, it hands the service this playlist and sends PLAY with the index,
	 * plus the cached resume position when it is 0 or more.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.callara.extra.TRACK_INDEX", index);

			if (audioCacheService != null) {
				int position = audioCacheService.getPosition(item.uri);
				if (position >= 0) {
					intent.putExtra("com.callara.extra.SEEK_TO", position);
				}
			}

			startService(intent);
			// Forces the title view to be looked up again on the next setTrackTitle.
			trackTitleView = null;

			// Also binds with the same intent when no connection is up, so the service callbacks
			// resume.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in
	 * the KEY_SHARED_PREFS file. It shows the message in the reused toast only when the message is
	 * non-empty; the options menu passes null, so no toast appears there.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		SharedPreferences sharedPreferences = getSharedPreferences(Podcast38432.KEY_SHARED_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				preferencesEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			if (message != null && message.length() > 0) {
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE command, which names only
	 * the file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.callara.Podcast38432.PlaylistManager.action.SAVE",
				null, this, Podcast38432_PlaylistManager.class);
		intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Podcast38432_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	private void setTrackTitle(String text)
	{
		// Stores the text for recreation before showing it, and looks up and caches the title view
		// on first use.
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Gives the service a freshly loaded or expanded playlist without losing its place. If the
	 * service's playlist differs from the activity's playlist and is not the same list as
	 * savedPlaylist, the service is left untouched. Otherwise the current index is carried over,
	 * and the service's playback state is copied in before the swap.
	 */
	private void setSavedPlaylistOnService(Playlist savedPlaylist)
	{
		if ((audioService != null) && (savedPlaylist != null)) {
			Playlist playlistBeforeLongOperation = audioService.getPlaylist();
			if (playlistBeforeLongOperation != null) {
				// Example: the old index 3 holds an item other than the one playing, because the
				// list has shifted. The playing item is then found at 4 in savedPlaylist by
				// equality or by uri, and 4 becomes current.
				if (!playlistBeforeLongOperation.isEqualTo(playlist)) {
					if (!playlistBeforeLongOperation.isSamePlaylist(savedPlaylist)) {
						return;
					}
					int currentTrackIndex = playlistBeforeLongOperation.getCurrentIndex();
					if ((currentTrackIndex == -1) ||
						!AudioItem.areSame(playlistBeforeLongOperation.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentTrackIndex = savedPlaylist.indexOf(currentTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex = savedPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else currentTrackIndex = -1;
					}
					// An index of -1 or out of range leaves savedPlaylist's own index unchanged.
					if (savedPlaylist.isValidIndex(currentTrackIndex)) {
						savedPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				savedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// With no old playlist, the saved one is set without any index or state transfer.
			audioService.setPlaylist(savedPlaylist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
		}
	}

	/**
	 * Expands the refresh action view if the menu item exists. Otherwise it records the request in
	 * progressPending so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		progressPending = pending;
	}

}
