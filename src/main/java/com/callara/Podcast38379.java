/*
 * Lists one podcast's episodes and drives playback and downloads through a bound audio service and
 * a bound audio cache service. The playlist field is shared state: onCreate builds it from
 * resource arrays or has the playlist manager service load or expand it, and receivers registered
 * in onStart and dropped in onStop swap in new versions, which syncWithServicePlaylist aligns with
 * the service and refreshAdapter shows. A CacheSyncTask, restarted whenever a service or cache
 * file becomes ready, reconciles cache states with files on disk and the playing track. Context
 * menu items carry the action as group id and the row as item id.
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
import java.util.Date;

/**
 * Acts as its own click listener for the player buttons and as the adapter's episode-click and
 * context-menu listener, so row taps and long presses come back to onEpisodeClick and
 * populateContextMenu.
 */
public class Podcast38379 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 marks the theme id as not yet looked up; onCreate resolves it once through
	 * ResourceLookup.getId, and the share fallbacks pass it to ResourceLookup.getName.
	 */
	int themeId = -1;

	/**
	 * Static, so one helper serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Set when onStart starts and binds the cache service and kept until onStop unbinds, so a
	 * second onStart before the connection callback arrives does not bind twice.
	 */
	private boolean cacheServiceRequested;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;

	private TextView titleView;
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;

	private View trackInfoView;
	/**
	 * Track info dialog contents: filled by showTrackInfo or AssetInfoListener, read by
	 * onPrepareDialog, and saved and restored across recreation under the TrackInfo keys.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	/**
	 * pendingItem is the item whose info dialog 3 is fetching and pendingTask the fetch in flight;
	 * both are nulled when a result arrives, the fetch fails, the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Written by StreamInfoListener.onError and compared by isNewBadHtml; volatile makes a write
	 * from one thread visible to reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable says the tracks come through the playlist manager, which gates loading,
	 * saving and re-expanding; refreshNeeded keeps the refresh menu item; progressStarted
	 * remembers a spinner requested before that item existed.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean progressStarted;
	private MenuItem refreshMenuItem;
	private boolean refreshNeeded;
	/**
	 * Static, so its value is shared by all instances; populateContextMenu offers the download
	 * entries only while it is true.
	 */
	private static boolean showDownloadActions;
	private boolean retainingInstance;

	/**
	 * Request codes: 50 comes back through onActivityResult from the system write-settings screen,
	 * while 1 to 3 go to requestPermissions and pick the ringtone type again in
	 * onRequestPermissionsResult.
	 */
	private final static int GRANT_WRITE_SETTINGS_REQUEST = 50;
	private final static int RINGTONE_REQUEST = 1;
	private final static int NOTIFICATION_REQUEST = 2;
	private final static int ALARM_REQUEST = 3;
	/**
	 * -1 in both means no ringtone request is waiting; they carry the request across the
	 * permission dialog and the settings screen and are reset when that chain ends or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	private Toast toast = null;
	private int lastSeekPosition = 0xe0000001;
	private int lastProgress = 0xe0000001;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh start; -1 means none, and it is consumed
	 * by whichever of the audio connection or refreshAdapter reaches it first with a service and
	 * playlist.
	 */
	private int autoPlayTrack = -1;
	private boolean audioServiceBound = false;
	/**
	 * audioBindPending is set as soon as bindService is called, audioServiceBound only once the
	 * connection arrives; onStart checks both so the service is bound at most once until onStop
	 * resets them.
	 */
	private boolean audioBindPending = false;
	/**
	 * Gate context menu groups 1, 2 and 3; while a flag is false its group does nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * shareEnabled gates the Share row action in group 4; shareActionVisible decides whether the
	 * toolbar share item is kept.
	 */
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that built it; dialog updates from
	 * fetch callbacks go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Filled with the display rotation at the end of onCreate; -1 until then.
	 */
	private int screenRotation = -1;

	/**
	 * Each tick flips the time label: blinkVisible starts false, so the first tick hides the
	 * label, the second shows it, and so on.
	 */
	private BlinkTimer hideLabelHelper = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays and stops rescheduling itself once playback
	 * stops; it returns at once while the service or seekBar is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 is passed to the bar unchanged and the label reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * The service's playlist wins when it already holds the same one, so its position and state
	 * survive; a service with no or an empty playlist is given this screen's playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; if get() yields null, audioService is
			// null and the playlist and autoplay steps below are skipped.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist plist = audioService.getPlaylist();
				if (plist == null || plist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					// Same playlist: adopt the service's instance so the list shows its current
					// track and state; a different playlist keeps playing untouched.
					if (playlist.isSamePlaylist(plist)) {
						playlist = plist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(plist);
						}
					}
				}
				// Cache states depend on the service's current item, so they are resynced now that
				// the service is known.
				startCacheSync();
				// An explicit AutoPlayTrack index wins over autoPlayPending, which plays from
				// track 0; both are cleared so the request runs once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Lets onPrepareOptionsMenu recompute whether Go to current track is shown.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * Selects the shared cache file, preloads this podcast's cache file, hands the service to the
	 * adapter and starts a cache sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			// These two names are the ones AudioCacheServiceReceiver accepts in its LOADED branch,
			// which starts another sync once loading finishes.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38379_cache.dat");
			// Re-activates the audio service when it still holds this playlist.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(cacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The snapshot is dropped and the adapter told to let go of the cache, so rows stop
			// reading from the lost service.
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((CacheSnapshot)null);
			}
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		// -1 is ignored, leaving the previous toolbar colour in place.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether a parent screen can be reached, passing "material" as the
		// key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screen classes come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Handles playlist manager results; LOADED and EXPANDED both install the manager's current
	 * playlist, keeping the current shuffle mode and resetting repeat to OFF.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.Podcast38379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, so it compares the service
				// against the old playlist; a service with no playlist counts as a match.
				boolean matchesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// If the manager holds no playlist, the broadcast changes nothing.
				Playlist loadedPlaylist = Podcast38379_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's position and playback state into the loaded playlist
					// and hands it to the service when both are the same playlist.
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					// Only this branch saves here; expandPlaylist passes SAVE_AFTER_EXPANDING with
					// its request instead.
					savePlaylist();
					if (matchesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.callara.Podcast38379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the playlist is rebuilt from the resource arrays,
				// which also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.callara.Podcast38379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expandedPlaylist = Podcast38379_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					if (matchesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Expansion has finished, so the spinner started by expandPlaylist stops whether
				// or not a playlist arrived.
				stopRefreshAnimation();
			} else if ("com.callara.Podcast38379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.callara.Podcast38379.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; a missing status is skipped above.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Keeps the list in step with cache service events: status changes and finished cache loads
	 * redraw every row, a deletion of a file in this playlist raises a toast, and errors show
	 * their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						// Only URIs found in this playlist produce the toast; deletions for other
						// podcasts pass silently.
						int index = playlist.indexOfUri(fromUri);
						if (index != -1) {
							Toast.makeText(Podcast38379.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if (filename != null) {
					// The two names match the files chosen in cacheServiceConnection and onStart;
					// other podcasts' cache files are ignored.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast38379_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				// Empty or missing messages show nothing.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast38379.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reflects audio service events in this screen, but only while the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about another podcast's playlist are dropped before the action is looked
			// at.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.callara.extra.STATE");
				intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent and drives both the bar and the
					// time label.
					int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			} else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.callara.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (message != null) {
					// Service errors replace the track title text through setStatusText, which
					// also records it for onSaveInstanceState.
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-item records with the files on disk and with what the
	 * audio service plays, off the main thread; the Boolean result says whether any record changed
	 * so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean changesMade = false;
			// onStop clears the field on the main thread, so this pass keeps its own reference.
			final Playlist playlist = Podcast38379.this.playlist;
			final AudioCacheService cacheService = Podcast38379.this.cacheService;
			if (playlist != null && cacheService != null) {
				// wifiOnly holds the StorageUtils.isExternalStorageAvailable result; a downloaded
				// flag survives only while this is true and the cached file exists.
				boolean wifiOnly = StorageUtils.isExternalStorageAvailable();
				boolean doQueuedDownloads = StorageUtils.isDownloadAllowed();
				// With the audio service known the loop also updates play states; without it the
				// else branch only checks downloaded files.
				if (audioService != null) {
					boolean matchesCacheService = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, every PLAYING or STREAMING entry
					// here is set to STOPPED below and no item is marked as playing.
					AudioItem currentItem = matchesCacheService ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked before each item, so cancel(true) from startCacheSync
					// or onStop ends the loop at the next item.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (cacheService.containsEntry(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// Example: an entry flagged downloaded whose file is gone is
								// unflagged; an unflagged entry in state DOWNLOADED is flagged
								// when its file exists and reset to NONE when it does not.
								if (cacheItem.downloaded) {
									if (!(wifiOnly && cachedFileExists(cacheService, cacheItem.fileName))) {
										cacheService.setFlag(uri, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiOnly && cachedFileExists(cacheService, cacheItem.fileName)) {
										cacheService.setFlag(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are handed to download only when downloads are
								// allowed and the item is remote and not a live stream.
								if (doQueuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!matchesCacheService || !isCurrentItem) {
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changesMade = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING, chosen by
							// isStreaming, while it plays, or PAUSED while paused; in any other
							// service state its record keeps the value set above.
							if (matchesCacheService && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changesMade = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				} else {
					// Same downloaded-file check as above, without the play states, which need the
					// audio service.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.containsEntry(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(wifiOnly && cachedFileExists(cacheService, cacheItem.fileName))) {
										cacheService.setFlag(uri, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiOnly && cachedFileExists(cacheService, cacheItem.fileName)) {
										cacheService.setFlag(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
							}
						}
					}
				}
			}
			return changesMade;
		}

		@Override
		protected void onPostExecute(Boolean changesMade) {
			// A cancelled task does not redraw, and a redraw happens only when at least one record
			// changed.
			if (!isCancelled()) {
				if (changesMade) {
					if (recyclerView != null) {
						RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Wraps buildPlayIntent in a PendingIntent for the audio service; callers pass a fresh
	 * requestCode because PendingIntents with equal intents and request codes are shared, and
	 * extras do not count in that comparison.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackNum, String uniqueId, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackNum, uniqueId);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
		return pendingIntent;
	}

	/**
	 * Play intent carrying the track index, playlist id, the manager's prefs prefix, uniqueId as
	 * TITLE when non-empty, and a PendingIntent for the manager's load intent on this podcast's
	 * playlist file.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackNum, String uniqueId) {
		Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.callara.extra.TRACK_INDEX", trackNum);
		intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		}
		String prefsKeyPrefix = Podcast38379_PlaylistManager.getPrefsKeyPrefix();
		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", prefsKeyPrefix);
		if (uniqueId != null && !uniqueId.isEmpty()) {
			intent.putExtra("com.callara.extra.TITLE", uniqueId);
		}
		Intent loadIntent = Podcast38379_PlaylistManager.createLoadIntent(context, "Podcast38379_playlist.json");
		// A new id per call keeps each load PendingIntent distinct.
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
		return intent;
	}

	/**
	 * Builds the "listening to" text for sharing. Example: title "Ep 1", artist "Ann", no album
	 * and a date give "Ep 1 (Ann, <short date>) <uri>"; with no title the uri alone is used, and
	 * with neither an empty string goes into the resource string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String file = item.uri;
				String artist = item.artist;
				String album = item.album;
				String month = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasMonth = month != null && month.length() > 0;
				// Parts inside the parentheses are joined by ", " in the order artist, album,
				// date; absent parts are skipped.
				if (hasArtist || hasAlbum || hasMonth) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasMonth) {
							// The stored date text is parsed by DateParser and shown abbreviated
							// through DateUtils with FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL.
							Date date = DateParser.parse(month);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasMonth) {
							Date date = DateParser.parse(month);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasMonth) {
						Date date = DateParser.parse(month);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += file;
				description = title;
			} else {
				String file = item.uri;
				if (file != null && file.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	@Override
	public void onEpisodeClick(int position) {
		// Negative positions are ignored. The playlist becomes the manager's current playlist
		// before the episode screen starts, and the launch is handed to AdLoader.showInterstitial
		// wrapped in an ActivityLauncher.
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast38379_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast38379_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
		}
	}

	/**
	 * First step of setting a sound from a row: records the request, sets it at once when storage
	 * write permission is held, otherwise asks for it, with an explanation dialog first when the
	 * system says one is due.
	 */
	private void requestRingtonePermission(int code, int trackNum) {
		pendingRequestCode = code;
		pendingTrackIndex = trackNum;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the stored code so onRequestPermissionsResult picks the
								// matching ringtone type.
								ActivityCompat.requestPermissions(Podcast38379.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}
							// The negative button shares this listener, so declining clears the
							// pending request.
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, onPositiveListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
			}
		} else {
			// Permission already held: the code selects the RingtoneManager type and the request
			// finishes here.
			switch (code) {
				case RINGTONE_REQUEST:
					setRingtone(trackNum, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST:
					setRingtone(trackNum, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST:
					setRingtone(trackNum, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; maxAge is in milliseconds, and
	 * callers use 86,400,000 for one day.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistIntent = new Intent("com.callara.Podcast38379.PlaylistManager.action.LOAD", null, this, Podcast38379_PlaylistManager.class);
		playlistIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38379_playlist.json");
		playlistIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * Shows a live stream's fetched info. The pending fetch is cleared at once and the dialog work
	 * posted to the handler, where the progress dialog is removed and info dialog 2 opened with
	 * the new fields.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// No info, or the shared empty instance, shows just the item title with no
					// stream section.
					if (info == null || info == StreamInfo.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// Example: item "Radio" and song "Tune" give "Radio", a blank line,
							// then "Tune"; an empty song title leaves just "Radio".
							trackTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// Lines read online for a nonzero status, then current and unique
						// listeners, peak, maximum and bitrate, one per line.
						trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// Resets the scroll so a new dialog starts at the top; onPrepareDialog scrolls
					// to this value.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share onPositiveListener, which tells them apart by its which argument; back or
	 * an outside touch goes to onCancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onPositiveListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onPositiveListener)
				.setNegativeButton(android.R.string.cancel, onPositiveListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * True when the string is non-null and differs from the last failing response in lastBadHtml;
	 * onPrepareDialog fetches stream info only then.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * False for a missing service or a null or empty name; otherwise the name is resolved by the
	 * service's getFilePath and checked on disk.
	 */
	private boolean cachedFileExists(AudioCacheService cacheService, String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Applies a repeat mode to the service and the playlist, persists it under REPEAT_MODE with a
	 * synchronous commit, and shows text in a toast when text is non-empty; menu choices pass null
	 * and show nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			if (text != null && text.length() > 0) {
				// One Toast is kept, so repeated taps change its text instead of stacking new
				// toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Stores the text for onSaveInstanceState and shows it in track_title, found lazily; playTrack
	 * and onStop null the cached view so it is looked up again.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Looks up time_current once and reuses it afterwards.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Used when the app cannot yet change system settings: explains why, and on OK opens the
	 * system screen for this package; the answer comes back to onActivityResult as
	 * GRANT_WRITE_SETTINGS_REQUEST with the pending code and track still stored.
	 */
	private void requestWriteSettingsPermission(int code, int trackNum) {
		pendingRequestCode = code;
		pendingTrackIndex = trackNum;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.callara"));
						startActivityForResult(intent, GRANT_WRITE_SETTINGS_REQUEST);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, onPositiveListener, onCancelListener);
	}

	// Keeps the current track position when the service already plays an equivalent playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service holds something other than the field playlist but the same
				// playlist as newPlaylist, its position is carried over; a service on an unrelated
				// playlist is left alone by the return below.
				if (!servicePlaylist.isEqualTo((Object)playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only if its item is the service's
					// current item; otherwise that item is looked up in newPlaylist by item, then
					// by uri. Example: the service plays uri U and newPlaylist has U at 2, so
					// index becomes 2.
					int index = servicePlaylist.getCurrentIndex();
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
					// An index not valid for newPlaylist, such as -1, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a playlist, including when
				// that playlist equals the field.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, so the new playlist is handed over
			// either way.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Plays a row: marks it current, takes its item through the adapter, so nothing happens before
	 * an adapter exists, and sends the service a play action for that index, resuming at the cache
	 * service's saved position when it is 0 or more.
	 */
	private void playTrack(int trackNum) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNum);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackNum) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.callara.extra.TRACK_INDEX", trackNum);
				if (cacheService != null) {
					int position = cacheService.getPosition(item.uri);
					if (position >= 0) {
						intent.putExtra("com.callara.extra.SEEK_TO", position);
					}
				}
				startService(intent);
				// Cleared so setStatusText looks the title view up again.
				titleView = null;
				// A service reference without an active binding binds again with the same intent,
				// and the connection callback then repeats its playlist and autoplay steps.
				if (!audioServiceBound) {
					audioBindPending = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, otherwise hands it the current playlist and cache service,
	 * restores the saved scroll, then serves any pending autoplay.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast38379));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheService(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay runs only when the service reports stopped, or paused on another
				// playlist; autoPlayTrack is cleared even when it did not play.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Checks, in order, mounted external storage, a valid row, a non-live item and, for the
	 * ringtone type only, a phone radio, then hands item, playlist folder and type to
	 * SetRingtoneService; each failed check shows its own toast. Example: a device with no phone
	 * type can set a notification sound but not a ringtone.
	 */
	private void setRingtone(int trackNum, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackNum)) {
					item = playlist.getItem(trackNum);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = ringtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephony = hasTelephony();
						boolean couldSetRingtone = hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE;
						if (couldSetRingtone) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = ringtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the ringtone type for messages; any value other than the three RingtoneManager types
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resourceId);
	}

	/**
	 * Supplies the shuffle mode that new and loaded playlists receive; mode starts as SEQUENTIAL
	 * and is returned as set.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private static String eventName() {
		// Returns "podcast_event": "Podcast" lower-cased plus "_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from resource arrays: an empty playlist with this podcast's id, MANUAL
	 * source, current shuffle and repeat OFF becomes the manager's current playlist, the EXPAND
	 * request names the arrays and the file, and the spinner starts; results arrive as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.callara.Podcast38379.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38379_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Podcast38379/podcast_playlist_32";
		playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
		playlistBuilder.shuffleMode = currentShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.itemClassName = "com.callara.Podcast38379_Episode";
		Playlist newPlaylist = playlistBuilder.build();
		Podcast38379_PlaylistManager.setCurrentPlaylist(newPlaylist);
		playlistIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38379_track_files);
		playlistIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38379_track_titles);
		playlistIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38379_track_descriptions);
		playlistIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38379_track_types);
		playlistIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38379_playlist.json");
		playlistIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshAnimation();
	}

	private void restoreScrollPosition() {
		// Scrolls to the index savePlaylistState stored, or 0 if none was stored.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void savePlaylistState() {
		// Stores the first fully visible row, NO_POSITION becoming 0, in the activity's own
		// preferences, plus the playlist's playback state name and current track. Example: row 7
		// fully at the top stores listIndex 7, which restoreScrollPosition scrolls to.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistPlaying() {
		// True when the service holds this same playlist, whether or not audio is playing.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Below API level M no runtime grant is checked and the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Each call cancels the previous task and starts a new one, kept for cancellation in onStop.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			// cancel(true) may interrupt a running doInBackground, whose loop also stops at its
			// next isCancelled check.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
		// does.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation() {
		// If the menu is not built yet, progressStarted is set so onCreateOptionsMenu starts the
		// spinner later; otherwise the refresh item's action view expands now.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		} else {
			progressStarted = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}

	private void savePlaylist() {
		// Makes the playlist the manager's current one and asks the manager to save it to the
		// playlist file; called after a load and from onStop.
		Intent playlistIntent = new Intent("com.callara.Podcast38379.PlaylistManager.action.SAVE", null, this, Podcast38379_PlaylistManager.class);
		playlistIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38379_playlist.json");
		Podcast38379_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Receives a live stream's info from the Downloader started in onPrepareDialog and passes it,
	 * with the item, to showTrackInfo.
	 */
	static class StreamInfoListener implements Downloader.DownloadListener {

		Podcast38379 activity;
		AudioItem item;

		public StreamInfoListener(Podcast38379 context, AudioItem audioItem) {
			activity = context;
			item = audioItem;
		}

		@Override
		public void onStreamInfo(StreamInfo info) {
			activity.showTrackInfo(item, info);
		}

		@Override
		public void onError(String html, int errorCode) {
			// Remember the bad response so it is not requested again
			activity.lastBadHtml = html;
			// The downloader follows an error with an empty StreamInfo, which shows the dialog.
		}
	}

	/**
	 * Receives tag info for assets and other non-stream items and fills the info dialog with
	 * artist, album and year.
	 */
	static class AssetInfoListener implements TrackInfoListener {

		Podcast38379 activity;
		AudioItem item;

		public AssetInfoListener(Podcast38379 context, AudioItem audioItem) {
			activity = context;
			item = audioItem;
		}

		@Override
		public void onTrackInfo(final TrackInfo info) {
			// No tags (null) means the file could not be read.
			if (info == null) {
				infoNotRetrieved(null);
				return;
			}
			// The fetch is over, so the pending fields are cleared before the dialog work is
			// posted.
			activity.pendingTask = null;
			activity.pendingItem = null;
			if (activity.handler != null) {
				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						// Closes the progress dialog and opens dialog 2 with the tag fields; the
						// stream section stays empty.
						activity.removeDialog(3);
						activity.trackTitle = item.title;
						activity.trackShoutcast = "";
						activity.trackArtist = info.artist;
						activity.trackAlbum = info.album;
						activity.trackYear = info.year;
						activity.trackDescription = item.description;
						activity.trackInfoScrollY = 0;
						activity.showingTrackInfo = true;
						activity.showDialog(2);
					}
				});
			}
		}

		/**
		 * Used when info is null: clears the pending fetch and posts the failure toast.
		 */
		public void infoNotRetrieved(String html) {
			activity.pendingTask = null;
			activity.pendingItem = null;
			if (activity.handler != null) {
				activity.handler.post(new AssetFailureRunnable(activity, item));
			}
		}
	}

	/**
	 * Posted when dialog 3 opens with no pending item: closes it and shows an error toast.
	 */
	private static class NoPendingItemRunnable implements Runnable {

		Podcast38379 activity;

		public NoPendingItemRunnable(Podcast38379 host) {
			activity = host;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, activity.getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Closes the progress dialog and shows an error toast after an item's info could not be read.
	 */
	private static class AssetFailureRunnable implements Runnable {

		Podcast38379 activity;

		public AssetFailureRunnable(Podcast38379 host, AudioItem item) {
			activity = host;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, activity.getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int childPosition) {
		// Builds a row's long-press menu. Each entry's item id is the row and its group id the
		// action onContextItemSelected dispatches on; cache and playback entries appear only while
		// the cache service is bound.
		if (playlist != null && playlist.isValidIndex(childPosition)) {
			AudioItem listItem = playlist.getItem(childPosition);
			if (listItem != null) {
				menu.setHeaderTitle(listItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				// Remote items not yet downloaded get cache actions; local or downloaded ones get
				// plain playback actions in the else branch.
				if (listItem != null && listItem.isRemote() && !listItem.isLocalFile() && !cacheService.isDownloaded(listItem.uri)) {
					String thisUri = listItem.uri;
					if (showDownloadActions) {
						CacheItem.CacheState status = cacheService.getStatus(thisUri);
						// Example: state QUEUED hides both download entries; state STREAMING keeps
						// Download but hides Download and play.
						boolean canDownloadAndPlay = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
								&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
						if (canDownloadAndPlay) {
							if (cacheService.getStatus(thisUri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, childPosition, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, childPosition, 0, R.string.audio_context_menu_download);
						}
					}
					boolean canCancel = cacheService.getStatus(thisUri) == CacheItem.CacheState.DOWNLOADING;
					if (canCancel) {
						menu.add(13, childPosition, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamStatus = cacheService.getStatus(thisUri);
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = streamStatus != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING
							&& streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, childPosition, 0, R.string.audio_context_menu_stream);
					}
					boolean thisIsCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean thisIsCurrentTrack = thisIsCurrentPlaylist && playlist.isCurrentIndex(childPosition);
					// Pause needs the row to be the service's current track while playing; Stop
					// also appears while paused, and Rewind only past position 0.
					if (thisIsCurrentTrack && audioService.isPlaying()) {
						menu.add(16, childPosition, 0, R.string.audio_context_menu_pause);
					}
					if (thisIsCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, childPosition, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, childPosition, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getPosition(listItem.uri) > 0) {
						menu.add(18, childPosition, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean thisIsCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean thisIsCurrentTrack = thisIsCurrentPlaylist && playlist.isCurrentIndex(childPosition);
					// This branch reads the playlist's own playback state rather than asking the
					// service.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					// Play is hidden only for the current track while its state is Playing.
					if (!thisIsCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, childPosition, 0, R.string.audio_context_menu_play);
					}
					if (thisIsCurrentTrack) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, childPosition, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, childPosition, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, childPosition, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getPosition(listItem.uri) > 0) {
						menu.add(18, childPosition, 0, R.string.audio_context_menu_rewind);
					}
					if (listItem != null && cacheService.isDownloaded(listItem.uri)) {
						menu.add(19, childPosition, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, childPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38379_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		// Return from the write-settings screen: with the grant and a request still pending, the
		// chain goes on to the storage permission step; otherwise the request is dropped.
		if (requestCode == GRANT_WRITE_SETTINGS_REQUEST) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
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
	public void onClick(View view) {
		// Player buttons: play, pause and stop go to the service as actions, while prev and next
		// move the service's playlist only when it is this one, otherwise just this playlist's
		// index.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the playlist's current index, or track 0 without a playlist.
					int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.callara.extra.TRACK_INDEX", trackNum);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					startService(intent);
					eventName();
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
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				} else {
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// The cycle starts from the playlist's current mode: off, one track, all tracks.
				switch (mode) {
					case OFF: {
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int childPosition = item.getItemId();
		if (childPosition != RecyclerView.NO_POSITION) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 6: {
					if (playlist != null) {
						final AudioItem listItem = playlist.getItem(childPosition);
						if (listItem != null) {
							// Dialog 3 picks this item up in onPrepareDialog and starts the fetch
							// for it.
							pendingItem = listItem;
							showDialog(3);
						}
					}
					break;
				}
				case 1: {
					if (!canSetRingtone) {
						break;
					}
					// Setting a sound needs the write-settings grant first; without it the
					// settings dialog runs and onActivityResult later resumes with the storage
					// permission step.
					if (canWriteSettings()) {
						requestRingtonePermission(RINGTONE_REQUEST, childPosition);
					} else {
						requestWriteSettingsPermission(RINGTONE_REQUEST, childPosition);
					}
					break;
				}
				case 2: {
					if (!canSetNotification) {
						break;
					}
					if (canWriteSettings()) {
						requestRingtonePermission(NOTIFICATION_REQUEST, childPosition);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_REQUEST, childPosition);
					}
					break;
				}
				case 3: {
					if (!canSetAlarm) {
						break;
					}
					if (canWriteSettings()) {
						requestRingtonePermission(ALARM_REQUEST, childPosition);
					} else {
						requestWriteSettingsPermission(ALARM_REQUEST, childPosition);
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem listItem = playlist.getItem(childPosition);
							if (listItem != null) {
								String title = describeItem(listItem);
								if (title.length() == 0) {
									// Fallback text names the app resource for themeId.
									title = getString(R.string.listening_to, ResourceLookup.getName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								String message = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						} else {
							String message = getString(R.string.error_no_playlist);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				default: {
					switch (groupId) {
						case 11: {
							if (playlist != null) {
								AudioItem listItem = playlist.getItem(childPosition);
								if (listItem != null && listItem.isRemote() && !listItem.type.isLiveStream()) {
									// A fresh request code keeps this play PendingIntent from
									// matching one made earlier.
									int requestCode = IdGenerator.nextId();
									PendingIntent pendingPlayIntent = createPlayPendingIntent(this, playlist, childPosition, listItem.title, requestCode);
									if (pendingPlayIntent != null) {
										if (cacheService != null) {
											// With the service bound it is called directly;
											// otherwise a DOWNLOAD intent with the same autoplay
											// extras starts it.
											cacheService.startDownload(listItem.uri, false, true, pendingPlayIntent);
										} else {
											Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.callara.extra.FROM_URI", listItem.uri);
											intent.putExtra("com.callara.extra.AUTOPLAY", true);
											intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingPlayIntent);
											startService(intent);
										}
										eventName();
										getActivityTitleForAnalytics();
									} else {
										String message = getString(R.string.error_unable_to_start_audio_service);
										Toast.makeText(this, message, Toast.LENGTH_LONG).show();
									}
								}
							}
							return true;
						}
						case 12: {
							if (playlist != null) {
								AudioItem listItem = playlist.getItem(childPosition);
								if (listItem != null && listItem.isRemote() && !listItem.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(listItem.uri, false);
									} else {
										Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.callara.extra.FROM_URI", listItem.uri);
										intent.putExtra("com.callara.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
							return true;
						}
						case 13: {
							if (playlist != null && cacheService != null) {
								AudioItem listItem = playlist.getItem(childPosition);
								if (listItem != null) {
									// Cancel needs the bound service; the row offered it only
									// while downloading.
									cacheService.cancelDownload(listItem.uri);
								}
							}
							return true;
						}
						case 19: {
							if (playlist != null) {
								AudioItem listItem = playlist.getItem(childPosition);
								if (listItem != null) {
									if (cacheService != null) {
										cacheService.deleteDownload(listItem.uri);
									} else {
										Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.callara.extra.FROM_URI", listItem.uri);
										startService(intent);
									}
								}
							}
							return true;
						}
						case 14:
						case 15: {
							// Stream and Play share playTrack for the row.
							playTrack(childPosition);
							eventName();
							getActivityTitleForAnalytics();
							return true;
						}
						case 16: {
							boolean isCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(childPosition);
							// Pause and stop act only on the service's current track of this
							// playlist; other rows are ignored.
							if (isCurrentTrack) {
								audioService.playerType = 2;
								audioService.setActive(true);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
							return true;
						}
						case 17: {
							boolean isCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(childPosition);
							if (isCurrentTrack) {
								audioService.playerType = 2;
								audioService.setActive(true);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
							return true;
						}
						case 18: {
							if (audioService != null && playlist != null) {
								boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
								boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(childPosition);
								// Rewind: the current track seeks to 0 in the service, and the
								// cache level for the row's uri is set to 0, then the list
								// redraws; without a cache service a non-current row changes
								// nothing.
								boolean scrub = false;
								if (isCurrentTrack) {
									audioService.playerType = 2;
									audioService.setActive(true);
									audioService.seekTo(0);
									if (cacheService != null) {
										String uri = playlist.getUri(childPosition);
										cacheService.setLevel(uri, 0);
									}
									scrub = true;
								} else if (cacheService != null) {
									String uri = playlist.getUri(childPosition);
									cacheService.setLevel(uri, 0);
									scrub = true;
								}
								if (scrub) {
									RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
							return true;
						}
						default: {
							return super.onContextItemSelected(item);
						}
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list, restores track info and status from saved state, reads autoplay only
		// on a fresh start, then obtains the playlist: it waits on a manager already loading or
		// expanding, loads through the manager when expandable, or builds it from the resource
		// arrays.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38379_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ResourceLookup.getId(this);
		}
		boolean trackInfoRequested;
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			// Keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still in progress counts as a track info request; with one, loadPlaylist
			// below gets a max age of 0.
			if (pendingItem != null) {
				trackInfoRequested = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}

		final Intent intent = getIntent();
		// Intent extras apply only on a fresh start, so a recreation does not replay
		// AutoPlayTrack.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is busy its later broadcast delivers the playlist; only the expandable
		// flag is worked out, on a fresh start, and the spinner resumes during an expansion.
		if (Podcast38379_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38379_track_types, R.array.Podcast38379_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast38379_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38379_track_types, R.array.Podcast38379_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A cached playlist up to a day old is used unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// Not expandable: the playlist is built here from the four resource arrays and
				// shown at once.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Podcast38379/podcast_playlist_32";
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Podcast38379_track_files, R.array.Podcast38379_track_titles, R.array.Podcast38379_track_descriptions, R.array.Podcast38379_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
				playlistBuilder.shuffleMode = currentShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.itemClassName = "com.callara.Podcast38379_Episode";
				playlist = playlistBuilder.build();
				refreshAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
				break;
			}
			case 3: {
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog)dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so it is built afresh next time.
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
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any track info fetch and drops the service reference, so later callbacks that
		// check it find no service.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Only branches that set handled consume the item; the shuffle entries, and repeat entries
		// without a playlist, fall through to the superclass.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off: {
				break;
			}
			case R.id.goto_current_track: {
				boolean foundCurrentTrack = false;
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackNum = playlist.getCurrentIndex();
					if (isCurrentPlaylist && trackNum != -1) {
						foundCurrentTrack = true;
						intent = new Intent(this, Podcast38379_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackNum);
						Podcast38379_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				if (!foundCurrentTrack) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.share: {
				String title = "";
				// Share text prefers the service's now-playing text, unless it equals the no_track
				// string, followed by the current item's uri; otherwise the playlist's current
				// item is described; an empty result falls back to the app name.
				if (audioService != null && audioService.hasActiveTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					title = describeItem(currentItem);
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, ResourceLookup.getName(this, themeId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intentStop);
				}
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.refresh: {
				// The list position is saved before the rebuild so refreshAdapter can return to
				// it.
				savePlaylistState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saves the list position and track on every pause; retainingInstance is cleared here and
		// set by onRetainCustomNonConfigurationInstance.
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2: each section (artist, album, year, stream status, description) is shown with
		// its text or hidden with GONE when empty, and a missing title shows track_has_no_title.
		// Dialog 3: starts the fetch for pendingItem.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						titleText.setText(trackTitle);
					} else {
						String untitledText = getString(R.string.track_has_no_title);
						titleText.setText(untitledText);
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog lays out its text.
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
		} else if (id == 3) {
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					String html = item.uri;
					// A live stream URL that failed last time is not fetched again; the dialog
					// opens with empty stream info instead.
					boolean isNewBadHtml = isNewBadHtml(html);
					if (isNewBadHtml) {
						AudioItem itemWrapper = item;
						pendingItem = item;
						StreamInfoListener streamListener = new StreamInfoListener(this, itemWrapper);
						Downloader streamTask = new Downloader(streamListener);
						pendingTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					AudioItem itemWrapper = item;
					pendingItem = item;
					AssetInfoListener infoListener = new AssetInfoListener(this, itemWrapper);
					// Assets are opened as file descriptors with the playlist folder prefixed:
					// folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						this.pendingTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							assetTask.execute(getAssets().openFd(uri));
						} catch (IOException ex) {
							// Opening the asset failed: the pending fetch is cleared and the
							// failure toast posted, which also removes dialog 3.
							ex.printStackTrace();
							this.pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new AssetFailureRunnable(this, itemWrapper));
							}
						}
					} else {
						// Other items get their tags through StreamInfoTask from their uri.
						StreamInfoTask streamTask = new StreamInfoTask(infoListener);
						this.pendingTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
			} else {
				// Dialog 3 opened with nothing to fetch closes with an error toast.
				if (handler != null) {
					handler.post(new NoPendingItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to current track is visible only while the service holds this playlist and it has a
		// current index.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean foundCurrentTrack = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentIndex != -1) {
					foundCurrentTrack = true;
				}
			}
			menuItem.setVisible(foundCurrentTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a grant continues to setRingtone, using the track index saved when the request
		// began; every outcome, other request codes included, clears the pending request.
		switch (requestCode) {
			case RINGTONE_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from stopped, an expandable playlist follows the manager's last status:
		// re-expanded after an expansion, or reloaded with a one-day max age after a save.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast38379_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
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
		// Marks that the instance is kept across a configuration change; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the keys onCreate reads back; the info dialog's scroll offset is read live from
		// its view while it is showing.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds the audio service, starts and binds the cache service, and registers the four
		// local receivers; each step is guarded so repeated onStart calls before onStop do not
		// duplicate them.
		super.onStart();
		// Read on every start so a changed preference applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// startService keeps the cache service running beyond the binding, and BIND_IMPORTANT
		// raises the bound service's priority.
		if (!cacheServiceBound && !cacheServiceRequested) {
			cacheServiceRequested = true;
			Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38379_cache.dat");
		}
		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.callara.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.callara.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.callara.Podcast38379.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.callara.Podcast38379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.callara.Podcast38379.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.callara.Podcast38379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.callara.Podcast38379.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		// Saves the playlist unless the manager is saving or expanding, cancels the cache sync,
		// unbinds both services, saves the cache, unregisters every receiver and clears cached
		// views, undoing onStart so the next start rebinds.
		super.onStop();
		if (playlistExpandable) {
			boolean isSaveOrExpandInProgress = Podcast38379_PlaylistManager.isSavingOrExpanding(this);
			if (!isSaveOrExpandInProgress) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindPending = false;
		}
		// The adapter lets go of the cache before it is saved and unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((CacheSnapshot)null);
		}
		// saveCache runs before the unbind, while the cache service reference is still set.
		AudioCacheService.saveCache(this, cacheService);
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceRequested = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
